// Stand-in for the Cosmic host's login DateUtils: date helpers.
package kd.bos.login.utils;

import java.util.Calendar;

public class DateUtils {

    /** 当前年份 */
    public static String getYear() {
        return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
    }
}
