// Stand-in replacement of the shared supply-chain library: a sent message is kept as one bos_message row in the store.
package kd.scm.common.util;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MessageUtil {

    /**
     * Keeps each message parameter as a field of the row (lower-case name; a collection as a comma-separated
     * string). The stand-in does not tell the second argument's cases apart.
     */
    public static void sendMessage(Map<String, Object> msgParam, boolean option) {
        DynamicObject message = BusinessDataServiceHelper.newDynamicObject("bos_message");
        msgParam.forEach((key, value) -> message.set(key.toLowerCase(), value instanceof Collection
                ? ((Collection<?>) value).stream().map(String::valueOf).collect(Collectors.joining(","))
                : value));
        SaveServiceHelper.save(new DynamicObject[] { message });
    }
}
