/*
 * Loads the management center's encrypted configuration from the classpath once and serves values
 * from it. On first use, get() decrypts mc.cnf with the RSA public key in mc.pub and parses the
 * result as JSON. It then adds the decrypted pass.dict text under the key "weak" and caches the
 * whole object in DICT. The public getters read top-level keys, the gpaas and license sub-objects,
 * or the weak-password set. getResource is a separate loader for plain JSON files that does no
 * caching.
 */
package kd.bos.mc;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.log.LoggerBuilder;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public class MCProperties {

    /**
     * Volatile so that the double-checked load in get() publishes a fully built object to other
     * threads; it stays null if loading fails.
     */
    private static volatile JSONObject DICT;

    private static final String PARAM_GPAAS = "gpaas";

    private static final String PARAM_LICENSE = "license";

    private static final String PARAM_WEAK_PSD = "weak";

    private static final String FILENAME_CNF = "mc.cnf";

    private static final String FILENAME_PUB = "mc.pub";

    private static final String FILENAME_PASS_DICT = "pass.dict";

    private static final Logger LOGGER = LoggerBuilder.gotLogger(MCProperties.class);

    private static JSONObject get() {
        // The unsynchronized check avoids locking after the first load, and the second check
        // inside the lock stops two threads from both loading.
        if (Objects.isNull(DICT)) {
            synchronized (MCProperties.class) {
                if (Objects.isNull(DICT)) {
                    DICT = getProperties();
                }
            }
        }
        return DICT;
    }

    public static String get(String k) {
        return get().getString(k);
    }

    public static String get4GPaas(String k) {
        // Reads k from the nested gpaas object, which the decrypted configuration has to contain.
        return get().getJSONObject(PARAM_GPAAS).getString(k);
    }

    public static String get4Lic(String k) {
        return get().getJSONObject(PARAM_LICENSE).getString(k);
    }

    public static Set<String> getWeakPsdDict() {
        String raw = get().getString(PARAM_WEAK_PSD);
        if (StringUtils.isEmpty(raw)) return Collections.emptySet();
        // Gives one entry per line. Stripping \r lets files with CRLF line endings match, and
        // duplicate lines collapse into one entry in the Set. The set is rebuilt on every call.
        return Arrays.stream(raw.split("\n"))
                .map(r -> r.replace("\r", StringUtils.getEmpty()))
                .collect(Collectors.toSet());
    }

    private static JSONObject getProperties() {
        //加载配置
        ClassLoader loader = MCProperties.class.getClassLoader();
        try (
                InputStream cnf = loader.getResourceAsStream(FILENAME_CNF);
                InputStream pub = loader.getResourceAsStream(FILENAME_PUB)
        ) {
            if (Objects.isNull(cnf)) {
                throw new Exception("Got file error: " + FILENAME_CNF);
            }
            if (Objects.isNull(pub)) {
                throw new Exception("Got file error: " + FILENAME_PUB);
            }
            // The same public key decrypts both mc.cnf and pass.dict.
            PublicKey publicKey = RSAEncrypterUtil.getPublicKey(IOUtils.toString(pub));
            String encryptedConfigs = IOUtils.toString(cnf);
            String raw = RSAEncrypterUtil.decrypt(encryptedConfigs, publicKey);
            JSONObject rs = JSONObject.parseObject(raw);
            try (InputStream pass = loader.getResourceAsStream(FILENAME_PASS_DICT)) {
                if (Objects.isNull(pass)) {
                    throw new Exception("Got file error: " + FILENAME_PASS_DICT);
                }
                encryptedConfigs = IOUtils.toString(pass);
                // Stored under "weak", which replaces any value with that key from mc.cnf.
                rs.put(PARAM_WEAK_PSD, RSAEncrypterUtil.decrypt(encryptedConfigs, publicKey));
            }
            return rs;
        } catch (Exception e) {
            // Every failure, including a missing file, is logged and rethrown unchecked. Because
            // DICT is not set, the next call tries the whole load again.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new RuntimeException(String.format("Got mc properties %s error.", FILENAME_CNF), e);
        }
    }

    /**
     * Unlike get(), this reads the file through the class loader of clazz and does no decryption
     * or caching. Exceptions reach the caller, and the stream is closed either way.
     */
    public static JSONObject getResource(Class clazz, String path) throws Exception {
        ClassLoader loader = clazz.getClassLoader();
        try (InputStream is = loader.getResourceAsStream(path)){
            if (Objects.isNull(is)) {
                throw new Exception("Got file error: " + path);
            }
            String json = IOUtils.toString(is);
            return JSONObject.parseObject(json);
        }
    }

}
