// Stand-in for the host platform: the ORM over the store (HostStore): property paths to SQL (joins
// through refs, entries and sub-entries), selects, loading of whole objects with their entries,
// saving and deleting.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.HostStore;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityTypeBase;
import kd.bos.entity.EntryType;
import kd.bos.entity.FieldProp;
import kd.bos.entity.MainEntityType;
import kd.bos.id.IDGenner;
import kd.bos.orm.query.QFilter;

public final class ORM {

    private static final int CHUNK = 1000;

    /** SQL being built for one root entity: joins made by the paths used, and the parameters. */
    public static final class Ctx {
        private final MainEntityType root;
        private final StringBuilder joins = new StringBuilder();
        private final Map<String, String> aliases = new HashMap<>();
        final List<Object> params = new ArrayList<>();
        /** The field the last resolved path ends on (null for a pk). */
        private FieldProp last;

        public Ctx(MainEntityType root) {
            this.root = root;
        }

        public String param(Object value) {
            params.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            return "?";
        }

        /** The SQL column of a property path such as "org", "org.number", "entry.qty", "entry.id", "qty". */
        public String column(String path) {
            String[] parts = path.trim().split("\\.");
            if (!has(root, parts[0])) {
                String prefix = entryPath(root, parts[0]);
                if (prefix != null) {
                    parts = (prefix + path.trim()).split("\\.");
                }
            }
            EntityTypeBase cur = root;
            String alias = "t0";
            String key = "";
            for (int i = 0; i < parts.length; i++) {
                String p = parts[i];
                boolean end = i == parts.length - 1;
                last = null;
                if ("id".equals(p) && end) {
                    return alias + "." + cur.getPkColumn();
                }
                EntryType entry = cur.getEntries().get(p);
                if (entry != null) {
                    key += p + ".";
                    alias = join(key, entry.getTable(), entry.getParentColumn(), alias + "." + cur.getPkColumn());
                    cur = entry;
                    if (end) {
                        return alias + "." + entry.getPkColumn();
                    }
                    continue;
                }
                FieldProp f = cur.getFields().get(p);
                if (f == null && end && p.endsWith("_id")) {
                    f = cur.getFields().get(p.substring(0, p.length() - 3));
                }
                if (f == null || !end && !f.isRef()) {
                    throw new IllegalArgumentException("Entity " + root.getName() + " has no property " + path);
                }
                last = f;
                if (end || "id".equals(parts[i + 1]) && i + 2 == parts.length) {
                    return alias + "." + f.getColumn();
                }
                MainEntityType ref = f.getRefType();
                if (ref == null) {
                    throw new IllegalArgumentException("No metadata for " + f.getRefEntity() + " (path " + path + ")");
                }
                key += p + ".";
                alias = join(key, ref.getTable(), ref.getPkColumn(), alias + "." + f.getColumn());
                cur = ref;
            }
            throw new IllegalArgumentException("Bad path " + path);
        }

        private String join(String key, String table, String column, String on) {
            String alias = aliases.get(key);
            if (alias == null) {
                alias = "t" + (aliases.size() + 1);
                aliases.put(key, alias);
                joins.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ")
                        .append(alias).append('.').append(column).append('=').append(on);
            }
            return alias;
        }

        private static boolean has(EntityTypeBase type, String p) {
            return "id".equals(p) || type.getFields().containsKey(p) || type.getEntries().containsKey(p)
                    || p.endsWith("_id") && type.getFields().containsKey(p.substring(0, p.length() - 3));
        }

        private static String entryPath(EntityTypeBase type, String field) {
            for (EntryType e : type.getEntries().values()) {
                String sub = e.getFields().containsKey(field) ? "" : entryPath(e, field);
                if (sub != null) {
                    return e.getName() + "." + sub;
                }
            }
            return null;
        }

        String where(QFilter[] filters) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; filters != null && i < filters.length; i++) {
                if (filters[i] != null) {
                    sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(filters[i].toSql(this));
                }
            }
            return sb.toString();
        }

        String orderBy(String orderBy) {
            StringBuilder sb = new StringBuilder();
            for (String item : orderBy == null ? new String[0] : orderBy.split(",")) {
                String[] t = item.trim().split("\\s+");
                if (!t[0].isEmpty()) {
                    sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(column(t[0])).append(t.length > 1 ? " " + t[1] : "");
                }
            }
            return sb.toString();
        }

        String from() {
            return " FROM " + root.getTable() + " t0" + joins;
        }
    }

    /** Rows of a select: names as selected ("a.b", or the alias of "a.b as x" / "a.b x"). */
    public static final class Result {
        public final List<String> names = new ArrayList<>();
        public final List<Object[]> rows;

        Result(List<Object[]> rows) {
            this.rows = rows;
        }
    }

    public static Result select(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Ctx ctx = new Ctx(kd.bos.entity.EntityMetadataCache.getDataEntityType(entity));
        List<String> names = new ArrayList<>();
        List<FieldProp> props = new ArrayList<>();
        StringBuilder cols = new StringBuilder();
        for (String item : fields.split(",")) {
            String[] t = item.trim().split("\\s+");
            if (!t[0].isEmpty()) {
                cols.append(cols.length() == 0 ? "" : ", ").append(ctx.column(t[0]));
                props.add(ctx.last);
                names.add(t[t.length - 1]);
            }
        }
        String where = ctx.where(filters);
        String sql = "SELECT " + cols + ctx.from() + where + ctx.orderBy(orderBy) + (top > 0 ? " LIMIT " + top : "");
        Result result = new Result(HostStore.query(sql, ctx.params.toArray(), null));
        result.names.addAll(names);
        for (Object[] row : result.rows) {
            for (int i = 0; i < row.length; i++) {
                if (props.get(i) != null && "boolean".equals(props.get(i).getType())) {
                    row[i] = "1".equals(row[i]);
                }
            }
        }
        return result;
    }

    /** Pks of the headers that the filters select (each once, in the order given). */
    public static List<Object> selectIds(MainEntityType type, QFilter[] filters, String orderBy) {
        Ctx ctx = new Ctx(type);
        String where = ctx.where(filters);
        String sql = "SELECT t0." + type.getPkColumn() + ctx.from() + where + ctx.orderBy(orderBy);
        LinkedHashSet<Object> ids = new LinkedHashSet<>();
        for (Object[] row : HostStore.query(sql, ctx.params.toArray(), null)) {
            ids.add(row[0]);
        }
        return new ArrayList<>(ids);
    }

    public static boolean isEmptyPk(Object pk) {
        return pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L || pk.toString().trim().isEmpty();
    }

    /** Whole objects (with entries) of the given pks, in that order; missing pks are left out. */
    public static List<DynamicObject> load(MainEntityType type, Collection<?> pks) {
        Map<String, DynamicObject> byPk = read(type, type.getPkColumn(), new ArrayList<Object>(pks), null);
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = byPk.remove(String.valueOf(pk));
            if (obj != null) {
                result.add(obj);
            }
        }
        return result;
    }

    private static Map<String, DynamicObject> read(EntityTypeBase type, String keyColumn, List<Object> keys,
            Map<String, DynamicObject> parents) {
        Map<String, DynamicObject> result = new LinkedHashMap<>();
        StringBuilder cols = new StringBuilder(type.getPkColumn()).append(", ").append(keyColumn);
        for (FieldProp f : type.getFields().values()) {
            cols.append(", ").append(f.getColumn());
        }
        for (int from = 0; from < keys.size(); from += CHUNK) {
            List<Object> chunk = keys.subList(from, Math.min(keys.size(), from + CHUNK));
            String sql = "SELECT " + cols + " FROM " + type.getTable() + " WHERE " + keyColumn + " IN (" + marks(chunk.size())
                    + ")" + (parents == null ? "" : " ORDER BY " + keyColumn + ", fseq");
            for (Object[] row : HostStore.query(sql, chunk.toArray(), null)) {
                DynamicObject obj = new DynamicObject(type);
                obj.set("id", row[0]);
                int i = 2;
                for (FieldProp f : type.getFields().values()) {
                    obj.set(f.getName(), row[i++]);
                }
                if (parents != null) {
                    parents.get(String.valueOf(row[1])).getDynamicObjectCollection(type.getName()).add(obj);
                }
                result.put(String.valueOf(row[0]), obj);
            }
        }
        for (EntryType e : type.getEntries().values()) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject obj : result.values()) {
                ids.add(obj.getPkValue());
            }
            read(e, e.getParentColumn(), ids, result);
        }
        return result;
    }

    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    /** Inserts new objects (pk 0 or empty: a new id) and updates stored ones; entries are rewritten. */
    public static void save(DynamicObject obj) {
        MainEntityType type = (MainEntityType) obj.getDataEntityType();
        try (TXHandle tx = TX.required()) {
            try {
                Object pk = obj.getPkValue();
                boolean stored = false;
                if (isEmptyPk(pk)) {
                    obj.set("id", type.isStringPk() ? String.valueOf(IDGenner.genLongId()) : (Object) IDGenner.genLongId());
                } else {
                    stored = !HostStore.query("SELECT 1 FROM " + type.getTable() + " WHERE fid = ?", new Object[] {pk}, null).isEmpty();
                }
                if (stored) {
                    deleteEntries(type, Collections.singletonList(pk));
                }
                write(type, obj, null, stored);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static void write(EntityTypeBase type, DynamicObject obj, Object parentPk, boolean update) {
        List<Object> values = new ArrayList<>();
        StringBuilder cols = new StringBuilder();
        for (FieldProp f : type.getFields().values()) {
            Object v = obj.get(f.isRef() ? f.getName() + "_id" : f.getName());
            values.add(v);
            cols.append(", ").append(f.getColumn()).append(update ? " = ?" : "");
        }
        if (update) {
            values.add(obj.getPkValue());
            HostStore.update("UPDATE " + type.getTable() + " SET " + cols.substring(2) + " WHERE " + type.getPkColumn() + " = ?",
                    values.toArray());
        } else {
            values.add(0, obj.getPkValue());
            String head = type.getPkColumn();
            if (parentPk != null) {
                values.add(1, parentPk);
                head += ", " + type.getParentColumn();
            }
            HostStore.update("INSERT INTO " + type.getTable() + " (" + head + cols + ") VALUES (" + marks(values.size()) + ")",
                    values.toArray());
        }
        for (EntryType e : type.getEntries().values()) {
            int seq = 1;
            for (DynamicObject row : obj.getDynamicObjectCollection(e.getName())) {
                row.set("seq", seq++);
                if (isEmptyPk(row.getPkValue())) {
                    row.set("id", IDGenner.genLongId());
                }
                write(e, row, obj.getPkValue(), false);
            }
        }
    }

    private static void deleteEntries(EntityTypeBase type, List<Object> pks) {
        for (EntryType e : type.getEntries().values()) {
            List<Object> children = new ArrayList<>();
            for (Object[] row : HostStore.query("SELECT " + e.getPkColumn() + " FROM " + e.getTable() + " WHERE "
                    + e.getParentColumn() + " IN (" + marks(pks.size()) + ")", pks.toArray(), null)) {
                children.add(row[0]);
            }
            if (!children.isEmpty()) {
                deleteEntries(e, children);
                HostStore.update("DELETE FROM " + e.getTable() + " WHERE " + e.getParentColumn() + " IN (" + marks(pks.size()) + ")",
                        pks.toArray());
            }
        }
    }

    /** Deletes the objects of the given pks with their entries; returns the number of headers deleted. */
    public static int delete(MainEntityType type, List<Object> pks) {
        int count = 0;
        try (TXHandle tx = TX.required()) {
            try {
                for (int from = 0; from < pks.size(); from += CHUNK) {
                    List<Object> chunk = pks.subList(from, Math.min(pks.size(), from + CHUNK));
                    deleteEntries(type, chunk);
                    count += HostStore.update("DELETE FROM " + type.getTable() + " WHERE " + type.getPkColumn() + " IN ("
                            + marks(chunk.size()) + ")", chunk.toArray());
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return count;
    }
}
