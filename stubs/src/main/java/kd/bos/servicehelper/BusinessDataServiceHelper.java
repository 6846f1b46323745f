// Stand-in for the host platform: loads whole bills (copies, all fields and entries) from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.store.MemoryStore;
import kd.bos.store.QueryEngine;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        // Fields are ignored here; the platform loads only the named properties.
        return QueryEngine.load(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = MemoryStore.get(type.getName(), pk);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] bills = load(entity, fields, filters);
        return bills.length == 0 ? null : bills[0];
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return MemoryStore.get(entity, pk);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** Resolves every reference of the objects and their entry rows. */
    public static void loadRefence(Object[] objects, IDataEntityType type) {
        // Nothing is resolved here: the loop only recurses into entry rows, unlike the platform,
        // which fills in referenced objects.
        for (Object object : objects) {
            DynamicObject bill = (DynamicObject) object;
            for (String field : new ArrayList<>(bill.getValues().keySet())) {
                Object value = bill.get(field);
                if (value instanceof DynamicObjectCollection) {
                    loadRefence(((DynamicObjectCollection) value).toArray(), type);
                }
            }
        }
    }
}
