// Host-internal: reads the program's entity metadata (classpath metadata/entities/<name>.json) into entity types.
// A field may give "default" (the value of new data; "now" for the current time) or "alias" (another name of a field);
// a "formOnly" field is on the form only and not stored.
package kd.bos.host.data;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.host.data.EntityProperty.Kind;

public final class Metadata {
    public static final String DIR = "metadata/entities/";
    private static final Map<String, JSONObject> JSONS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Metadata() {
    }

    /** the entity's metadata file, or null when the program has none */
    public static JSONObject json(String entity) {
        JSONObject json = JSONS.get(entity);
        if (json == null) {
            try (InputStream in = loader().getResourceAsStream(DIR + entity + ".json")) {
                if (in == null) {
                    return null;
                }
                json = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("读取实体元数据失败：" + entity, e);
            }
            JSONS.put(entity, json);
        }
        return json;
    }

    /** the main entity that has an entry of this name, or null */
    public static String entryOwner(String entry) {
        for (String name : allNames()) {
            if (hasEntry(json(name), entry)) {
                return name;
            }
        }
        return null;
    }

    private static boolean hasEntry(JSONObject json, String entry) {
        JSONArray entries = json.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            if (entry.equalsIgnoreCase(e.getString("name")) || hasEntry(e, entry)) {
                return true;
            }
        }
        return false;
    }

    public static void forget(String entity) {
        JSONS.remove(entity);
        TYPES.remove(entity);
    }

    public static boolean exists(String entity) {
        return entity != null && json(entity) != null;
    }

    public static MainEntityType type(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            JSONObject json = json(entity);
            if (json == null) {
                throw new IllegalArgumentException("实体元数据不存在：" + entity);
            }
            type = new MainEntityType(entity, json.getString("displayName") == null ? entity : json.getString("displayName"));
            String table = json.getString("table");
            build(type, json, table == null ? null : new HostTable(table, "fid", "id", null));
            TYPES.put(entity, type);
        }
        return type;
    }

    private static void build(DynamicObjectType type, JSONObject json, HostTable table) {
        type.setTable(table);
        type.getProperties().add(new EntityProperty("id", Kind.SIMPLE, json.getString("idType") == null ? "long" : json.getString("idType"),
                table == null ? "fid" : table.pkColumn));
        if (table != null && table.ownerColumn != null) {
            type.getProperties().add(new EntityProperty("seq", Kind.SIMPLE, "integer", "fseq"));
        }
        JSONArray fields = json.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            String name = f.getString("name");
            String t = f.getString("type") == null ? "string" : f.getString("type");
            String column = f.getString("column");
            if (f.getString("alias") != null) {
                type.getProperties().alias(name, f.getString("alias"));
                continue;
            }
            EntityProperty p;
            if ("basedata".equals(t)) {
                p = new EntityProperty(name, Kind.BASEDATA, "long", column == null ? "f" + name.toLowerCase() + "id" : column);
                p.target = f.getString("entity");
            } else if ("mulbasedata".equals(t)) {
                p = new EntityProperty(name, Kind.MULBASEDATA, null, null);
                DynamicObjectType item = new DynamicObjectType(name);
                String mt = f.getString("table");
                item.setTable(mt == null ? null : new HostTable(mt, "fpkid", "pkid", "fid"));
                item.getProperties().add(new EntityProperty("pkid", Kind.SIMPLE, "long", "fpkid"));
                EntityProperty base = new EntityProperty("fbasedataid", Kind.BASEDATA, "long", "fbasedataid");
                base.target = f.getString("entity");
                item.getProperties().add(base);
                p.itemType = item;
            } else {
                // formOnly：只在表单上的字段，不存库（无列）
                p = new EntityProperty(name, Kind.SIMPLE, "combo".equals(t) ? "string" : t, f.getBooleanValue("formOnly")
                        ? null : column == null ? "f" + name.toLowerCase() : column);
                if (f.getBooleanValue("multilang")) {
                    p.multilang = true;
                    if (table != null) {
                        table.multilang = true;
                    }
                }
            }
            for (IDataEntityProperty other : type.getProperties()) {
                String c = ((EntityProperty) other).column;
                if (p.column != null && !p.multilang && !((EntityProperty) other).multilang && p.column.equalsIgnoreCase(c)) {
                    throw new IllegalStateException("实体" + type.getName() + "的字段" + name + "与" + other.getName() + "共用列" + c);
                }
            }
            p.initial = f.get("default");
            if (!type.getProperties().containsKey(name)) {
                type.getProperties().add(p);
            }
        }
        JSONArray entries = json.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            String et = e.getString("table");
            EntityType entryType = new EntityType(e.getString("name"));
            HostTable entryTable = null;
            if (et != null) {
                boolean sub = table != null && table.ownerColumn != null;
                entryTable = new HostTable(et, sub ? "fdetailid" : "fentryid", "id", sub ? "fentryid" : "fid");
            }
            build(entryType, e, entryTable);
            EntityProperty p = new EntityProperty(e.getString("name"), Kind.ENTRY, null, null);
            p.itemType = entryType;
            type.getProperties().add(p);
        }
    }

    /** names of every entity metadata file on the class path (folders and jars) */
    public static List<String> allNames() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> urls = loader().getResources(DIR.substring(0, DIR.length() - 1));
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    String[] files = new File(url.toURI()).list();
                    for (int i = 0; files != null && i < files.length; i++) {
                        add(names, files[i]);
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection con = (JarURLConnection) url.openConnection();
                    con.setUseCaches(false);
                    try (JarFile jar = con.getJarFile()) {
                        Enumeration<JarEntry> es = jar.entries();
                        while (es.hasMoreElements()) {
                            String n = es.nextElement().getName();
                            if (n.startsWith(DIR) && n.indexOf('/', DIR.length()) < 0) {
                                add(names, n.substring(DIR.length()));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("扫描实体元数据失败", e);
        }
        return new ArrayList<>(names);
    }

    private static void add(TreeSet<String> names, String file) {
        if (file.endsWith(".json")) {
            names.add(file.substring(0, file.length() - 5));
        }
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl == null ? Metadata.class.getClassLoader() : cl;
    }
}
