/*
 * Static helpers for the upgrade flow's version handling. They read the installed version from
 * SelfParamsHelper, check version strings against a dotted-number pattern, and compare a patch
 * version with the current one. They also pull the cosmic_bos product version from a parsed patch
 * XML and match step names against a fixed list of controlled steps. The version readers return a
 * fixed placeholder text instead of null or empty, and getMcVersion replaces that placeholder with
 * "1.0" because the placeholder fails isVersion.
 */
package kd.bos.mc.upgrade;

import java.util.Map;
import java.util.Objects;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.upgrade.self.SelfParamsHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public class MCVersionUtils {

    private static final String TIPS_VERSION_DEFAULT = "暂无版本信息";
    /**
     * skipUpdating returns true exactly when the Tools.compareVersion result is neither 0 nor 1.
     */
    private static final int[] COMPARE_VERSION_TRUE = new int[]{0,1};
    private static final String[] STEPS = new String[]{"应用仓库更新","数据中心升级","静态资源更新"};

    private static final Logger LOGGER = LoggerBuilder.gotLogger(MCVersionUtils.class);

    public static String getMcVersion(){
        String ver = getDmVersion();
        if (!isVersion(ver)){
            ver = "1.0";
        }
        return ver;
    }

    /**
     * 判断是否跳过升级补丁更新
     */
    public static boolean skipUpdating(String ptVersion, String curVersion){
        // If either string fails isVersion, updating is never skipped.
        if (isVersion(ptVersion) && isVersion(curVersion)){
            int compare = Tools.compareVersion(ptVersion,curVersion);
            return !ArrayUtils.contains(COMPARE_VERSION_TRUE, compare);
        }
        return false;
    }

    public static String getJarVersionByParser(AbstractXmlParser parser) {
        String version = TIPS_VERSION_DEFAULT;
        try {
            final Map<String, ProductInfo> products = parser.getProductInfo();
            if (Objects.isNull(products) || products.isEmpty()) {
                throw new Exception("产品信息为空");
            }
            final ProductInfo product = products.get("cosmic_bos");
            if (Objects.isNull(product)){
                throw new Exception("cosmic_bos产品信息不存在");
            }
            // An empty product version keeps the placeholder text as the result.
            if (StringUtils.isNotEmpty(product.getVersion())){
                version = product.getVersion();
            }
        } catch (Exception e) {
            final String msg = e.getMessage();
            final String details = ExceptionUtils.getExceptionStackTraceMessage(e);
            // On any failure the returned "version" is the error message, or the stack trace when
            // the message is empty, so callers always get text back and never an exception.
            version = StringUtils.isEmpty(msg) ? details : msg;
            LOGGER.info(version);
        }
        return version;
    }

    public static String getDmVersion(){
        final String version = SelfParamsHelper.getInstance().getVersion();
        return StringUtils.isEmpty(version) ? TIPS_VERSION_DEFAULT : version;
    }

    public static boolean isVersion(String version){
        if (StringUtils.isEmpty(version)){
            return false;
        }
        return version.trim().matches("\\d+(.\\d+){2,3}");
    }

    public static boolean isControlledStep(String executeStep){
        if (StringUtils.isEmpty(executeStep)){
            return false;
        }
        return ArrayUtils.contains(STEPS, executeStep);
    }

    public static String getNameFromStep(String executeStep){
        // Removes every occurrence of 升级 (upgrade) and 更新 (update), so 数据中心升级 becomes 数据中心.
        return executeStep.replaceAll("升级|更新","");
    }


}
