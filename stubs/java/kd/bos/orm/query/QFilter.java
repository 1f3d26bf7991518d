// Stand-in for the host platform: a filter on property paths (see ORM.Ctx.column), turned into SQL with
// parameters. and() adds to this filter and returns it; filters group from left to right.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import kd.bos.orm.ORM;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"AND", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String toSql(ORM.Ctx ctx) {
        String sql = self(ctx);
        for (Object[] nest : nests) {
            sql = "(" + sql + " " + nest[0] + " " + ((QFilter) nest[1]).toSql(ctx) + ")";
        }
        return sql;
    }

    private String self(ORM.Ctx ctx) {
        String op = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        String col = property.trim().matches("-?\\d+") ? property.trim() : ctx.column(property);
        switch (op) {
            case "in":
                List<Object> values = values(value);
                if (values.isEmpty()) {
                    return "1=0";
                }
                StringBuilder sb = new StringBuilder(col).append(" IN (");
                for (int i = 0; i < values.size(); i++) {
                    sb.append(i == 0 ? "" : ",").append(ctx.param(values.get(i)));
                }
                return sb.append(')').toString();
            case "=":
            case "!=":
            case ">":
            case ">=":
            case "<=":
                if (value == null) {
                    return col + ("=".equals(op) ? " IS NULL" : " IS NOT NULL");
                }
                return col + " " + op + " " + ctx.param(value);
            // Compare types other than those listed, such as "<" or "like", throw here, unlike the
            // platform's QFilter, which accepts them.
            default:
                throw new IllegalArgumentException("Compare type not supported: " + cp);
        }
    }

    private static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp).append(' ')
                .append(value instanceof String ? "'" + value + "'" : value);
        for (Object[] nest : nests) {
            sb.insert(0, '(').append(' ').append(nest[0]).append(' ').append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
