// Replacement of the shared supply-chain library: SRM parameters (entity srm_param: org, key, value; org 0 is
// global), saving through the save operation, and evaluation plan status from the statuses of its records.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SrmCommonUtil {
    public static boolean enableNewAccessFlow() {
        return DynamicObject.toBoolean(getParam(0L, "newaccessflow"));
    }

    /** The value of the org's parameter, else of the global one, else null. */
    public static String getParam(Long orgId, String key) {
        for (long org : new long[] {orgId == null ? 0L : orgId, 0L}) {
            DynamicObject param = QueryServiceHelper.queryOne("srm_param", "value",
                    new QFilter[] {new QFilter("key", "=", key), new QFilter("org", "=", org)});
            if (param != null) {
                return param.getString("value");
            }
        }
        return null;
    }

    public static Map<String, Object> saveDynamicObject(String entity, DynamicObject object) {
        OperationResult result = OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] {object},
                OperateOption.create());
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("succed", result.isSuccess());
        resultMap.put("message", result.getMessage());
        return resultMap;
    }

    public static void setEvaPlanStatus(Set<Long> planIds, String planStatus, String passStatus, String rejectStatus) {
        setEvaPlanStatus("srm_scorerpt", planIds, planStatus, passStatus, rejectStatus);
    }

    /** A plan takes planStatus when every record of recordEntity with its id as taskbillid is in a done status. */
    public static void setEvaPlanStatus(String recordEntity, Set<Long> planIds, String planStatus, String... doneStatuses) {
        QFilter planFilter = new QFilter("id", "in", planIds);
        DynamicObject[] plans = BusinessDataServiceHelper.load("srm_evaplan", "id,bizstatus", planFilter.toArray());
        if (plans.length == 0) {
            plans = BusinessDataServiceHelper.load("srm_evaplan_batch", "id,bizstatus", planFilter.toArray());
        }
        List<String> done = Arrays.asList(doneStatuses);
        List<DynamicObject> changed = new ArrayList<>(plans.length);
        for (DynamicObject plan : plans) {
            DynamicObjectCollection records = QueryServiceHelper.query(recordEntity, "bizstatus",
                    new QFilter("taskbillid", "=", plan.getLong("id")).toArray());
            if (!records.isEmpty() && records.stream().allMatch(record -> done.contains(record.getString("bizstatus")))) {
                plan.set("bizstatus", planStatus);
                changed.add(plan);
            }
        }
        SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
    }
}
