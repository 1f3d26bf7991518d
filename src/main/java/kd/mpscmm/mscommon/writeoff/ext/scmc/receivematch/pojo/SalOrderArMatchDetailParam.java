/*
 * Plain bean that extends the unmatch detail with source-bill fields and a match amount. Every
 * field starts null and is set only through its setter, with no defaults or validation.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo;

import java.math.BigDecimal;

/**
 * 期初预收匹配明细：预收单分录、源单（销售订单）分录及匹配金额
 */
public class SalOrderArMatchDetailParam extends SalOrderArUnMatchDetailParam {

    private String sourceBillType;

    /**
     * The source bill id and entry id are boxed Longs, so null means not set rather than zero.
     */
    private Long sourceBillId;

    private Long sourceBillEntryId;

    /**
     * The entry sequence is also a Long, so it has the same null behaviour as the ids.
     */
    private Long sourceBillEntrySeq;

    private String sourceBillNo;

    /**
     * The amount is stored exactly as given, scale included. It stays null until setMatchAmt is
     * called.
     */
    private BigDecimal matchAmt;

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public Long getSourceBillEntryId() {
        return sourceBillEntryId;
    }

    public void setSourceBillEntryId(Long sourceBillEntryId) {
        this.sourceBillEntryId = sourceBillEntryId;
    }

    public Long getSourceBillEntrySeq() {
        return sourceBillEntrySeq;
    }

    public void setSourceBillEntrySeq(Long sourceBillEntrySeq) {
        this.sourceBillEntrySeq = sourceBillEntrySeq;
    }

    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    public BigDecimal getMatchAmt() {
        return matchAmt;
    }

    public void setMatchAmt(BigDecimal matchAmt) {
        // The reference is stored directly. BigDecimal is immutable, so the caller cannot change
        // it afterwards.
        this.matchAmt = matchAmt;
    }
}
