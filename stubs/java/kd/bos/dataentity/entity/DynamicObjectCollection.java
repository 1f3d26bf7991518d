// Stand-in for the host platform: the rows of an entry, or the rows of a query result.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityTypeBase;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;
    private final transient EntityTypeBase type;
    private final transient DynamicObject parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(EntityTypeBase type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    /** Adds a new row of this entry, holding the default values, and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        row.setParent(parent);
        return super.add(row);
    }
}
