/*
 * Builds two fixed filters: one requiring id not equal to 0L, and one comparing 1 with 1 so that
 * no row qualifies.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import kd.bos.orm.query.QFilter;

/**
 * 核销通用查询条件
 */
public class CommonHelper {

    /**
     * 取全部数据的条件
     */
    public static QFilter getAllFilter() {
        return new QFilter("id", "!=", 0L);
    }

    /**
     * 取不到任何数据的条件
     */
    public static QFilter getEmptyFilter() {
        return new QFilter("1", "!=", 1);
    }
}
