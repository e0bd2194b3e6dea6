// Stand-in for the Cosmic host's base of its named encrypters (DAbc, KAES, KSM4): a JCE cipher with the encrypter's
// own key (derived from the host key, setting host.encrypt.key); the text is the prefix, then Base64 of IV and sealed bytes.
package kd.bos.encrypt.impl;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.encrypt.Encrypter;

public abstract class AbstractEncrypter implements Encrypter {

    private static final SecureRandom RANDOM = new SecureRandom();
    private final String prefix;
    private final String transformation;
    private final int keyBytes;
    private final int ivBytes;

    protected AbstractEncrypter(String prefix, String transformation, int keyBytes, int ivBytes) {
        this.prefix = prefix;
        this.transformation = transformation;
        this.keyBytes = keyBytes;
        this.ivBytes = ivBytes;
    }

    @Override
    public String encode(String plain) {
        return plain == null || isEncrypted(plain) ? plain : encode0(plain);
    }

    /** 非本加密器的密文原样返回 */
    @Override
    public String decode(String text) {
        if (!isEncrypted(text)) {
            return text;
        }
        try {
            byte[] in = Base64.getDecoder().decode(text.substring(prefix.length()));
            return new String(cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(in, ivBytes)).doFinal(in, ivBytes, in.length - ivBytes),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("decrypt failed: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean isEncrypted(String text) {
        return text != null && text.startsWith(prefix);
    }

    /** 加密，返回带前缀的密文 */
    protected abstract String encode0(String plain);

    protected String seal(String plain) {
        try {
            byte[] iv = new byte[ivBytes];
            RANDOM.nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return prefix + Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        } catch (Exception e) {
            throw new IllegalStateException("encrypt failed: " + e.getMessage(), e);
        }
    }

    /** null: the JDK's providers */
    protected Provider provider() {
        return null;
    }

    private Cipher cipher(int mode, byte[] iv) throws Exception {
        Cipher cipher = provider() == null ? Cipher.getInstance(transformation) : Cipher.getInstance(transformation, provider());
        AlgorithmParameterSpec spec = transformation.contains("/GCM/") ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv);
        cipher.init(mode, new SecretKeySpec(key(), transformation.substring(0, transformation.indexOf('/'))), spec);
        return cipher;
    }

    private byte[] key() throws Exception {
        String hostKey = System.getProperty("host.encrypt.key");
        if (hostKey == null || hostKey.isEmpty()) {
            throw new IllegalStateException("setting host.encrypt.key is not set");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((getClass().getSimpleName() + ":" + hostKey).getBytes(StandardCharsets.UTF_8));
        return Arrays.copyOf(digest, keyBytes);
    }
}
