// Host-internal: a form's metadata (classpath metadata/forms/<formId>.json): type, entity, plug-ins, controls, operations.
package kd.bos.host.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class FormMeta {
    private static final Map<String, FormMeta> CACHE = new ConcurrentHashMap<>();

    public final String id;
    /** whether the program has metadata for the form */
    public final boolean exists;
    public final String type;
    public final String entity;
    public final List<String> plugins;
    public final List<String> listPlugins;
    private final JSONObject controls;
    private final JSONObject operations;
    private final JSONObject ops;
    /** the operation columns of the form's list: column key -> operation keys of its items */
    public final Map<String, List<String>> opColumns = new java.util.LinkedHashMap<>();
    /** the list's own columns, not fields of its entity (filled by a list plug-in's data provider) */
    public final List<String> listFields;
    /** a form without entity metadata: its own fields and entries (entity metadata format) */
    public final JSONObject fields;

    private FormMeta(String id, JSONObject json, boolean exists) {
        this.id = id;
        this.exists = exists;
        this.type = json.getString("type") == null ? "form" : json.getString("type");
        this.entity = json.getString("entity");
        this.plugins = strings(json, "plugins");
        this.listPlugins = strings(json, "listPlugins");
        this.listFields = strings(json, "listFields");
        this.controls = obj(json, "controls");
        this.operations = obj(json, "operations");
        this.ops = obj(json, "ops");
        this.fields = json;
        JSONObject cols = obj(json, "opColumns");
        for (String k : cols.keySet()) {
            opColumns.put(k, cols.getJSONArray(k).toJavaList(String.class));
        }
    }

    /** the form's metadata (exists is false when the program has none) */
    public static FormMeta get(String formId) {
        return CACHE.computeIfAbsent(formId, id -> {
            try (InputStream in = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream("metadata/forms/" + id + ".json")) {
                // controls in the order of the metadata (a tab's first page is its current one)
                JSONObject json = in == null ? new JSONObject() : JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8),
                        com.alibaba.fastjson.parser.Feature.OrderedField);
                return new FormMeta(id, json, in != null);
            } catch (IOException e) {
                throw new IllegalStateException("读取表单元数据失败：" + id, e);
            }
        });
    }

    /** the host control class of a control key, or null for a plain field */
    public String controlType(String key) {
        Object c = controls.get(key);
        return c instanceof JSONObject ? ((JSONObject) c).getString("type") : (String) c;
    }

    /** an attribute of a control given as an object, e.g. parent, entity */
    public String controlAttr(String key, String attr) {
        Object c = controls.get(key);
        return c instanceof JSONObject ? ((JSONObject) c).getString(attr) : null;
    }

    /** the keys of the controls */
    public java.util.Set<String> controlKeys() {
        return controls.keySet();
    }

    /** the keys of the controls placed in a container */
    public List<String> children(String parent) {
        List<String> keys = new ArrayList<>();
        for (String k : controls.keySet()) {
            if (parent.equals(controlAttr(k, "parent"))) {
                keys.add(k);
            }
        }
        return keys;
    }

    /** the operation type ("save", "delete", "newentry:entry", "deleteentry:entry", "donothing"...) of an operation key */
    public String operationType(String opKey) {
        String t = operations.getString(opKey);
        if (t != null) {
            return t;
        }
        switch (opKey) {
            case "save":
            case "delete":
            case "refresh":
            case "close":
            case "newentry":
            case "deleteentry":
            case "new":
            case "modify":
            case "copy":
                return opKey;
            default:
                return "donothing";
        }
    }

    /** the operation a button or bar item runs, or null */
    public String operationOf(String controlKey) {
        return ops.getString(controlKey);
    }

    private static List<String> strings(JSONObject json, String key) {
        return json.getJSONArray(key) == null ? new ArrayList<>() : json.getJSONArray(key).toJavaList(String.class);
    }

    private static JSONObject obj(JSONObject json, String key) {
        return json.getJSONObject(key) == null ? new JSONObject() : json.getJSONObject(key);
    }
}
