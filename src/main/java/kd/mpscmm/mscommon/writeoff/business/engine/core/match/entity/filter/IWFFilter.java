/*
 * Defines a write-off match filter as something that can become a query filter. The static helper
 * combines a list of filters into one condition.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 核销匹配过滤条件。
 */
public interface IWFFilter {

    /**
     * 转为查询条件。
     */
    QFilter toQFilter();

    /**
     * 多个条件以"并且"合并为一个查询条件，空列表返回 null。
     */
    static QFilter toSingleQFilter(List<IWFFilter> filters) {
        QFilter result = null;
        for (IWFFilter filter : filters) {
            QFilter qFilter = filter.toQFilter();
            // Filters that give no query filter are skipped rather than joined.
            if (qFilter == null) {
                continue;
            }
            // The first non-null filter is the start, and each later one is added with "and", e.g.
            // f1, null, f2 gives f1 and f2.
            result = result == null ? qFilter : result.and(qFilter);
        }
        return result;
    }
}
