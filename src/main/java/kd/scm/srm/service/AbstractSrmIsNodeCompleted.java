/*
 * Decides whether the current step of an aptitude application is finished by checking its
 * srm_aptitudeexam entry rows against the category and material ids that a subclass reports as
 * audited. Subclasses supply getAuditedObjId and isCurBillStepCompleted. isStepCompleted queries
 * the application's entries and returns false at the first required id that is not in the audited
 * sets. isStepCompletedWhenUnUseCategoryParam passes straight through to the subclass's bill-type
 * check.
 */
package kd.scm.srm.service;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 结点是否完结接口
 * 入参业务对象ID
 * 实现：若多条业务对象入参，所有业务对象结果都完结则为完结
 */
public abstract class AbstractSrmIsNodeCompleted {

    /**
     * isStepCompleted reads the returned map under the keys "category" and "material" and calls
     * contains on those sets directly.
     */
    protected abstract Map<String, Set<String>> getAuditedObjId(Long aptitudeId, String... billNo);
    
    /**
     * 判断当前申请单对象是否完结
     * 
     * @param aptitudeId 申请单ID
     * @param billNo 资质业务对象编号
     */
    public boolean isStepCompleted(Long aptitudeId, String... billNo) {
        Map<String, Set<String>> mp = getAuditedObjId(aptitudeId, billNo);
        DynamicObjectCollection aptitudeexamDyo = QueryServiceHelper.query("srm_aptitudeexam",
                "entryentity.categorytype,entryentity.category.id,entryentity.material.id",
                new QFilter[] {new QFilter("id", "=", aptitudeId)});
        Set<String> allCategoryIdSet = mp.get("category");
        Set<String> allMaterialIdSet = mp.get("material");
        for(DynamicObject entryRow : aptitudeexamDyo) {
            String categoryId = entryRow.getString("entryentity.category.id");
            String categorytype = entryRow.getString("entryentity.categorytype");
            // Rows of type "B" are checked by category id and rows of type "A" by material id; a
            // "B" row with category "5" passes when the audited category set holds "5".
            if ("B".equals(categorytype) && !allCategoryIdSet.contains(categoryId)) {
                return false;
            }
            // The material check runs only for rows that carry a material id.
            if (entryRow.getString("entryentity.material.id") != null) {
                String materialId = entryRow.getString("entryentity.material.id");
                if ("A".equals(categorytype) && !allMaterialIdSet.contains(materialId)) {
                    return false;
                }
            }
        }
        // Also true when the query returns no entry rows for the application.
        return true;
    }
    
	/**
	 * 判断当前单据类型结点是否完结
	 * @param billType 当前单据类型
	 * @param aptitudeId 申请单ID
	 * @return 业务对象是否为完结状态
	 */
	protected abstract boolean isCurBillStepCompleted(String billType, long aptitudeId);
	
	public boolean isStepCompletedWhenUnUseCategoryParam(String billType, long aptitudeId) {
		return isCurBillStepCompleted(billType, aptitudeId);
	}
}
