/*
 * Builds the comma-joined select clause from a field list.
 */
package kd.mpscmm.mscommon.writeoff.business.config.manager;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 单据字段信息：拼写查询字段
 */
public class BillFieldInfoManager {

    /**
     * 拼写查询字段：去重后以逗号连接。已带实体前缀的字段（如 billentry.qty）原样使用，
     * 不带前缀的字段按单据头字段查询。
     */
    public static String buildSelectField(String billType, String entryKey, List<String> fields) {
        // LinkedHashSet keeps first-occurrence order and drops duplicates; for example [qty, "",
        // qty, price] becomes "qty,price".
        Set<String> selectFields = new LinkedHashSet<>(fields);
        selectFields.remove(null);
        selectFields.remove("");
        return String.join(",", selectFields);
    }
}
