/*
 * Pairs one bill type's configuration with a group of write-off objects from that bill. The match
 * and manual groups build on it.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;

/**
 * 一种单据的一组核销对象。
 */
public class WriteOffBillGroup {

    private final WriteOffBillConfig billTypeConfig;

    private final List<WriteOffObject> writeOffObjects;

    public WriteOffBillGroup(WriteOffBillConfig billTypeConfig, List<WriteOffObject> writeOffObjects) {
        this.billTypeConfig = billTypeConfig;
        // The list is kept as given, so changes made by the caller stay visible through
        // getWriteOffObjects.
        this.writeOffObjects = writeOffObjects;
    }

    public WriteOffBillConfig getBillTypeConfig() {
        return billTypeConfig;
    }

    public List<WriteOffObject> getWriteOffObjects() {
        return writeOffObjects;
    }
}
