/*
 * Uploads SP patches through the SEP upload flow. Before the upload, the zip archives listed as
 * increments in the descriptor are rewritten, with named jars replaced by local copies. Archives
 * missing locally are first downloaded from the artifact repository URL. The destination is always
 * under the normal warehouse with an "sp" prefix, and the release file is the SP release list.
 * modifyReleaseList and uploadReleaseList are inherited, so the gray flag still picks the upload
 * method for that list.
 */
package kd.bos.mc.upload;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import javax.xml.bind.JAXBException;

import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.xml.seppkg.Increment;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
import kd.bos.mc.xml.seppkg.Product;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * sp 补丁
 *
 */
public class SpPatchState extends SingleSepPatchState {
    private static final Logger LOG = LoggerBuilder.getLogger(SpPatchState.class);

    public SpPatchState(PatchUpload patchUpload, String tempPatchPath, boolean isGrayPatch) {
        super(patchUpload, tempPatchPath, isGrayPatch);
    }

    /**
     * 上传sep到指定位置 sp补丁替换jar包
     *
     * @param sepPatchPath 补丁路径
     * @param profileName  补丁描述文件
     * @param kdpkgsV2     补丁
     * @throws IOException
     * @throws JAXBException
     */
    @Override
    protected void sepPatchUpload(String sepPatchPath, String profileName, KdpkgsV2 kdpkgsV2) throws IOException, JAXBException {
        // This follows the parent's flow, except that replaceJar runs first, so the archives are
        // changed locally before the directory is uploaded.
        if (kdpkgsV2 == null) {
            kdpkgsV2 = JaxbUtils.xml2Bean(sepPatchPath + profileName, KdpkgsV2.class);
        }
        replaceJar(kdpkgsV2);
        String destinationPath = this.getDestinationPath(kdpkgsV2);
        if (patchUpload.existsDirectory(destinationPath)) {
            patchUpload.mv(StringUtils.getEmpty(), destinationPath, UploadUtils.appendTimeStamp(destinationPath));
        }
        patchUpload.mkdir(destinationPath);
        patchUpload.upload2Server(new File(sepPatchPath), destinationPath);
    }

    @Override
    protected String getDestinationPath(KdpkgsV2 v2) {
        // isGrayPatch is not consulted here, so gray SP patches also go to the normal warehouse.
        return CommonUtils.getDirPath(patchUpload.uploadInfo().getPatchWarehousePath()) + getReleasePath(v2);
    }

    @Override
    public String getReleasePath(KdpkgsV2 v2) {
        Product product = v2.getProduct();
        // Example: isv "kd", product "p", field "f", version "1.0" gives "sp/kd/p/f/1.0" where the
        // separator is '/'.
        return "sp" + File.separator + v2.getIsv() + File.separator
                + product.getName() + File.separator
                + product.getField().getName() + File.separator
                + product.getVersion();
    }

    @Override
    protected File getReleaseFile() throws IOException {
        // The SP list has no gray variant, so every SP patch uses this file.
        return patchUpload.getSpReleaseList();
    }


    /**
     * 替换jar包
     *
     * @param kdpkgsV2
     * @throws IOException
     */
    private void replaceJar(KdpkgsV2 kdpkgsV2) throws IOException {
        Set<Increment> increments = kdpkgsV2.getIncrements();
        // With no increments, the descriptor's archives are uploaded unchanged.
        if (increments == null || increments.isEmpty()) {
            return;
        }

        //获制品库的地址
        String appStoreUrl = patchUpload.uploadInfo().getAppStoreUrl();
        // Each increment names an archive (target) under tempPatchPath/sourcePath and a jar (name)
        // to place into it.
        for (Increment increment : increments) {
            //服务器的文件地址 如：E:/upload/ 服务地址 /product...,本地的地址：E:\\patch\\baseextension\\baseextension.zip
            String sourcePath = increment.getSourcePath();
            //临时目录下源文件名称 如：baseextension.zip
            String target = increment.getTarget();

            //上传的文件的path 如：E:/upload/ 服务地址 /product/fieldName/1.0.0/target
            File tempTargetFile = new MCFile(CommonUtils.getDirPath(tempPatchPath + File.separator + sourcePath + File.separator + target)).getFile();

            //本地不存在此包，从制品库拉取
            if (!tempTargetFile.exists()) {
                // When the archive is absent locally, its URL is appStoreUrl + outputPath +
                // target. It is downloaded to the same local path, and the returned file replaces
                // the reference.
                String outputPath = increment.getOutputPath();
                String url = CommonUtils.getUrlPathWithSeparator(appStoreUrl + outputPath) + target;
                tempTargetFile = new HttpsHelper(url).download(tempTargetFile.getAbsolutePath());
            }
            //需要替换的jar名称 如：incrDemo.jar 选zip包中的模块包替换
            String jar = increment.getName();
            //需要放进target zip包中的文件 如：e:/patch/xxx/target/incrDemo.jar
            final Path localPath = Paths.get(CommonUtils.getDirPath(tempTargetFile.getParent()) + jar);
            //目标zip的本地路径
            final Path targetPath = Paths.get(tempTargetFile.getAbsolutePath());
            LOG.info("targetPath:" + JSON.toJSONString(targetPath));
            //zip包中的jar的path 如 精简zip包中 portal\WEB-INF\lib\incrDemo.jar模块包 需要分离出来用本地的jar包替换
            try (final FileSystem fs = FileSystems.newFileSystem(targetPath, null)) {
                // The entry path inside the zip is the target name without ".zip" followed by the
                // jar. Example: "baseextension.zip" with "incrDemo.jar" gives
                // baseextension/incrDemo.jar. The replacement jar is read from the archive's own
                // directory. The old entry is deleted first because Files.copy without
                // REPLACE_EXISTING throws when the target exists, and the zip filesystem writes
                // its changes when try-with-resources closes it.
                final Path zipPath = fs.getPath(org.apache.commons.lang3.StringUtils.removeEnd(increment.getTarget(), ".zip"), jar);
                //先删除制品包中的jar文件再copy本地jar进去压缩包
                Files.deleteIfExists(zipPath);
                //把本地的jar包放进zip包
                Files.copy(localPath, zipPath);
            } catch (Exception e) {
                // Any failure, such as a missing local jar (NoSuchFileException), aborts the
                // upload before the destination directory is touched.
                throw new RuntimeException("替换jar包失败", e);
            }
        }
    }
}
