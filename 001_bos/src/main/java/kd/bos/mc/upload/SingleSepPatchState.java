/*
 * Uploads an SEP patch directory to a warehouse path built from its kdpkgs.xml descriptor, then
 * records the patch version in a SEP release list. upload() parses the descriptor under
 * tempPatchPath and builds the destination as the warehouse root (gray or normal) plus
 * isv/product/field/version. It hands any existing directory at that path to patchUpload.mv with a
 * timestamp-suffixed target, recreates it and uploads the whole local directory.
 * modifyReleaseList() loads or creates the release-list file, merges a Patch entry for the
 * product, writes the file and uploads it. The gray flag selects the warehouse, the release-list
 * file and the upload method in every step.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.JAXBException;

import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
import kd.bos.mc.xml.seppkg.Product;
import kd.bos.mc.xml.seppkg.releasefile.Field;
import kd.bos.mc.xml.seppkg.releasefile.Patch;
import kd.bos.mc.xml.seppkg.releasefile.SepReleaseList;
import kd.bos.util.StringUtils;

/**
 * sep 补丁
 *
 */
public class SingleSepPatchState extends AbstractPatchState<KdpkgsV2, SepReleaseList> {

    public SingleSepPatchState(PatchUpload patchUpload, String tempPatchPath, boolean isGrayPatch) {
        super(patchUpload, tempPatchPath, isGrayPatch);
    }

    @Override
    public void upload() throws IOException, JAXBException {
        // The descriptor is not supplied here, so the three-argument overload parses it from
        // tempPatchPath.
        sepPatchUpload(getPatchProfileName());
    }

    protected void sepPatchUpload(String profileName) throws IOException, JAXBException {
        sepPatchUpload(tempPatchPath, profileName, null);
    }

    /**
     * 上传sep到指定位置
     *
     * @param sepPatchPath 补丁路径
     * @param profileName  补丁描述文件
     * @param kdpkgsV2     补丁
     * @throws IOException
     * @throws JAXBException
     */
    protected void sepPatchUpload(String sepPatchPath, String profileName, KdpkgsV2 kdpkgsV2) throws IOException, JAXBException {
        // The descriptor is parsed only when the caller passes none. The path is plain
        // concatenation, so sepPatchPath must end with a separator, as in "/tmp/p/" +
        // "kdpkgs.xml".
        if (Objects.isNull(kdpkgsV2)) {
            kdpkgsV2 = JaxbUtils.xml2Bean(sepPatchPath + profileName, KdpkgsV2.class);
        }
        String destinationPath = getDestinationPath(kdpkgsV2);
        // An earlier upload of the same isv/product/field/version is handed to mv under a
        // timestamped name before the directory is recreated, so its files are not mixed with the
        // new ones.
        if (patchUpload.existsDirectory(destinationPath)) {
            patchUpload.mv(StringUtils.getEmpty(), destinationPath, UploadUtils.appendTimeStamp(destinationPath));
        }
        patchUpload.mkdir(destinationPath);
        patchUpload.upload2Server(new File(sepPatchPath), destinationPath);
    }

    @Override
    public void modifyReleaseList() throws IOException, JAXBException {
        // The descriptor is parsed again here instead of being shared with upload().
        KdpkgsV2 kdpkgsV2 = JaxbUtils.xml2Bean(tempPatchPath + getPatchProfileName(), KdpkgsV2.class);
        // releaseFile is a field that uploadReleaseList reads later, so it must be assigned before
        // that call.
        releaseFile = getReleaseFile();
        SepReleaseList sepReleaseList = new SepReleaseList();
        // If no list exists yet, the code starts from an empty SepReleaseList and creates an empty
        // file for writeReleaseFile to fill.
        if (releaseFile.exists()) {
            sepReleaseList = JaxbUtils.xml2Bean(releaseFile.getAbsolutePath(), SepReleaseList.class);
        } else {
            releaseFile.createNewFile();
        }
        genSepReleaseList(sepReleaseList, kdpkgsV2);
        // 写文件
        writeReleaseFile(releaseFile, sepReleaseList, SepReleaseList.class);
        // 上传
        uploadReleaseList();
    }

    @Override
    protected File getReleaseFile() throws IOException {
        return isGrayPatch() ? patchUpload.getGraySepReleaseList() : patchUpload.getSepReleaseList();
    }

    /**
     * 生成sepReleaseList
     *
     * @param sepReleaseList
     * @param KdpkgsV2s
     */
    public void genSepReleaseList(SepReleaseList sepReleaseList, Set<KdpkgsV2> KdpkgsV2s) {
        // Each descriptor is merged into the same list in the Set's iteration order, using the
        // single-descriptor rules below.
        KdpkgsV2s.forEach(kdpkgsV2 -> {
            genSepReleaseList(sepReleaseList, kdpkgsV2);
        });
    }

    /**
     * 生成sepReleaseList
     *
     * @param sepReleaseList
     * @param kdpkgsV2
     */
    public void genSepReleaseList(SepReleaseList sepReleaseList, KdpkgsV2 kdpkgsV2) {
        // The descriptor's product and its field must be non-null, or these calls throw
        // NullPointerException.
        Product pkgProduct = kdpkgsV2.getProduct();
        String productName = pkgProduct.getName();
        String fieldName = pkgProduct.getField().getName();
        String fieldNameCN = pkgProduct.getField().getNameCN();
        String version = pkgProduct.getVersion();
        TreeSet<kd.bos.mc.xml.seppkg.releasefile.Product> products = sepReleaseList.getProducts();
        boolean addNew = true;
        // A null or empty product set is replaced by a new TreeSet, so the addNew branch always
        // has a set to add to.
        if (Objects.isNull(products) || products.isEmpty()) {
            products = new TreeSet<>();
            sepReleaseList.setProducts(products);
        } else {
            // Products match on name only, and the first match receives the patch. Example: the
            // list holds product "abc" with field "f1", and the descriptor has "abc", field "f2",
            // version "1.1". Version 1.1 is added under "f1", only the Chinese field name is
            // overwritten, and "f1" stays.
            for (kd.bos.mc.xml.seppkg.releasefile.Product product : products) {
                if (!productName.equals(product.getName())) {
                    continue;
                }
                Patch patch = new Patch();
                patch.setModifyTime(DateUtils.getInFormatDateTime());
                patch.setVer(version);
                product.getField().setNameCN(fieldNameCN);
                product.getField().getPatches().add(patch);
                addNew = false;
                break;
            }
        }
        // No product with that name exists, so a new product is built with one field holding a
        // single patch.
        if (addNew) {
            kd.bos.mc.xml.seppkg.releasefile.Product product = new kd.bos.mc.xml.seppkg.releasefile.Product();
            product.setName(productName);
            products.add(product);
            Field field = new Field();
            field.setName(fieldName);
            field.setNameCN(fieldNameCN);
            product.setField(field);
            Patch patch = new Patch();
            patch.setVer(version);
            patch.setModifyTime(DateUtils.getInFormatDateTime());
            // A newly built Field may return a null or empty patch set, which is replaced by a
            // fresh TreeSet before the patch is added.
            TreeSet<Patch> patches = field.getPatches();
            if (Objects.isNull(patches) || patches.isEmpty()) {
                patches = new TreeSet<>();
                field.setPatches(patches);
            }
            patches.add(patch);
        }
    }

    /**
     * 获取目录
     *
     * @param kdpkgsV2 补丁包信息
     * @return 目录
     */
    protected String getDestinationPath(KdpkgsV2 kdpkgsV2) {
        String warehousePath = patchUpload.uploadInfo().getPatchWarehousePath();
        if (isGrayPatch()) {
            warehousePath = patchUpload.uploadInfo().getGrayWarehousePath();
        }
        // The root is joined with isv/product/field/version from getReleasePath.
        return CommonUtils.getDirPath(warehousePath) + getReleasePath(kdpkgsV2);
    }

    @Override
    public String getReleasePath(KdpkgsV2 kdpkgsV2) {
        Product product = kdpkgsV2.getProduct();
        // Example: isv "kd", product "p", field "f", version "1.0" gives "kd/p/f/1.0" where the
        // separator is '/'.
        return checkSegment(kdpkgsV2.getIsv()) + File.separator
                + checkSegment(product.getName()) + File.separator
                + checkSegment(product.getField().getName()) + File.separator
                + checkSegment(product.getVersion());
    }

    private static String checkSegment(String segment) {
        // Rejects segments that contain '/' or '\' or equal "..", which keeps each descriptor
        // value to one directory level under the warehouse root. A null segment passes and is
        // written as "null" by the concatenation.
        if (segment != null && (segment.contains("/") || segment.contains("\\") || "..".equals(segment))) {
            throw new IllegalArgumentException("invalid path segment: " + segment);
        }
        return segment;
    }

    protected String getPatchProfileName() {
        return "kdpkgs.xml";
    }


    @Override
    protected void uploadReleaseList() throws IOException {
        // releaseFile must already be set by modifyReleaseList, since this method only sends it.
        if (isGrayPatch()) {
            patchUpload.uploadGrayReleaseList(releaseFile);
        } else {
            patchUpload.uploadReleaseList(releaseFile);
        }
    }

}
