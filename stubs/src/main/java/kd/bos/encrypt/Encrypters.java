// Stand-in for the Cosmic host's Encrypters: reversible AES-GCM encryption with the host key of setting host.encrypt.key;
// decodes too what the named encrypters (DAbc, KAES, KSM4) sealed.
package kd.bos.encrypt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.encrypt.impl.DAbcEncrypter;
import kd.bos.encrypt.impl.KAESEncrypter;
import kd.bos.encrypt.impl.KSM4Encrypter;
import kd.bos.encrypt.impl.PrefixConstant;

public class Encrypters {

    private static final Encrypter DEFAULT = new HostAesEncrypter();
    /** 可解密的各加密器（密文按前缀区分），如切换密钥管理模式后转换的数据 */
    private static final Encrypter[] DECODERS = {DEFAULT, new DAbcEncrypter(), new KAESEncrypter(), new KSM4Encrypter()};

    public static String encode(String plain) {
        return DEFAULT.encode(plain);
    }

    /** 非密文原样返回 */
    public static String decode(String text) {
        for (Encrypter e : DECODERS) {
            if (e.isEncrypted(text)) {
                return e.decode(text);
            }
        }
        return text;
    }

    public static boolean isEncrypted(String text) {
        for (Encrypter e : DECODERS) {
            if (e.isEncrypted(text)) {
                return true;
            }
        }
        return false;
    }

    private static final class HostAesEncrypter implements Encrypter {

        private static final String TRANSFORMATION = "AES/GCM/NoPadding";
        private static final int IV_BYTES = 12;
        private static final int TAG_BITS = 128;
        private final SecureRandom random = new SecureRandom();

        @Override
        public String encode(String plain) {
            if (plain == null) {
                return plain;
            }
            try {
                byte[] iv = new byte[IV_BYTES];
                random.nextBytes(iv);
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
                byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
                byte[] out = ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
                return PrefixConstant.HOST_AES + Base64.getEncoder().encodeToString(out);
            } catch (Exception e) {
                throw new IllegalStateException("encrypt failed: " + e.getMessage(), e);
            }
        }

        @Override
        public String decode(String text) {
            if (!isEncrypted(text)) {
                return text;
            }
            try {
                byte[] in = Base64.getDecoder().decode(text.substring(PrefixConstant.HOST_AES.length()));
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, in, 0, IV_BYTES));
                return new String(cipher.doFinal(in, IV_BYTES, in.length - IV_BYTES), StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new IllegalStateException("decrypt failed: " + e.getMessage(), e);
            }
        }

        @Override
        public boolean isEncrypted(String text) {
            return text != null && text.startsWith(PrefixConstant.HOST_AES);
        }

        private static SecretKeySpec key() throws Exception {
            String hostKey = System.getProperty("host.encrypt.key");
            if (hostKey == null || hostKey.isEmpty()) {
                throw new IllegalStateException("setting host.encrypt.key is not set");
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(hostKey.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(digest, "AES");
        }
    }
}
