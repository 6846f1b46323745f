// Stand-in replacement of the shared supply-chain library: pushes one bill by conversion and saves the new bill.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BOTPUtil {

    private BOTPUtil() {
    }

    /**
     * Converts the source bill to the target type and saves the result through the save operation.
     * The stand-in's rules file holds one rule per source and target, so ruleId (null at every call) picks nothing.
     *
     * @return succed (Boolean), billid (the first saved bill's id), message (the failure text, else empty)
     */
    public static Map<String, Object> pushBill(String sourceEntity, String targetEntity, DynamicObject sourceObj, String ruleId) {
        Map<String, Object> resultMap = new HashMap<>(4);
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceEntity);
        pushArgs.setTargetEntityNumber(targetEntity);
        pushArgs.setBuildConvReport(true);
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(sourceObj.getPkValue());
        List<ListSelectedRow> rows = new ArrayList<>(1);
        rows.add(row);
        pushArgs.setSelectedRows(rows);
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        StringBuilder message = new StringBuilder();
        if (!result.isSuccess()) {
            result.getBillReports().forEach(report -> message.append(report.getFailMessage()));
            return answer(resultMap, false, null, message);
        }
        List<DynamicObject> targets = result.loadTargetDataObjects(new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
                BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
            }
        }, EntityMetadataCache.getDataEntityType(targetEntity));
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", targetEntity,
                targets.toArray(new DynamicObject[0]), OperateOption.create());
        if (!saveResult.isSuccess() || saveResult.getSuccessPkIds().isEmpty()) {
            return answer(resultMap, false, null, message.append(saveResult.getMessage()));
        }
        return answer(resultMap, true, saveResult.getSuccessPkIds().get(0), message);
    }

    private static Map<String, Object> answer(Map<String, Object> resultMap, boolean succed, Object billid, StringBuilder message) {
        resultMap.put("succed", succed);
        resultMap.put("billid", billid);
        resultMap.put("message", message.toString());
        return resultMap;
    }
}
