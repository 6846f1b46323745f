// Stand-in replacement of the shared supply-chain library: store data trace helper; saves the bills.
package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SRMStoreDataTraceHelper {

    public static void updateStoreData(DynamicObject[] objs) {
        SaveServiceHelper.save(objs);
    }
}
