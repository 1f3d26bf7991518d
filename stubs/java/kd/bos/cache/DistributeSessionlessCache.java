// Stand-in for the host platform: shared cache of one region, kept in this process with expiry.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {

    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    public void put(String key, String value, int timeout, TimeUnit unit) {
        values.put(key, new Object[]{value, System.currentTimeMillis() + unit.toMillis(timeout)});
    }

    public boolean contains(String key) {
        Object[] entry = values.get(key);
        if (entry != null && (Long) entry[1] < System.currentTimeMillis()) {
            values.remove(key);
            return false;
        }
        return entry != null;
    }

    public String get(String key) {
        return contains(key) ? (String) values.get(key)[0] : null;
    }
}
