// Stand-in for the host platform: raw SQL on the store (HostStore), inside the open transaction if any.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.id.IDGenner;

public class DB {

    /**
     * algoKey and route are ignored here, unlike the platform, where the route picks the database;
     * every query goes to HostStore.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<String> labels = new ArrayList<>();
        List<Object[]> rows = HostStore.query(sql, params, labels);
        return new DataSet(labels, rows);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        HostStore.update(sql, params);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return HostStore.batch(sql, params);
    }

    public static long genGlobalLongId() {
        return IDGenner.genLongId();
    }

    public static String genStringId(String table) {
        return Long.toString(IDGenner.genLongId(), 36).toUpperCase();
    }
}
