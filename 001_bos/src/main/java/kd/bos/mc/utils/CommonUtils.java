package kd.bos.mc.utils;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.Constants;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * Desc: Common
 */
@Deprecated
public class CommonUtils {

    private static final Logger logger = LoggerBuilder.gotLogger(CommonUtils.class);

    private static final int ID_LENGTH = 19;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String DEFAULT_MAX_FILE_SIZE = "2147483647";
    private static final String ATTACHMENT_SERVER_MAX_FILE_SIZE = "attachmentServer.maxFileSize";
    private static final String THREAD_DEPLOY = "deploy.publish.thread";

    /**
     * create random ID (current millis + random digits)
     *
     * @return long
     */
    public static Long createRandomID() {
        StringBuilder idFlag = new StringBuilder();
        String time = String.valueOf(System.currentTimeMillis());
        idFlag.append(time);
        // With a 13-digit millisecond time, 6 random digits are added to reach 19 digits. Two
        // calls in the same millisecond can still produce the same id.
        int size = ID_LENGTH - time.length();
        String sources = "0123456789";
        for (int i = 0; i < size; ++i) {
            idFlag.append(sources.charAt(RANDOM.nextInt(10)));
        }
        return Long.valueOf(idFlag.toString());
    }

    /**
     * 1 true 0 false
     *
     * @param boolValue
     * @return String
     */
    public static String getBooleanValue(boolean boolValue) {
        return boolValue ? "1" : "0";
    }

    /**
     * 1 true 0 false
     *
     * @param object
     * @return boolean
     */
    public static boolean getBoolean(Object object) {
        // Null and types other than Boolean or String give false. Among strings, "1" gives true;
        // otherwise only "true", ignoring case, does, so "0" gives false.
        boolean res = false;
        if (Objects.nonNull(object)) {
            // 如果是bool值
            if (object instanceof Boolean) {
                res = (boolean) object;
            } else if (object instanceof String) {
                // 如果是String类型的bool
                if ("1".equals(object)) {
                    res = true;
                } else {
                    res = Boolean.parseBoolean((String) object);
                }
            }
        }
        return res;
    }

    /**
     * get server boolean
     * 1 true , 0 false
     *
     * @return boolean
     */
    public static boolean getSystemBoolean(String systemKey) {
        // A missing property gives false. Only "true", ignoring case, gives true.
        return Boolean.parseBoolean(System.getProperty(systemKey));
    }

    public static List<String> getSplitArray(String dbIdString) {
        // The list is backed by the split array, so add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList(dbIdString.split(","));
    }

    /**
     * 获取以","分割的字符串
     *
     * @param idList idList
     * @return String
     */
    public static String getStringFormIDList(List<String> idList) {
        // A null list gives an empty string instead of throwing.
        if (Objects.isNull(idList)) {
            return StringUtils.getEmpty();
        }
        return String.join(",", idList);
    }

    /**
     * 解析以逗号分隔的ID字符串，非数字项跳过
     *
     * @param idStr
     * @return List<Long>
     */
    public static List<Long> getIds(String idStr) {
        if (StringUtils.isEmpty(idStr)) {
            return new ArrayList<>();
        }
        String[] idStrings = idStr.split(",");
        // 预先初始化容量
        List<Long> ids = new ArrayList<>(idStrings.length);
        for (String id : idStrings) {
            // Entries that fail the numeric check are skipped rather than parsed, so the result
            // can be shorter than the input.
            if (StringUtils.isNumeric(id)) {
                ids.add(Long.parseLong(id));
            }
        }
        return ids;
    }

    /**
     * 获取ORM字段
     *
     * @param orm
     * @return String
     */
    public static String getField(String... orm) {
        return String.join(".", orm);
    }

    /**
     * get path of file
     *
     * @param path path
     * @return String
     */
    public static String getFilePath(String path) {
        return getPath(path, true, false);
    }

    /**
     * get path of dir
     *
     * @param path path
     * @return String
     */
    public static String getDirPath(String path) {
        return getPath(path, false, false);
    }

    /**
     * get url path ending with "/"
     *
     * @param path path
     * @return String
     */
    public static String getUrlPathWithSeparator(String path) {
        // A path that already ends with "/" gets no second one.
        if (path.endsWith("/")) {
            return getUrlPath(path);
        }
        return getUrlPath(path, "/");
    }

    /**
     * get path with "/"
     * with protocol: file,http,https
     *
     * @param path path
     * @return String
     */
    public static String getUrlPath (String path) {
        return getUrlPath(path, StringUtils.getEmpty());
    }

    /**
     * get path with suffix
     * with protocol: file,http,https
     *
     * @param path path
     * @param suffix suffix
     * @return String
     */
    public static String getUrlPath (String path, String suffix) {
        if (StringUtils.isEmpty(path)) {
            return path;
        }
        Pattern pattern = Pattern.compile("(file|http|https):[\\\\/]+");
        Matcher matcher = pattern.matcher(path);
        // no protocol matched: return path as is
        if (!matcher.find()) {
            return path;
        }
        String protocol = matcher.group();
        return  protocol + getCorrectPath(matcher.replaceFirst(StringUtils.getEmpty()), "/") + suffix;
    }

    /**
     * get correct path , common for the three path methode above
     *
     * @param path path
     * @param isFile true for file , false for dir
     * @param withProtocol keep protocol (file / http / https)
     * @return String
     */
    public static String getPath(String path, boolean isFile, boolean withProtocol) {
        if (StringUtils.isEmpty(path)) {
            return path;
        }
        // with or without protocol
        if (!withProtocol) {
            // Every protocol prefix is removed, not just the first one.
            path = path.replaceAll("(file|http|https):[\\\\/]+", StringUtils.getEmpty());
        }
        // add last "/"
        if (!isFile) {
            // A directory path gets a trailing separator. The normalization below turns it into
            // the platform separator.
            if (!(path.endsWith("/") || path.endsWith("\\"))) {
                path += File.separator;
            }
        }
        // normalize separators
        return getCorrectPath(path, null);
    }

    /**
     * get correct path
     *
     * @param path file / dir path
     * @param separator separator:"/" or "\\"
     * @return String
     */
    public static String getCorrectPath(String path, String separator) {
        if (StringUtils.isEmpty(path)) {
            return StringUtils.getEmpty();
        }
        // default separator
        if (StringUtils.isEmpty(separator)) {
            separator = File.separator;
        }
        // quoteReplacement is needed because a backslash in a replacement string is an escape
        // character. Mixed runs collapse to one separator, so "a\\/b" becomes "a/b" on Linux.
        return path.replaceAll("[\\\\/]+", Matcher.quoteReplacement(separator));
    }

    /**
     * get correct path
     *
     * @param path file / dir path
     * @param isWindows true -> "\\" in windows, false -> "/" in linux
     * @return  String
     */
    public static String getCorrectPath(String path, boolean isWindows) {
        // linux : "/" , windows: "\\"
        return path.replaceAll("[\\\\/]+", Matcher.quoteReplacement(isWindows ? "\\" : "/"));
    }

    /**
     * 将尖括号转义为HTML实体
     *
     * @param target
     * @return String
     */
    public static String getStringToHtml(String target) {
        if (StringUtils.isEmpty(target)) {
            return StringUtils.getEmpty();
        }
        // Only angle brackets are escaped; ampersands and quotes are left as they are.
        return target.replace("<", "&lt;").replace(">", "&gt;");
    }

    public static boolean isLightWeightDeploy() {
        return getSystemBoolean("lightweightdeploy");
    }

    public static boolean isOpenDependencyValidator() {
        return getSystemBoolean("opendependencyvalidator");
    }

    public static boolean isDevFeature() {
        return getSystemBoolean("devfeature");
    }

    /**
     * @return String(context url)
     */
    public static String getMCDomainContextUrl() {
        // check domain_contextUrl and domain.contextUrl
        String contextUrl = Tools.getValue("domain_contextUrl");
        // The underscore key takes precedence; the dotted key is read only when the underscore one
        // is empty.
        if (StringUtils.isEmpty(contextUrl)) {
            contextUrl = Tools.getValue("domain.contextUrl");
        }
        if (StringUtils.isEmpty(contextUrl)) {
            return StringUtils.getEmpty();
        }
        return contextUrl.endsWith("/") ? contextUrl : contextUrl + "/";
    }

    /**
     * 截取最后一个"."之后的部分
     * 如 pkgnamespace.nnnnn --> nnnnn  ,  nnnnn --> nnnnn
     *
     * @param number num
     * @return String
     */
    public static String getDbKeyNumber(String number) {
        if (StringUtils.isEmpty(number)) {
            return number;
        }
        int index = number.lastIndexOf('.');
        // With no dot, lastIndexOf gives -1, so the whole string is returned.
        return number.substring(index + 1);
    }

    /**
     * @param separator separator
     * @param strings strings
     * @return String
     */
    public static String joinSeparator(String separator, String... strings) {
        if (strings.length < 1) {
            return StringUtils.getEmpty();
        }
        // A single argument is returned unchanged; its trailing separator is not stripped.
        if (strings.length == 1) {
            return strings[0];
        }
        StringBuilder res = new StringBuilder();
        for (String string : strings) {
            if (StringUtils.isEmpty(string)) {
                continue;
            }
            if (string.endsWith(separator)) {
                res.append(string);
            } else {
                res.append(string).append(separator);
            }
        }
        // Entries that already end with the separator do not get a second one. For example, "/"
        // with "a" and "b/" builds "a/b/", which is trimmed to "a/b".
        return res.substring(0, res.length() - separator.length());
    }

    /**
     * Judge that ClusterId is same as MCSelfClusterId
     *
     * @param envId EnvId
     */
    public static boolean isMCEnv(long envId) {
        return Constants.MC_SELF_ENV_ID.equals(envId);
    }

    /**
     * format time (ms)
     *
     * @param time ms
     * @return String
     */
    public static String formatTime(long time) {
        // Milliseconds under a full second are dropped. For example, 3,725,400 ms gives "1时2分5秒",
        // and 3,600,000 ms gives "1时0秒", because seconds are always shown.
        long totalTime = time / 1000;
        long hour = totalTime / 3600;
        long min = totalTime % 3600 / 60;
        long second = totalTime % 3600 % 60;
        String result = StringUtils.getEmpty();
        // Only times under 1000 ms are shown in milliseconds.
        if (hour == 0 && min == 0 && second == 0) {
            // < 1000 ms (time is ms)
            result += String.format("%s毫秒", time);
        } else {
            if (hour > 0) {
                result +=  String.format("%s时", hour);
            }
            if (min > 0) {
                result += String.format("%s分", min);
            }
            result +=  String.format("%s秒", second);
        }
        return result;
    }

    /**
     * mc logout
     */
    public static void logout(IFormView formView) {
        // The server session is ended before the client is sent to the logout page.
        SessionHelper.logoff(UserUtils.getUserId());
        IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
        Map<String, String> mpURL = new HashMap<>();
        mpURL.put("url", "auth/logout.do");
        mpURL.put("openStyle", "0"); // 打开方式
        proxy.addAction("openUrl", mpURL);
    }

    /**
     * 是否是非法路径
     * @param path path
     * @return 非法表达式为true
     */
    public static boolean isIllegalPath(String path) {
        // Any segment containing "..", including names such as "a..b", marks the path as illegal.
        String[] split = path.split("[\\\\/]");
        return Arrays.stream(split).anyMatch(s -> s.contains(".."));
    }

    /**
     * set deploy default properties
     */
    public static void setDefaultProp() {
        setUploadMaxFileSize();
        setThreadDeploy();
    }

    /**
     * 设置默认部署参数，开多线程部署
     */
    private static void setThreadDeploy() {
        System.setProperty(THREAD_DEPLOY, "true");
    }

    /**
     * 设置最大文件上传限制
     */
    private static void setUploadMaxFileSize() {
        String maxFileSize = System.getProperty(ATTACHMENT_SERVER_MAX_FILE_SIZE);
        // The limit is raised to at least 2147483647, and a larger configured value is kept. A
        // non-numeric value throws NumberFormatException.
        if (StringUtils.isEmpty(maxFileSize) || Long.parseLong(maxFileSize) < Long.parseLong(DEFAULT_MAX_FILE_SIZE)) {
            System.setProperty(ATTACHMENT_SERVER_MAX_FILE_SIZE, DEFAULT_MAX_FILE_SIZE);
        }
    }

    public static boolean isCipherText(String text) {
        // Only the exact six-asterisk mask counts as cipher text.
        return "******".equals(text);
    }

    /**
     * 检查URLs是否合法
     * "192.168.1.1:110, 192.168.1.2:8080"
     * @param urls ip:port,ip:port
     * @return boolean
     */
    public static boolean isLegalUrls(String urls) {
        String[] urlSplit = urls.split(",");
        for (String url : urlSplit) {
            // Each entry needs a ":" followed by a port from 0 to 65535. A missing port or a
            // non-integer one, such as one with surrounding spaces, is caught and gives false. The
            // host part is not checked.
            String[] ipPort = url.split(":");
            try {
                int port = Integer.parseInt(ipPort[1]);
                if (port < 0 || port > 65535) {
                    return false;
                }
            } catch (Exception e) {
                logger.error("illegal url : {}", urls, e);
                return false;
            }
        }
        return true;
    }

    public static boolean isWindows() {
        String osName = getOsName();
        return osName != null && osName.startsWith("Windows");
    }

    public static boolean isMac() {
        String osName = getOsName();
        return osName != null && osName.startsWith("Mac");
    }

    public static boolean isLinux() {
        String osName = getOsName();
        // Any system that is neither Windows nor Mac counts as Linux, including when os.name is
        // not set.
        return (osName != null && osName.startsWith("Linux")) || !isWindows()
                && !isMac();
    }

    public static String getOsName() {
        return System.getProperty("os.name");
    }
}
