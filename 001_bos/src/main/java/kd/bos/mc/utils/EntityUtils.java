/*
 * Builds a comma-joined string of the values of a class's declared fields, skipping synthetic
 * fields and the field named ENTITY_NAME.
 */
package kd.bos.mc.utils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.log.LoggerBuilder;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class EntityUtils {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(EntityUtils.class);

    public static String getAllFieldStr(Class clazz) {
        Field[] fields = clazz.getDeclaredFields();
        // 排除合成字段和 ENTITY_NAME，拼接其余字段的值
        return Arrays.stream(fields)
                .filter(field -> !field.isSynthetic() && !"ENTITY_NAME".equals(field.getName()))
                .map(field -> {
                    try {
                        // Field.get ignores its argument for static fields, so each value is read
                        // from the class itself. A field that cannot be accessed is logged and
                        // contributes an empty entry, which still gets its comma.
                        return field.get(field.getName()).toString();
                    } catch (IllegalAccessException e) {
                        LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                        return StringUtils.getEmpty();
                    }
                })
                .collect(Collectors.joining(","));

    }
}
