/*
 * Set once through the constructor with the bill entity, the write-off type id and the bill id.
 * There are no setters, only getters.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.io.Serializable;

/**
 * 核销自动生成的单据：单据实体、核销类型和单据id
 */
public class AutoBillConf implements Serializable {

    /**
     * A fixed serial id keeps serialized instances readable as long as the fields stay the same.
     */
    private static final long serialVersionUID = 6083420914823575180L;

    private String billType;
    private Long wfTypeId;
    private Long id;

    public AutoBillConf(String billType, Long wfTypeId, Long id) {
        this.billType = billType;
        this.wfTypeId = wfTypeId;
        this.id = id;
    }

    public String getBillType() {
        return billType;
    }

    public Long getWfTypeId() {
        return wfTypeId;
    }

    public Long getId() {
        return id;
    }
}
