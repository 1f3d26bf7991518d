// Stand-in for the host platform: a data entity (bill header, entry row or query row) holding its
// values by property name. A ref property holds the referenced pk until it is read, then the
// referenced object loaded from the store; "<ref>_id" gives the pk. Values are converted to the
// field's type when set. Query rows have no type and hold what was selected.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityTypeBase;
import kd.bos.entity.EntryType;
import kd.bos.entity.FieldProp;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;

public class DynamicObject extends DataEntityBase {

    private final EntityTypeBase type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject(EntityTypeBase type) {
        this.type = type;
        if (type != null) {
            values.put("id", type.isStringPk() ? "" : 0L);
            for (FieldProp f : type.getFields().values()) {
                values.put(f.getName(), convert(f, null));
            }
            for (EntryType e : type.getEntries().values()) {
                values.put(e.getName(), new DynamicObjectCollection(e, this));
            }
        }
    }

    public EntityTypeBase getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    /** The header of an entry row, the entry row of a sub-entry row. */
    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object get(String name) {
        FieldProp f = type == null ? null : type.getFields().get(name);
        if (f != null && f.isRef()) {
            return ref(f);
        }
        if (type == null || values.containsKey(name)) {
            return values.get(name);
        }
        FieldProp ref = refOfId(name);
        if (ref != null) {
            Object v = values.get(ref.getName());
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v == null ? emptyPk(ref) : v;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head == null ? null : ((DynamicObject) head).get(name.substring(dot + 1));
        }
        throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
    }

    private DynamicObject ref(FieldProp f) {
        Object v = values.get(f.getName());
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (ORM.isEmptyPk(v)) {
            return null;
        }
        MainEntityType refType = f.getRefType();
        DynamicObject obj;
        if (refType == null) {
            obj = new DynamicObject(null);
            obj.values.put("id", v);
        } else {
            List<DynamicObject> found = ORM.load(refType, Collections.singletonList(v));
            if (found.isEmpty()) {
                return null;
            }
            obj = found.get(0);
        }
        values.put(f.getName(), obj);
        return obj;
    }

    private FieldProp refOfId(String name) {
        if (!name.endsWith("_id")) {
            return null;
        }
        FieldProp f = type.getFields().get(name.substring(0, name.length() - 3));
        return f != null && f.isRef() ? f : null;
    }

    private static Object emptyPk(FieldProp ref) {
        MainEntityType refType = ref.getRefType();
        return refType != null && refType.isStringPk() ? "" : 0L;
    }

    public void set(String name, Object value) {
        if (type != null && !"id".equals(name) && !type.getEntries().containsKey(name)) {
            FieldProp f = type.getFields().get(name);
            if (f == null) {
                f = refOfId(name);
                if (f == null) {
                    throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
                }
            }
            values.put(f.getName(), convert(f, value));
            return;
        }
        if (type != null && "id".equals(name) && value != null && !type.isStringPk() && !(value instanceof Long)) {
            value = Long.valueOf(value.toString());
        }
        values.put(name, value);
    }

    /** Converts a value to the field's type; null gives the field's default value. */
    public static Object convert(FieldProp f, Object v) {
        if (v instanceof DynamicObject && !f.isRef()) {
            v = ((DynamicObject) v).getPkValue();
        }
        String s = v == null ? null : v.toString().trim();
        switch (f.getType()) {
            case "ref":
                return v instanceof Number ? (Object) ((Number) v).longValue() : v;
            case "long":
                return v instanceof Number ? ((Number) v).longValue() : s == null || s.isEmpty() ? 0L : Long.parseLong(s);
            case "int":
                return v instanceof Number ? ((Number) v).intValue() : s == null || s.isEmpty() ? 0 : Integer.parseInt(s);
            case "decimal":
                return v instanceof BigDecimal ? v : s == null || s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
            case "boolean":
                return v instanceof Boolean ? v : "1".equals(s) || "true".equalsIgnoreCase(s);
            case "date":
            case "datetime":
                return v;
            default:
                return v == null ? "" : v.toString();
        }
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v instanceof Number ? ((Number) v).longValue() : v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        Object v = get(name);
        return v instanceof Number ? ((Number) v).intValue() : v == null || v.toString().trim().isEmpty() ? 0 : Integer.parseInt(v.toString().trim());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
