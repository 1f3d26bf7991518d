// Stand-in for the host platform: rows read from the store, walked once like a cursor.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<String> names = new ArrayList<>();
    private final Map<String, Integer> index = new HashMap<>();
    private final List<Object[]> rows;
    private int pos;

    public DataSet(List<String> names, List<Object[]> rows) {
        for (String n : names) {
            index.putIfAbsent(n.toLowerCase(), this.names.size());
            this.names.add(n.toLowerCase());
        }
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        return new Row(index, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    public GroupBy groupBy(String[] fields) {
        return new GroupBy(fields);
    }

    /** Groups the remaining rows by fields and sums the named columns (a null sums as zero). */
    public class GroupBy {
        private final String[] keys;
        private final List<String> sums = new ArrayList<>();

        GroupBy(String[] keys) {
            this.keys = keys;
        }

        public GroupBy sum(String field) {
            sums.add(field);
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            while (hasNext()) {
                Row row = next();
                List<Object> key = new ArrayList<>();
                for (String k : keys) {
                    key.add(row.get(k));
                }
                Object[] out = groups.computeIfAbsent(key, k -> {
                    Object[] o = Arrays.copyOf(k.toArray(), keys.length + sums.size());
                    Arrays.fill(o, keys.length, o.length, BigDecimal.ZERO);
                    return o;
                });
                for (int i = 0; i < sums.size(); i++) {
                    BigDecimal v = row.getBigDecimal(sums.get(i));
                    out[keys.length + i] = ((BigDecimal) out[keys.length + i]).add(v == null ? BigDecimal.ZERO : v);
                }
            }
            List<String> names = new ArrayList<>(Arrays.asList(keys));
            names.addAll(sums);
            return new DataSet(names, new ArrayList<>(groups.values()));
        }
    }
}
