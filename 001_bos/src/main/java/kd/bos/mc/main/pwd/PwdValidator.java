/*
 * Static password checks for character set, surrounding spaces, character-class mix, the
 * configured default password and the user's current password.
 */
package kd.bos.mc.main.pwd;

import kd.bos.mc.MCProperties;
import kd.bos.mc.service.UserService;
import kd.bos.util.PasswordEncryptUtil;

/**
 * 密码规则校验
 */
public final class PwdValidator {

    /**
     * 允许的字符：数字、字母、空格及指定特殊符号
     */
    private static final String LEGAL_CHARS = "[0-9a-zA-Z ~`!@#$%^&*()_+\\-=\\[\\]{}|\\\\;:'\",.<>/?]*";

    private PwdValidator() {
    }

    /**
     * 密码仅由数字、字母和指定特殊符号组成
     */
    public static boolean isLegalChar(String pwd) {
        // Null passes, and so does the empty string, because the pattern allows zero characters.
        return pwd == null || pwd.matches(LEGAL_CHARS);
    }

    /**
     * 前后不能包括空格
     */
    public static boolean notAroundWithBlank(String pwd) {
        // " ab" and "ab " fail; "a b" passes.
        return pwd.equals(pwd.trim());
    }

    /**
     * 必须包含大、小写字母、数字、特殊字符中至少三种
     */
    public static boolean composeValidate(String pwd) {
        int upper = 0;
        int lower = 0;
        int digit = 0;
        int special = 0;
        // Each class counts once however often it appears, and any character that is not an ASCII
        // letter or digit counts as special. "Abc123" scores 3 and passes; "abc123" scores 2 and
        // fails.
        for (char c : pwd.toCharArray()) {
            if (c >= 'A' && c <= 'Z') {
                upper = 1;
            } else if (c >= 'a' && c <= 'z') {
                lower = 1;
            } else if (c >= '0' && c <= '9') {
                digit = 1;
            } else {
                special = 1;
            }
        }
        return upper + lower + digit + special >= 3;
    }

    /**
     * 是否为初始密码
     */
    public static boolean isOriginPwd(String pwd) {
        return MCProperties.get("user.psd.default").equals(pwd);
    }

    /**
     * 是否为用户当前密码
     */
    public static boolean isRightOldPwd(String pwd, long userId) {
        // Checks the plain password against the value UserService holds for the user.
        return PasswordEncryptUtil.authenticate(UserService.getPSD(userId), pwd);
    }
}
