/*
 * Uploads a third-party patch whose kdpkgs.xml must describe exactly one product, and records it
 * in a release list keyed by isv/product. upload() validates the descriptor and builds the
 * destination isv/product/version under the gray or normal warehouse. It moves any existing
 * directory aside with a timestamp and uploads the local patch directory. modifyReleaseList()
 * loads the existing list when the file exists and repoints every entry for the same isv/product
 * to the new version, or adds an entry if none matches. It then writes and uploads the list. JAXB
 * parse failures are logged and swallowed in upload() but propagate from modifyReleaseList().
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.TreeSet;

import javax.xml.bind.JAXBException;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.pkg.Product;
import kd.bos.mc.xml.pkg.RFile;
import kd.bos.mc.xml.pkg.ReleaseList;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 第三方补丁
 *
 */
public class ThirdPatchState extends AbstractPatchState<Kdpkgs, ReleaseList> {

    private static final Logger LOGGER = LoggerBuilder.getLogger(ThirdPatchState.class);

    public ThirdPatchState(PatchUpload patchUpload, String tempPatchPath, boolean isGrayPatch) {
        super(patchUpload, tempPatchPath, isGrayPatch);
    }

    @Override
    public void upload() throws IOException {
        try {
            // If parsing fails, the JAXBException is only logged below, so upload() returns
            // normally with nothing uploaded.
            Kdpkgs kdpkgs = JaxbUtils.xml2Bean(tempPatchPath + getPatchProfileName(), Kdpkgs.class);
            // getReleasePath and getReleasePathWithoutVersion read only the first product, so a
            // descriptor with several products is rejected before any path is built.
            if (!PatchXmlUtil.isSingleProduct(kdpkgs)) {
                throw new IllegalArgumentException("补丁描述文件kdpkgs.xml只能含有一个product，请修改为正确格式");
            }
            //当前方法限定了kdpkgs中只能含有一个product，所以取第一个即可
            Product product = kdpkgs.getProducts().iterator().next();
            PatchXmlUtil.checkProductInfo(product);

            // The existing directory is kept under a timestamped name before being recreated, as
            // in the SEP flow.
            String destinationPath = getDestinationPath(kdpkgs);
            if (patchUpload.existsDirectory(destinationPath)) {
                patchUpload.mv(StringUtils.getEmpty(), destinationPath, UploadUtils.appendTimeStamp(destinationPath));
            }
            patchUpload.mkdir(destinationPath);
            patchUpload.upload2Server(new File(tempPatchPath), destinationPath);

        } catch (JAXBException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    private String getDestinationPath(Kdpkgs kdpkgs) {
        String warehousePath = isGrayPatch() ? patchUpload.uploadInfo().getGrayWarehousePath() : patchUpload.uploadInfo().getPatchWarehousePath();
        return CommonUtils.getDirPath(warehousePath) + getReleasePath(kdpkgs);
    }


    @Override
    public void modifyReleaseList() throws IOException, JAXBException {
        String patchProfileName = getPatchProfileName();
        Kdpkgs kdpkgs = JaxbUtils.xml2Bean(tempPatchPath + patchProfileName, Kdpkgs.class);
        // This method does not repeat upload()'s single-product check. Both paths are built from
        // the first product only.
        String releasePath = getReleasePath(kdpkgs);
        String releasePathWithoutVersion = getReleasePathWithoutVersion(kdpkgs);
        ReleaseList releaseList = new ReleaseList();
        releaseFile = getReleaseFile();
        // A null list file or a path that is not a regular file leaves the empty ReleaseList.
        // Unlike the SEP state, no file is created here beforehand.
        if (Objects.nonNull(releaseFile) && releaseFile.isFile()) {
            releaseList = JaxbUtils.xml2Bean(releaseFile.getAbsolutePath(), ReleaseList.class);
        }
        //是否已经包含该第三方包的其他版本 如果包含 不用添加新行 更新路径和修改日期即可
        boolean containsOldVersion = false;

        TreeSet<RFile> files = releaseList.getFiles();
        if (Objects.isNull(files) || files.isEmpty()) {
            files = new TreeSet<>();
            releaseList.setFiles(files);
        } else {
            for (RFile file : files) {
                // Adding the separator prevents prefix collisions: "kd/abc" matches "kd/abc/1.0"
                // but not "kd/abcd/1.0". Example: a new version 2.0 rewrites "kd/abc/1.0" to
                // "kd/abc/2.0". Every matching entry is updated, not only the first.
                if (file.getPath().startsWith(releasePathWithoutVersion + File.separator)) {
                    file.setName(patchProfileName);
                    file.setPath(releasePath);
                    file.setModifyTime(DateUtils.getInFormatDateTime());
                    containsOldVersion = true;
                }
            }
        }
        // No entry exists for this isv/product, so a single new row is added.
        if (!containsOldVersion) {
            RFile temp = new RFile();
            temp.setName(patchProfileName);
            temp.setPath(releasePath);
            temp.setModifyTime(DateUtils.getInFormatDateTime());
            files.add(temp);
        }

        // 写文件
        writeReleaseFile(releaseFile, releaseList, ReleaseList.class);
        // 上传
        uploadReleaseList();
    }

    private String getReleasePathWithoutVersion(Kdpkgs kdpkgs) {
        // 调用地方限定了此方法中kdpkgs中只能含有一个product，所以取第一个即可
        Product product = kdpkgs.getProducts().iterator().next();
        // The result omits the version, so it matches entries for any version of the product.
        return kdpkgs.getIsv() + File.separator + product.getName();
    }

    /**
     * 获取补丁在第三方包的路径
     *
     * @param kdpkgs 补丁包信息
     * @return 补丁的路径
     */
    @Override
    public String getReleasePath(Kdpkgs kdpkgs) {
        Product product = kdpkgs.getProducts().iterator().next();
        // Example: isv "kd", product "abc", version "2.0" gives "kd/abc/2.0" where the separator
        // is '/'.
        return kdpkgs.getIsv() + File.separator + product.getName() + File.separator + product.getVersion();
    }

    private String getPatchProfileName() {
        return "kdpkgs.xml";
    }

    @Override
    protected File getReleaseFile() throws IOException {
        // The gray flag selects the gray or normal third-party release list, which is the same
        // pair uploadReleaseList sends to.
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
