/*
 * Backs up and replaces the "ierpV1.x-latest" patch directory in the normal or gray warehouse,
 * then records that path in the matching release list. upload() moves any existing directory aside
 * under a timestamped name, recreates the directory and copies the local temp patch into it.
 * modifyReleaseList() downloads the current list, updates or adds one entry and uploads the list
 * back. The gray flag from the base class picks the warehouse path, the list file and the upload
 * target. releaseFile is state shared between the two steps: modifyReleaseList() sets it and
 * uploadReleaseList() reads it.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Objects;
import java.util.TreeSet;

import javax.xml.bind.JAXBException;

import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.pkg.RFile;
import kd.bos.mc.xml.pkg.ReleaseList;
import kd.bos.util.StringUtils;

public class NormalPatchState extends AbstractPatchState<Kdpkgs, ReleaseList> {

    public NormalPatchState(PatchUpload patchUpload, String tempPatchPath, boolean isGrayPatch) {
        super(patchUpload, tempPatchPath, isGrayPatch);
    }

    @Override
    public void upload() throws IOException {
        // 如果路径存在时先备份
        String latestPath = getDestinationPath();
        // The backup name is built from the target path, so the old directory is renamed rather
        // than deleted. Because mv gets an empty file name, the Linux command becomes "mv
        // <latestPath>/ <bakPath>".
        String bakPath = UploadUtils.appendTimeStamp(latestPath);
        if (patchUpload.existsDirectory(latestPath)) {
            patchUpload.mv(StringUtils.getEmpty(), latestPath, bakPath);
        }

        // 创建目录
        patchUpload.mkdir(latestPath);

        // 上传补丁
        patchUpload.upload2Server(new File(tempPatchPath), latestPath);
    }

    public String getDestinationPath() {
        String warehousePath = patchUpload.uploadInfo().getPatchWarehousePath();
        if (isGrayPatch()) {
            warehousePath = patchUpload.uploadInfo().getGrayWarehousePath();
        }
        // Gray patches go to the gray warehouse instead; either way the fixed release path is
        // appended.
        return CommonUtils.getDirPath(warehousePath) + getReleasePath();
    }

    @Override
    public void modifyReleaseList() throws IOException, JAXBException {
        this.releaseFile = getReleaseFile();
        ReleaseList releaseList = new ReleaseList();
        // A missing or non-regular list file leaves an empty ReleaseList, so the first upload to a
        // server starts a new list.
        if (Objects.nonNull(releaseFile) && releaseFile.isFile()) {
            releaseList = JaxbUtils.xml2Bean(releaseFile.getAbsolutePath(), ReleaseList.class);
        }
        String releasePath = getReleasePath();
        String patchProfileName = getPatchProfileName();
        boolean addNew = true;
        TreeSet<RFile> files = releaseList.getFiles();
        if (Objects.isNull(files) || files.isEmpty()) {
            files = new TreeSet<>();
            releaseList.setFiles(files);
        } else {
            // Only the first entry whose path contains the release path is updated. Its path is
            // reset to exactly "ierpV1.x-latest" and its modify time is refreshed, but its name is
            // kept. If no entry matches, a new kdpkgs.xml entry is added below.
            for (RFile file : files) {
                // 判断 path 存不存在
                if (file.getPath().contains(releasePath)) {
                    file.setPath(releasePath);
                    file.setModifyTime(DateUtils.getInFormatDateTime());
                    addNew = false;
                    break;
                }
            }
        }

        if (addNew) {
            RFile temp = new RFile();
            temp.setName(patchProfileName);
            temp.setPath(releasePath);
            temp.setModifyTime(DateUtils.getInFormatDateTime());
            files.add(temp);
        }

        // 写入补丁清单
        writeReleaseFile(releaseFile, releaseList, ReleaseList.class);

        // 上传补丁清单
        uploadReleaseList();

    }

    @Override
    public String getReleasePath(Kdpkgs kdpkgs) {
        // The package argument is ignored, so normal patches always use one fixed release path.
        return getReleasePath();
    }

    public String getPatchProfileName() {
        return "kdpkgs.xml";
    }

    public String getReleasePath() {
        return "ierpV1.x-latest";
    }

    @Override
    protected File getReleaseFile() throws IOException {
        return isGrayPatch() ? patchUpload.getGrayReleaseList() : patchUpload.getReleaseList();
    }

    @Override
    protected void uploadReleaseList() throws IOException {
        if (isGrayPatch()) {
            patchUpload.uploadGrayReleaseList(releaseFile);
        } else {
            patchUpload.uploadReleaseList(releaseFile);
        }
    }
}
