/*
 * Carries one match request: a unique operation id, an operate value that picks validation or the
 * match itself, and the detail rows to process. It only holds what the caller sets and does no
 * checking of its own.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo;

import java.util.List;

/**
 * 期初预收匹配入参
 */
public class SalOrderArMatchParam {

    /** 操作唯一标识 */
    private String uniqueId;

    /** matchvalidate / match */
    private String operate;

    /**
     * Detail rows to match. The field has no default, so it stays null until setDetails is called.
     */
    private List<SalOrderArMatchDetailParam> details;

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

    public List<SalOrderArMatchDetailParam> getDetails() {
        return details;
    }

    public void setDetails(List<SalOrderArMatchDetailParam> details) {
        this.details = details;
    }
}
