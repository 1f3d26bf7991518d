/*
 * Groups queued write-off entries by receipt/payment dimension before matching, as a base for
 * write-off plugins. A subclass names its main and assist entities. beforeWriteOff passes those
 * names and three instance caches (main bills, assist bills and dimension field mappings) to
 * DimensionGroupHelper in a single call.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper.DimensionGroupHelper;

/**
 * 包含按维度分组匹配功能的插件基类
 *
 */
public abstract class AbstractDimensionGroupWriteOffPlugin {

    private static final Log log = LogFactory.getLog(AbstractDimensionGroupWriteOffPlugin.class);
    /** 主单据缓存 KEY: billId */
    protected Map<Long, DynamicObject> mainBillCache = new HashMap<>();
    /** 辅助单据缓存 KEY: billId */
    protected Map<Long, DynamicObject> assistBillCache = new HashMap<>();
    /** 维度字段映射缓存 */
    protected Map<String, Map<Long, Map<String, Object>>> dimFieldMappingCache = new HashMap<>();


    /**
     * 获取主实体
     */
    protected abstract String getMainEntity();

    /**
     * 获取辅助实体
     */
    protected abstract String getAssistEntity();

    /**
     * 将待匹配的分录按收付款业务维度分组
     */
    public void beforeWriteOff(List<WriteOffQueueGroup> queueGroups) {

        // The caches are fields of this instance, so every call on the same plugin object passes
        // the same maps. queueGroups is passed on as it is, with no null or empty check here.
        DimensionGroupHelper.groupByRecPayDimension(queueGroups, this.getMainEntity(), this.getAssistEntity(),
                this.mainBillCache, this.assistBillCache, this.dimFieldMappingCache);
    }


}
