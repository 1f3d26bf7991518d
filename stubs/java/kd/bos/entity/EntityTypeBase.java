// Stand-in for the host platform: what a bill header and an entry type share, read from the entity's
// metadata file (see EntityMetadataCache): table, pk and parent columns, fields and entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class EntityTypeBase implements IDataEntityType {

    private final String name;
    private final String table;
    private final String pkColumn;
    private final String parentColumn;
    private final EntityTypeBase parent;
    boolean stringPk;
    final Map<String, FieldProp> fields = new LinkedHashMap<>();
    final Map<String, EntryType> entries = new LinkedHashMap<>();

    EntityTypeBase(String name, String table, String pkColumn, String parentColumn, EntityTypeBase parent) {
        this.name = name;
        this.table = table;
        this.pkColumn = pkColumn;
        this.parentColumn = parentColumn;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    /** Column holding the parent row's pk (null for a header). */
    public String getParentColumn() {
        return parentColumn;
    }

    public boolean isStringPk() {
        return stringPk;
    }

    /** The fields of this level (header or entry), by name. */
    public Map<String, FieldProp> getFields() {
        return fields;
    }

    public Map<String, FieldProp> getProperties() {
        return fields;
    }

    public String getDBRouteKey() {
        return parent.getDBRouteKey();
    }

    public Map<String, EntryType> getEntries() {
        return entries;
    }

    @Override
    public String toString() {
        return name;
    }
}
