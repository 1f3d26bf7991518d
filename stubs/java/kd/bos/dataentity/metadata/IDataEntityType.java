// Stand-in for the host platform: type of a data entity (a bill header or one of its entries).
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
