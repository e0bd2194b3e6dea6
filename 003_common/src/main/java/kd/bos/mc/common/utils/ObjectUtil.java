/*
 * Converts loosely typed values to boolean, int or long, treating null or blank text as false or
 * zero and trimming text before it is parsed.
 */
package kd.bos.mc.common.utils;

/**
 * 对象值转换，空值按默认值处理
 */
public class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * Boolean 或 "true"/"1" 为 true，其余为 false
     */
    public static boolean parseBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = toText(value);
        // Only "1" or a case-insensitive "true" give true, so " TRUE " gives true while "yes" or
        // "2" give false.
        return "1".equals(text) || Boolean.parseBoolean(text);
    }

    /**
     * 空值返回 0
     */
    public static int parseInt(Object value) {
        if (value instanceof Number) {
            // Numbers are truncated, not rounded: a Double 2.9 gives 2.
            return ((Number) value).intValue();
        }
        String text = toText(value);
        // Non-numeric or decimal text such as "2.5" throws NumberFormatException.
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    /**
     * 空值返回 0
     */
    public static long parseLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = toText(value);
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    private static String toText(Object value) {
        return value == null ? "" : value.toString().trim();
    }
}
