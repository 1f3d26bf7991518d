/*
 * Collects bills to be generated automatically during write-off and groups them by entity name.
 */
package kd.mpscmm.mscommon.writeoff.business.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销过程中需要自动生成的单据，按单据实体汇总
 */
public class WriteOffAutoBillContext {

    private final List<DynamicObject> autoBills = new ArrayList<>(4);

    /**
     * 按单据实体合并待生成的单据
     */
    public Map<String, List<DynamicObject>> mergeAutoBill() {
        // LinkedHashMap keeps entities in first-seen order and bills in add order; for example A1,
        // B1, A2 become {A:[A1, A2], B:[B1]}.
        Map<String, List<DynamicObject>> merged = new LinkedHashMap<>(4);
        for (DynamicObject bill : autoBills) {
            String entity = bill.getDataEntityType().getName();
            List<DynamicObject> bills = merged.get(entity);
            if (bills == null) {
                bills = new ArrayList<>(4);
                merged.put(entity, bills);
            }
            bills.add(bill);
        }
        return merged;
    }
}
