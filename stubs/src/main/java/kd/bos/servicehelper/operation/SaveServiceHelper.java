// Stand-in for the host platform: writes copies of bills back to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.store.MemoryStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        return MemoryStore.save(objects);
    }

    public static void update(DynamicObject[] objects) {
        MemoryStore.save(objects);
    }
}
