/*
 * Before JAXB writes an object, replaces its null properties with an empty string. Declared
 * methods are first sorted into getter and setter maps keyed by a lower-cased field name, then
 * each declared field whose getter returns null gets its setter called with an empty string.
 */
package kd.bos.mc.xml;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.Marshaller;

import kd.bos.log.LoggerBuilder;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class MarshallerListener extends Marshaller.Listener {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(MarshallerListener.class);

    @Override
    public void beforeMarshal(Object source) {
        super.beforeMarshal(source);
        Class<?> clazz = source.getClass();
        Map<String, String> getters = new HashMap<>();
        Map<String, String> setters = new HashMap<>();
        // Only methods and fields declared on the runtime class itself are considered; inherited
        // properties are left as they are.
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            final String methodName = method.getName();
            // Removing the first get, set or is from the lower-cased name gives the field key, and
            // the removed text is the prefix, e.g. getName gives name and get, isActive gives
            // active and is.
            String fieldFromMethod = methodName.toLowerCase().replaceFirst("get|set|is", StringUtils.getEmpty());
            String methodPrefix = methodName.toLowerCase().replace(fieldFromMethod, StringUtils.getEmpty());
            if (methodPrefix.contains("set")) {
                setters.put(fieldFromMethod, methodName);
            } else if (methodPrefix.contains("get") || methodPrefix.contains("is")) {
                getters.put(fieldFromMethod, methodName);
            }
        }
        Field[] fields = clazz.getDeclaredFields();
        for (Field f : fields) {
            String fieldName = f.getName().toLowerCase();
            String getter = getters.get(fieldName);
            if (!StringUtils.isEmpty(getter)) {
                try {
                    Object val = clazz.getDeclaredMethod(getter).invoke(source);
                    if (null == val) {
                        String setter = setters.get(fieldName);
                        if (!StringUtils.isEmpty(setter)) {
                            // The setter is looked up by the field's type and passed an empty
                            // string; a type that cannot take a String makes invoke throw, which
                            // is caught and logged so the remaining fields are still processed.
                            clazz.getDeclaredMethod(setter, f.getType()).invoke(source, StringUtils.getEmpty());
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
        }
    }
}
