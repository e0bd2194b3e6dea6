/*
 * Uploads a patch from a given URL through the API patch uploader and returns the path where it
 * was released. The uploader is opened in try-with-resources, so it is closed on success and on
 * failure. Any exception becomes an error result carrying its message.
 */
package kd.bos.mc.api.service;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.upload.ApiPatchUploader;
import kd.bos.mc.upload.PatchUploaderFactory;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * @Description 文件上传服务
 */
@McApiAuth(type = 5)
public class UploadService extends McApiService {
    @McApiParam
    public String url;

    private final static Logger LOGGER = LoggerBuilder.getLogger(UploadService.class);

    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // The uploader is closed after upload returns or throws, before the result is sent.
        try (ApiPatchUploader patchUploader = PatchUploaderFactory.apiPatchUploader(url)) {
            // 上传文件
            String releasePath = patchUploader.upload();

            return success("上传文件成功", releasePath);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error("上传文件失败：" + e.getMessage());
        }
    }
}
