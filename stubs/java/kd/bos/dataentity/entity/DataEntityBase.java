// Stand-in for the host platform: base of the data entities (DynamicObject).
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
