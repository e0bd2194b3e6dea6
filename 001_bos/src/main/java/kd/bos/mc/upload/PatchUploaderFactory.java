/*
 * Chooses the PatchUploader for an environment and supplies two validation variants. The plain
 * uploader refuses the MC self-upgrade package, and the gray uploader runs gray and version
 * checks. get picks between them by whether gray upgrade is on for the environment.
 */
package kd.bos.mc.upload;

import java.io.File;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.constant.ErrorCodeConst;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upgrade.gray.GrayAppUtils;
import kd.bos.mc.upgrade.validator.GrayPatchValidator;
import kd.bos.mc.upgrade.validator.Validator;
import kd.bos.mc.upgrade.validator.VersionValidator;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.SAXReaderFactory;
import kd.bos.util.ExceptionUtils;

import org.dom4j.Document;
import org.slf4j.Logger;

public class PatchUploaderFactory {

    private static final Logger LOG = LoggerBuilder.getLogger(PatchUploaderFactory.class);

    public static PatchUploader get(long envId, String url) {
        return GrayAppUtils.enableGrayUpgrade(envId) ? new GrayPatchUploader(envId, url) : new DefaultPatchUploader(envId, url);
    }

    public static ApiPatchUploader apiPatchUploader(String url) {
        return new ApiPatchUploader(url);
    }

    static class DefaultPatchUploader extends PatchUploader {

        DefaultPatchUploader(long envId, String url) {
            super(envId, url);
        }
        @Override
        protected void validate() {
            String tempPath = CommonUtils.getDirPath(tempPatchDir.getAbsolutePath());
            // A package without kdpkgs.xml passes this check unchanged.
            File xmlFile = new File(tempPath + "kdpkgs.xml");
            try {
                if (xmlFile.exists()) {
                    Document doc = SAXReaderFactory.getSAXReader().read(xmlFile);
                    String productNumber = PatchXmlUtil.getPatchProductNumber(doc);
                    // A product number of "cosmic_mc" is the MC self-upgrade package, which this
                    // cluster upgrade path rejects.
                    if (StringUtils.equals(productNumber, "cosmic_mc")){
                        ErrorCode code = new ErrorCode(String.valueOf(ErrorCodeConst.ERROR_UPLOAD), "当前为集群升级，无法识别MC自升级补丁");
                        throw new KDException(code);
                    }
                }
            } catch (KDException ex) {
                throw new UploadException(ex.getMessage());
            }catch (Exception ex) {
                LOG.error("补丁上传校验异常，原因：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
                throw new UploadException("补丁上传校验异常");
            }
        }
    }

    static class GrayPatchUploader extends PatchUploader {

        GrayPatchUploader(long envId, String url) {
            super(envId, url, true);
        }
        @Override
        protected void validate() {
            String profilePath = CommonUtils.getDirPath(this.tempPatchDir.getAbsolutePath());
            // patchType is already set because upload runs parsePatchContext before validate. The
            // VersionValidator is added onto the gray validator so that validate runs both checks.
            Validator validator = new GrayPatchValidator(this.envId, this.patchType, profilePath);
            validator.add(new VersionValidator(this.envId, profilePath));
            validator.validate();
        }
    }
}
