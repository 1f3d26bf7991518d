/*
 * Reads the column settings of a write-off bill config: the entry, the remaining-amount field, the
 * written field, the calculation field and a plugin name. A blank entry or written field becomes
 * null, and a blank calculation field falls back to wffield. mainFieldCalClass resolves the
 * calculation plugin on first use and caches it. The inner default plugin reads calcFieldKey.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.DefaultStandardPluginFactory;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 核销单据的核销列：可核销（剩余）字段、已核销字段和核销数量的计算插件
 */
public class WriteOffColumnConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mainFieldEntry;
    private final String writeOffFieldKey;
    private final String writtenFieldKey;
    private final String calcFieldKey;
    private final String mainFieldCalName;
    /**
     * Transient cache filled on the first call; it is resolved again after deserialization.
     */
    private transient IWriteOffMainFieldCalPlugin mainFieldCal;

    WriteOffColumnConfig(DynamicObject billObj) {
        this.mainFieldEntry = StringUtils.isEmpty(billObj.getString("mainfieldentry")) ? null : billObj.getString("mainfieldentry");
        this.writeOffFieldKey = billObj.getString("wffield");
        this.writtenFieldKey = StringUtils.isEmpty(billObj.getString("writtenfield")) ? null : billObj.getString("writtenfield");
        // For example, an empty calcfield with wffield "billentry.qty" gives the calculation field
        // "billentry.qty".
        this.calcFieldKey = StringUtils.isEmpty(billObj.getString("calcfield")) ? writeOffFieldKey : billObj.getString("calcfield");
        this.mainFieldCalName = billObj.getString("mainfieldcal");
    }

    public String getMainFieldEntry() {
        return mainFieldEntry;
    }

    /** 可核销（剩余）数量/金额字段，核销后减少 */
    public String getWriteOffFieldKey() {
        return writeOffFieldKey;
    }

    /** 已核销数量/金额字段，核销后增加，可为空 */
    public String getWrittenFieldKey() {
        return writtenFieldKey;
    }

    public WriteOffColumnConfig getWfFieldInfo() {
        return this;
    }

    /** 单据上有可核销字段 */
    public boolean isWfBillField() {
        return StringUtils.isNotEmpty(writeOffFieldKey);
    }

    /**
     * 核销数量计算插件：配置了插件类名时取标准插件中的同名插件，否则取计算字段（默认为可核销字段）的值
     */
    public IWriteOffMainFieldCalPlugin mainFieldCalClass() {
        if (mainFieldCal == null) {
            if (StringUtils.isNotEmpty(mainFieldCalName)) {
                // Compares the simple class name of every standard plugin; the loop does not stop
                // at a match, so the last matching plugin wins.
                for (IWriteOffMainFieldCalPlugin plugin : DefaultStandardPluginFactory.getWfMainFieldPlugin()) {
                    if (plugin.getClass().getSimpleName().equals(mainFieldCalName)) {
                        mainFieldCal = plugin;
                    }
                }
            }
            // Falls back to the field-based default when the name is blank or no standard plugin
            // matches.
            if (mainFieldCal == null) {
                mainFieldCal = new FieldMainFieldCal();
            }
        }
        return mainFieldCal;
    }

    /**
     * 默认核销数量计算：取计算字段的值
     */
    private class FieldMainFieldCal implements IWriteOffMainFieldCalPlugin {

        @Override
        public Set<Long> getWriteOffTypeIds() {
            // Returns an empty type-id set.
            return Collections.emptySet();
        }

        @Override
        public List<String> calNeedFields() {
            // Only the calculation field needs to be queried.
            return Collections.singletonList(calcFieldKey);
        }

        @Override
        public String mainFieldEntry() {
            // Reports the same entry as this config.
            return mainFieldEntry;
        }

        @Override
        public BigDecimal mainFieldCal(DynamicObject bill) {
            BigDecimal value = bill.getBigDecimal(calcFieldKey);
            // A null value counts as zero, so a missing amount leaves nothing to write off.
            return value == null ? BigDecimal.ZERO : value;
        }
    }
}
