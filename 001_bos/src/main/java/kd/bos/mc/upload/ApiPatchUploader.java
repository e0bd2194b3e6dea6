/*
 * Uploads a patch given by URL for the management console's own environment. It rejects
 * separate-application patches, downloads the file into the temp patch location over HTTPS, and
 * runs the base upload with a no-op hook. It then reads kdpkgs.xml from the unpacked temp
 * directory so the current patch state can compute the release path that is returned.
 */
package kd.bos.mc.upload;

import kd.bos.mc.Constants;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.HttpsHelper;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.xml.pkg.Kdpkgs;

public class ApiPatchUploader extends PatchUploader {

    public ApiPatchUploader(String url) {
        super(Constants.MC_SELF_ENV_ID, url);
    }

    @Override
    protected void validate() {
        // Separate-application patches cannot be uploaded through this interface and fail before
        // any download.
        if (patchType.isSepPatch()) {
            throw new UploadException("不支持通过接口上传分应用补丁");
        }
    }

    @Override
    protected void savePatchAsTempFile() {
        try {
            new HttpsHelper(this.url).download(this.tempPatch.getAbsolutePath());
        } catch (Exception e) {
            throw new UploadException("下载补丁文件失败", e);
        }
    }

    /**
     * Any failure of the base upload is rewrapped with its message prefixed; on success the
     * release path is computed from the unpacked descriptor.
     */
    public String upload() {
        try {
            super.upload(NOP_UPLOAD_HOOK);
        } catch (Exception e) {
            throw new UploadException("补丁上传失败, " + e.getMessage(), e);
        }
        return this.releasePath();
    }

    public String releasePath() {
        try {
            // Reads the descriptor from the unpacked temp directory, so it is only meaningful
            // after upload has extracted the patch there.
            Kdpkgs kdpkgs = JaxbUtils.xml2Bean(CommonUtils.getDirPath(this.tempPatchDir.getAbsolutePath()) + "kdpkgs.xml", Kdpkgs.class);
            return patchState.getReleasePath(kdpkgs);
        } catch (Exception e) {
            // The error message includes the full descriptor path to make a missing or malformed
            // kdpkgs.xml easy to locate.
            throw new UploadException("解析kdpkgs文件失败，" + e.getMessage() + ",路径为" + CommonUtils.getDirPath(this.tempPatchDir.getAbsolutePath()) + "kdpkgs.xml", e);
        }
    }
}
