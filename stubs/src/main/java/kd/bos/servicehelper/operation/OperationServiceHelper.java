// Stand-in for the host platform: runs operations on bills. "save" saves the bills and fills a blank billno
// as a plain coding rule would; any other operation is recorded as a row of bos_operatelog and succeeds.
package kd.bos.servicehelper.operation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.store.MemoryStore;

public class OperationServiceHelper {
    private static final Map<String, AtomicLong> BILLNO_SEQ = new ConcurrentHashMap<>();

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        if (objects == null) {
            return result;
        }
        for (DynamicObject object : objects) {
            if ("save".equals(opKey)) {
                String billno = object.getString("billno");
                if (billno == null || billno.trim().isEmpty()) {
                    object.set("billno", entity.toUpperCase() + "-"
                            + String.format("%05d", BILLNO_SEQ.computeIfAbsent(entity, k -> new AtomicLong()).incrementAndGet()));
                }
                MemoryStore.save(new DynamicObject[] {object});
            } else {
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_operatelog");
                log.set("opkey", opKey);
                log.set("entity", entity);
                log.set("billid", object.getPkValue());
                MemoryStore.save(new DynamicObject[] {log});
            }
            result.getSuccessPkIds().add(object.getPkValue());
        }
        return result;
    }
}
