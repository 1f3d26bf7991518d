/*
 * A bill group for manual write-off. Besides the chosen objects, it carries the filters that limit
 * which rows are queried for that bill.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;

/**
 * 手工核销选中的一种单据的核销对象，及限定其查询范围的条件。
 */
public class WriteOffManualGroup extends WriteOffBillGroup {

    private final List<IWFFilter> filter;

    public WriteOffManualGroup(WriteOffBillConfig billTypeConfig, List<WriteOffObject> writeOffObjects,
            List<IWFFilter> filter) {
        super(billTypeConfig, writeOffObjects);
        // The filter list is stored as given. IWFFilter.toSingleQFilter can join it with "and"
        // into one condition.
        this.filter = filter;
    }

    public List<IWFFilter> getFilter() {
        return filter;
    }
}
