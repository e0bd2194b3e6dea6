// Host-internal: turns a page's data (data entities, base data, entries, locale strings) into plain JSON values.
package kd.bos.host.form;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.data.EntityProperty;

public final class PageState {
    private PageState() {
    }

    /** the values of a data entity by property name; base data as {id, number, name} */
    public static Map<String, Object> values(DynamicObject obj) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (obj == null) {
            return m;
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object v = obj.get(p.getName());
            if (p instanceof EntityProperty && ((EntityProperty) p).kind == EntityProperty.Kind.BASEDATA) {
                v = ref((DynamicObject) v);
            }
            m.put(p.getName(), plain(v));
        }
        return m;
    }

    private static Object ref(DynamicObject v) {
        if (v == null) {
            return null;
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", plain(v.getPkValue()));
        for (String k : new String[]{"number", "name"}) {
            if (v.containsProperty(k)) {
                r.put(k, plain(v.get(k)));
            }
        }
        return r;
    }

    /** the messages of an operation's result, one a line */
    public static String message(OperationResult r) {
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo i : r.getAllErrorOrValidateInfo()) {
            sb.append(sb.length() == 0 ? "" : "\n").append(i.getMessage());
        }
        return sb.toString();
    }

    public static Object plain(Object v) {
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) {
            return v;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            return o.containsProperty("fbasedataid") ? ref(o.getDynamicObject("fbasedataid")) : values(o);
        }
        if (v instanceof ListSelectedRow) {
            return ((ListSelectedRow) v).getPrimaryKeyValue();
        }
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return m;
        }
        if (v instanceof Collection || v.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            if (v instanceof Collection) {
                ((Collection<?>) v).forEach(x -> l.add(plain(x)));
            } else {
                for (int i = 0; i < Array.getLength(v); i++) {
                    l.add(plain(Array.get(v, i)));
                }
            }
            return l;
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return com.alibaba.fastjson.JSON.toJSON(v);
    }
}
