// Stand-in for the host platform: whole objects (with entries) loaded from the store, and new ones.
// The select fields of load/loadSingle are not needed here: whole objects are loaded.
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return ORM.load(type, ORM.selectIds(type, filters, null)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        if (pk == null) {
            return null;
        }
        List<DynamicObject> found = ORM.load(EntityMetadataCache.getDataEntityType(entity), Collections.singletonList(pk));
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    /** Objects by pk (no cache here: the store is read each time). */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : load(entity, null, filters)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }
}
