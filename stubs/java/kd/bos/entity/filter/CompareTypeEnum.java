// Stand-in for the host platform: compare types of filter rows (by id as stored in a condition).
package kd.bos.entity.filter;

public enum CompareTypeEnum {

    IN("in");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
