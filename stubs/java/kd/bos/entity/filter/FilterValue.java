// Stand-in for the host platform: one value of a filter row.
package kd.bos.entity.filter;

public class FilterValue {

    private String id;
    private Object value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
