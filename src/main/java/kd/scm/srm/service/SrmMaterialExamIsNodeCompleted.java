/*
 * Reports completion for material exam bills (srm_materialexam) based on their trial result.
 * getAuditedObjId collects category and material ids from entries whose bill has tryresult "1".
 * isCurBillStepCompleted checks one bill by id for that same result.
 */
package kd.scm.srm.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料考察申请单节点是否完成的实现类
 */
public class SrmMaterialExamIsNodeCompleted extends AbstractSrmIsNodeCompleted {

    @Override
    public Map<String, Set<String>> getAuditedObjId(Long aptitudeId, String... billNo) {
        String selectedFiled = "entryentity.category.id,entryentity.material.id,tryresult";
        Set<String> allCategoryIdSet = new HashSet<String>(32);
        Set<String> allMaterialIdSet = new HashSet<String>(32);

        String curAuditBillNo = null;
        if (billNo.length != 1)
            curAuditBillNo = "";
        else
            curAuditBillNo = billNo[0];

        DynamicObjectCollection materialExams =
                QueryServiceHelper.query("srm_materialexam", selectedFiled, new QFilter[] {
                        new QFilter("billno", "=", curAuditBillNo).or(new QFilter("aptitudeno", "=", aptitudeId)
                                .and(new QFilter("auditstatus", "=", "C")))});
        for (DynamicObject entryRow : materialExams) {

            String tryresult = entryRow.getString("tryresult");
            if (tryresult.equals("1")) {
                String categoryId = entryRow.getString("entryentity.category.id");
                String materialId = entryRow.getString("entryentity.material.id");
                allCategoryIdSet.add(categoryId);
                allMaterialIdSet.add(materialId);
            }
        }

        Map<String, Set<String>> resultMap = new HashMap<>();
        resultMap.put("category", allCategoryIdSet);
        resultMap.put("material", allMaterialIdSet);

        return resultMap;
    }

    @Override
    protected boolean isCurBillStepCompleted(String billType, long billId) {
        // 按单据id及试用结果判断是否完成
        QFilter filter = new QFilter("id", "=", billId);
        filter.and(new QFilter("tryresult", "=", "1"));
        return QueryServiceHelper.exists(billType, new QFilter[] {filter});
    }

}
