/*
 * Derives an evaluation plan's status from its score records. setEndEvaPlanStatus loads the plans
 * from srm_evaplan, falling back to srm_evaplan_batch when none are found there. For each plan it
 * queries the srm_score rows linked by taskbillid and asks getStatus for a status, then saves all
 * loaded plans in one update, but only if at least one changed. getStatus groups the scores by
 * bizstatus. A single distinct value maps to ENDED only when that value is ENDED, and two distinct
 * values map through getEvaPlanStatus. Any other case yields null and leaves the plan as it is.
 */
package kd.scm.srm.service;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmEvaPlanStatusEnum;
import kd.scm.common.enums.SrmScoreStatusEnum;

/**
 * 评估任务结束操作
 */
public class SrmScoreEndOpService {

    public void setEndEvaPlanStatus(Set<Long> billIds) {
        QFilter qFilter = new QFilter("id", "in",billIds);
        DynamicObject[] taskObjs = BusinessDataServiceHelper.load("srm_evaplan", "id,bizstatus", new QFilter[]{qFilter});
        // The batch type is tried only when the first type returned nothing, so when some ids
        // match srm_evaplan, only those plans are handled.
        if ((taskObjs == null) || (taskObjs.length == 0)){
            taskObjs = BusinessDataServiceHelper.load("srm_evaplan_batch", "id,bizstatus", new QFilter[]{qFilter});
        }
        if((taskObjs == null) || (taskObjs.length == 0)){
            return;
        }

        /** 标记评估任务状态是否改变 **/
        Boolean isChange = false;
        for (DynamicObject taskObj : taskObjs) {
            long taskbillId = taskObj.getLong("id");
            qFilter = new QFilter("taskbillid", "=", taskbillId);
            DynamicObjectCollection scoreObjs = QueryServiceHelper.query("srm_score", "bizstatus", new QFilter[]{qFilter});
            // A plan with no score rows keeps its status.
            if ((scoreObjs == null) || (scoreObjs.size() == 0)) {
                continue;
            }

            String status = getStatus(scoreObjs);
            // A null status, or one equal to the current bizstatus, leaves the plan untouched and
            // does not count as a change.
            if(Objects.nonNull(status) && !status.equals(taskObj.getString("bizstatus"))){
                taskObj.set("bizstatus", status);
                isChange = true;
            }
        }
        if(isChange){
            // The update writes every loaded plan, including the unchanged ones.
            SaveServiceHelper.update(taskObjs);
        }
    }


    public String getStatus(DynamicObjectCollection scoreObjs){
        String status = null;

        Map<String, List<DynamicObject>> groupStatus = scoreObjs.stream().collect(Collectors.groupingBy(x -> x.getString("bizstatus")));
        if(Objects.isNull(groupStatus) || groupStatus.size() == 0){
            return status;
        }
        // Examples: scores {ENDED, ENDED} form one group and give ENDED; {ENDED, TRIALED} form two
        // groups and give TRIALED; three or more distinct statuses give null.
        if(groupStatus.size() == 1){
            status = getEndStatus(groupStatus);
        }else if(groupStatus.size() == 2){
            status = getEvaPlanStatus(groupStatus);
        }
        return status;
    }

    private String getEndStatus(Map<String, List<DynamicObject>> groupStatus) {
        String status = null;
        Set<String> keySet = groupStatus.keySet();
        for(String s: keySet){
            if(s.equals(SrmScoreStatusEnum.ENDED.getValue())){
                status =SrmEvaPlanStatusEnum.ENDED.getValue();
            }
        }
        return status;
    }

    /**
     * 获取评估任务状态
     */
    private String getEvaPlanStatus(Map<String, List<DynamicObject>> groupStatus) {
        String status = null;
        Set<String> keySet = groupStatus.keySet();
        // Both groups count only when one of them is ENDED. With two keys, the loop looks at the
        // other key: TRIALED or UNTRIALED maps to the plan's TRIALED, APPROVED or UNAPPROVED maps
        // to APPROVED, and anything else leaves null.
        if(keySet.contains(SrmScoreStatusEnum.ENDED.getValue())) {
            for (String key : keySet) {
                /** 结束;试用 **/
                if (key.equals(SrmScoreStatusEnum.TRIALED.getValue()) || key.equals(SrmScoreStatusEnum.UNTRIALED.getValue())) {
                    status = SrmEvaPlanStatusEnum.TRIALED.getValue();
                    break;
                } else if (key.equals(SrmScoreStatusEnum.APPROVED.getValue()) || key.equals(SrmScoreStatusEnum.UNAPPROVED.getValue())) {
                    status = SrmEvaPlanStatusEnum.APPROVED.getValue();
                    break;
                }
            }
        }
        return status;
    }
}
