/*
 * Reads and interprets patch description XML files (kdpkgs.xml and the release lists) from a patch
 * repository that is reached either over HTTP or through a local or Windows path. Release lists
 * are bound to beans with JaxbUtils, and each listed entry is resolved to a kdpkgs.xml under the
 * configured root. Failures are mostly logged and turned into null or empty results. SEP lists are
 * handled separately: for each product the code probes version directories for a readable
 * kdpkgs.xml and builds JSON summaries for installation. Stateless static helpers then check
 * format versions, choose a parser, filter packages, apps and products, and fall back between old
 * and new XML field names.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.common.utils.StringUtil;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.entity.VersionMutexRuleEntity;
import kd.bos.mc.mode.DM;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.SAXReaderFactory;
import kd.bos.mc.utils.Windows;
import kd.bos.mc.version.DisplayNameWrapper;
import kd.bos.mc.version.ReleaseTimeWrapper;
import kd.bos.mc.version.StdDisplayNameWrapper;
import kd.bos.mc.xml.pkg.App;
import kd.bos.mc.xml.pkg.Kdpkg;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.pkg.Product;
import kd.bos.mc.xml.pkg.RFile;
import kd.bos.mc.xml.pkg.ReleaseList;
import kd.bos.mc.xml.seppkg.Dependencies;
import kd.bos.mc.xml.seppkg.Dependency;
import kd.bos.mc.xml.seppkg.Description;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
import kd.bos.mc.xml.seppkg.releasefile.Field;
import kd.bos.mc.xml.seppkg.releasefile.Patch;
import kd.bos.mc.xml.seppkg.releasefile.SepReleaseList;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;

public class PatchXmlUtil {
    private static final Logger LOGGER = LoggerBuilder.gotLogger(PatchXmlUtil.class);

    private PatchXmlUtil() {

    }

    /**
     * Release time of a product, cleaned by filterNullOrEmpty; when the cleaned value is empty the
     * literal "unknown" is returned. For example, a release time of "null" or "" gives "unknown".
     */
    public static ReleaseTimeWrapper<Product> releaseTimeWrapper = t -> {
        return StringUtils.isEmpty(PatchXmlUtil.filterNullOrEmpty(t.getReleaseTime())) ? "unknown" : PatchXmlUtil.filterNullOrEmpty(t.getReleaseTime());
    };

    /**
     * Display name of a product, cleaned by filterNullOrEmpty, falling back to the raw product
     * version when it is empty or the text "null".
     */
    public static DisplayNameWrapper<Product> displayNameWrapper = t -> {
        return StringUtils.isEmpty(PatchXmlUtil.filterNullOrEmpty(t.getDisplayName())) ? t.getVersion() : PatchXmlUtil.filterNullOrEmpty(t.getDisplayName());
    };

    /**
     * Same fallback rule as displayNameWrapper, applied to the standard display name.
     */
    public static StdDisplayNameWrapper<Product> stdDisplayNameWrapper = t -> {
        return StringUtils.isEmpty(PatchXmlUtil.filterNullOrEmpty(t.getStdDisplayName())) ? t.getVersion() : PatchXmlUtil.filterNullOrEmpty(t.getStdDisplayName());
    };

    /**
     * 默认格式版本
     */
    public static final String DEFAULT_FORMAT_VER = "1.0";
    //兼容格式版本
    public static final String COMPATIBLE_FORMAT_VER_0_5 = "0.5";
    /**
     * Format versions "1.0", "0.5", "1.1" and "1.2" all go to XmlParserV1 through
     * XML_PARSER_GROUP_V1.
     */
    public static final String COMPATIBLE_FORMAT_VER_1_1 = "1.1";
    public static final String EXCLUSIVE_FORMAT_VER = "1.2";


    /**
     * 按格式版本解析器分组
     */
    public static final String[] XML_PARSER_GROUP_V1 = new String[]{DEFAULT_FORMAT_VER, COMPATIBLE_FORMAT_VER_0_5, COMPATIBLE_FORMAT_VER_1_1, EXCLUSIVE_FORMAT_VER};
    /**
     * SEP format versions are grouped in sepVersion and checked by isSepFormatVersion.
     */
    public static final String SEP_FORMAT_VER = "2.0";
    /**
     * 3.0版本
     */
    public static final String SEP_FORMAT_VER_3 = "3.0";

    /**
     * 3.1版本
     */
    public static final String SEP_FORMAT_VER_3_EMER = "3.1";
    /**
     * 3.2语言包版本
     */
    public static final String SEP_FORMAT_VER_3_LANG = "3.2";


    /**
     * 跨版本补丁的版本
     */
    public static final String SP_FORMAT_VER = "4.0";

    /**
     * 补丁列表文件名
     */
    public static final String RELEASELIST_XML_FILE_NAME = "releaselist.xml";
    /**
     * File name of the patch description file, appended to every package directory when building
     * load paths.
     */
    public static final String PKS_FILENAME = "kdpkgs.xml";
    public static final String WHOLE_SEP_PATCH_XML_FILE_NAME = "SepPatchList.xml";
    /**
     * sep补丁XML文件名
     */
    public static final String SEP_PATCH_RELEASE_LIST_FILE_NAME = "sepReleaseList.xml";

    /**
     * sep紧急
     */
    public static final String EMER_PATCH_RELEASE_LIST_FILE_NAME = "emerReleaseList.xml";

    /**
     * sep语言包
     */
    public static final String LANG_PATCH_RELEASE_LIST_FILE_NAME = "langReleaseList.xml";

    /**
     * sep跨版本补丁
     */
    public static final String SP_PATCH_RELEASE_LIST_FILE_NAME = "spReleaseList.xml";

    /**
     * Suffixes that loadFileByPath appends after the package path, with a leading slash for URLs
     * and a leading backslash for Windows paths.
     */
    private static final String fileName = "/kdpkgs.xml";
    private static final String windowsFileName = "\\kdpkgs.xml";

    /**
     * Case-insensitive name prefixes that getProductOwn uses to map a product name to a region.
     */
    public static final String REGION_COSMIC = "cosmic";
    public static final String REGION_CONSTELLATION = "constellation";
    public static final String REGION_GALAXY = "galaxy";


    /**
     * Loads the whole release list and returns the first entry whose path ends with "latest".
     * Returns null when no entry matches, or when parseReleaseList returns an empty list after a
     * failure.
     */
    public static DocPathValue getDefaultPatchDoc() {
        List<DocPathValue> backUpDoc = parseReleaseList();
        for (DocPathValue doc : backUpDoc) {
            if (doc.getPath().endsWith("latest")) {
                return doc;
            }
        }
        return null;
    }

    /**
     * Returns the kdpkgs.xml path under the root from getRootPath, or null when that root cannot
     * be resolved.
     */
    public static String getMcPksPath() {
        String root = getRootPath();
        if (Objects.isNull(root)) {
            return null;
        }
        return root + File.separator + PKS_FILENAME;
    }

    /**
     * Adds a trailing separator to the JVM working directory when it lacks one. It returns the
     * parent of the directory that MCFile resolves, or null if that is not a directory.
     */
    private static String getRootPath() {
        String tmp = System.getProperty("user.dir");
        if (!tmp.endsWith("/") && !tmp.endsWith("\\")) {
            tmp += File.separator;
        }
        File root = new MCFile(tmp).getFile();
        if (!root.isDirectory()) {
            return null;
        }
        return root.getParent();
    }

    /**
     * Decides between Windows and URL path building from the form of the HTTP root path, then
     * delegates.
     */
    public static DocPathValue loadFileByPath(String path) throws RuntimeException {
        return loadFileByPath(path, Tools.isWindowsLoaclPath(ConfigUtils.getHttpRootPath()));
    }

    /**
     * Builds the location of a package's kdpkgs.xml. As a URL it is root + "/" + path +
     * "/kdpkgs.xml", so root "R" and path "v1/latest" give "R/v1/latest/kdpkgs.xml". As a Windows
     * path it is Windows.getTruePath(root) + path + "\kdpkgs.xml". Read failures propagate as
     * RuntimeException from loadFileByFileUrl.
     */
    public static DocPathValue loadFileByPath(String path, boolean isWindows) {
        String rootPath = ConfigUtils.getHttpRootPath();
        String rootHttpUrl = rootPath + "/";
        String fileUrl = rootHttpUrl + path + PatchXmlUtil.fileName;
        if (isWindows) {
            fileUrl = Windows.getTruePath(rootPath) + path + PatchXmlUtil.windowsFileName;
        }
        return new DocPathValue(loadFileByFileUrl(fileUrl), path);
    }

    /**
     * Treats the warehouse as a local or Windows location when its configured path starts with
     * "file:", and as an HTTP location otherwise.
     */
    public static List<DocPathValue> parseReleaseList() {
        String path = ConfigUtils.getPatchWareHousePath();
        boolean isWindows = path.startsWith("file:");
        return parseReleaseList(isWindows, path);


    }

    /**
     * 获取可升级的补丁列表
     *
     * @return List<DocPathValue>
     */
    public static List<DocPathValue> parseReleaseList(boolean isWindows, String patchWarehousePath) {

        List<DocPathValue> result = new ArrayList<>();
        Document releaseListDoc;

        try {
            // On the Windows branch releaselist.xml is read from the warehouse path. On the other
            // branch it is read from the HTTP root path, and the patchWarehousePath argument is
            // not used.
            if (isWindows) {
                String remoteFile = Windows.getTruePath(patchWarehousePath) + PatchXmlUtil.RELEASELIST_XML_FILE_NAME;
                releaseListDoc = loadFileByFileUrl(remoteFile);

            } else {
                String rootHttpUrl = ConfigUtils.getHttpRootPath() + "/";
                String url = rootHttpUrl + PatchXmlUtil.RELEASELIST_XML_FILE_NAME;
                releaseListDoc = loadFileByFileUrl(url);
            }

        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return result;
        }
        try {
            ReleaseList releaseList = JaxbUtils.xml2Bean(releaseListDoc, ReleaseList.class);
            if (Objects.isNull(releaseList)) {
                return result;
            }
            // Entries with an empty path are skipped. Each remaining entry loads its own
            // kdpkgs.xml with the same isWindows flag that was used for the list.
            for (RFile file : releaseList.getFiles()) {
                if (StringUtils.isEmpty(file.getPath())) {
                    continue;
                }
                try {
                    DocPathValue doc = loadFileByPath(file.getPath(), isWindows);
                    // The modify time pattern has no separator between date and time, for example
                    // "yyyy-MM-dd" followed directly by "HHmmss". A blank value falls back to the
                    // current service time.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddHHmmss");
                    String modifyTime = file.getModifyTime();
                    Date time = TimeServiceHelper.now();
                    if (StringUtils.isNotBlank(modifyTime)) {
                        time = sdf.parse(modifyTime);
                    }
                    doc.setModifyTime(time);
                    result.add(doc);
                } catch (Exception e) {
                    //补丁描述文件读取或解析失败时跳过该补丁
                }
            }
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }

    /**
     * 解析sepReleaseList.xml 返回需要安装的补丁列表
     */
    public static List<JSONObject> parseSepReleaseList(String fileUrl, JSONObject dcVersions, String rootSign) {
        // Results are built one per SEP product. Any exception in the outer try, such as an
        // unparsable modify time, ends the scan and returns the results collected so far,
        // unsorted.
        List<JSONObject> results = new ArrayList<>();
        try {
            SepReleaseList sepReleaseList = getSepReleaseList(fileUrl);
            if (Objects.isNull(sepReleaseList)) {
                return results;
            }
            for (kd.bos.mc.xml.seppkg.releasefile.Product product : sepReleaseList.getProducts()) {
                /**
                 * 遍历所有的产品补丁，从最大的版本开始读取kdpkgs.xml解析，kdpkgs.xml解析成功则添加到结果集中
                 */
                if (product == null || product.getField() == null) {
                    continue;
                }
                Field field = product.getField();

                TreeSet<Patch> patches = field.getPatches();

                // "0.1" is seeded into the version set so that at least one version directory is
                // tried even when the product lists no patches.
                String maxVer = "0.1";
                // The comparator is the negated compareVersion, so versions are iterated from the
                // highest down. Versions that compareVersion treats as equal are kept only once.
                Set<String> orderVer = new TreeSet<>((o1, o2) -> -Tools.compareVersion(o1, o2));
                orderVer.add(maxVer);
                // Reverse order keeps the newest parsed modify time at first(), and it is used
                // later as this product's modifyTime.
                TreeSet<Date> modifyTimes = new TreeSet<>(Comparator.reverseOrder());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddHHmmss");
                for (Patch patch : patches) {
                    orderVer.add(patch.getVer());
                    String modifyTime = patch.getModifyTime();
                    if (StringUtils.isNotBlank(modifyTime)) {
                        modifyTimes.add(sdf.parse(modifyTime));
                    }
                }
                String productName = product.getName();
                String name = field.getName();
                KdpkgsV2 kdpkgsV2 = null;
                String path = "";
                // Probes each version directory in turn and stops at the first one whose
                // kdpkgs.xml reads and binds. For example, with rootSign "emergency", product "P",
                // field "F" and version "2.0", the path probed is "emergency/kingdee/P/F/2.0/"
                // with "/" as the separator. If no version works, the product is left out.
                for (String ver : orderVer) {
                    maxVer = ver;
                    String relativePath = formatRootSign(rootSign) + "kingdee" + File.separator + productName + File.separator + name + File.separator + maxVer + File.separator;
                    kdpkgsV2 = getSepKdpkgs(relativePath);
                    if (Objects.nonNull(kdpkgsV2)) {
                        path = relativePath;
                        break;
                    }
                }
                if (!Objects.isNull(kdpkgsV2)) {
                    kd.bos.mc.xml.seppkg.Product productDetail = kdpkgsV2.getProduct();
                    if (productDetail == null) {
                        continue;
                    }
                    JSONObject result = new JSONObject();
                    // The key combines product name, field name and chosen version with "#__". Any
                    // product whose lowercased key contains constellation_epm, constellation_bcm
                    // or constellation_epbc is skipped.
                    String products = productName + "#__" + name + "#__" + maxVer;

                    if (products.toLowerCase().contains("constellation_epm") ||
                            products.toLowerCase().contains("constellation_bcm") ||
                            products.toLowerCase().contains("constellation_epbc")) {
                        continue;
                    }

                    // The display name falls back to the Chinese name when it is blank.
                    String displayName = productDetail.getDisplayName();
                    if (StringUtils.isBlank(displayName)) {
                        displayName = productDetail.getNameCN();
                    }
                    result.put("number", productName.toLowerCase());
                    result.put("name", displayName);
                    result.put("productName", getProductOwn(productName));
                    result.put("products", products);
                    result.put("isv", kdpkgsV2.getIsv());
                    Description description = kdpkgsV2.getDescription();
                    String desc = description != null ? StringUtil.replaceBlank(description.getContent()) : "";
                    result.put("desc", desc);
                    // The release time is reformatted from yyyyMMdd to yyyy-MM-dd for display.
                    String releaseTime = DateUtils.translateFormat(kdpkgsV2.getReleaseTime(), "yyyyMMdd", "yyyy-MM-dd");
                    result.put("releaseTime", releaseTime);
                    result.put("path", path);
                    result.put("ver", maxVer);

                    // The data-center version is looked up by the lowercased product name. An
                    // upgrade is needed when none is recorded or when the found version is not
                    // lower than it, so an equal version also counts as needing an upgrade.
                    String dcVer = dcVersions.getString(productName.toLowerCase());
                    boolean isNeedUpgrade = StringUtils.isBlank(dcVer) || Tools.compareVersion(maxVer, dcVer) >= 0;
                    result.put("needUpgrade", isNeedUpgrade);

                    JSONObject depends = new JSONObject();
                    Dependencies dependencies = productDetail.getDependencies();
                    // Builds a readable dependency text and a JSON map from lowercased name to
                    // version. For dependencies a 1.0 and b 2.0 the text is the heading, then
                    // "AV1.0" and "BV2.0", separated by CRLF with no trailing break.
                    if (dependencies != null && dependencies.getDependencies() != null && !dependencies.getDependencies().isEmpty()) {
                        StringBuilder builder = new StringBuilder("依赖产品：\r\n");
                        int i = 1;
                        int size = dependencies.getDependencies().size();
                        for (Dependency dependency : dependencies.getDependencies()) {
                            String dependProName = dependency.getName();
                            String dependProVer = dependency.getVer();
                            builder.append(dependProName.toUpperCase()).append('V').append(dependProVer);
                            if (i < size) {
                                builder.append("\r\n");
                            }
                            depends.put(dependProName.toLowerCase(), dependProVer);
                            i++;
                        }
                        result.put("dependOn", builder.toString());
                        result.put("depends", JSON.toJSONString(depends));
                    }
                    // Uses the newest patch modify time, or the current service time when no patch
                    // had one.
                    Date time = TimeServiceHelper.now();
                    if (!modifyTimes.isEmpty()) {
                        time = modifyTimes.first();
                    }
                    result.put("modifyTime", time);

                    results.add(result);
                }
            }
            // Sorts the products by modifyTime, newest first. This is reached only when the whole
            // scan succeeds.
            results.sort((x, y) -> y.getDate("modifyTime").compareTo(x.getDate("modifyTime")));
        } catch (Exception ex) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
        }
        return results;
    }

    /**
     * Loads a file from the warehouse and binds it to the given bean type. Windows paths are built
     * with getDirPath and others with getUrlPathWithSeparator. Any failure is logged at info level
     * and null is returned.
     */
    public static <T> T parseXml(boolean isWindows, String patchWareHousePath, String filename, Class<T> bean) {
        try {
            Document doc;
            if (isWindows) {
                String remoteFile = CommonUtils.getDirPath(patchWareHousePath) + filename;
                doc = PatchXmlUtil.loadFileByFileUrl(remoteFile);
            } else {
                String xmlPath = CommonUtils.getUrlPathWithSeparator(patchWareHousePath) + filename;
                doc = PatchXmlUtil.loadFileByFileUrl(xmlPath);
            }
            return JaxbUtils.xml2Bean(doc, bean);
        } catch (Exception e) {
            LOGGER.info(e.getMessage());
        }
        return null;
    }

    /**
     * 检查补丁格式版本是否合法，最大xml版本为空时不进行校验。
     *
     * @return boolean 合法返回true，非法返回false
     */
    public static boolean checkPatchFormatVersion(DocPathValue docPathValue, String maxXmlVersion) {
        // Compares versions as plain strings. With a maximum of "1.2", version "1.1" or "1.2"
        // passes and "2.0" fails. A package with no format version always fails once a maximum is
        // set.
        if (StringUtils.isEmpty(maxXmlVersion)) {
            // 如果为空，不检验
            return true;
        }

        String ver = getPatchFormatVersion(docPathValue);
        if (StringUtils.isEmpty(ver)) {
            return false;
        }

        int check = maxXmlVersion.compareTo(ver);

        // patch版本<=最大xml版本
        return check == 0 || check > 0;
    }

    public static AbstractXmlParser getXmlParser(DocPathValue docPathValue, String productNumber, List<DataCenter> dataCenters, Environment environment) {
        return getXmlParser(docPathValue, productNumber, dataCenters, environment, null);
    }

    /**
     * Only format versions in XML_PARSER_GROUP_V1 get a parser, namely XmlParserV1. Any other
     * version, or a missing one, throws KDException with code 625, so SEP versions such as "2.0"
     * are rejected here.
     */
    public static AbstractXmlParser getXmlParser(DocPathValue docPathValue, String productNumber, List<DataCenter> dataCenters, Environment environment, List<String> customDmNames) {

        String ver = getPatchFormatVersion(docPathValue);
        if (StringUtils.isEmpty(ver)) {
            ErrorCode error = new ErrorCode(String.valueOf(625), "无法解析补丁格式(补丁格式版本为空)");
            throw new KDException(error);
        }
        AbstractXmlParser parser = null;

        if (ArrayUtils.contains(PatchXmlUtil.XML_PARSER_GROUP_V1, ver)) {
            parser = new XmlParserV1(docPathValue, productNumber, dataCenters, environment, customDmNames);
        }

        if (Objects.isNull(parser)) {
            ErrorCode error = new ErrorCode(String.valueOf(625), "无适用于当前补丁的解析器，或补丁格式不正确");
            throw new KDException(error);
        }
        return parser;
    }

    /**
     * Reads the XML with the shared SAXReader. Read errors are logged and rethrown as an unchecked
     * RuntimeException that carries the location and cause, so callers must catch it to continue.
     */
    public static Document loadFileByFileUrl(String fileUrl) {
        SAXReader reader = SAXReaderFactory.getSAXReader();
        Document doc;
        try {
            doc = reader.read(fileUrl);
        } catch (DocumentException e) {
            LOGGER.error("文件读取失败,{}，文件地址：{}", e.getMessage(), fileUrl);
            throw new RuntimeException("读取文件" + fileUrl + "失败," + e.getMessage(), e);
        }
        return doc;
    }

    private static String getPatchFormatVersion(DocPathValue docPathValue) {

        return getPatchFormatVersion(docPathValue.getDoc());
    }

    /**
     * Scans only the direct children of the root. It returns the ver attribute of the first format
     * element that has a non-empty one, or null when none does.
     */
    public static String getPatchFormatVersion(Document doc) {
        Element root = doc.getRootElement();
        List<Element> childElements = root.elements();

        for (Element e : childElements) {
            if (!"format".equals(e.getName())) {
                continue;
            }

            Attribute v = e.attribute("ver");

            if (Objects.isNull(v)) {
                continue;
            }
            String ver = v.getText();
            if (StringUtils.isEmpty(ver)) {
                continue;
            }
            return ver;
        }
        return null;
    }

    /**
     * Same scan as getPatchFormatVersion, but for the name attribute of product elements, and it
     * returns "" instead of null when nothing is found.
     */
    public static String getPatchProductNumber(Document doc) {

        Element root = doc.getRootElement();
        List<Element> childElements = root.elements();

        for (Element e : childElements) {
            if (!"product".equals(e.getName())) {
                continue;
            }

            Attribute n = e.attribute("name");

            if (Objects.isNull(n)) {
                continue;
            }
            String name = n.getText();
            if (StringUtils.isEmpty(name)) {
                continue;
            }
            return name;
        }
        return "";
    }

    /**
     * 是不是单产品补丁
     */
    public static boolean isSingleProduct(Kdpkgs kdpkgs) {
        // A null kdpkgs counts as not single-product. Otherwise the product set must hold exactly
        // one entry.
        if (Objects.isNull(kdpkgs)) {
            return false;
        }
        return kdpkgs.getProducts().size() == 1;
    }

    /**
     * 检查product 元素的数据是否正确
     */
    public static void checkProductInfo(Product product) {
        // Throws IllegalArgumentException when the product name is empty, or when the version is
        // empty, naming the product in the message.
        if (org.apache.commons.lang.StringUtils.isEmpty(product.getName())) {
            throw new IllegalArgumentException("product元素的name信息为空");
        }
        if (org.apache.commons.lang.StringUtils.isEmpty(product.getVersion())) {
            throw new IllegalArgumentException(String.format("%s的版本信息为空", product.getName()));
        }
    }

    /**
     * 根据id 获取对应的补丁元素
     */
    public static Kdpkg getKdpkgById(Kdpkgs kdpkgs, String id) {
        // Returns the first package whose id equals the given id, or null. The id must not be
        // null.
        for (Kdpkg kdpkg : kdpkgs.getKdpkg()) {
            if (id.equals(kdpkg.getId())) {
                return kdpkg;
            }
        }
        return null;
    }

    /**
     * 根据id和type获取对应的补丁
     */
    public static Set<Kdpkg> getKdpkgByIds(Kdpkgs kdpkgs, List<String> ids, String type) {
        // Keeps packages whose id is in the list and that isSkipKdpkg does not reject. Duplicates
        // collapse according to Kdpkg equality.
        HashSet<Kdpkg> res = new HashSet<>();
        for (Kdpkg kdpkg : kdpkgs.getKdpkg()) {
            if (ids.contains(kdpkg.getId()) && !isSkipKdpkg(kdpkg, type)) {
                res.add(kdpkg);
            }
        }
        return res;
    }

    /**
     * 是否跳过当前补丁，不合法或类型不符的补丁跳过
     */
    public static boolean isSkipKdpkg(Kdpkg kdpkg, String type) {
        // A package is skipped when its source path, type or name is empty. Because && binds
        // before ||, the type only has to match when a non-empty type filter is given.
        return org.apache.commons.lang3.StringUtils.isAnyEmpty(PatchXmlUtil.getSourcePath(kdpkg), kdpkg.getType(), kdpkg.getName()) || StringUtils.isNotEmpty(type) && !kdpkg.getType().equals(type);
    }

    /**
     * 是否跳过当前app，不合法的app跳过
     */
    public static boolean isSkipApp(App app) {
        // An app is skipped when its name, version, app ids or resource is empty.
        return org.apache.commons.lang3.StringUtils.isAnyEmpty(app.getName(), app.getVersion(), app.getAppIds(), app.getResource());
    }

    /**
     * 是否跳过当前产品，不合法或不在指定产品中的产品跳过
     */
    public static boolean isSkipProd(Product product, Set<String> prodNumbs) {
        // A product is skipped when its name, Chinese name or version is empty, when it falls
        // outside a non-empty product filter, or when it has no app.
        return org.apache.commons.lang3.StringUtils.isAnyEmpty(product.getName(), product.getNameCN(), product.getVersion())
                || isExcludeProd(prodNumbs, product.getName()) || Objects.isNull(product.getApp());
    }

    public static String getSourcePath(Kdpkg kdpkg) {
        // Two spellings of the source path are read; the camel-case one wins when it is not empty.
        return StringUtils.isEmpty(kdpkg.getSourcePath()) ? kdpkg.getSourcepath() : kdpkg.getSourcePath();
    }

    /**
     * 判断当前产品是否不在批量install的产品中
     */
    public static boolean isExcludeProd(Set<String> excludeProdNumbs, String prodNum) {
        // A null or empty set excludes nothing. Otherwise every product not in the set is
        // excluded.
        return CollectionUtils.isNotEmpty(excludeProdNumbs) && !excludeProdNumbs.contains(prodNum);
    }

    /**
     * 判断是否是平台包
     */
    public static boolean isKDPlatform(Document doc) {
        Kdpkgs kdpkgs;
        try {
            // The document must bind to Kdpkgs, and its product element must not have a field
            // child. A field child throws RuntimeException, which is not caught here, while a bind
            // failure becomes KDException code 629.
            kdpkgs = JaxbUtils.xml2Bean(doc, Kdpkgs.class);
            if (Objects.nonNull(doc.getRootElement().element("product").element("field"))) {
                throw new RuntimeException("补丁描述文件解析异常");
            }
        } catch (JAXBException e) {
            LOGGER.error(String.format("parse kdpkgs.xml error -> {%s}", ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDException(new ErrorCode(String.valueOf(629), "parse kdpkgs.xml error."));
        }
        String isv = kdpkgs.getIsv();
        Set<Product> products = kdpkgs.getProducts();
        Set<String> productsName = products.stream().map(Product::getName).collect(Collectors.toSet());
        // A package counts as a platform package only when the isv is "kingdee" and some product
        // is cosmic_bos or cosmic_biz, or has a cosmic_biz_lang or cosmic_bos_lang prefix.
        if ("kingdee".equals(isv)) {
            for (String product : productsName) {
                if ("cosmic_bos".equals(product) || "cosmic_biz".equals(product) || product.startsWith("cosmic_biz_lang") || product.startsWith("cosmic_bos_lang")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first package matching both id and type, or null. Both arguments must be
     * non-null.
     */
    public static Kdpkg getKdpkg(Set<Kdpkg> kdpkgSet, String id, String type) {
        for (Kdpkg kdpkg : kdpkgSet) {
            if (id.equals(kdpkg.getId()) && type.equals(kdpkg.getType())) {
                return kdpkg;
            }
        }
        return null;
    }

    /**
     * 判断是否是语言包
     */
    public static boolean isLangPkg(Document doc) {

        // Reads the raw isv attribute of the root and the name attribute of each product element
        // directly, so both attributes must be present. It returns true on the first kingdee
        // product with a language name.
        Element root = doc.getRootElement();

        String isv = root.attribute("isv").getValue();

        List<Element> elements = root.elements();
        for (Element element : elements) {
            if ("product".equals(element.getName())) {
                String prodName = element.attribute("name").getValue();
                if ("kingdee".equals(isv) && isLangProdName(prodName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isLangProdName(String prodName) {
        // Language products are those whose names start with cosmic_biz_lang, cosmic_bos_lang or
        // cosmic_lang_en_US.
        return prodName.startsWith("cosmic_biz_lang") || prodName.startsWith("cosmic_bos_lang") || prodName.startsWith("cosmic_lang_en_US");
    }

    /**
     * 解析sep补丁最新包的补丁时获取补丁列表
     */
    public static String getSepReleaseFileUrl() {
        return getSepReleaseFileUrl(SEP_PATCH_RELEASE_LIST_FILE_NAME);
    }

    public static String getSepReleaseFileUrl(String fileName) {
        String httpRootPath = CommonUtils.getUrlPathWithSeparator(ConfigUtils.getHttpRootPath());
        if (httpRootPath.startsWith("file://")) {
            httpRootPath = httpRootPath.substring("file://".length());
        }
        return httpRootPath + fileName;
    }

    /**
     * 获取补丁列表
     */
    public static SepReleaseList getSepReleaseList(String fileUrl) {
        // Returns null when the list cannot be read or bound, after logging the location and
        // message.
        try {
            Document document = loadFileByFileUrl(fileUrl);
            return JaxbUtils.xml2Bean(document, SepReleaseList.class);
        } catch (Exception e) {
            LOGGER.error("get SepReleaseList failed, url:{}, exMsg:{}", fileUrl, e.getMessage());
        }
        return null;
    }

    public static SepReleaseList getSepReleaseList() {
        return getSepReleaseList(getSepReleaseFileUrl());
    }

    /**
     * 获取紧急补丁的releaselist地址
     */
    public static String getEmerSepReleaseFileUrl() {
        return getSepReleaseFileUrl(EMER_PATCH_RELEASE_LIST_FILE_NAME);
    }

    /**
     * 获取紧急补丁的releaselist
     */
    public static SepReleaseList getEmerSepReleaseList() {
        return getSepReleaseList(getEmerSepReleaseFileUrl());
    }

    /**
     * 语言包补丁文件releaselist
     */
    public static SepReleaseList getLangSepReleaseList() {
        return getSepReleaseList(getLangSepReleaseFileUrl());
    }

    public static String getLangSepReleaseFileUrl() {
        return getSepReleaseFileUrl(LANG_PATCH_RELEASE_LIST_FILE_NAME);
    }

    /**
     * 获取sp补丁release地址
     */
    public static String getSpSepReleaseFileUrl() {
        return getSepReleaseFileUrl(SP_PATCH_RELEASE_LIST_FILE_NAME);
    }

    /**
     * 根据路径获取sep的补丁包内容
     */
    public static KdpkgsV2 getSepKdpkgs(String path) {
        String httpRootPath = CommonUtils.getUrlPathWithSeparator(ConfigUtils.getHttpRootPath());
        if (httpRootPath.startsWith("file://")) {
            httpRootPath = httpRootPath.substring("file://".length());
        }
        try {
            SAXReader saxReader = SAXReaderFactory.getSAXReader();
            return JaxbUtils.xml2Bean(saxReader.read(httpRootPath + path + PKS_FILENAME), KdpkgsV2.class);
        } catch (DocumentException | JAXBException e) {
            LOGGER.error("get patch profile failed. path : {}, exMsg: {}", path, e.getMessage());
        }
        return null;
    }

    /**
     * 判断sep补丁服务器是否有补丁可以安装
     */
    public static boolean existsSepPatch() {
        // The three release lists are loaded independently. A list that fails to load becomes null
        // here and is then treated as an empty product set.
        SepReleaseList sepReleaseList = getSepReleaseList();
        SepReleaseList emerSepReleaseList = getEmerSepReleaseList();
        SepReleaseList langSepReleaseList = getLangSepReleaseList();

        if (isAllNull(sepReleaseList, emerSepReleaseList, langSepReleaseList)) {
            return false;
        }

        TreeSet<kd.bos.mc.xml.seppkg.releasefile.Product> sepProdSet = getReleaseProdSet(sepReleaseList);

        TreeSet<kd.bos.mc.xml.seppkg.releasefile.Product> emerProdSet = getReleaseProdSet(emerSepReleaseList);

        TreeSet<kd.bos.mc.xml.seppkg.releasefile.Product> langProdSet = getReleaseProdSet(langSepReleaseList);

        // 只要有一个就可以触发
        return checkProdSet(sepProdSet, "")
                || checkProdSet(emerProdSet, "emergency")
                || checkProdSet(langProdSet, "sepLang");
    }

    private static boolean checkProdSet(TreeSet<kd.bos.mc.xml.seppkg.releasefile.Product> checkCol, String relativePath) {

        // With an empty root the separator is dropped, so paths start directly with "kingdee".
        String separator = File.separator;
        if (StringUtils.isEmpty(relativePath)) {
            separator = "";
        }

        for (kd.bos.mc.xml.seppkg.releasefile.Product product : checkCol) {

            Field field = product.getField();

            // Every listed patch version of every product is probed. The first kdpkgs.xml that can
            // be read makes the result true.
            for (Patch patch : field.getPatches()) {

                String path = relativePath + separator + "kingdee" + File.separator + product.getName() + File.separator + field.getName() + File.separator + patch.getVer() + File.separator;

                KdpkgsV2 sepKdpkgs = getSepKdpkgs(path);

                if (Objects.nonNull(sepKdpkgs)) {
                    return true;
                }

            }

        }
        return false;
    }

    private static TreeSet<kd.bos.mc.xml.seppkg.releasefile.Product> getReleaseProdSet(SepReleaseList sepReleaseList) {
        if (Objects.nonNull(sepReleaseList)) {
            return sepReleaseList.getProducts();
        }
        return new TreeSet<>();
    }

    /**
     * 获取补丁列表的发版时间，用|分割多个产品
     */
    public static String getReleaseTime(Kdpkgs kdpkgs) {
        // Joins the cleaned release times of all products with "|" and leaves out empty ones. For
        // example, times "A" and "null" give just "A". Order follows the product set's iteration
        // order.
        List<String> list = new ArrayList<>();
        kdpkgs.getProducts().forEach(p -> {
            if (StringUtils.isNotEmpty(PatchXmlUtil.filterNullOrEmpty(p.getReleaseTime()))) {
                list.add(PatchXmlUtil.filterNullOrEmpty(p.getReleaseTime()));
            }
        });
        return String.join("|", list);
    }

    public static String getReleaseTime(Product product) {
        return PatchXmlUtil.releaseTimeWrapper.getReleaseTime(product);
    }

    /**
     * 解析获取绝对路径的DM列表
     */
    public static Set<String> parseDmAbsolutePath(List<Map<String, Object>> allDcDMInfo) {

        // Each map's "dms" value is cast unchecked to a list of DM segments. Paths are gathered
        // into a set, so duplicates across data centers collapse.
        Set<String> paths = new HashSet<>();

        for (Map<String, Object> dcDMInfo : allDcDMInfo) {
            List<List<DM>> dms = (List<List<DM>>) dcDMInfo.get("dms");
            for (List<DM> segDMList : dms) {
                for (DM dm : segDMList) {
                    paths.add(dm.getDmPath());
                }
            }
        }

        return paths;
    }

    /**
     * 获取补丁列表的展示名称，用|分割多个产品
     */
    public static String getDisplayName(Kdpkgs kdpkgs) {
        // Same joining rule as getReleaseTime(Kdpkgs), applied to display names. Unlike
        // displayNameWrapper, it has no fallback to the version.
        List<String> list = new ArrayList<>();
        kdpkgs.getProducts().forEach(p -> {
            if (StringUtils.isNotEmpty(PatchXmlUtil.filterNullOrEmpty(p.getDisplayName()))) {
                list.add(PatchXmlUtil.filterNullOrEmpty(p.getDisplayName()));
            }
        });
        return String.join("|", list);
    }

    public static String getDisplayName(Product product) {
        return PatchXmlUtil.displayNameWrapper.getDisplayName(product);
    }

    public static String getStdDisplayName(Product product) {
        return PatchXmlUtil.stdDisplayNameWrapper.getStdDisplayName(product);
    }

    /**
     * Treats null, empty and any letter case of "null" as empty, and trims everything else. For
     * example, " x " gives "x", but " null " with spaces is only trimmed to "null" because the
     * check runs before trimming.
     */
    private static String filterNullOrEmpty(String string) {
        if (StringUtils.isEmpty(string) || "null".equalsIgnoreCase(string)) {
            return "";
        }
        return string.trim();
    }

    /**
     * Returns true for an empty argument list, and also when every argument is null.
     */
    private static boolean isAllNull(Object... args) {
        for (Object arg : args) {
            if (Objects.nonNull(arg)) {
                return false;
            }
        }
        return true;
    }

    public static String[] sepVersion = new String[]{SEP_FORMAT_VER, SEP_FORMAT_VER_3, SEP_FORMAT_VER_3_EMER, SEP_FORMAT_VER_3_LANG};

    /**
     * Requires an exact string match against 2.0, 3.0, 3.1 or 3.2, so the cross-version format
     * "4.0" is not included.
     */
    public static boolean isSepFormatVersion(String version) {
        return ArrayUtils.contains(sepVersion, version);
    }

    /**
     * 获取补丁包的补丁描述文件内容
     *
     * @param path 补丁包的相对路径
     */
    public static Kdpkgs getKdpkgs(String path) {
        // Same location rules as getSepKdpkgs, but binds the older Kdpkgs model and logs the full
        // stack trace on failure before returning null.
        String httpRootPath = CommonUtils.getUrlPathWithSeparator(ConfigUtils.getHttpRootPath());
        if (httpRootPath.startsWith("file://")) {
            httpRootPath = httpRootPath.substring("file://".length());
        }
        try {
            SAXReader saxReader = SAXReaderFactory.getSAXReader();
            return JaxbUtils.xml2Bean(saxReader.read(httpRootPath + path + PKS_FILENAME), Kdpkgs.class);
        } catch (DocumentException | JAXBException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return null;
    }

    /**
     * 兼容不同格式版本，将补丁包的secret 和 md5 进行处理
     */
    public static String getSecret(Kdpkg kdpkg) {
        // Uses the md5 value when JaxbUtils considers the secret null, which covers formats that
        // only carry md5.
        String secret = kdpkg.getSecret();
        return JaxbUtils.isNull(secret) ? kdpkg.getMd5() : secret;
    }

    public static String getSecret(kd.bos.mc.xml.seppkg.Kdpkg kdpkg) {
        String secret = kdpkg.getSecret();
        return JaxbUtils.isNull(secret) ? kdpkg.getMd5() : secret;
    }

    /**
     * 兼容语言包，获取语言包对应的语言
     */
    public static String getLanguage(Product product) {
        // Returns "" when JaxbUtils considers the language null, so callers always get a non-null
        // string.
        String language = product.getLanguage();
        return JaxbUtils.isNull(language) ? "" : language;
    }

    public static String getLanguage(kd.bos.mc.xml.seppkg.Product product) {
        String language = product.getLanguage();
        return JaxbUtils.isNull(language) ? "" : language;
    }


    public static String getProductOwn(String productName) {
        // Prefixes are matched ignoring case, checked in the order constellation, galaxy, cosmic.
        // For example, "Galaxy_x" maps to the GALAXY name and an unmatched name gives "".
        if (org.apache.commons.lang3.StringUtils.startsWithIgnoreCase(productName, REGION_CONSTELLATION)) {
            return VersionMutexRuleEntity.ModeTypeEnum.CONSTELLATION.getName();
        }

        if (org.apache.commons.lang3.StringUtils.startsWithIgnoreCase(productName, REGION_GALAXY)) {
            return VersionMutexRuleEntity.ModeTypeEnum.GALAXY.getName();
        }

        if (org.apache.commons.lang3.StringUtils.startsWithIgnoreCase(productName, REGION_COSMIC)) {
            return VersionMutexRuleEntity.ModeTypeEnum.COSMIC.getName();
        }

        return "";
    }

    private static String formatRootSign(String rootSign) {
        // Turns a non-empty root sign into a directory prefix with a trailing separator, and
        // returns "" when the root sign is empty.
        return StringUtils.isEmpty(rootSign) ? "" : rootSign + File.separator;
    }
}
