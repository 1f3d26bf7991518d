// Stand-in for the host platform: type of an entry (child rows) or sub-entry of a bill.
package kd.bos.entity;

public class EntryType extends EntityTypeBase {

    EntryType(String name, String table, String pkColumn, String parentColumn, EntityTypeBase parent) {
        super(name, table, pkColumn, parentColumn, parent);
    }
}
