/*
 * Wraps an msmod_writeoffbill object and builds its column config eagerly. The type plugin is set
 * afterwards by WriteOffTypeConfig.setTypePlugin and is used only when building filters. The other
 * getters read the wrapped object on each call.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.common.helper.ConditionHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.TypePluginProxy;

/**
 * 核销类别的单据配置（msmod_writeoffbill）：单据别名、单据实体、核销列与记录映射
 */
public class WriteOffBillConfig extends AbstractObjConfig {

    private static final long serialVersionUID = 1L;

    private final WriteOffColumnConfig columnConfig;
    /**
     * Transient and null until set; while it is null, the stored condition is parsed unchanged.
     */
    private transient TypePluginProxy typePlugin;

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
        // For example, an entry of "billentry" gives "billentry.id"; a blank entry, stored as
        // null, gives "id".
        String entry = getMainFieldEntry();
        return entry == null ? "id" : entry + ".id";
    }

    /** 单据的过滤条件：单据配置的条件（billcondition）经核销类别插件追加取值后的“包含”过滤行 */
    public List<QFilter> getFilters() {
        String condition = getObj().getString("billcondition");
        // The plugin may rewrite the condition string before parsing, so setTypePlugin must be
        // called before getFilters for the rewrite to apply.
        if (typePlugin != null) {
            condition = typePlugin.modifyWfTypeFilter(getId(), getBillType(), condition);
        }
        List<QFilter> filters = new ArrayList<>(2);
        for (SimpleFilterRow row : ConditionHelper.parseCondtion(condition).getFilterCondition().getFilterRow()) {
            // Only rows with the IN compare type become filters; rows with any other compare type
            // produce nothing.
            if (CompareTypeEnum.IN.getId().equals(row.getCompareType())) {
                List<Object> values = new ArrayList<>(row.getValue().size());
                for (FilterValue value : row.getValue()) {
                    // Each filter value is passed to the QFilter as it is.
                    values.add(value.getValue());
                }
                filters.add(new QFilter(row.getFieldName(), "in", values));
            }
        }
        return filters;
    }

    public void setTypePlugin(TypePluginProxy typePlugin) {
        this.typePlugin = typePlugin;
    }

    public WriteOffColumnConfig getWriteOffColumnConfig() {
        return columnConfig;
    }

    public Long getRecordMappingId() {
        // Null when no record mapping is configured.
        return DynamicObjectUtil.getPkValue(getObj().getDynamicObject("recordmapping"));
    }

    @Override
    public String toString() {
        // Renders as "alias:entity".
        return getBillAlias() + ":" + getBillType();
    }
}
