// Stand-in for the Cosmic host's PasswordEncryptUtil: salted password hashing (PBKDF2) and checking a password against a hash.
package kd.bos.util;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasswordEncryptUtil {

    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int ITERATIONS = 10000;
    private static final int SALT_BYTES = 16;
    private static final int HASH_BITS = 256;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** 返回 "盐$哈希"（均为 Base64） */
    public static String getEncryptePasswordWithSalt(String password) {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        Base64.Encoder enc = Base64.getEncoder();
        return enc.encodeToString(salt) + "$" + enc.encodeToString(hash(password, salt));
    }

    /** 明文密码是否与加盐哈希相符 */
    public static boolean authenticate(String encryptedPassword, String password) {
        if (encryptedPassword == null || password == null) {
            return false;
        }
        int sep = encryptedPassword.indexOf('$');
        if (sep <= 0) {
            return false;
        }
        try {
            Base64.Decoder dec = Base64.getDecoder();
            byte[] salt = dec.decode(encryptedPassword.substring(0, sep));
            byte[] expected = dec.decode(encryptedPassword.substring(sep + 1));
            return MessageDigest.isEqual(expected, hash(password, salt));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, HASH_BITS);
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
