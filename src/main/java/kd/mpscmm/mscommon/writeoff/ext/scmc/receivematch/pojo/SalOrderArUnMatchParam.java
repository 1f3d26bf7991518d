/*
 * Carries one unmatch request: a unique operation id, an operate value that chooses between
 * validating and performing the unmatch, and the bill entry rows to reverse. It holds values only.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo;

import java.util.List;

/**
 * 期初预收反匹配入参
 */
public class SalOrderArUnMatchParam {

    /** 操作唯一标识 */
    private String uniqueId;

    /** unmatchvalidate / unmatch */
    private String operate;

    /**
     * Rows to unmatch, each naming a bill and one of its entries. No default list is created, so
     * this stays null until setDetails is called.
     */
    private List<SalOrderArUnMatchDetailParam> details;

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public List<SalOrderArUnMatchDetailParam> getDetails() {
        return details;
    }

    public void setDetails(List<SalOrderArUnMatchDetailParam> details) {
        this.details = details;
    }
}
