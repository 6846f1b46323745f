// Stand-in replacement of the shared supply-chain library: helpers on bill objects.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /**
     * Numbers the rows of the bill's entry 1..n in their order.
     */
    public static void setBillEntrySeq(DynamicObject bill, String entryName) {
        int seq = 1;
        for (DynamicObject row : bill.getDynamicObjectCollection(entryName)) {
            row.set("seq", seq++);
        }
    }
}
