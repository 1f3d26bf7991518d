/*
 * Runs write-off through two entry points. Each wraps a request parameter in a
 * WriteOffExecuteContext and passes it through three actions in a fixed order: load, group,
 * execute. The actions share state only through that context, and the caller gets the context's
 * execute info.
 */
package kd.mpscmm.mscommon.writeoff.business;

import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeContextManualConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.FlowPreMatchExecuteAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.FlowWriteOffBillGroupAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.FlowWriteOffLoadAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.ManualBillGroupAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.ManualWriteOffExecuteAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.ManualWriteOffLoadAction;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.FlowWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.ManualWriteOffReqParam;

/**
 * 核销服务入口：单据操作触发的工作流核销与手工核销
 */
public class WriteOffService {

    /**
     * 工作流核销：单据操作完成后，按方案集加载配置、匹配分组并执行预匹配核销
     *
     * @param billEntity   单据实体
     * @param operationKey 操作
     * @param billIds      单据id
     * @return 执行信息（各单据的提示、异常）
     */
    public static WriteOffExecuteInfo flowWriteOff(String billEntity, String operationKey, List<?> billIds) {
        // The workflow path returns the execute info as it is, so an exception recorded in it is
        // left for the caller to read, not thrown.
        WriteOffExecuteContext context = new WriteOffExecuteContext(new FlowWriteOffReqParam(billEntity, operationKey, billIds));
        new FlowWriteOffLoadAction().execute(context);
        new FlowWriteOffBillGroupAction().execute(context);
        new FlowPreMatchExecuteAction().execute(context);
        return context.getExecuteInfo();
    }

    /**
     * 手工核销：用户在核销类别、核销方案下选择各核销方的单据进行核销，失败时抛出异常
     *
     * @param wfTypeId 核销类别
     * @param scheme   核销方案
     * @param billIds  各核销方选择的单据（单据实体 -> 单据id），第一方为主方
     * @param params   扩展参数
     */
    public static WriteOffExecuteInfo manualWriteOff(Long wfTypeId, SchemeContextManualConfig scheme,
            Map<String, List<Object>> billIds, Map<String, Object> params) {
        ManualWriteOffReqParam reqParam = new ManualWriteOffReqParam(wfTypeId, scheme);
        // Bills are added in the map's iteration order. Because the first side is the main one,
        // the caller needs an ordered map such as LinkedHashMap.
        for (Map.Entry<String, List<Object>> bills : billIds.entrySet()) {
            reqParam.addBills(bills.getKey(), bills.getValue());
        }
        // Null params add nothing. Otherwise they are copied over the request's params, replacing
        // equal keys.
        if (params != null) {
            reqParam.getParams().putAll(params);
        }
        WriteOffExecuteContext context = new WriteOffExecuteContext(reqParam);
        new ManualWriteOffLoadAction().execute(context);
        new ManualBillGroupAction().execute(context);
        new ManualWriteOffExecuteAction().execute(context);
        Exception e = context.getExecuteInfo().getException();
        // A recorded KDBizException is rethrown as it is. Any other exception is wrapped in a new
        // KDBizException that carries only its message, so its type and stack are not passed on.
        if (e instanceof KDBizException) {
            throw (KDBizException) e;
        } else if (e != null) {
            throw new KDBizException(e.getMessage());
        }
        return context.getExecuteInfo();
    }
}
