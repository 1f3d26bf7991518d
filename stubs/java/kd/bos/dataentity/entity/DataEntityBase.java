// Stand-in for the host platform: base of the data entities (DynamicObject).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DataEntityBase {

    public abstract Object getPkValue();

    public abstract IDataEntityType getDataEntityType();
}
