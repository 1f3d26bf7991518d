/*
 * Converts a DynamicObject's primary key to a Long, and returns null when the object or its key is
 * missing.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * DynamicObject取值工具
 */
public class DynamicObjectUtil {

    /**
     * 长整型主键值，对象或主键为空时返回null
     */
    public static Long getPkValue(DynamicObject obj) {
        if (obj == null || obj.getPkValue() == null) {
            return null;
        }
        Object pk = obj.getPkValue();
        // Numeric keys are narrowed with longValue. Any other key is parsed from toString, so
        // non-numeric text throws NumberFormatException.
        return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString());
    }
}
