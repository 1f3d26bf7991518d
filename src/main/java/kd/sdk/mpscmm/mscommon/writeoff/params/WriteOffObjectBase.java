/*
 * Represents one bill row in write-off: its identity plus the amounts the engine uses. The current
 * and writable amounts start at zero. Setting the current amount also resets the writable amount,
 * so set the writable amount afterwards when the two differ. The assist quantity scales with the
 * writable amount, the actual amount falls back to the writable amount, and whether the row is red
 * depends on the sign of the writable amount.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销对象：单据的一行（分录或表头）及其可核销数量/金额。
 */
public class WriteOffObjectBase implements Cloneable {

    /** 核销对象数据行（查询结果） */
    private DynamicObject writeOffObject;
    /** 单据实体编码 */
    private String wfBillEntityName;
    /** 单据别名（核销类别中单据配置的标识） */
    private String billAlias;
    /** 核销对象主键（分录id或单据id） */
    private Object pkValue;
    /** 单据主键 */
    private Object writeOffBillPk;
    /** 单据编号 */
    private String wfBillBillNo;
    /** 当前数量/金额 */
    private BigDecimal curWriteOffNumber = BigDecimal.ZERO;
    /** 可核销数量/金额 */
    private BigDecimal writeOffNumber = BigDecimal.ZERO;
    /** 辅助核销数量（随可核销数量等比变化） */
    private BigDecimal assistWriteOffNumber;
    /** 本次挑选实际核销的数量，为空时取可核销数量 */
    private BigDecimal actualLogicWriteOffNumber;
    /** 是否核销完整 */
    private boolean wfComplete = true;

    public WriteOffObjectBase(DynamicObject writeOffObject, String wfBillEntityName, String billAlias, Object pkValue,
            Object writeOffBillPk, String wfBillBillNo) {
        this.writeOffObject = writeOffObject;
        this.wfBillEntityName = wfBillEntityName;
        this.billAlias = billAlias;
        this.pkValue = pkValue;
        this.writeOffBillPk = writeOffBillPk;
        this.wfBillBillNo = wfBillBillNo;
    }

    public DynamicObject getWriteOffObject() {
        return writeOffObject;
    }

    public String getWFBillEntityName() {
        return wfBillEntityName;
    }

    public String getBillAlias() {
        return billAlias;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public Object getWriteOffBillPk() {
        return writeOffBillPk;
    }

    /**
     * Same field as getWriteOffBillPk under a second name.
     */
    public Object getWfBillPk() {
        return writeOffBillPk;
    }

    public String getWfBillBillNo() {
        return wfBillBillNo;
    }

    public BigDecimal getCurWriteOffNumber() {
        return curWriteOffNumber;
    }

    /**
     * 设置当前数量/金额，可核销数量随之取当前数量（如拆分后的剩余部分）；另有可核销数量时随后再设置。
     */
    public void setCurWriteOffNumber(BigDecimal curWriteOffNumber) {
        // Null becomes zero, so later arithmetic and isRed never see null.
        this.curWriteOffNumber = curWriteOffNumber == null ? BigDecimal.ZERO : curWriteOffNumber;
        // Any writable amount set before this call is overwritten here, which is why
        // setWriteOffNumber must come after it.
        this.writeOffNumber = this.curWriteOffNumber;
    }

    public BigDecimal getWriteOffNumber() {
        return writeOffNumber;
    }

    public void setWriteOffNumber(BigDecimal writeOffNumber) {
        this.writeOffNumber = writeOffNumber == null ? BigDecimal.ZERO : writeOffNumber;
    }

    /**
     * 可核销数量由 srcWfNumber 变为 newWfNumber 时，辅助核销数量按同一比例变化。
     */
    public void setAssistWriteOffNumber(BigDecimal newWfNumber, BigDecimal srcWfNumber) {
        // Does nothing when no assist quantity was ever set, or when the old amount is null or
        // zero. This avoids dividing by zero and leaves the assist value as it was.
        if (assistWriteOffNumber == null || srcWfNumber == null || srcWfNumber.signum() == 0) {
            return;
        }
        // Example: assist 6 with the writable amount going from 10 to 4 gives 6 × 4 / 10 = 2.4.
        // The result keeps ten decimal places, rounded half up.
        assistWriteOffNumber = assistWriteOffNumber.multiply(newWfNumber).divide(srcWfNumber, 10, BigDecimal.ROUND_HALF_UP);
    }

    public BigDecimal getActualLogicWriteOffNumber() {
        // The actual amount is null until set, so before any selection the writable amount is
        // returned.
        return actualLogicWriteOffNumber == null ? writeOffNumber : actualLogicWriteOffNumber;
    }

    public void setActualLogicWriteOffNumber(BigDecimal actualLogicWriteOffNumber) {
        this.actualLogicWriteOffNumber = actualLogicWriteOffNumber;
    }

    /**
     * 红字对象：可核销数量为负。
     */
    public boolean isRed() {
        // Zero is not red; only a strictly negative writable amount counts.
        return writeOffNumber.signum() < 0;
    }

    public void setWfComplete(boolean wfComplete) {
        this.wfComplete = wfComplete;
    }

    @Override
    public WriteOffObjectBase clone() {
        try {
            // Makes a shallow copy, so the copy shares the same DynamicObject row and key objects.
            // Number setters replace references, so setting an amount on the copy leaves the
            // original's amount unchanged.
            return (WriteOffObjectBase) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot occur because the class implements Cloneable. It is rethrown unchecked so
            // clone declares no checked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // Example: entity E, bill number N1, key 5 and writable amount 3.00 print E#N1#5:3.00.
        return wfBillEntityName + "#" + wfBillBillNo + "#" + pkValue + ":" + writeOffNumber;
    }
}
