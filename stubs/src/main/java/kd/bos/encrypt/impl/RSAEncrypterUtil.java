// Stand-in for the Cosmic host's RSAEncrypterUtil: RSA (PKCS#1 v1.5) in blocks, text as UTF-8, cipher text and keys as Base64
// (keys: X.509 public, PKCS#8 private). Encrypt with either key, decrypt with the other.
package kd.bos.encrypt.impl;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class RSAEncrypterUtil {

    private static final String ALGORITHM = "RSA";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final int PADDING_BYTES = 11;

    public static PublicKey getPublicKey(String base64) throws Exception {
        return KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(decodeKey(base64)));
    }

    public static PrivateKey getPrivateKey(String base64) throws Exception {
        return KeyFactory.getInstance(ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(decodeKey(base64)));
    }

    public static String encrypt(String data, Key key) throws Exception {
        byte[] plain = data.getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, key, plain, blockBytes(key) - PADDING_BYTES));
    }

    public static String decrypt(String data, Key key) throws Exception {
        byte[] sealed = Base64.getDecoder().decode(data.replaceAll("\\s", ""));
        return new String(run(Cipher.DECRYPT_MODE, key, sealed, blockBytes(key)), StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, Key key, byte[] in, int block) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < in.length; off += block) {
            out.write(cipher.doFinal(in, off, Math.min(block, in.length - off)));
        }
        return out.toByteArray();
    }

    private static int blockBytes(Key key) {
        return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
    }

    private static byte[] decodeKey(String base64) {
        return Base64.getDecoder().decode(base64.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
    }
}
