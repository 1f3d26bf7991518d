/*
 * Creates write-off filters from a field condition or from an existing query filter. A filter made
 * from a field condition also records which entity it was written for.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter;

import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.QWFFilter;

/**
 * 核销过滤条件工厂。
 */
public class FilterFactory {

    /**
     * 实体字段条件，如 create("ar_finarbill", "bizdate", ">=", date)。
     */
    public static IWFFilter create(String entity, String field, String compare, Object value) {
        // The entity is only recorded on the filter for its string form. It does not go into the
        // query condition.
        QWFFilter filter = new QWFFilter(new QFilter(field, compare, value));
        filter.setEntity(entity);
        return filter;
    }

    /**
     * The filter gets no entity, so its string form shows only the query condition.
     */
    public static QWFFilter createQFilter(QFilter qFilter) {
        return new QWFFilter(qFilter);
    }
}
