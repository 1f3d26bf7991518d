/*
 * Base for configs that wrap a loaded DynamicObject and cache its primary key as a Long at
 * construction. obj is transient, so only id survives Java serialization, and obj is null on a
 * deserialized copy.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;

/**
 * 由配置实体数据构建的配置：保留原数据对象及其主键
 */
public abstract class AbstractObjConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObject obj;
    private final Long id;

    protected AbstractObjConfig(DynamicObject obj) {
        this.obj = obj;
        this.id = DynamicObjectUtil.getPkValue(obj);
    }

    public DynamicObject getObj() {
        return obj;
    }

    /**
     * Returns the same cached id as getId, typed as Object.
     */
    public Object getObjId() {
        return id;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return obj.getString("name");
    }
}
