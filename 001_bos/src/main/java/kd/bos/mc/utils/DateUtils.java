/*
 * Date helpers that add fixed-pattern formatting and parsing to the Apache Commons Lang DateUtils
 * it extends. Most methods format the current time or a given date with one of a few patterns:
 * yyyy-MM-dd, yyyy-MM-dd HH:mm:ss, HH:mm:ss, or the compact yyyy-MM-ddHHmmss. Others turn strings
 * back into dates or convert between patterns. Null or empty input gives null or an empty string
 * rather than an exception, except in formatTimestamp.
 */
package kd.bos.mc.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import kd.bos.log.LoggerBuilder;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;

public class DateUtils extends org.apache.commons.lang.time.DateUtils {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(DateUtils.class);

    public static String getDate() {
        return getDate("yyyy-MM-dd");
    }

    public static String getDate(String pattern) {
        return DateFormatUtils.format(new Date(), pattern);
    }

    public static String getDate(Date date) {
        if (Objects.isNull(date)) {
            return StringUtils.getEmpty();
        }
        return DateFormatUtils.format(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static String getDate(long fastTime, String pattern) {
        return DateFormatUtils.format(new Date(fastTime), pattern);
    }

    /**
     * 入参带毫秒，返回的日期不带毫秒 入参为null ，返回也为null
     *
     * @param date 要处理的时间["yyyy-MM-dd HH:mm:ss"]
     * @return 返回不带毫秒的日期, {@link java.text.SimpleDateFormat}
     */
    public static Date getDateWithoutMs(Date date) {
        if (Objects.isNull(date)) {
            return null;
        }
        // Formatting to whole seconds and parsing back drops the milliseconds; for example,
        // 10:15:30.750 becomes 10:15:30.000.
        return getDateByString(getDate(date.getTime(), "yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * 日期字符开转日期对象 格式： ["yyyy-MM-dd HH:mm:ss"]
     *
     * @param dateStr ["yyyy-MM-dd HH:mm:ss"]
     * @return {@link java.text.SimpleDateFormat}
     */
    public static Date getDateByString(String dateStr) {
        if (StringUtils.isEmpty(dateStr)) {
            return null;
        }
        try {
            // parseDate comes from the inherited Commons Lang DateUtils. A string in any other
            // layout is logged and yields null rather than throwing.
            return parseDate(dateStr, new String[] {"yyyy-MM-dd HH:mm:ss"});
        } catch (Exception e) {
            LOGGER.error(String.format("时间[%s]转换异常：", dateStr), e);
            return null;
        }
    }

    public static String formatDate(Date date, Object... pattern) {
        if (date == null) {
            return null;
        }
        String formatDate = null;
        if (pattern != null && pattern.length > 0) {
            // Only the first pattern argument is used, via toString. With no pattern, the date is
            // formatted as yyyy-MM-dd.
            formatDate = DateFormatUtils.format(date, pattern[0].toString());
        } else {
            formatDate = DateFormatUtils.format(date, "yyyy-MM-dd");
        }
        return formatDate;
    }

    public static String getTime() {
        return formatDate(new Date(), "HH:mm:ss");
    }

    public static String getInFormatDateTime() {
        // The date and time parts are joined with no separator; translateFormat(String, String)
        // expects this layout.
        return formatDate(new Date(), "yyyy-MM-ddHHmmss");
    }

    public static String translateFormat(String timeStr, String oldPattern, String newPattern) {
        if (StringUtils.isEmpty(timeStr)) {
            return StringUtils.getEmpty();
        }
        // Input that does not match oldPattern yields an empty string rather than an exception.
        SimpleDateFormat sdf = new SimpleDateFormat(oldPattern);
        try {
            Date date = sdf.parse(timeStr);
            return DateFormatUtils.format(date, newPattern);
        } catch (ParseException e) {
            return StringUtils.getEmpty();
        }
    }

    public static String translateFormat(String timeStr, String pattern) {
        return translateFormat(timeStr, "yyyy-MM-ddHHmmss", pattern);
    }

    public static String getFormatDateTime() {
        return formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
    }

    public static long getDayTimestamp(int day) {
        // The 1000L makes the product long arithmetic. For example, 30 days is 2,592,000,000 ms,
        // which would overflow an int.
        return day * 1000L * 60 * 60 * 24;
    }

    public static Date getExpireTime() {
        Calendar instance = Calendar.getInstance();
        instance.setTime(new Date());
        // Always 90 calendar days after the current moment.
        instance.add(Calendar.DAY_OF_MONTH, 90);
        return instance.getTime();
    }

    /**
     * 时间戳类型转时间类型
     * 
     * @param timestamp 时间戳字符串
     * @return yyyy-MM-dd HH:mm:ss格式的字符串
     */
    public static String formatTimestamp(String timestamp) {
        // A timestamp string that is not numeric throws NumberFormatException to the caller.
        return formatDate(new Date(Long.parseLong(timestamp)), "yyyy-MM-dd HH:mm:ss");
    }
}
