/*
 * Plain mutable holder for one material id, four BigDecimal quantities and a row close status, all
 * filled by the constructor, plus a base unit precision that only its setter fills. No field is
 * checked or derived from another, so any object field may be null.
 */
package kd.mpscmm.mscommon.writeoff.common.model;

import java.math.BigDecimal;

public class PurOmOrderSubListInfo {
    /*物料id*/
    private long matId;

    private BigDecimal qtyRatio;
    private BigDecimal baseQtyUp;
    private BigDecimal baseQtyDown;
    private BigDecimal delBaseQty;

    /**
     * The constructor leaves this null, and it is a boxed Integer, so code that unboxes it before
     * setBaseUnitPrecision is called gets a NullPointerException.
     */
    private Integer baseUnitPrecision;
    private String rowCloseStatus;

    /**
     * Arguments are stored as given, with no null, sign or scale check, and baseUnitPrecision is
     * not among them.
     */
    public PurOmOrderSubListInfo(long matId, BigDecimal qtyRatio, BigDecimal baseQtyUp, BigDecimal baseQtyDown, BigDecimal delBaseQty, String rowCloseStatus) {
        this.matId = matId;
        this.qtyRatio = qtyRatio;
        this.baseQtyUp = baseQtyUp;
        this.baseQtyDown = baseQtyDown;
        this.delBaseQty = delBaseQty;
        this.rowCloseStatus = rowCloseStatus;
    }

    public long getMatId() {
        return matId;
    }

    public void setMatId(long matId) {
        this.matId = matId;
    }

    public BigDecimal getQtyRatio() {
        return qtyRatio;
    }

    public void setQtyRatio(BigDecimal qtyRatio) {
        this.qtyRatio = qtyRatio;
    }

    public BigDecimal getBaseQtyUp() {
        return baseQtyUp;
    }

    public void setBaseQtyUp(BigDecimal baseQtyUp) {
        this.baseQtyUp = baseQtyUp;
    }

    public BigDecimal getBaseQtyDown() {
        return baseQtyDown;
    }

    public void setBaseQtyDown(BigDecimal baseQtyDown) {
        this.baseQtyDown = baseQtyDown;
    }

    public String getRowCloseStatus() {
        return rowCloseStatus;
    }

    public void setRowCloseStatus(String rowCloseStatus) {
        this.rowCloseStatus = rowCloseStatus;
    }

    public BigDecimal getDelBaseQty() {
        return delBaseQty;
    }

    public void setDelBaseQty(BigDecimal delBaseQty) {
        this.delBaseQty = delBaseQty;
    }

    public void setBaseUnitPrecision(Integer baseUnitPrecision) {
        this.baseUnitPrecision = baseUnitPrecision;
    }

    public Integer getBaseUnitPrecision() {
        return baseUnitPrecision;
    }
}
