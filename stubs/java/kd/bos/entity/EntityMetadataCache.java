// Stand-in for the host platform: entity metadata, read from the classpath file metadata/<entity>.json
// ({"entity","table","pkType","dbRoute","inheritPath","fields":[{"name","type","column","entity"}],
// "entries":[{"name","table","fields","entries"}]}). Column defaults to "f"+name ("f"+name+"id" for a ref).
package kd.bos.entity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class EntityMetadataCache {

    private static final String DIR = "metadata/";
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entity) {
        MainEntityType type = find(entity);
        if (type == null) {
            throw new IllegalArgumentException("No metadata for entity " + entity + " (" + DIR + entity + ".json)");
        }
        return type;
    }

    public static MainEntityType getDataEntityTypeById(String id) {
        return getDataEntityType(id);
    }

    /** The entity's type, or null when no metadata file names it. */
    public static MainEntityType find(String entity) {
        MainEntityType type = CACHE.get(entity);
        if (type == null && entity != null && !entity.isEmpty()) {
            type = read(entity);
            if (type != null) {
                CACHE.put(entity, type);
            }
        }
        return type;
    }

    private static MainEntityType read(String entity) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(DIR + entity + ".json")) {
            if (in == null) {
                return null;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
            JSONObject json = JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            MainEntityType type = new MainEntityType(entity, json.getString("table"),
                    "string".equals(json.getString("pkType")), json.getString("inheritPath"), json.getString("dbRoute"));
            fill(type, json, 1);
            return type;
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read metadata of " + entity, e);
        }
    }

    private static void fill(EntityTypeBase type, JSONObject json, int level) {
        if (level > 1) {
            type.fields.put("seq", new FieldProp("seq", "int", "fseq", null, type));
        }
        JSONArray fields = json.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            String name = f.getString("name");
            String kind = f.getString("type");
            String column = f.getString("column");
            if (column == null) {
                column = "ref".equals(kind) ? "f" + name + "id" : "f" + name;
            }
            type.fields.put(name, new FieldProp(name, kind, column, f.getString("entity"), type));
        }
        JSONArray entries = json.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            EntryType entry = level == 1
                    ? new EntryType(e.getString("name"), e.getString("table"), "fentryid", "fid", type)
                    : new EntryType(e.getString("name"), e.getString("table"), "fdetailid", "fentryid", type);
            fill(entry, e, level + 1);
            type.entries.put(entry.getName(), entry);
        }
    }

    /** Names of every entity that has a metadata file in a classpath folder. */
    public static List<String> allEntities() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> dirs = EntityMetadataCache.class.getClassLoader().getResources(DIR);
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                String[] files = "file".equals(url.getProtocol()) ? new File(url.toURI()).list() : null;
                for (String n : files == null ? new String[0] : files) {
                    if (n.endsWith(".json")) {
                        names.add(n.substring(0, n.length() - 5));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot list " + DIR, e);
        }
        return new ArrayList<>(names);
    }
}
