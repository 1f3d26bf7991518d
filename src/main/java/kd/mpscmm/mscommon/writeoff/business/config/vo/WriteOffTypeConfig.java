/*
 * Wraps a write-off type object. build loads every bill config whose writeofftype equals this id,
 * sorts them by primary key and wraps each one. Lookups by alias or entity scan the configs in
 * that order and return the first match. The extension parameters and the priority are mutable
 * state that callers fill in. setTypePlugin passes the plugin down to every bill config.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.TypePluginProxy;

/**
 * 核销类别（msmod_writeofftype）及其单据配置（msmod_writeoffbill）
 */
public class WriteOffTypeConfig extends AbstractObjConfig {

    private static final long serialVersionUID = 1L;

    private final List<WriteOffBillConfig> billConfigs = new ArrayList<>(4);
    private final Map<String, Object> wfExtParams = new HashMap<>(16);
    private Integer priority;

    private WriteOffTypeConfig(DynamicObject typeObj) {
        super(typeObj);
    }

    /**
     * 由核销类别构建，并加载其全部单据配置（按id排序）
     */
    public static WriteOffTypeConfig build(DynamicObject typeObj) {
        WriteOffTypeConfig config = new WriteOffTypeConfig(typeObj);
        // loadFromCache returns a map keyed by each primary key as an Object.
        Map<Object, DynamicObject> billObjs = BusinessDataServiceHelper.loadFromCache("msmod_writeoffbill",
                new QFilter("writeofftype", "=", config.getId()).toArray());
        // The TreeMap over Long keys orders the configs by ascending id; for example, ids 30 and
        // 12 yield 12 first.
        for (DynamicObject billObj : new TreeMap<>(toLongKeys(billObjs)).values()) {
            config.billConfigs.add(WriteOffBillConfig.build(billObj));
        }
        return config;
    }

    private static Map<Long, DynamicObject> toLongKeys(Map<Object, DynamicObject> objs) {
        // Re-keys the map by Long primary key so the sort is numeric rather than depending on the
        // key objects.
        Map<Long, DynamicObject> result = new HashMap<>(objs.size());
        for (DynamicObject obj : objs.values()) {
            result.put(DynamicObjectUtil.getPkValue(obj), obj);
        }
        return result;
    }

    /** 核销记录单实体编码 */
    public String getRecordNum() {
        return getObj().getString("recordnum");
    }

    /** 核销记录单模板类型，取记录单实体继承的模板 */
    public WriteoffTemplateTypeEnum getWfRecordTemplateEnum() {
        // The template type is resolved from the inheritance path of the record entity's metadata.
        return WriteoffTemplateTypeEnum.getByTemplateNumber(
                EntityMetadataCache.getDataEntityType(getRecordNum()).getInheritPath());
    }

    /** 红蓝核销：同一单据实体的红字与蓝字对象互相核销 */
    public boolean isRBWriteOff() {
        return getObj().getBoolean("isrbwriteoff");
    }

    public List<WriteOffBillConfig> getBillConfs() {
        return billConfigs;
    }

    /** 按单据别名取单据配置 */
    public WriteOffBillConfig getBillConf(String billAlias) {
        for (WriteOffBillConfig billConfig : billConfigs) {
            // Returns the first match in id order, or null.
            if (billConfig.getBillAlias().equals(billAlias)) {
                return billConfig;
            }
        }
        return null;
    }

    /** 按单据实体取单据配置 */
    public WriteOffBillConfig getBillConfByBillType(String billType) {
        for (WriteOffBillConfig billConfig : billConfigs) {
            if (billConfig.getBillType().equals(billType)) {
                return billConfig;
            }
        }
        return null;
    }

    /**
     * Distinct mapping ids in bill-config order; bills without a mapping are skipped.
     */
    public Set<Long> getRecordMappingIdByWfType() {
        Set<Long> ids = new LinkedHashSet<>(4);
        for (WriteOffBillConfig billConfig : billConfigs) {
            if (billConfig.getRecordMappingId() != null) {
                ids.add(billConfig.getRecordMappingId());
            }
        }
        return ids;
    }

    /** 核销扩展参数，手工核销时合并请求参数 */
    public Map<String, Object> getWfExtParams() {
        // The live map is returned and callers fill it in.
        return wfExtParams;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    /** 核销类别插件用于其单据配置的过滤条件 */
    public void setTypePlugin(TypePluginProxy typePlugin) {
        // Must run after build, because only the bill configs already loaded receive the plugin.
        for (WriteOffBillConfig billConfig : billConfigs) {
            billConfig.setTypePlugin(typePlugin);
        }
    }

    @Override
    public String toString() {
        return getName();
    }
}
