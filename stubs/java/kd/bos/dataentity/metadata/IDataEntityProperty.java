// Stand-in for the host platform: a property (field) of a data entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    IDataEntityType getParent();

    Object getValueFast(Object dataEntity);
}
