// Stand-in for the host platform: deletes objects (with their entries) from the store by pk.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;

public class DeleteServiceHelper {

    public static int delete(IDataEntityType type, Object[] pks) {
        return ORM.delete((MainEntityType) type, Arrays.asList(pks));
    }

    public static int delete(String entity, Object[] pks) {
        return delete(EntityMetadataCache.getDataEntityType(entity), pks);
    }
}
