/*
 * Key helpers built on JCA and the platform's RSA utility. An instance picks an Encrypter class by
 * the record's "encrypt" value, either aes256 or sm4, loads it by reflection, and looks up the
 * encode and decode methods on its superclass. The static methods generate a 2048-bit RSA key pair
 * or a Base64-encoded AES data key, and RSA-decrypt or RSA-encrypt ids with a private key. Each
 * static method logs any exception and returns null instead of throwing.
 */
package kd.bos.mc.kms;

import java.lang.reflect.Method;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypter;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.log.LoggerBuilder;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class KmsHelper {
    private Encrypter encrypter;
    private Method encodeMethod;
    private Method decodeMethod;

    public final static String ZK_PROP_NAME = "kms.properties";
    public final static String ZK_KEY_NAME = "kms.key";
    /**
     * This is a JDK SecureRandom algorithm name. When it is unavailable, getSecureRandom falls
     * back to the platform's strong instance.
     */
    private final static String RANDOM_ALGORITHM = "NativePRNGNonBlocking";
    private final static String ENCRYPT_KEY_ALGORITHM = "RSA";
    private final static String DATA_KEY_ALGORITHM = "AES";
    private final static int ENCRYPT_KEY_SIZE = 2048;
    private final static int DATA_KEY_SIZE = 256;
    private final static Base64.Encoder BASE64_ENCODER = Base64.getEncoder();
    /**
     * The map keys are the allowed values of the record's "encrypt" field, and the map values are
     * the encrypter class names loaded by reflection.
     */
    private final static Map<String, String> ENCRYPT_MAP = new HashMap<>();
    private static final Logger LOGGER = LoggerBuilder.gotLogger(KmsHelper.class);

    static {
        ENCRYPT_MAP.put("aes256", "kd.bos.encrypt.impl.KAESEncrypter");
        ENCRYPT_MAP.put("sm4", "kd.bos.encrypt.impl.KSM4Encrypter");
    }

    public KmsHelper(DynamicObject kms) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException {
        String encrypt = kms.getString("encrypt");
        // An empty encrypt value leaves encrypter and both Method fields null.
        if (StringUtils.isEmpty(encrypt)) {
            return;
        }
        String kmsImpl = ENCRYPT_MAP.get(encrypt);
        Class<?> implClass = Class.forName(kmsImpl);
        this.encrypter = (Encrypter) implClass.newInstance();
        // getDeclaredMethod searches only the direct superclass. encode and decode must be
        // declared there with a single String parameter, or NoSuchMethodException reaches the
        // caller.
        Class<?> superclass = implClass.getSuperclass();
        this.encodeMethod = superclass.getDeclaredMethod("encode", String.class);
        this.decodeMethod = superclass.getDeclaredMethod("decode", String.class);
    }

    /**
     * 生成 RSA 密钥对，失败时返回 null
     */
    public static KeyPair generateEncryptKey(long dcId) {
        try {
            SecureRandom random = getSecureRandom();

            KeyPairGenerator gen = KeyPairGenerator.getInstance(ENCRYPT_KEY_ALGORITHM);
            gen.initialize(ENCRYPT_KEY_SIZE, random);
            return gen.generateKeyPair();
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return null;
    }

    public static String generateDataKey(long cmkId, long dcId, String schemaId, int keySize) {
        try {
            SecureRandom random = getSecureRandom();

            KeyGenerator gen = KeyGenerator.getInstance(DATA_KEY_ALGORITHM);
            // A keySize of 0 selects the 256-bit default. The result is the Base64 of the raw key
            // bytes: 256 bits is 32 bytes, which gives 44 characters, and 128 bits is 16 bytes,
            // which gives 24.
            if(keySize == 0) {
                keySize = DATA_KEY_SIZE;
            }
            gen.init(keySize, random);
            return BASE64_ENCODER.encodeToString(gen.generateKey().getEncoded());
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return null;
    }

    private static SecureRandom getSecureRandom() throws Exception {
        try {
            return SecureRandom.getInstance(RANDOM_ALGORITHM);
        } catch (Exception e) {
            LOGGER.error(String.format("无法初始化随机数对象，已切换模式。error：%s", e.getMessage()));
            // If the strong instance also fails, its exception propagates to the calling method's
            // catch, which then returns null.
            return SecureRandom.getInstanceStrong();
        }
    }

    public static String getDecryptedSchemaId(PrivateKey prk, String encryptedSchemaId) {
        try {
            // Returns the plaintext that RSAEncrypterUtil decrypts from the given string with the
            // private key, or null if decryption throws.
            return RSAEncrypterUtil.decrypt(encryptedSchemaId, prk);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return null;
    }

    public static String getEncryptedDataKeyId(String privateKey, long dataKeyId) {
        try {
            // The id is encrypted as its decimal string, so 1001 becomes "1001", with a private
            // key parsed from its string form. Any failure returns null.
            return RSAEncrypterUtil.encrypt(String.valueOf(dataKeyId), RSAEncrypterUtil.getPrivateKey(privateKey));
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return null;
    }
}
