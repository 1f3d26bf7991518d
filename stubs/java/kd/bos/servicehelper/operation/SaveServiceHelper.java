// Stand-in for the host platform: saves objects to the store (new ids for new objects and rows).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject obj : objs) {
                    ORM.save(obj);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return objs;
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}
