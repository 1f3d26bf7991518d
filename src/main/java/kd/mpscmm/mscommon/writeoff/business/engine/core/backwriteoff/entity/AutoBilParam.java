/*
 * Serializable holder pairing a write-off type id with a bill id; the constructor sets both once,
 * no setter exists, and callers read them back through the two getters.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity;

import java.io.Serializable;

/**
 * 反核销时需要删除的自动生成单据
 */
public class AutoBilParam implements Serializable {

    private static final long serialVersionUID = -4409153785623174405L;

    /**
     * 核销类型id
     */
    private Long wfTypeId;

    /**
     * 自动生成单据id
     */
    private Long id;

    public AutoBilParam(String billType, Long wfTypeId, Long id) {
        this.wfTypeId = wfTypeId;
        this.id = id;
    }

    public Long getWfTypeId() {
        return wfTypeId;
    }

    public Long getId() {
        return id;
    }
}
