// Stand-in for the host platform: builds target bills from source bills by the conversion rules file
// (srm_convert_rules.json: "source->target": {targetPath: sourcePath, or 'literal}). "entry.field" maps the
// rows of the two entries one to one; a missing rule is a failed result. Targets get ids and are not saved.
package kd.bos.servicehelper.botp;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.store.MemoryStore;

public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        String ruleKey = args.getSourceEntityNumber() + "->" + args.getTargetEntityNumber();
        JSONObject rule = EntityMetadataCache.readJson("srm_convert_rules.json").getJSONObject(ruleKey);
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject source = MemoryStore.get(args.getSourceEntityNumber(), row.getPrimaryKeyValue());
            if (rule == null || source == null) {
                result.getBillReports().add(new SourceBillReport(rule == null
                        ? "no conversion rule " + ruleKey : "source bill not found: " + row.getPrimaryKeyValue()));
                continue;
            }
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(args.getTargetEntityNumber());
            for (Map.Entry<String, Object> field : rule.entrySet()) {
                map(source, target, field.getKey(), field.getValue().toString());
            }
            ids(target);
            result.getTargets().add(target);
            result.getBillReports().add(new SourceBillReport(null));
        }
        return result;
    }

    private static void map(DynamicObject source, DynamicObject target, String targetPath, String sourcePath) {
        int targetDot = targetPath.indexOf('.');
        if (targetDot > 0 && target.getDynamicObjectType().isEntry(targetPath.substring(0, targetDot))) {
            DynamicObjectCollection targetRows = target.getDynamicObjectCollection(targetPath.substring(0, targetDot));
            int sourceDot = sourcePath.indexOf('.');
            if (sourceDot > 0 && source.getDynamicObjectType().isEntry(sourcePath.substring(0, sourceDot))) {
                DynamicObjectCollection sourceRows = source.getDynamicObjectCollection(sourcePath.substring(0, sourceDot));
                for (int i = 0; i < sourceRows.size(); i++) {
                    DynamicObject targetRow = i < targetRows.size() ? targetRows.get(i) : targetRows.addNew();
                    map(sourceRows.get(i), targetRow, targetPath.substring(targetDot + 1), sourcePath.substring(sourceDot + 1));
                }
            } else {
                targetRows.forEach(targetRow -> map(source, targetRow, targetPath.substring(targetDot + 1), sourcePath));
            }
            return;
        }
        Object value = sourcePath.startsWith("'") ? sourcePath.substring(1) : source.get(sourcePath);
        target.set(targetPath, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
    }

    private static void ids(DynamicObject object) {
        object.set("id", MemoryStore.newId());
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(ConvertServiceHelper::ids);
            }
        }
    }
}
