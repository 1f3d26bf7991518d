/*
 * Holds the write-off parameters read from two stores and answers typed lookups with built-in
 * defaults. loadFromDB first reads global keys from the t_im_invdbparam table into invParams,
 * turning some values into Integer or Boolean and leaving others as raw strings. It then reads
 * rows of the msmod_wf_dbparam entity into per-write-off-type collections: merge types,
 * break-plugin methods, top-query and batch sizes, and the date-range settings. The typed getters
 * read invParams through getParamValue, which triggers the load if it has not run and turns
 * "0"/"1" strings into Booleans. The per-type getters read their fields directly, so they depend
 * on create having already run loadFromDB.
 */
package kd.mpscmm.mscommon.writeoff.business.config.manager;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.FilterFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.BooleanUtils;

/**
 * <p>核销参数管理类</p>
 * <p>参数管理</p>
 * <p>iswriteoffplan:组织对应的核销方案</p>
 * <p>wf_maxhandbillsize:核销单据处理的批次大小</p>
 */
public class WriteOffParamManager {

    private static final Log logger = LogFactory.getLog(WriteOffParamManager.class);

    @SdkDeprecated
    public static WriteOffParamManager create() {
        // The constructor is private, so this is the way to obtain an instance, and it returns one
        // that is already loaded.
        WriteOffParamManager manager =  new WriteOffParamManager();
        manager.loadFromDB();
        return manager;
    }

    /**
     * Stays null until loading starts, which makes it the flag that loadFromDB and initParam
     * check.
     */
    private Map<String, Object> invParams = null;
    /** 合并自动核销的单据类型*(id) */
    private Set<Long> mergeAutoBillTypes = new HashSet<>(16);
    /** 断层堆栈 */
    private Map<Long, Set<String>> breakPluginMethods = new HashMap<>(16);

    /**
     * Maps write-off type ID to its manual top-query limit; a type without an entry gets 500000.
     */
    private Map<Long, Integer> wfManualTopQuery = new HashMap<>(16);
    /**
     * Maps write-off type ID to its split batch size; a type without an entry gets -1.
     */
    private Map<Long, Integer> typeBatchSize = new HashMap<>(16);
    /**
     * Days back for the date-range filter; it stays -1 when no wfbilldaterange row exists, and
     * then no date filter is built.
     */
    private int dateRange = -1;
    /**
     * Maps a bill entity name to the date field that the date-range filter applies to.
     */
    private Map<String, String> dateRangeFields = new HashMap<>(16);

    private WriteOffParamManager() {
    }

    private void loadFromDB() {
        if (invParams != null) {
            return;
        }
        // Set before any query runs, so a second call to loadFromDB returns at once instead of
        // reading again.
        invParams = new HashMap<>(16);
        DBRoute route = new DBRoute("scm");
        SqlBuilder imSqlBuilder = new SqlBuilder();
        imSqlBuilder.append("select forgid,fkey,fvalue from t_im_invdbparam where fkey in ('iswriteoffplan',"
                + "'wf_maxhandbillsize','wf_islogkdtxparam','wf_maxquerysize','wf_iswriteoffshare','wf_strictvalidate',"
                + "'wf_isnetctr','wf_newagency','wf_wfseqcoderule','wf_hintedit','wf_unwfsplitendwf','wf_preindatachange','wf_unwfsplitbatchsize')");
        try (DataSet paramSet = DB.queryDataSet(WriteOffParamManager.class.getSimpleName(), route, imSqlBuilder)) {
            Map<Long, String> orgAndValueMap = new HashMap<>(16);

            for (Row param : paramSet) {
                String key = param.getString("fkey");
                String paramValue = param.getString("fvalue");
                // 指定组织核销方案
                if ("iswriteoffplan".equals(key)) {
                    // Per-organization plan values are gathered into a separate map and stored
                    // under iswriteoffplan after the loop, so that key always holds a map, even an
                    // empty one.
                    orgAndValueMap.put(param.getLong("forgid"), paramValue);
                } else if ("wf_maxhandbillsize".equals(key)
                        || "wf_maxquerysize".equals(key)) {
                    // An empty value is not stored, so the getter falls back to its default (5000
                    // or 10000).
                    if (StringUtils.isNotEmpty(paramValue)) {
                        invParams.put(key, Integer.valueOf(paramValue));
                    }
                } else if ("wf_islogkdtxparam".equals(key) && "1".equals(paramValue)) {// 配置1时需要记录
                    invParams.put(key, Boolean.TRUE);
                } else if ("wf_iswriteoffshare".equals(key)) {// 配置0不使用共享
                    parseBooleanValue(key, paramValue);
                } else if ("wf_strictvalidate".equals(key) && "0".equals(paramValue)) {// 配置0不使用严格校验
                    invParams.put(key, Boolean.FALSE);
                } else if ("wf_newagency".equals(key)) {// 新代采
                    parseBooleanValue(key, paramValue);
                } else if ("wf_isnetctr".equals(key)) {// 合同
                    parseBooleanValue(key, paramValue);
                } else if ("wf_preindatachange".equals(key)){ // 是否允许更改预设单据标识
                    parseBooleanValue(key, paramValue);
                } else if ("wf_unwfsplitendwf".equals(key) && "0".equals(paramValue)) {// 配置0时关闭
                    invParams.put(key, Boolean.FALSE);
                // 反核销分批大小
                } else if ("wf_unwfsplitbatchsize".equals(key)) {
                    // This size is parsed with no emptiness check, unlike the two size keys above.
                    invParams.put(key, Integer.valueOf(paramValue));
                } else if ("wf_hintedit".equals(key) && "1".equals(paramValue)) {// 配置1时开启
                    invParams.put(key, Boolean.TRUE);
                } else if ("wf_wfseqcoderule".equals(key) && "1".equals(paramValue)) {// 核销单据编码规则
                    invParams.put(key, Boolean.TRUE);
                } else {
                    // 其它直接取值
                    invParams.put(key, paramValue);
                }
            }
            this.invParams.put("iswriteoffplan", orgAndValueMap);
        }
        //独立按照单据类型分批自动快速核销  且支持时间范围
        DataSet wfParamSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "msmod_wf_dbparam",
                "id, writeofftype, key, value", CommonHelper.getAllFilter().toArray(), "");
        try {
            for (Row param : wfParamSet) {
                Long wfType = param.getLong("writeofftype");
                String key = param.getString("key");
                String value = param.getString("value");
                // Only the value "1" enables merging for a type; any other value leaves the type
                // out of the set.
                if ("mergeAutoBill".equals(key) && "1".equals(value)) {
                    mergeAutoBillTypes.add(wfType);
                } else if ("breakplugin".equals(key)) {
                    if (StringUtils.isNotEmpty(value)) {
                        // Each non-empty value is added to the set held for that type;
                        // isBreakPlugin expects entries in the form className@methodName.
                        Set<String> classMethods = MapUtils.mapGetSetValue(breakPluginMethods, wfType);
                        classMethods.add(value);
                    }
                } else if ("wfmanualtopquery".equals(key)) {
                    wfManualTopQuery.put(wfType, Integer.valueOf(value));
                } else if ("wfbatchsize".equals(key)) {
                    try {
                        typeBatchSize.put(wfType, Integer.parseInt(value));
                    } catch (Exception e) {
                        logger.error("wfbatchsize参数值" + value + "错误，请检查！");
                    }
                } else if ("wfbilldaterange".equals(key)) {
                    // A global setting that is not per type; if several rows carry this key, the
                    // last one read wins.
                    dateRange = Integer.parseInt(value);
                } else if (key.startsWith("wfbilldate_")) {
                    // The entity name is what follows the prefix, so wfbilldate_abc stores its
                    // value as the date field for entity abc.
                    String billentity = key.split("wfbilldate_")[1];
                    dateRangeFields.put(billentity, value);
                }
            }
        } finally {
            wfParamSet.close();
        }
    }

    /**
     * Any value other than "1", including null or empty, is stored as FALSE.
     */
    private void parseBooleanValue(String key, String paramValue) {
        Boolean value;
        if ("1".equals(paramValue)) {
            value = Boolean.TRUE;
            invParams.put(key, value);
        } else {
            value = Boolean.FALSE;
            invParams.put(key, value);
        }
    }

    /**
     * A missing key yields the given default, while a stored false is returned as false.
     */
    private boolean getBooleanValue(String key, boolean defaultValue) {
        Boolean paramValue = getParamValue(key, Boolean.class);
        if (null == paramValue) {
            paramValue = defaultValue;
        }
        return paramValue;
    }

    private <T> T getParamValue(String key, Class<T> clazz) {
        this.initParam();
        Object value = invParams.get(key);
        // Only Boolean lookups are converted: "0" gives false, "1" gives true, and other text
        // follows Boolean.valueOf, which is true only for "true" in any case. Other lookups return
        // the stored object as it is.
        if ((Boolean.class.equals(clazz)) && (!(value instanceof Boolean)) && value != null) {
            String valueStr = String.valueOf(value);
            if ("0".equals(valueStr)) {
                value = Boolean.FALSE;
            } else if ("1".equals(valueStr)) {
                value = Boolean.TRUE;
            } else {
                value = Boolean.valueOf(valueStr);
            }
        }
        return (T) value;
    }

    public Integer getMaxHandleBillSize() {
        Integer paramValue = getParamValue("wf_maxhandbillsize", Integer.class);
        if (paramValue == null) {
            // Used when the key is absent or its value was empty.
            paramValue = 5000;
        }
        return paramValue;
    }

    /**
     * 是否记录kdtx调用参数，默认不记录
     */
    public boolean isLogKdtxParam() {
        Boolean paramValue = getParamValue("wf_islogkdtxparam", Boolean.class);
        if (paramValue != null) {
            return paramValue;
        }
        return false;
    }

    @SdkDeprecated
    public Integer getMaxQuerySize() {
        Integer paramValue = getParamValue("wf_maxquerysize", Integer.class);
        if (paramValue == null) {
            paramValue = 10000;
        }
        return paramValue;
    }

    @SdkDeprecated
    public boolean isWriteOffShare() {
        Boolean paramValue = getParamValue("wf_iswriteoffshare", Boolean.class);
        if (null == paramValue) {
            // Since parseBooleanValue stores every value that is present, this default applies
            // only when the key has no row.
            paramValue = true;
        }
        return paramValue;
    }

    public boolean isStrictValidate() {
        return getBooleanValue("wf_strictvalidate", true);
    }

    public boolean isHintEdit() {
        return getBooleanValue("wf_hintedit", false);
    }

    public boolean isNewAgency() {
        return getBooleanValue("wf_newagency", true);
    }

    public boolean isNetCtr() {
        return getBooleanValue("wf_isnetctr", true);
    }

    /**
     * 可以合并自动核销的单据类型
     *
     * @return 单据类型ID集合
     */
    public Set<Long> getMergeAutoBillTypes() {
        return this.mergeAutoBillTypes;
    }

    /**
     * 断层标记
     *
     * @return boolean 是
     */
    public boolean isBreakPlugin(Long wftypeId, String className, String methodName) {
        Set<String> classNameMethod = this.breakPluginMethods.get(wftypeId);
        if (null != classNameMethod) {
            // Example: an entry AbcPlugin@beforeMatch matches only className AbcPlugin with
            // methodName beforeMatch; a type with no entries never matches.
            return classNameMethod.contains(className + "@" + methodName);
        }
        return false;
    }

    private void initParam() {
        if (invParams == null) {
            this.loadFromDB();
        }
    }

    public Map<Long, Set<String>> getBreakPluginMethods() {
        // Returns the map the instance itself holds, not a copy.
        return this.breakPluginMethods;
    }

    /**
     * Reads its key on every call instead of using the cached parameters, and the last row read
     * wins.
     */
    public static boolean autoBillFullLoad() {
        DBRoute route = new DBRoute("scm");
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fkey,fvalue from t_im_invdbparam where fkey in ('wf_autobillfullload')");
        String value = null;
        try (DataSet paramSet = DB.queryDataSet(WriteOffParamManager.class.getSimpleName(), route, sqlBuilder)) {
            for (Row param : paramSet) {
                value = param.getString("fvalue");
            }
        }
        if (StringUtils.isEmpty(value)) {
            return false;
        } else {
            // Commons Lang accepts true, yes, on and similar words in any case; other text, "1"
            // among it, gives false.
            return BooleanUtils.toBoolean(value);
        }
    }

    /**
     * 是否允许修改自动生成单据标识
     */
    public boolean allowUpdatePresetData() {
        return getBooleanValue("wf_preindatachange", false);
    }

    public Integer getWfManualTopQuery(Long wfType) {
        Integer top = wfManualTopQuery.get(wfType);
        if (top == null) {
            // The default used when no wfmanualtopquery row exists for this type.
            return 500000;
        }
        return top;
    }

    public Integer getWfSplitBatchSize(Long wfType){
        Integer size = typeBatchSize.get(wfType);
        if (size == null) {
            return -1;
        }
        return size;
    }

    /**
     * 反核销分批大小, 默认值-1
     */
    public Integer getUnWfSplitBatchSize() {
        Integer paramValue = getParamValue("wf_unwfsplitbatchsize", Integer.class);
        if (paramValue == null) {
            // -1 is returned when the key is absent.
            paramValue = -1;
        }
        return paramValue;
    }

     /**
     * 独立单据判断字段时间范围参数
     * */
    public QFilter getDateRangeFilter(String entity) {
        IWFFilter dateRangeWFFilter = getDateRangeWFFilter(entity);
        if(dateRangeWFFilter == null){
            return null;
        }
        // Returns null whenever no date filter applies, so callers must check before combining it
        // with other filters.
        return dateRangeWFFilter.toQFilter();
    }

    /**
     * 独立单据判断字段时间范围参数
     * */
    public IWFFilter getDateRangeWFFilter(String entity) {
        // No range configured, so no entity is restricted, whatever field it has.
        if (dateRange < 0) {
            return null;
        }
        String dateField = dateRangeFields.get(entity);
        if (StringUtils.isNotEmpty(dateField)) {
            // Example: with dateRange 90 and a field set for the entity, the filter keeps bills
            // whose field is at or after the moment 90 days before now.
            return FilterFactory.create(entity, dateField, ">=", getBeforeDay(dateRange));
        }
        return null;
    }

    private Date getBeforeDay(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DAY_OF_YEAR, -day);
        return calendar.getTime();
    }

    public boolean isUnWfSplitEnd() {
        Boolean wfUnwfsplitendwf = getParamValue("wf_unwfsplitendwf", Boolean.class);
        if (wfUnwfsplitendwf != null) {
            return wfUnwfsplitendwf;
        }
        // Defaults to true; only an explicit "0" or other text that reads as false turns it off.
        return true;
    }

    /**
     * 是否使用核销单据编码规则
     */
    public boolean isWfSeqCodeRule() {
        Boolean wfSeqCodeRule = getParamValue("wf_wfseqcoderule", Boolean.class);
        if (wfSeqCodeRule != null) {
            return wfSeqCodeRule;
        }
        // False unless the key reads as true.
        return false;
    }

}
