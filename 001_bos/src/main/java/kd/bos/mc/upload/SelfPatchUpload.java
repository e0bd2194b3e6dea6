/*
 * Uploads a local MC self-upgrade package into the "mc-self-upgrade" folder of the patch warehouse
 * through a given PatchUpload. It can first move an existing folder aside as a timestamped backup.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;

import kd.bos.mc.mode.MCFile;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.util.StringUtils;

public class SelfPatchUpload implements AutoCloseable {

    private String localPath;                   // 本地文件路径

    private PatchUpload patchUpload;            // 环境上传

    private UploadInfo uploadInfo;              // 环境上传信息

    public SelfPatchUpload(PatchUpload patchUpload, String localPath) {
        this.patchUpload = patchUpload;
        this.uploadInfo = patchUpload.uploadInfo();
        this.localPath = localPath;
    }

    public void upload() throws IOException {
        String destinationPath = getDestinationPath();
        // The folder is made before copying so the agent has a target; the content of localPath is
        // then copied into it.
        this.patchUpload.mkdir(destinationPath);
        this.patchUpload.upload2Server(new MCFile(this.localPath).getFile(), destinationPath);
    }

    public void backup() throws IOException {
        String destinationPath = getDestinationPath();
        if (this.patchUpload.existsDirectory(destinationPath)) {
            // An empty file name makes mv move the whole destination folder to its timestamped
            // path.
            this.patchUpload.mv(StringUtils.getEmpty(), destinationPath, UploadUtils.appendTimeStamp(destinationPath));
        }
    }

    /**
     * 获取目标路径: 补丁仓库路径/mc-self-upgrade/
     *
     */
    public String getDestinationPath() {
        return this.uploadInfo.getPatchWarehousePath() + "mc-self-upgrade" + File.separator;
    }

    @Override
    public void close() {
        // Closing this also closes the PatchUpload passed in, so that agent must not be reused
        // afterwards.
        this.patchUpload.close();
    }
}
