/*
 * Names one row to unmatch by the id of a bill and the id of one of its entries. Both are boxed
 * Longs and stay null until set.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo;

/**
 * 期初预收反匹配明细：预收单及其分录
 */
public class SalOrderArUnMatchDetailParam {

    private Long billId;

    private Long billEntryId;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getBillEntryId() {
        return billEntryId;
    }

    public void setBillEntryId(Long billEntryId) {
        this.billEntryId = billEntryId;
    }
}
