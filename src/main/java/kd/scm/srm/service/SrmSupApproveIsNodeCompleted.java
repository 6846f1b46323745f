/*
 * Supplier-introduction step of the node-completion check. getAuditedObjId queries srm_supapprove
 * rows that belong either to the given bill number or to audited bills of the aptitude. It drops
 * the rows that fail the sample, trial or introduction-status checks, then files each remaining
 * row's material id when categorytype is "A" and its category id otherwise. isCurBillStepCompleted
 * returns false for any input.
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
import kd.scm.common.util.SrmCommonUtil;

/**
 * @description : 供应商引入获取结束节点标记
 */
public class SrmSupApproveIsNodeCompleted extends AbstractSrmIsNodeCompleted {

    /**
     * 判断指定单据的节点供应商引入的状态，需要获取该检验节点下的物料和品类清单
     * 获取供应商引入单中检验数据通过的物料id和品类id
     *
     * @param aptitudeId 资质认证编码
     * @return Map(品类id ， 物料id)
     */
    @Override
    public Map<String, Set<String>> getAuditedObjId(Long aptitudeId, String... billNo) {

        String selectedFiled = "entryentity.category.id,entryentity.material.id,entryentity.testresult,entryentity.tryresult," +
                "aptitudeno.issample,aptitudeno.ismaterial,entryentity.categorystatus,entryentity.sampleno,entryentity.tryno,entryentity.categorytype";
        Set<String> allCategoryIdSet = new HashSet<>(32);
        Set<String> allMaterialIdSet = new HashSet<>(32);

        String curAuditBillNo = null;
        // Only a single billNo argument is used as the bill number. Zero or several arguments fall
        // back to an empty string.
        if (billNo.length != 1) {
            curAuditBillNo = "";
        } else {
            curAuditBillNo = billNo[0];
        }

        /**
         *
         * 查询供应商引入单中有没有正有效通过的数据，设置业务状态是按节点进行设置状态
         * 需要通过节点进行校验
         */
        DynamicObjectCollection obj = QueryServiceHelper.query("srm_supapprove", selectedFiled,
                new QFilter[]{new QFilter("billno", "=", curAuditBillNo)
                        .or(new QFilter("aptitudeno", "=", aptitudeId)
                                .and(new QFilter("auditstatus", "=", "C")))});

        for (DynamicObject entryRow : obj) {

            Boolean issample = entryRow.getBoolean("aptitudeno.issample");
            Boolean ismaterial = entryRow.getBoolean("aptitudeno.ismaterial");
            String categoryId = entryRow.getString("entryentity.category.id");
            String categorytype = entryRow.getString("entryentity.categorytype");
            String testresult = entryRow.getString("entryentity.testresult");
            String tryresult = entryRow.getString("entryentity.tryresult");
            String tryno = entryRow.getString("entryentity.tryno");
            String sampleno = entryRow.getString("entryentity.sampleno");
            String categorystatus = entryRow.getString("entryentity.categorystatus");

            // Rows missing a required sample or trial number, as required by the aptitude flags,
            // are skipped in both flows before the flow is even read.
            if ((issample && (sampleno == null || sampleno.trim().equals("")))
                    || (ismaterial && (tryno == null || tryno.trim().equals("")))) {
                continue;
            }

            /**
             * 获取正式的数据，查看有没有需要检验的节点，已经检验的节点结果合格和引入的状态
             * 再获取品类id和物料id
             */
            boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
            if(enableNewAccessFlow){
                Set<Long> nodeIdSet = new HashSet<>(16);
                // In the new flow, the checks that apply come from the aptitude's access nodes
                // instead of the issample/ismaterial flags. The aptitude's node entries give node
                // ids, and those nodes' bizobject values give the set of step types. These two
                // queries depend only on aptitudeId, so they yield the same set for every row.
                DynamicObjectCollection srm_aptitudeexam = QueryServiceHelper.query("srm_aptitudeexam", "id,entry_node,entry_node.accessnode",
                        new QFilter[]{new QFilter("id", "=", aptitudeId)});
                for(DynamicObject row : srm_aptitudeexam){
                    long nodeId = row.getLong("entry_node.accessnode");
                    nodeIdSet.add(nodeId);
                }

                DynamicObjectCollection srm_accessnode = QueryServiceHelper.query("srm_accessnode", "id,name,bizobject",
                        new QFilter[]{new QFilter("id", "in", nodeIdSet)});
                Set<String> nodeObjectSet = new HashSet<>(16);
                for(DynamicObject row : srm_accessnode){
                    String bizobject = row.getString("bizobject");
                    nodeObjectSet.add(bizobject);
                }
                // For example, when the node set contains srm_sampleexam but not srm_materialexam,
                // a row with testresult "2" is skipped, and tryresult is never examined.
                if(nodeObjectSet.contains("srm_sampleexam") && !testresult.equals("1")){
                    continue;
                }
                if(nodeObjectSet.contains("srm_materialexam") && !tryresult.equals("1")){
                    continue;
                }
                if (categorystatus == null || categorystatus.equals("")) {
                    continue;
                } else {
                    // Category type "A" files the row under materials; any other type files it
                    // under categories.
                    if (categorytype.equals("A")) {
                        String materialId = entryRow.getString("entryentity.material.id");
                        allMaterialIdSet.add(materialId);
                    } else {
                        allCategoryIdSet.add(categoryId);
                    }
                }
            }else{
                // In the old flow, the aptitude's issample and ismaterial flags decide which
                // result must equal "1".
                if ((issample && !testresult.equals("1")) || (ismaterial && !tryresult.equals("1"))) {
                    continue;
                }
                if (categorystatus == null || categorystatus.equals("")) {
                    continue;
                } else {
                    if (categorytype.equals("A")) {
                        String materialId = entryRow.getString("entryentity.material.id");
                        allMaterialIdSet.add(materialId);
                    } else {
                        allCategoryIdSet.add(categoryId);
                    }
                }
            }
        }
        Map<String, Set<String>> resMp = new HashMap<>();
        resMp.put("category", allCategoryIdSet);
        resMp.put("material", allMaterialIdSet);
        return resMp;
    }

    @Override
    protected boolean isCurBillStepCompleted(String billType, long billId) {
        // This step never reports the current bill as completed, whatever the bill type or id.
        return false;
    }
}
