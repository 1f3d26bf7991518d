/*
 * Finds targets for a manual write-off. Hint match data for the relation is preferred. Without it,
 * every object from the manual groups whose bill alias equals the target bill's alias is used.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core;

import java.util.ArrayList;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.HintDataMatcher;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffManualGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;

/**
 * 手工核销：Hint查询已限定在用户选中的单据内，按其匹配结果取目标对象；
 * 未做Hint查询的关系（一对一或无条件方案）直接取选中的该单据全部对象。
 */
public class ManualWfGroupExecutor extends AbstractWfGroupExecutor {

    @Override
    protected List<WriteOffObject> getTargetObjects(WriteOffTypeContext typeContext, WriteOffMatchGroup group,
            MatchRelationConfig relation, WriteOffBillConfig tgtBillConf) {
        HintDataMatcher matcher = typeContext.getHintDataLoader();
        // Decided per relation, so within one group some relations can use hint data while others
        // fall back to the selected bills.
        if (matcher.hasMatchData(relation.getMatchId())) {
            return matcher.getMatchObjects(relation.getMatchId(), group);
        }
        List<WriteOffObject> targets = new ArrayList<>(16);
        for (WriteOffManualGroup manualGroup : typeContext.getExecuteContext().getWriteOffManualGroups()) {
            // Aliases are compared, not bill types. Several manual groups with the same alias all
            // contribute, and an empty result makes the base executor add no queue for this
            // relation.
            if (tgtBillConf.getBillAlias().equals(manualGroup.getBillTypeConfig().getBillAlias())) {
                targets.addAll(manualGroup.getWriteOffObjects());
            }
        }
        return targets;
    }
}
