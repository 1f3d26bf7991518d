/*
 * Loads candidate target-bill data for the hint stage of the write-off engine and registers it
 * with the context's HintDataMatcher under each match relation's match id. doAction splits the
 * context's match groups by scheme id. For red-blue write-off it splits them again by the
 * initiating bill config, then runs one hint pass per resulting list. For each match relation
 * where the initiating bill is the promoter, the plugin proxy's BOTP track relation decides the
 * path: either BOTP links traced up or down, or the relation's own hint conditions. Both paths
 * build target filters from the same common rules, query the target bill type through the
 * context's BillDataSource, and hand results plus filters to the shared hint matcher.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.manager.BillBotpLinkInfoManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchConditionConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffStepAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.BillDataSource;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.HintDataMatcher;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffManualGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.MatchPluginProxy;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

public class HintQueryBillSetpAction extends AbstractWriteOffStepAction {

    @Override
    protected void doAction() {
        WriteOffTypeContext executeContext = getExecuteContext();
        // 根据方案分组
        Map<Long, List<WriteOffMatchGroup>> matchGroup = sortBySchemes(executeContext.getMatchGroup());
        // Each list here holds at least the group that created its key, so doHintQuery can read
        // groups.get(0).
        for (List<WriteOffMatchGroup> schemeGroup : matchGroup.values()) {
            if (getExecuteContext().getTypeConfig().isRBWriteOff()) {
                // 红蓝核销，需要根据发起方进行Hint匹配
                log.info("红蓝核销Hint匹配，需要根据触发的单据再分一次。");
                Map<Object, List<WriteOffMatchGroup>> wbToGroups = new HashMap<>();
                // 根据发起方分组
                for (WriteOffMatchGroup writeOffMatchGroup : schemeGroup) {
                    // Groups are keyed by the object id of their bill type config, so each
                    // red-blue hint pass sees groups started from one bill type only. This matters
                    // because doHintQuery takes the source bill config from the first group of the
                    // list.
                    Object wbId = writeOffMatchGroup.getBillTypeConfig().getObjId();
                    MapUtils.mapGetListValue(wbToGroups, wbId).add(writeOffMatchGroup);
                }
                // 执行Hint
                for (Map.Entry<Object, List<WriteOffMatchGroup>> wbGroupEntry : wbToGroups.entrySet()) {
                    log.info("红蓝核销Hint匹配：发起单据：" + wbGroupEntry.getKey());
                    doHintQuery(wbGroupEntry.getValue());
                }
            } else {
                doHintQuery(schemeGroup);
            }
        }
    }

    /**
     * Groups keep encounter order within a scheme, but the HashMap gives no order across schemes,
     * so schemes are processed in arbitrary order.
     */
    private Map<Long, List<WriteOffMatchGroup>> sortBySchemes(List<WriteOffMatchGroup> matchGroup) {
        Map<Long, List<WriteOffMatchGroup>> schemeGroups = new HashMap<>(16);
        for (WriteOffMatchGroup writeOffMatchGroup : matchGroup) {
            MapUtils.mapGetListValue(schemeGroups, writeOffMatchGroup.getSchemeConfig().getId())
                .add(writeOffMatchGroup);
        }
        return schemeGroups;
    }

    /**
     * Scheme, scheme context, type and source bill settings are read from the first group only, so
     * every group in the list is handled as sharing them. No-condition schemes and single
     * (one-to-one) schemes return here without registering any hint data.
     */
    private void doHintQuery(List<WriteOffMatchGroup> groups) {
        WriteOffMatchGroup writeOffMatchGroup = groups.get(0);
        SchemeConfig schemeConfig = writeOffMatchGroup.getSchemeConfig();
        if (schemeConfig.isNoCondition()) {
            // 无条件核销不执行Hint，不需要推荐
            return;
        }
        SchemeContextConfig schemeContextConfig = writeOffMatchGroup.getSchemeContextConfig();
        // 一对一的方案，也不需要Hint查询，直接执行就可以
        if (schemeContextConfig != null && schemeContextConfig.isSingle()) {
            return;
        }
        WriteOffTypeConfig typeConfig = writeOffMatchGroup.getTypeConfig();
        WriteOffBillConfig srcBillConf = writeOffMatchGroup.getBillTypeConfig();
        String srcBillAlias = srcBillConf.getBillAlias();
        // The match rule is looked up by the scheme's rule id within this write-off type, and its
        // relations are then filtered to those whose promoter is the source bill alias.
        MatchRuleConfig matchRuleConfigById = getWFExecuteContext().getConfigManager()
            .getMatchRuleConfigById(schemeConfig.getMatchRuleId(), typeConfig.getId());
        // 通过发起方的匹配关系，找到目标单据进行匹配
        List<MatchRelationConfig> byPromoter = matchRuleConfigById.getByPromoter(srcBillAlias);
        for (MatchRelationConfig matchRelationConfig : byPromoter) {
            WriteOffBillConfig tgtBillConf = typeConfig.getBillConf(matchRelationConfig.getTargetBillTypeKey());
            // 判断两个单据是否可以使用Botp进行推荐Hint
            MatchPluginProxy matchPluginProxy =
                getExecuteContext().getPluginFactory().createMatchPluginProxy(typeConfig, matchRuleConfigById);
            String botpTrackRelation = matchPluginProxy.botpTrackRelation(srcBillConf.getObj(), tgtBillConf.getObj());
            // Any other result, including null, falls through to the condition path. That path
            // runs only when the relation has hint enabled, so a relation with neither BOTP
            // tracing nor hint enabled registers nothing.
            if ("trackup".equals(botpTrackRelation) || "trackdown".equals(botpTrackRelation)) {
                log.info(String.format("HintQueryBill：核销方案【%s】执行批量Botp关系查询，关系为%s", schemeConfig.getName(), botpTrackRelation));

                doBotpLinkQuery(botpTrackRelation, groups, schemeConfig, matchRelationConfig, tgtBillConf);
            } else {
                // 没Botp关系了才执行筛选条件
                if (matchRelationConfig.isOnHint()) {
                    log.info(String.format("HintQueryBill：核销方案【%s】执行批量Hint条件查询", schemeConfig.getName()));
                    doHintQuery(groups, schemeConfig, matchRelationConfig, tgtBillConf);
                }
            }
        }
    }

    /**
     * Traces BOTP links from the initiating rows to the target bill type and queries only the
     * linked target rows. Returns with nothing registered when the source bill has no write-off
     * column config.
     */
    private void doBotpLinkQuery(String botpTrackRelation, List<WriteOffMatchGroup> groups, SchemeConfig schemeConfig,
        MatchRelationConfig matchRelationConfig, WriteOffBillConfig tgtBillConf) {
        // 拿到触发方的源头单据信息
        WriteOffBillConfig srcBillConf = groups.get(0).getBillTypeConfig();
        if (srcBillConf.getWriteOffColumnConfig() == null) {
            return;
        }
        // Maps each write-off bill pk to the set of its write-off object pks across all groups.
        // Both pks are cast to Long. Example: objects (bill 1, row 11) and (bill 1, row 12) give
        // {1: [11, 12]}.
        Map<Long, Set<Long>> billToFieldIds = new HashMap<>(16);
        for (WriteOffMatchGroup group : groups) {
            List<WriteOffObject> writeOffObjects = group.getWriteOffObjects();
            for (WriteOffObject writeOffObject : writeOffObjects) {
                // 构建下一步查询用的单据、分组id信息
                MapUtils.mapGetSetValue(billToFieldIds, (Long)writeOffObject.getWriteOffBillPk())
                    .add((Long)writeOffObject.getWriteOffObjectPk());
            }
        }
        Map<Long, List<BFRowId>> linkNodes = null;
        // 执行基本Botp查询
        if ("trackup".equals(botpTrackRelation)) {
            // 往上追溯
            linkNodes = new BillBotpLinkInfoManager().findLinkUpNodes(srcBillConf.getBillType(),
                srcBillConf.getMainFieldEntry(), billToFieldIds, tgtBillConf.getBillType());
        } else if ("trackdown".equals(botpTrackRelation)) {
            // 往下追溯
            linkNodes = new BillBotpLinkInfoManager().findLinkDownNodes(srcBillConf.getBillType(),
                srcBillConf.getMainFieldEntry(), billToFieldIds, tgtBillConf.getBillType());
        }
        // When tracing finds nothing, or the relation is neither trackup nor trackdown so
        // linkNodes stays null, an empty result with the empty filter is still registered under
        // the match id. The early return above registers nothing at all.
        if (linkNodes == null || linkNodes.isEmpty()) {
            // 没查出来可匹配的，直接返回空
            HintDataMatcher hintDataLoader = getExecuteContext().getHintDataLoader();
            hintDataLoader.addMatchData(matchRelationConfig.getMatchId(), Collections.emptyList(),
                Collections.singletonList(CommonHelper.getEmptyFilter()), tgtBillConf, Collections.emptyList());
            return;
        }

        Set<Long> targetBillIds = new HashSet<>(16);
        Set<Long> targetEntryIds = new HashSet<>(16);
        Map<Long, Set<Long>> srcToTgtList = new HashMap<>(16);

        // Example: source row 11 linked to (bill 50, entry 201) and (bill 50, entry 202) gives
        // srcToTgtList {11: [201, 202]}, targetEntryIds {201, 202} and targetBillIds {50}. The
        // per-source map is passed to the matcher together with the trace direction.
        for (Map.Entry<Long, List<BFRowId>> nodes : linkNodes.entrySet()) {
            // 记录源行对应的目标分录
            Set<Long> targetIds = new HashSet<>(16);
            for (BFRowId row : nodes.getValue()) {
                targetIds.add(row.getEntryId());
                targetEntryIds.add(row.getEntryId());
                targetBillIds.add(row.getBillId());
            }
            srcToTgtList.put(nodes.getKey(), targetIds);
        }
        // 使用找到的目标单据进行过滤
        String entryKey = getEntryKey(tgtBillConf, schemeConfig);
        // 构建核销实体条件配置
        List<QFilter> botpLinkFilters = new ArrayList<>(16);
        // The bill-id filter is always applied. The entry-id filter is added only when there are
        // fewer than 1000 target entries and the target has a main field entry, so with 1000 or
        // more entries the query is narrowed by bill id alone.
        botpLinkFilters.add(new QFilter("id", "in", targetBillIds));
        // 如果存在分录权重字段，则拼装上
        if (targetEntryIds.size() < 1000) {
            // 不超过1000
            if (StringUtils.isNotEmpty(entryKey)) {
                String wfMainFieldId = entryKey + ".id";
                botpLinkFilters.add(new QFilter(wfMainFieldId, "in", targetEntryIds));
            }
        }
        // 构建基础单据和条件单据过滤
        botpLinkFilters.addAll(getCommonFilter(tgtBillConf));
        // The only condition column handed to the matcher is the target entry id field, used on
        // both sides.
        List<MatchConditionConfig> botpFields = new ArrayList<>(2);
        botpFields.add(MatchConditionConfig.build(entryKey + ".id", entryKey + ".id"));
        BillDataSource billDataSource = getWFExecuteContext().getBillDataSource();
        DynamicObjectCollection hintQueryResults = billDataSource.queryBillData(tgtBillConf.getBillType(), entryKey,
            botpLinkFilters.toArray(new QFilter[botpLinkFilters.size()]));
        HintDataMatcher hintDataLoader = getExecuteContext().getHintDataLoader();
        hintDataLoader.addBotpLinkMatchData(matchRelationConfig.getMatchId(), hintQueryResults, botpLinkFilters,
            srcToTgtList, botpTrackRelation, tgtBillConf, botpFields);
    }

    /**
     * 获取Botp查询条件
     */
    @Deprecated
    public List<QFilter> buildBotpLinkQueryFilter(MatchRelationConfig matchRelationConfig,
        WriteOffBillConfig tgtBillConf, List<WriteOffMatchGroup> groups, String entryKey,
        Map<Long, Set<Long>> srcToTgtList) {
        // Unions every target id in srcToTgtList into one in-filter, on the entry id field when
        // entryKey is non-empty and on the bill id otherwise, then appends the common target
        // filters.
        String wfMainFieldId = null;
        // 如果存在分录权重字段，则拼装上
        if (StringUtils.isNotEmpty(entryKey)) {
            wfMainFieldId = entryKey + ".id";
        } else {
            wfMainFieldId = "id";
        }
        Set<Long> ids = new HashSet<>(16);
        for (Set<Long> rows : srcToTgtList.values()) {
            ids.addAll(rows);
        }
        // 构建核销实体条件配置
        List<QFilter> botpLinkFilters = new ArrayList<>(16);
        botpLinkFilters.add(new QFilter(wfMainFieldId, "in", ids));
        botpLinkFilters.addAll(getCommonFilter(tgtBillConf));
        return botpLinkFilters;
    }

    /**
     * Condition path: the relation's hint filters built from the groups, plus the common target
     * filters. In flow write-off mode, the parameter's date range for the target bill type is
     * added when one exists; the result is then queried and registered with the relation's hint
     * configs.
     */
    private void doHintQuery(List<WriteOffMatchGroup> groups, SchemeConfig schemeConfig,
        MatchRelationConfig matchRelationConfig, WriteOffBillConfig tgtBillConf) {
        String entryKey = getEntryKey(tgtBillConf, schemeConfig);
        // 创建Hint过滤
        List<QFilter> hintQueryFilters = buildHintQueryFilter(matchRelationConfig, tgtBillConf, groups, entryKey);
        // 增加传参的周期条件
        WriteOffExecuteContext executeContext = getWFExecuteContext();
        // 单据过滤条件
        if (executeContext.isFlowWriteOff()) {
            // 面向流程核销，需要单据时间范围
            QFilter rangeFilter = executeContext.getWfParam().getDateRangeFilter(tgtBillConf.getBillType());
            if (rangeFilter != null) {
                hintQueryFilters.add(rangeFilter);
            }
        }
        // 获取Hint配置
        List<MatchConditionConfig> hintConfigs = matchRelationConfig.getHintConfigs();
        // 构建Hint
        queryHintData(tgtBillConf, matchRelationConfig, hintQueryFilters, entryKey, hintConfigs);
    }

    /**
     * 获取Hint查询条件
     */
    public List<QFilter> buildHintQueryFilter(MatchRelationConfig matchRelationConfig, WriteOffBillConfig tgtBillConf,
        List<WriteOffMatchGroup> groups, String entryKey) {
        // wfMainFieldId stays null when the target has no main field entry, and that null is
        // passed as is to getHintFilter.
        String wfMainFieldId = null;
        // 如果存在分录权重字段，则拼装上
        if (StringUtils.isNotEmpty(entryKey)) {
            wfMainFieldId = entryKey + ".id";
        }
        // 构建Hint实体条件配置
        List<QFilter> hintQueryFilters = new ArrayList<>(16);

        List<QFilter> hintFilter = matchRelationConfig.getHintFilter(groups, wfMainFieldId);
        hintQueryFilters.addAll(hintFilter);
        // 构建基础单据和条件单据过滤
        hintQueryFilters.addAll(getCommonFilter(tgtBillConf));
        return hintQueryFilters;
    }

    /**
     * The entry key comes from the target's main-field calculation plugin and serves both as the
     * query entry and as the prefix of the entry id field. The target's write-off column config is
     * dereferenced directly here, so it must be present.
     */
    private String getEntryKey(WriteOffBillConfig tgtBillConf, SchemeConfig schemeConfig) {
        return tgtBillConf.getWriteOffColumnConfig().mainFieldCalClass().mainFieldEntry();
    }

    /**
     * Combines three filter sources. First, the target bill config's own filters. Second, one
     * combined filter per manual write-off group whose bill alias equals the target's. Third, a
     * non-zero check on the write-off field when that field is a bill field, so rows with nothing
     * to write off are excluded.
     */
    private List<QFilter> getCommonFilter(WriteOffBillConfig tgtBillConf) {
        List<QFilter> filters = new ArrayList<>(16);
        // 根据配置参数，过滤单据类型
        List<QFilter> wfTypeFilter = tgtBillConf.getFilters();
        filters.addAll(wfTypeFilter);

        // 手工核销触发的单据条件
        List<WriteOffManualGroup> manualGroups = getWFExecuteContext().getWriteOffManualGroups();
        for (WriteOffManualGroup mGroup : manualGroups) {
            List<IWFFilter> filter = mGroup.getFilter();
            // Manual groups for other bill aliases are ignored, and groups with an empty filter
            // list add nothing.
            if (tgtBillConf.getBillAlias().equals(mGroup.getBillTypeConfig().getBillAlias()) && !filter.isEmpty()) {
                filters.add(IWFFilter.toSingleQFilter(mGroup.getFilter()));
            }
        }

        WriteOffColumnConfig writeOffColumnConfig = tgtBillConf.getWriteOffColumnConfig();
        if (writeOffColumnConfig != null && writeOffColumnConfig.getWfFieldInfo().isWfBillField()) {
            // 有核销字段，过滤核销金额不为0的数据
            String mainField = writeOffColumnConfig.getWriteOffFieldKey();
            filters.add(new QFilter(mainField, "!=", BigDecimal.ZERO));
        }
        return filters;
    }

    private void queryHintData(WriteOffBillConfig tgtBillConf, MatchRelationConfig matchRelationConfig,
        List<QFilter> hintQueryFilters, String entryKey, List<MatchConditionConfig> hintConfigs) {
        // An empty filter list logs and returns without calling addMatchData, unlike the
        // always-false case below, which still registers an empty result.
        if (hintQueryFilters.isEmpty()) {
            log.info("核销Hint查询错误，无法生成Hint查询过滤条件");
            return;
        }
        log.info("核销Hint查询过滤条件：" + hintQueryFilters);
        // A filter whose text is "1 != 1" can never match. In that case the database query is
        // skipped and an empty list is registered with the same filters.
        boolean isExistEmptyQFilter = isExistEmptyQFilter(hintQueryFilters);
        List<DynamicObject> hintQueryResults = null;
        if (isExistEmptyQFilter) {
            hintQueryResults = Collections.emptyList();
        } else {
            // 查询Hint匹配需要的数据
            BillDataSource billDataSource = getWFExecuteContext().getBillDataSource();
            hintQueryResults = billDataSource.queryBillData(tgtBillConf.getBillType(), entryKey,
                hintQueryFilters.toArray(new QFilter[hintQueryFilters.size()]));
            log.info("Hint匹配查询数据量Size：" + hintQueryResults.size());
        }
        HintDataMatcher hintDataLoader = getExecuteContext().getHintDataLoader();
        hintDataLoader.addMatchData(matchRelationConfig.getMatchId(), hintQueryResults, hintQueryFilters, tgtBillConf,
            hintConfigs);

    }

    /**
     * Only the filters directly in the list are checked, by their string form; the first match
     * returns true.
     */
    private boolean isExistEmptyQFilter(List<QFilter> hintQueryFilters) {
        for (QFilter qFilter : hintQueryFilters) {
            if ("1 != 1".equals(qFilter.toString())) {
                return true;
            }
        }
        return false;
    }
}
