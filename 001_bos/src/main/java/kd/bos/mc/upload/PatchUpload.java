/*
 * Base class for moving patch files and release lists to a patch server, with one subclass per
 * server kind chosen by create(). Subclasses supply the file operations and the download and
 * upload of release-list XML files. This class maps each list to a fixed file name and keeps the
 * normal lists apart from the gray ones. It also gives subclasses a local temp directory per
 * cluster and a map of child split packages grouped by type.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.FileUtils;
import kd.bos.mc.xml.seppkg.KdpkgsV2;

import org.slf4j.Logger;

/**
 * 补丁上传类
 *
 */
public abstract class PatchUpload implements ServerOperation {

    private static final Logger logger = LoggerBuilder.getLogger(PatchUpload.class);

    public static final String SEP_LANG_PATCH_ROOT = "sepLang";
    public static final String EMERGENCY_PATCH_ROOT = "emergency";
    public static final String SP_PATCH_ROOT = "sp";
    public static final String GRAY_ROOT = "grayPatch";

    protected boolean isWindows;
    protected boolean isNginxServer;
    private final UploadInfo uploadInfo;

    /**
     * 多包拆分的子补丁集合
     * 以补丁包类型作为主键, 保存时添加到集合
     */
    private Map<PatchType, Set<KdpkgsV2>> childPatches = new HashMap<>();

    public PatchUpload(UploadInfo uploadInfo) {
        this.uploadInfo = uploadInfo;
        this.isNginxServer = uploadInfo.isNginxServer();
        this.isWindows = uploadInfo.isWindows();
    }

    /**
     * The checks run in order, so a Windows target gets the Windows implementation even when the
     * Nginx flag is also set. Linux is the fallback.
     */
    public static PatchUpload create(UploadInfo uploadInfo) {
        PatchUpload patchUpload;
        if (uploadInfo.isWindows()) {
            patchUpload = new PatchUpload4Windows(uploadInfo);
        } else if (uploadInfo.isNginxServer()) {
            patchUpload = new PatchUpload4Nginx(uploadInfo);
        } else {
            patchUpload = new PatchUpload4Linux(uploadInfo);
        }
        return patchUpload;
    }

    /**
     * 上拷补丁清单
     *
     * @param releaseFile 补丁清单 file
     * @throws IOException io 异常
     */
    public abstract void uploadReleaseList(File releaseFile) throws IOException;

    public abstract void uploadGrayReleaseList(File releaseFile) throws IOException;

    protected Map<PatchType, Set<KdpkgsV2>> getChildPatches() {
        return childPatches;
    }

    protected Set<KdpkgsV2> getChildPatches(PatchType patchType) {
        // For an absent type this returns a new set that is not stored in the map. Additions to
        // that set are lost unless it is put back, as setChildPatches(type, pkg) does.
        return childPatches.getOrDefault(patchType, new HashSet<>());
    }

    protected void setChildPatches(Map<PatchType, Set<KdpkgsV2>> childPatches) {
        this.childPatches = childPatches;
    }

    protected void setChildPatches(PatchType patchType, KdpkgsV2 kdpkgsV2) {
        // Getting the set, adding to it and then putting it back lets the first package of a type
        // create the map entry. Adding an equal package again leaves the set unchanged.
        Set<KdpkgsV2> set = getChildPatches(patchType);
        set.add(kdpkgsV2);
        this.childPatches.put(patchType, set);
    }

    public File getSepReleaseList() throws IOException {
        return getReleaseFile("sepReleaseList.xml");
    }

    public File getEmerReleaseList() throws IOException {
        return getReleaseFile("emerReleaseList.xml");
    }

    public File getSepLangReleaseList() throws IOException {
        return getReleaseFile("langReleaseList.xml");
    }

    public File getSpReleaseList() throws IOException {
        return getReleaseFile("spReleaseList.xml");
    }

    public File getGraySepReleaseList() throws IOException {
        return getGrayReleaseFile("graySepReleaseList.xml");
    }

    /**
     * Gray lists have their own file names and go through getGrayReleaseFile, so they never share
     * a name with the normal lists.
     */
    public File getGrayReleaseList() throws IOException {
        return getGrayReleaseFile("grayReleaseList.xml");
    }

    public File getGrayEmerReleaseList() throws IOException {
        return getGrayReleaseFile("grayEmerReleaseList.xml");
    }

    public File getGraySepLangReleaseList() throws IOException {
        return getGrayReleaseFile("grayLangReleaseList.xml");
    }

    /**
     * 下载 releaseList
     *
     * @return releaseList 文件
     * @throws IOException IO 异常
     */
    public File getReleaseList() throws IOException {
        return getReleaseFile("releaselist.xml");
    }

    /**
     * 下载 releaseList
     * @param releaseFileName 补丁清单文件名
     * @return releaseList 文件
     * @throws IOException IO 异常
     */
    public abstract File getReleaseFile(String releaseFileName) throws IOException;

    /**
     * 下载灰度补丁清单
     *
     * @param releaseFileName 灰度补丁清单文件名
     * @return 灰度补丁清单文件
     * @throws IOException IO 异常
     */
    public abstract File getGrayReleaseFile(String releaseFileName) throws IOException;

    /**
     * 获取当前下载服务器操作的dir
     *
     * @return 当前操作的dir
     */
    public String getTempDirPath() {
        // Uses one local directory per cluster under "release-file-temp", so uploads for different
        // clusters do not mix their downloads.
        String path = CommonUtils.getDirPath("release-file-temp" + File.separator + uploadInfo.getClusterId());
        File file = new File(path);
        try {
            // If the directory already exists, its path is passed to FileUtils.delAllFile before
            // reuse. A missing directory is not created here; only its path is returned.
            if (file.exists()) {
                FileUtils.delAllFile(path);
            }
            return path;
        } catch (Exception e) {
            logger.error("create patch temp dir error. path: {}", path, e);
            // Any failure is logged with the path and rethrown as an unchecked exception that
            // carries only the message.
            throw new RuntimeException(e.getMessage());
        }
    }

    public UploadInfo uploadInfo() {
        return uploadInfo;
    }


}
