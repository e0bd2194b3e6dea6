/*
 * Works out which kind of patch an unzipped package is and reads its product names. It uses the
 * kdpkgs.xml descriptor or, for a bundle of patches, SepPatchList.xml. getPatchType checks the
 * descriptor's format version and either maps it through a fixed table or inspects the document's
 * content. createPatchState then turns the resulting PatchType into the matching state object.
 * resolvePatchName needs that type to know which descriptor to open, and for a bundle it opens one
 * subdirectory per listed patch.
 */
package kd.bos.mc.utils;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upload.EmergencyPatchState;
import kd.bos.mc.upload.ExclusivePatchState;
import kd.bos.mc.upload.LangPatchState;
import kd.bos.mc.upload.NormalPatchState;
import kd.bos.mc.upload.PatchState;
import kd.bos.mc.upload.PatchType;
import kd.bos.mc.upload.PatchUpload;
import kd.bos.mc.upload.SepLangPatchState;
import kd.bos.mc.upload.SingleSepPatchState;
import kd.bos.mc.upload.ThirdPatchState;
import kd.bos.mc.upload.WholeSepPatchState;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang.ArrayUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;

/**
 * 补丁解析助手
 */
public class PatchUtils {

    private static final Logger LOGGER = LoggerBuilder.getLogger(PatchUtils.class);

    private static final String PACKAGE_FILE_NAME = "kdpkgs.xml";

    private static final String WHOLE_SEP_PATCH_XML_FILE_NAME = "SepPatchList.xml";

    /**
     * Format versions accepted by getPatchType; any other value, or a blank one, is rejected with
     * a RuntimeException before any type lookup happens.
     */
    public static final String[] SUPPORT_FORMAT_VER = {"1.0", "0.5", "1.1", "1.2", "2.0", "3.0", "3.1", "3.2", "4.0"};

    /**
     * Versions with a fixed type. Accepted versions absent here (1.0, 0.5, 1.1) are classified by
     * the descriptor's content instead, so a version added to SUPPORT_FORMAT_VER but not here also
     * falls into that content check.
     */
    private static final Map<String, PatchType> PATCH_FORMAT_TYPE;

    static {
        ImmutableMap.Builder<String, PatchType> builder = ImmutableMap.builder();
        builder.put("2.0", PatchType.SINGLE_SEP);
        builder.put("3.0", PatchType.SINGLE_SEP);
        builder.put("3.1", PatchType.EMERGENCY_SEP);
        builder.put("3.2", PatchType.LANG_SEP);
        builder.put("1.2", PatchType.EXCLUSIVE);
        builder.put("4.0", PatchType.SP);
        PATCH_FORMAT_TYPE = builder.build();
    }

    /**
     * Returns ERROR when neither descriptor exists or kdpkgs.xml cannot be parsed. kdpkgs.xml
     * takes precedence, and SepPatchList.xml is consulted only when it is absent. For example,
     * version 3.1 yields EMERGENCY_SEP, while 1.1 goes on to getPatchType(Document).
     */
    public static PatchType getPatchType(String tempPath) {
        tempPath = kd.bos.mc.utils.CommonUtils.getDirPath(tempPath);
        File xmlFile = new File(tempPath + PACKAGE_FILE_NAME);
        try {
            if (xmlFile.exists()) {
                Document doc = SAXReaderFactory.getSAXReader().read(xmlFile);
                String formatVersion = PatchXmlUtil.getPatchFormatVersion(doc);
                if (StringUtils.isBlank(formatVersion) || !ArrayUtils.contains(SUPPORT_FORMAT_VER, formatVersion)) {
                    throw new RuntimeException("不支持的补丁包版本");
                }
                // Table lookup first; a null result for an unmapped version triggers the
                // content-based classification.
                return Optional.ofNullable(PATCH_FORMAT_TYPE.get(formatVersion)).orElseGet(() -> getPatchType(doc));
            } else {
                xmlFile = new File(tempPath + WHOLE_SEP_PATCH_XML_FILE_NAME);
                if (xmlFile.exists()){
                    return PatchType.WHOLE_SEP;
                }
            }
        } catch (DocumentException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return PatchType.ERROR;
        }
        return PatchType.ERROR;
    }


    /**
     * Each supported type gets its own state class built from the same three arguments. A type
     * with no case here, ERROR from getPatchType included, ends in FileNotFoundException, so a
     * broken descriptor surfaces as a file failure.
     */
    public static PatchState createPatchState(PatchUpload patchUpload, PatchType type, String tempPatchPath, boolean gray) throws FileNotFoundException {
        switch (type) {
            case NORMAL:
                return new NormalPatchState(patchUpload, tempPatchPath, gray);
            case THIRD:
                return new ThirdPatchState(patchUpload, tempPatchPath, gray);
            case LANG:
                return new LangPatchState(patchUpload, tempPatchPath, gray);
            case WHOLE_SEP:
                return new WholeSepPatchState(patchUpload, tempPatchPath, gray);
            case SINGLE_SEP:
                return new SingleSepPatchState(patchUpload, tempPatchPath, gray);
            case EMERGENCY_SEP:
                return new EmergencyPatchState(patchUpload, tempPatchPath, gray);
            case LANG_SEP:
                return new SepLangPatchState(patchUpload, tempPatchPath, gray);
            case EXCLUSIVE:
                return new ExclusivePatchState(patchUpload, tempPatchPath, gray);
            default:
                throw new FileNotFoundException( "解析补丁描述文件失败, 请检查补丁是否完整");
        }
    }

    /**
     * 获取补丁内的产品名
     *
     * @return 产品名和产品中文名
     */
    public static Map<String, String> resolvePatchName(File unzipDir, PatchType patchType){
        // Collects product name to Chinese name pairs. A parse failure is only logged, so the
        // caller gets whatever was merged before it, possibly an empty map.
        long start = System.currentTimeMillis();
        Map<String, String> res = new HashMap<>();
        String dirPath = kd.bos.mc.utils.CommonUtils.getDirPath(unzipDir.getAbsolutePath());
        SAXReader reader = SAXReaderFactory.getSAXReader();
        try {
            // Sep patches and ordinary patches both read the top-level kdpkgs.xml; only the
            // whole-sep bundle looks elsewhere.
            if (patchType.isSepPatch()){
                File profile = new File(dirPath + PACKAGE_FILE_NAME);
                Document doc = reader.read(profile);
                res.putAll(resolveProdName(doc));
            } else if (patchType.isWholeSepPatch()){
                File profile = new File(dirPath + WHOLE_SEP_PATCH_XML_FILE_NAME);
                Document doc = reader.read(profile);
                List<String> list = resolvePatchName(doc);
                // Each listed patch is expected unpacked in a subdirectory named after its zip
                // without the extension, e.g. entry a.zip is read from a/kdpkgs.xml. A product
                // name seen twice keeps the later entry's Chinese name.
                for (String name : list){
                    profile = new File(dirPath + name + File.separator + PACKAGE_FILE_NAME);
                    res.putAll(resolveProdName(reader.read(profile)));
                }
            } else {
                File profile = new File(dirPath + PACKAGE_FILE_NAME);
                Document doc = reader.read(profile);
                res.putAll(resolveProdName(doc));
            }
        } catch (DocumentException e) {
            LOGGER.error("resolve patch name error caused by ", e);
        }
        LOGGER.info("resolvePatchName consume time {}ms.", System.currentTimeMillis() - start);
        return res;
    }

    /**
     * Takes every child of the root regardless of its tag, so each child must carry a name
     * attribute. replace strips every ".zip" occurrence, not just a trailing one.
     */
    private static List<String> resolvePatchName(Document doc){
        Element root = doc.getRootElement();
        return root.elements().stream().map(e -> e.attributeValue("name").replace(".zip", "")).collect(Collectors.toList());
    }


    /**
     * Only direct children tagged product count; a missing nameCN maps the name to null.
     */
    private static Map<String, String> resolveProdName(Document doc){
        Map<String, String> res = new HashMap<>();
        Element root = doc.getRootElement();
        for (Element element : root.elements()) {
            if ("product".equals(element.getName())){
                res.put(element.attributeValue("name"), element.attributeValue("nameCN"));
            }
        }
        return res;
    }

    /**
     * Fallback for versions without a fixed type. Platform packages are checked before language
     * packs, and anything matching neither is treated as a third-party patch.
     */
    private static PatchType getPatchType(Document doc) {
        if (PatchXmlUtil.isKDPlatform(doc))
            return PatchType.NORMAL;

        if (PatchXmlUtil.isLangPkg(doc))
            return PatchType.LANG;

        return PatchType.THIRD;
    }
}
