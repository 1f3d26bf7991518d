/*
 * Links one write-off object to the quantity written off this time and to the record entry made
 * for it. The mapper sets the entry while it builds the record bill.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销记录分录与核销对象的对应：分录记下该对象本次核销的数量。
 */
public class RecordMapping {

    private final WriteOffObjectBase writeOffObject;

    private final BigDecimal wfQty;

    /**
     * True for an object on the main side, false for the assist side. The flag chooses the side in
     * the left-right template.
     */
    private final boolean main;

    /**
     * Null until the record bill is built. In the left-right template it is the first paired row
     * that used this object.
     */
    private DynamicObject recordEntry;

    public RecordMapping(WriteOffObjectBase writeOffObject, BigDecimal wfQty, boolean main) {
        this.writeOffObject = writeOffObject;
        this.wfQty = wfQty;
        this.main = main;
    }

    public WriteOffObjectBase getWriteOffObject() {
        return writeOffObject;
    }

    public BigDecimal getWfQty() {
        return wfQty;
    }

    public boolean isMain() {
        return main;
    }

    public DynamicObject getRecordEntry() {
        return recordEntry;
    }

    /**
     * Package-private, so only the record mapper in this package fills it in.
     */
    void setRecordEntry(DynamicObject recordEntry) {
        this.recordEntry = recordEntry;
    }
}
