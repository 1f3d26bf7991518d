/*
 * Reads the rows of entryentity into an ordered map from record field to bill field; the map is
 * returned directly to callers.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销记录字段映射（sbs_billfieldmapping）：核销记录字段 -> 单据字段（查询行键）
 */
public class RecordMappingConfig extends AbstractObjConfig {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> fieldMap = new LinkedHashMap<>(16);

    private RecordMappingConfig(DynamicObject mapping) {
        super(mapping);
    }

    public static RecordMappingConfig build(DynamicObject mapping) {
        RecordMappingConfig config = new RecordMappingConfig(mapping);
        for (DynamicObject row : mapping.getDynamicObjectCollection("entryentity")) {
            // targetfield is the key; if a targetfield repeats, the last sourcefield wins but the
            // key keeps the position of its first row.
            config.fieldMap.put(row.getString("targetfield"), row.getString("sourcefield"));
        }
        return config;
    }

    public Map<String, String> getFieldMap() {
        return fieldMap;
    }
}
