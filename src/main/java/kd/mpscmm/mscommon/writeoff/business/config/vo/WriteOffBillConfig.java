package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;

/**
 * 核销类别的单据配置（msmod_writeoffbill）：单据别名、单据实体、核销列与记录映射
 */
public class WriteOffBillConfig extends AbstractObjConfig {

    private static final long serialVersionUID = 1L;

    private final WriteOffColumnConfig columnConfig;

    private WriteOffBillConfig(DynamicObject billObj) {
        super(billObj);
        this.columnConfig = new WriteOffColumnConfig(billObj);
    }

    public static WriteOffBillConfig build(DynamicObject billObj) {
        return new WriteOffBillConfig(billObj);
    }

    public String getBillAlias() {
        return getObj().getString("billalias");
    }

    /** 单据实体编码 */
    public String getBillType() {
        return getObj().getDynamicObject("wfbill").getString("number");
    }

    public String getMainFieldEntry() {
        return columnConfig.getMainFieldEntry();
    }

    /** 核销对象主键字段：有核销分录时为分录id，否则为单据id */
    public String getWfCalcFieldIdName() {
        String entry = getMainFieldEntry();
        return entry == null ? "id" : entry + ".id";
    }

    /** 单据的过滤条件，当前配置无附加条件 */
    public List<QFilter> getFilters() {
        return new ArrayList<>(2);
    }

    public WriteOffColumnConfig getWriteOffColumnConfig() {
        return columnConfig;
    }

    public Long getRecordMappingId() {
        return DynamicObjectUtil.getPkValue(getObj().getDynamicObject("recordmapping"));
    }

    @Override
    public String toString() {
        return getBillAlias() + ":" + getBillType();
    }
}
