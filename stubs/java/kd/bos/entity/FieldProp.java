// Stand-in for the host platform: a field of an entity type, as its metadata file declares it.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {

    private final String name;
    private final String type;
    private final String column;
    private final String refEntity;
    private final EntityTypeBase parent;

    FieldProp(String name, String type, String column, String refEntity, EntityTypeBase parent) {
        this.name = name;
        this.type = type;
        this.column = column;
        this.refEntity = refEntity;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    /** string, text, long, int, decimal, boolean, date, datetime or ref. */
    public String getType() {
        return type;
    }

    public String getColumn() {
        return column;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public boolean isRef() {
        return "ref".equals(type);
    }

    /** The referenced entity's type, or null when it has no metadata file. */
    public MainEntityType getRefType() {
        return refEntity == null ? null : EntityMetadataCache.find(refEntity);
    }

    @Override
    public EntityTypeBase getParent() {
        return parent;
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }
}
