/*
 * Checks an uploaded patch while the cluster is in gray upgrade. It takes the kdpkgs descriptor
 * either parsed from disk or passed in ready-made. It then rejects patch types that gray mode does
 * not support, and runs the shared gray-patch descriptor checks and the illegal product-number
 * check on the same descriptor.
 */
package kd.bos.mc.upgrade.validator;

import java.io.FileNotFoundException;

import javax.xml.bind.JAXBException;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.upgrade.gray.GrayPatchXmlUtil;
import kd.bos.mc.upload.PatchType;
import kd.bos.mc.upload.UploadException;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.xml.pkg.Kdpkgs;

import org.slf4j.Logger;

/**
 * 校验补丁文件正确与否，是否为灰度补丁
 *
 */
public class GrayPatchValidator extends Validator {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(GrayPatchValidator.class);
    private PatchType patchType;
    private String profilePath;
    private Kdpkgs kdpkgs;

    /**
     * The descriptor is parsed here, at construction, so a bad or missing kdpkgs.xml fails before
     * validate is ever chained; profilePath is concatenated directly, so it must already end with
     * a separator.
     */
    public GrayPatchValidator(long envId, PatchType patchType, String profilePath) {
        this.patchType = patchType;
        this.profilePath = profilePath;
        init();
    }

    /**
     * With this constructor patchType stays null, so doValidate skips the patch-type check and
     * runs only the descriptor checks.
     */
    public GrayPatchValidator(long envId, Kdpkgs kdpkgs) {
        this.kdpkgs = kdpkgs;
    }

    private void init() {
        try {
            this.kdpkgs = JaxbUtils.xml2Bean(profilePath + "kdpkgs.xml", Kdpkgs.class);
        } catch (JAXBException | FileNotFoundException e) {
            LOGGER.error("解析补丁描述文件异常，" + e.getMessage());
            // The parse failure is logged with its cause but rethrown as an unchecked exception
            // with a fixed message, so callers see only the format hint.
            throw new RuntimeException("解析补丁描述文件异常，请检查灰度补丁格式是否正确");
        }
    }

    @Override
    public void doValidate() {
        if (patchType != null && !PatchType.isGraySupportedType(this.patchType)) {
            throw new UploadException("当前集群为灰度升级状态，请上传正确的灰度补丁");
        }
        UploadUtils.grayPatchValidate(this.kdpkgs);
        // 灰度补丁非法产品编码校验
        GrayPatchXmlUtil.validateIllegalProNum(this.kdpkgs);
    }
}
