/*
 * Maps access-node entry rows by the business object id of their access node, so callers can see
 * which nodes an entry collection already holds.
 */
package kd.scm.srm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.srm.common.constant.SrmConstant;

/**
 * 准入节点工具类
 */
public class AccessNodeUtil {

    private AccessNodeUtil() {
    }

    /**
     * 按准入节点的业务对象标识取节点行，保持节点行顺序；没有准入节点的行跳过
     *
     * @param nodeEntrys 准入节点分录
     * @return 业务对象标识 -> 节点行
     */
    public static Map<String, DynamicObject> getExistNumberMap(DynamicObjectCollection nodeEntrys) {
        Map<String, DynamicObject> existNumberMap = new LinkedHashMap<>(nodeEntrys.size());
        for (DynamicObject nodeEntry : nodeEntrys) {
            DynamicObject accessnode = nodeEntry.getDynamicObject(SrmConstant.ACCESS_NODE);
            if (accessnode != null) {
                // A later row with the same business object replaces the earlier row as the value.
                // The LinkedHashMap still keeps the key's first position.
                existNumberMap.put(accessnode.getString("bizobject_id"), nodeEntry);
            }
        }
        return existNumberMap;
    }
}
