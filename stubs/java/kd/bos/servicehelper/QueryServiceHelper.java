// Stand-in for the host platform: queries on the store by property paths. Result rows are keyed by
// the select field as written ("org.name") or by its alias ("a.b as x" / "a.b x"); a ref gives its pk.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        ORM.Result result = ORM.select(entity, fields, filters, orderBy, top);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Object[] values : result.rows) {
            // Each row is built with no entity type in this stub, while the platform's query rows
            // carry a type that lists the select fields.
            DynamicObject row = new DynamicObject(null);
            for (int i = 0; i < values.length; i++) {
                row.set(result.names.get(i), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        ORM.Result result = ORM.select(entity, fields, filters, orderBy, top);
        // This stub never reads algoKey, while the platform takes it as the name of the DataSet
        // query.
        return new DataSet(result.names, result.rows);
    }
}
