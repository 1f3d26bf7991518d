/*
 * Converts DynamicObject records to ordered JSON strings and back. toJson writes the primary key,
 * every field, and each entry as an array of recursively serialized rows. Reference fields are
 * written as their _id value and dates as epoch milliseconds. fromJson reverses this for an entity
 * looked up by name, turning numbers back into dates for date-typed fields and adding one new row
 * per array element.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeBase;
import kd.bos.entity.EntryType;
import kd.bos.entity.FieldProp;

/**
 * 核销记录序列化：每条记录一个JSON串（主键、字段值、基础资料主键、分录行），
 * 最终一致性服务的接收方按实体标识还原成DynamicObject。
 */
public class DynamicSerializeHelper {

    public static List<String> serializeList(DynamicObject[] objs) {
        List<String> serials = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            serials.add(toJson(obj).toJSONString());
        }
        return serials;
    }

    /**
     * Produces the same strings as serializeList, returned as an array.
     */
    public static String[] serializeTwo(DynamicObject[] objs) {
        return serializeList(objs).toArray(new String[0]);
    }

    public static List<DynamicObject> deserializeList(List<String> serials, String entityName) {
        // The metadata is looked up once for all strings, so every string must describe an object
        // of entityName.
        EntityTypeBase type = EntityMetadataCache.getDataEntityType(entityName);
        List<DynamicObject> objs = new ArrayList<>(serials.size());
        for (String serial : serials) {
            DynamicObject obj = new DynamicObject(type);
            fromJson(obj, JSON.parseObject(serial));
            objs.add(obj);
        }
        return objs;
    }

    private static JSONObject toJson(DynamicObject obj) {
        EntityTypeBase type = obj.getDataEntityType();
        // Passing true keeps insertion order, so id comes first and the fields follow the
        // metadata's order.
        JSONObject json = new JSONObject(true);
        json.put("id", obj.getPkValue());
        for (FieldProp field : type.getFields().values()) {
            String name = field.getName();
            // A reference field is read under name_id, so only its key goes into the JSON, not the
            // referenced object.
            Object value = obj.get(field.isRef() ? name + "_id" : name);
            // Dates are written as long milliseconds, and fromJson relies on this to rebuild them.
            json.put(name, value instanceof Date ? ((Date) value).getTime() : value);
        }
        for (String entry : type.getEntries().keySet()) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
                rows.add(toJson(row));
            }
            json.put(entry, rows);
        }
        return json;
    }

    private static void fromJson(DynamicObject obj, JSONObject json) {
        EntityTypeBase type = obj.getDataEntityType();
        obj.set("id", json.get("id"));
        for (FieldProp field : type.getFields().values()) {
            Object value = json.get(field.getName());
            // Only numeric values on date-typed fields are converted; for example, 1000 on a date
            // field becomes new Date(1000).
            if (value instanceof Number && field.getType().startsWith("date")) {
                value = new Date(((Number) value).longValue());
            }
            // Every value, including a reference key written from name_id, is set back under the
            // plain field name.
            obj.set(field.getName(), value);
        }
        for (Map.Entry<String, EntryType> entry : type.getEntries().entrySet()) {
            JSONArray rows = json.getJSONArray(entry.getKey());
            DynamicObjectCollection collection = obj.getDynamicObjectCollection(entry.getKey());
            // A missing entry array leaves the collection empty instead of failing.
            for (int i = 0; rows != null && i < rows.size(); i++) {
                fromJson(collection.addNew(), rows.getJSONObject(i));
            }
        }
    }
}
