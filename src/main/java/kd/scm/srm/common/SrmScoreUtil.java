package kd.scm.srm.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmEvaPlanStatusEnum;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.SrmCommonUtil;

/**
 * Status of score tasks (srm_score) and their plans after scoring. The score details of a task are
 * the srm_score_detail rows whose ids are the ids of the task's entry.subentry rows.
 */
public class SrmScoreUtil {

    /**
     * A task becomes scored when every one of its score details is scored.
     */
    public static void setScoreStatus(Set<Long> scoreIds) {
        DynamicObject[] scores = BusinessDataServiceHelper.load("srm_score", "id,bizstatus,entry.subentry.id",
                new QFilter[]{new QFilter("id", "in", scoreIds)});
        List<DynamicObject> scored = new ArrayList<>(scores.length);
        for (DynamicObject score : scores) {
            Set<Long> detailIds = new HashSet<>();
            for (DynamicObject entry : score.getDynamicObjectCollection("entry")) {
                for (DynamicObject sub : entry.getDynamicObjectCollection("subentry")) {
                    detailIds.add(sub.getLong("id"));
                }
            }
            QFilter filter = new QFilter("id", "in", detailIds).and("scorerscored", "=", true);
            if (!detailIds.isEmpty() && QueryServiceHelper.query("srm_score_detail", "id", filter.toArray()).size() == detailIds.size()) {
                score.set("bizstatus", SrmScoreStatusEnum.SCORED.getValue());
                scored.add(score);
            }
        }
        if (!scored.isEmpty()) {
            SaveServiceHelper.save(scored.toArray(new DynamicObject[0]));
        }
    }

    /**
     * A plan becomes scored when all its score tasks are scored.
     */
    public static void setEvaplanStatus(Set<Long> planIds) {
        SrmCommonUtil.setEvaPlanStatus("srm_score", planIds, SrmEvaPlanStatusEnum.SCORED.getValue(),
                SrmScoreStatusEnum.SCORED.getValue());
    }
}
