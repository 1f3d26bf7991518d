// Stand-in for the host platform: type of a bill or base-data entity (the header).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityTypeBase {

    private final String inheritPath;
    private final String dbRoute;

    MainEntityType(String name, String table, boolean stringPk, String inheritPath, String dbRoute) {
        super(name, table, "fid", null, null);
        this.stringPk = stringPk;
        this.inheritPath = inheritPath;
        this.dbRoute = dbRoute;
    }

    /** Fields of the header and of every entry and sub-entry (a header field wins a name clash). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityTypeBase type, Map<String, IDataEntityProperty> all) {
        for (FieldProp f : type.fields.values()) {
            all.putIfAbsent(f.getName(), f);
        }
        for (EntryType e : type.entries.values()) {
            collect(e, all);
        }
    }

    public IDataEntityProperty findProperty(String name) {
        return getAllFields().get(name);
    }

    /** The entity this one was made from (metadata key "inheritPath"). */
    public String getInheritPath() {
        return inheritPath;
    }

    @Override
    public String getDBRouteKey() {
        return dbRoute;
    }
}
