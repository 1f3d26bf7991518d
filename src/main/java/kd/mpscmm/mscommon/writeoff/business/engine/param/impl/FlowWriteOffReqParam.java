/*
 * Describes a workflow-triggered write-off by the request bill entity, the operation key and the
 * bill ids; its mode is always flow.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.param.impl;

import java.util.ArrayList;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.engine.param.AbstractWriteOffReqParam;

/**
 * 工作流核销请求：单据实体、操作和单据id
 */
public class FlowWriteOffReqParam extends AbstractWriteOffReqParam {

    private static final long serialVersionUID = 1L;

    private final String reqbillEntity;
    private final String operationKey;
    private final List<Object> reqbillIds;

    public FlowWriteOffReqParam(String reqbillEntity, String operationKey, List<?> reqbillIds) {
        this.reqbillEntity = reqbillEntity;
        this.operationKey = operationKey;
        // The ids are copied into a new list, so later changes to the caller's list do not reach
        // the request. A null list throws NullPointerException here.
        this.reqbillIds = new ArrayList<>(reqbillIds);
    }

    public String getReqbillEntity() {
        return reqbillEntity;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public List<Object> getReqbillIds() {
        return reqbillIds;
    }

    @Override
    public String getWfMode() {
        return "flow";
    }
}
