/*
 * Wraps one query filter as a write-off filter. The entity and condition notes are kept beside it
 * only for its string form.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl;

import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;

/**
 * 以查询条件表示的核销过滤条件。
 */
public class QWFFilter implements IWFFilter {

    /**
     * Returned as is from toQFilter and never changed by this class.
     */
    private final QFilter qFilter;

    /** 条件所属实体，可为空 */
    private String entity;

    /** 条件说明 */
    private WriteOffMatchConditionInfo info;

    public QWFFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    @Override
    public QFilter toQFilter() {
        // The same instance is returned on each call, so changes made by a caller to the returned
        // filter affect this filter too.
        return qFilter;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void setInfo(WriteOffMatchConditionInfo info) {
        this.info = info;
    }

    @Override
    public String toString() {
        // Example: entity "ar_finarbill" with a note gives "ar_finarbill:<filter> <note>". Missing
        // parts add nothing, not even their separators.
        return (entity == null ? "" : entity + ":") + qFilter + (info == null ? "" : " " + info);
    }
}
