/*
 * Sample-confirmation step of the node-completion check. getAuditedObjId gathers the category and
 * material ids of the qualified rows on matching srm_sampleexam bills, and isCurBillStepCompleted
 * tells whether a given bill has any qualified row. Both methods treat a testresult of "1" as
 * qualified.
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
 * @description : 样品确认获取结束节点标记
 */
public class SrmSampleIsNodeCompleted extends AbstractSrmIsNodeCompleted {

    /**
     * 判断指定单据的节点样品确认的状态，需要获取该检验节点下的物料和品类清单
     * 获取样品确认单中检验合格的品类id和物料id
     *
     * @param aptitudeId 资质认证编码
     * @return Map(category 检验合格的品类id集合 ， material 检验合格的物料id集合)
     */
    @Override
    public Map<String, Set<String>> getAuditedObjId(Long aptitudeId, String... billNo) {

        String selectedFiled = "entryentity.category.id,entryentity.material.id,entryentity.testresult";
        Set<String> allCategoryIdSet = new HashSet<>(32);
        Set<String> allMaterialIdSet = new HashSet<>(32);

        String curAuditBillNo = null;
        // Only a single billNo argument is used as the bill number. Zero or several arguments fall
        // back to an empty string instead of any of the given values.
        if (billNo.length != 1) {
            curAuditBillNo = "";
        } else {
            curAuditBillNo = billNo[0];
        }
        // A bill matches by its billno whatever its audit state, or by its aptitude id when it
        // is audited ("C").
        DynamicObjectCollection obj = QueryServiceHelper.query("srm_sampleexam", selectedFiled,
                new QFilter[]{new QFilter("billno", "=", curAuditBillNo)
                        .or(new QFilter("aptitudeno", "=", aptitudeId)
                                .and(new QFilter("auditstatus", "=", "C")))});

        for (DynamicObject entryRow : obj) {
            String categoryId = entryRow.getString("entryentity.category.id");
            String materialId = entryRow.getString("entryentity.material.id");
            String testresult = entryRow.getString("entryentity.testresult");

            // For a qualified row, both its category id and its material id are added, whichever
            // of the two the row refers to.
            if ("1".equals(testresult)) {
                allCategoryIdSet.add(categoryId);
                allMaterialIdSet.add(materialId);
            }
        }
        Map<String, Set<String>> resMp = new HashMap<>();
        resMp.put("category", allCategoryIdSet);
        resMp.put("material", allMaterialIdSet);
        return resMp;
    }

    @Override
    protected boolean isCurBillStepCompleted(String billType, long billId) {
        // exists is true as soon as one entry row of the bill has result "1", not only when every
        // row does.
        QFilter filter = new QFilter("id", "=",billId);
        filter.and(new QFilter("entryentity.testresult", "=","1"));
        return QueryServiceHelper.exists(billType, new QFilter[]{filter});
    }
}
