// Stand-in for the Cosmic host's login StringUtils: string helpers.
package kd.bos.login.utils;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
