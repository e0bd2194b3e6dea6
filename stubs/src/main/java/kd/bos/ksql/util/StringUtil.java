// Stand-in for the Cosmic host's KSQL StringUtil.
package kd.bos.ksql.util;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
