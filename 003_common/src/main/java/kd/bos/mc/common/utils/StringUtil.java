/*
 * Strips all whitespace from text and turns null into an empty string.
 */
package kd.bos.mc.common.utils;

import java.util.regex.Pattern;

/**
 * 字符串处理
 */
public class StringUtil {

    /**
     * Every whitespace run is removed, including those inside the text: "a b\tc" gives "abc".
     */
    private static final Pattern BLANK = Pattern.compile("\\s*|\t|\r|\n");

    private StringUtil() {
    }

    /**
     * 去除空格、制表符、回车及换行，null 返回空字符串
     */
    public static String replaceBlank(String str) {
        if (str == null) {
            return "";
        }
        return BLANK.matcher(str).replaceAll("");
    }
}
