// Stand-in for the bd/sbd (base data) application's RecPayDimensionService: reads the receipt/payment
// dimensions (bd_recpaydimension) and their field mapping rows for one entity.
package kd.bd.sbd.stub;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RecPayDimensionService {

    /**
     * dimension id -> {"prentry" | "matentry" (the row's maptype): {member code: field path of the entity}},
     * from the dimension's fieldentry rows whose entitynum is the given entity; every existing dimension gets an entry.
     */
    public Map<Long, Map<String, Object>> batchGetDimFieldMappings(String entityNumber, Set<Long> dimIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        for (Long dimId : dimIds) {
            DynamicObject dim = BusinessDataServiceHelper.loadSingle(dimId, "bd_recpaydimension");
            if (dim == null) {
                continue;
            }
            Map<String, Object> mapping = new HashMap<>();
            for (DynamicObject row : dim.getDynamicObjectCollection("fieldentry")) {
                if (entityNumber.equals(row.getString("entitynum"))) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> fields = (Map<String, String>) mapping.computeIfAbsent(row.getString("maptype"), k -> new HashMap<String, String>());
                    fields.put(row.getString("membercode"), row.getString("fieldkey"));
                }
            }
            result.put(dimId, mapping);
        }
        return result;
    }
}
