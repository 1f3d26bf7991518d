/*
 * Takes target objects only from the type context's hint data matcher, keyed by the relation's
 * match id and the group. The target bill config argument is not used.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core;

import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;

/**
 * 工作流预匹配核销：目标对象取Hint查询预先加载并按匹配条件（或Botp关联）匹配上的单据行。
 */
public class FlowPreMatchGroupExecutor extends AbstractWfGroupExecutor {

    @Override
    protected List<WriteOffObject> getTargetObjects(WriteOffTypeContext typeContext, WriteOffMatchGroup group,
            MatchRelationConfig relation, WriteOffBillConfig tgtBillConf) {
        return typeContext.getHintDataLoader().getMatchObjects(relation.getMatchId(), group);
    }
}
