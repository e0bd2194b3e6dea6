// Stand-in for the Cosmic host's JSONUtils: JSON text to objects (unknown properties are skipped; the one caller asks for that).
package kd.bos.util;

import com.alibaba.fastjson.JSON;

import java.io.IOException;

public class JSONUtils {

    public static <T> T cast(String json, Class<T> clazz, boolean ignoreUnknown) throws IOException {
        try {
            return JSON.parseObject(json, clazz);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
