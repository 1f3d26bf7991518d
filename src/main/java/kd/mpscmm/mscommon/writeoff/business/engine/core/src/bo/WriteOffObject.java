/*
 * Wraps the data of one write-off object as the engine sees it. create builds it from a query row,
 * reading the keys, the current quantity and the write-off quantity, and the other methods read or
 * update that data. checkWfNumber tests whether the write-off quantity is still valid against the
 * current quantity.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffColumnConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 引擎内的核销对象：核销对象数据及其单据配置。
 */
public class WriteOffObject {

    private final WriteOffObjectBase writeOffObjectBase;

    public WriteOffObject(WriteOffObjectBase writeOffObjectBase) {
        this.writeOffObjectBase = writeOffObjectBase;
    }

    /**
     * 由单据查询行创建核销对象：主键取核销计算主键字段，当前数量由主字段计算插件算出，
     * 可核销数量取核销字段（无核销字段时同当前数量）。
     */
    public static WriteOffObject create(WriteOffBillConfig billConfig, DynamicObject row) {
        String pkField = billConfig.getWfCalcFieldIdName();
        // The object key is read from the configured calc id field. The header "id" and "billno"
        // columns must be in the row, as BillDataSource always selects "id".
        WriteOffObjectBase base = new WriteOffObjectBase(row, billConfig.getBillType(), billConfig.getBillAlias(),
                row.get(pkField), row.get("id"), row.getString("billno"));
        WriteOffColumnConfig columnConfig = billConfig.getWriteOffColumnConfig();
        // The current quantity is computed by the plugin class configured for the bill's main
        // field.
        BigDecimal curNumber = columnConfig.mainFieldCalClass().mainFieldCal(row);
        base.setCurWriteOffNumber(curNumber);
        String wfField = columnConfig.getWriteOffFieldKey();
        // With no write-off field configured, the write-off quantity starts equal to the current
        // quantity.
        base.setWriteOffNumber(wfField == null ? curNumber : row.getBigDecimal(wfField));
        return new WriteOffObject(base);
    }

    public WriteOffObjectBase getWriteOffObjectBase() {
        return writeOffObjectBase;
    }

    /**
     * 核销对象数据行的字段值，键如 "billentry.material" 或表头字段 "customer"。
     */
    public Object getValue(String rowKey) {
        // Reads the raw query row, so the key must match a selected column or its alias.
        return writeOffObjectBase.getWriteOffObject().get(rowKey);
    }

    public Object getWriteOffBillPk() {
        return writeOffObjectBase.getWriteOffBillPk();
    }

    public Object getWriteOffObjectPk() {
        return writeOffObjectBase.getPkValue();
    }

    public void setCurWriteOffNumber(BigDecimal curWriteOffNumber) {
        writeOffObjectBase.setCurWriteOffNumber(curWriteOffNumber);
    }

    public void setWriteOffNumber(BigDecimal writeOffNumber) {
        writeOffObjectBase.setWriteOffNumber(writeOffNumber);
    }

    /**
     * 可核销数量须与当前数量同号，且绝对值不超过当前数量。
     */
    public boolean checkWfNumber() {
        BigDecimal cur = writeOffObjectBase.getCurWriteOffNumber();
        BigDecimal wf = writeOffObjectBase.getWriteOffNumber();
        // Examples: current 10 with write-off 4 passes; with -4 it fails because the signs differ;
        // with 12 it fails as too large. Any zero fails, since the product of signs is then 0.
        return cur.signum() * wf.signum() > 0 && wf.abs().compareTo(cur.abs()) <= 0;
    }
}
