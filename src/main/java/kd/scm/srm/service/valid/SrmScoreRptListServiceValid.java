/*
 * Decides whether a batch of evaluation reports may go through a list operation, returning error
 * text in which an empty builder means the batch passed. valid loads the reports by id and runs up
 * to three checks in a fixed order: reports already in a workflow, a status check picked by the
 * operation key, then a same-plan check. It returns the first non-empty result. Each per-record
 * check adds one formatted message per failing report, followed by "\t\n".
 */
package kd.scm.srm.service.valid;

import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;

public class SrmScoreRptListServiceValid {
    public StringBuilder validbizInProcess(DynamicObjectCollection reportDy) {
        StringBuilder message = new StringBuilder(16);
        for (DynamicObject dynamicObject : reportDy) {
            // The report id is passed to the workflow helper as a string. A report already in a
            // workflow fails whatever its business status is.
            if (WorkflowServiceHelper.inProcess(dynamicObject.get("id").toString())) {
                String billno = dynamicObject.getString("billno");
                // The inner call loads the message template by its resource key. The outer call
                // fills %1 with the bill number.
                message.append(ResManager.loadResFormat(ResManager.loadKDString("评估报告 %1 已进入审批流程，请联系当前处理人完成审批。",
                        "SrmScoreRptListServiceValid_0", "scm-srm-mservice", new Object[0]),
                        "SrmScoreRptListServiceValid_0", "scm-srm-mservice", new Object[] {billno}));
                // The tab-newline separator keeps one message per failing report when several
                // reports fail.
                message.append("\t\n");
            }
        }
        // An empty collection gives an empty builder, so an empty batch passes this check.
        return message;
    }

    public DynamicObjectCollection queryScoreReportByIds(Object[] ids) {
        QFilter[] qFilters =
            new QFilter[] {new QFilter("id", "in", ids)};
        // Only these four fields are loaded, and every check reads only them. Ids that match no
        // record are simply missing from the result and add no error.
        return QueryServiceHelper.query("srm_scorerpt", "id,billno,bizstatus,taskbillid", qFilters);
    }
    /**
     * 校验业务状态是否是已评分
     */
    public StringBuilder validbizScoredStatus(DynamicObjectCollection reportDy) {
        StringBuilder message = new StringBuilder(16);
        for (DynamicObject dynamicObject : reportDy) {
            String bizstatus = dynamicObject.getString("bizstatus");
            String billno = dynamicObject.getString("billno");
            // equals is called on the enum value, so a null bizstatus counts as not scored and
            // adds a message.
            if (!(SrmScoreStatusEnum.SCORED.getValue().equals(bizstatus))) {
                message.append(ResManager
                        .loadResFormat(
                                ResManager.loadKDString("评估报告 %1 评估状态不是“已评分”。",
                                        "SrmScoreRptListServiceValid_5", "scm-srm-mservice", new Object[0]),
                                "SrmScoreRptListServiceValid_1", "scm-srm-mservice", new Object[] {billno}));
                message.append("\t\n");
            }
        }
        return message;
    }

    public StringBuilder validbizDirectApproveScoredStatus(DynamicObjectCollection reportDy) {
        StringBuilder message = new StringBuilder(16);
        for (DynamicObject dynamicObject : reportDy) {
            String bizstatus = dynamicObject.getString("bizstatus");
            String billno = dynamicObject.getString("billno");
            // A report passes if its status is either scored or trialed. For example, a batch with
            // one scored and one trialed report passes, while any other status adds that report's
            // message.
            if (!(SrmScoreStatusEnum.SCORED.getValue().equals(bizstatus) || SrmScoreStatusEnum.TRIALED.getValue()
                    .equals(bizstatus))) {
                message.append(ResManager
                        .loadResFormat(
                                ResManager.loadKDString("评估报告 %1 评估状态不是“已评分”或“已初审”",
                                        "SrmScoreRptListServiceValid_4", "scm-srm-mservice", new Object[0]),
                                "SrmScoreRptListServiceValid_4", "scm-srm-mservice", new Object[] {billno}));
                message.append("\t\n");
            }
        }
        return message;
    }

    /**
     * 校验业务状态是否是初审通过
     */
    public StringBuilder validbizIsTraledStatus(DynamicObjectCollection reportDy) {
        StringBuilder message = new StringBuilder(16);
        for (DynamicObject dynamicObject : reportDy) {
            String bizstatus = dynamicObject.getString("bizstatus");
            String billno = dynamicObject.getString("billno");
            // Only the trialed status passes here, so a scored report still fails before the
            // approve operation.
            if (!(SrmScoreStatusEnum.TRIALED.getValue().equals(bizstatus))) {
                message.append(ResManager
                        .loadResFormat(ResManager.loadKDString("评估报告“%1”评估状态不是“初审通过”。",
                                "SrmScoreRptListServiceValid_6", "scm-srm-mservice", new Object[0]), "SrmScoreRptListServiceValid_2",
                                "scm-srm-mservice", new Object[] {billno}));
                message.append("\t\n");
            }
        }
        return message;
    }

    // 评估计划是否同一个（批量操作时）
    public StringBuilder validTaskId(DynamicObjectCollection reportDy) {
        StringBuilder message = new StringBuilder(16);
        HashSet<Long> taskId = new HashSet<>();
        for (DynamicObject dynamicObject : reportDy) {
            // Duplicate plan ids collapse in the set, so only the number of distinct plans
            // matters.
            long taskbillid = dynamicObject.getLong("taskbillid");
            taskId.add(taskbillid);
        }
        // Plans 5, 5 and 7 give the set {5, 7} of size 2, which adds one message for the whole
        // batch. A batch from a single plan, or an empty batch, passes.
        if (taskId.size() > 1) {
            message.append(ResManager
                    .loadResFormat(ResManager.loadKDString("只能对来源于同一评估计划的报告进行批量操作",
                            "SrmScoreRptListServiceValid_3", "scm-srm-mservice", new Object[0]),
                            "SrmScoreRptListServiceValid_3", "scm-srm-mservice", new Object[0]));
        }
        return message;
    }

    public StringBuilder valid(Object[] billIds, final String opKey) {
        StringBuilder message = new StringBuilder(16);
        final DynamicObjectCollection reportDys = queryScoreReportByIds(billIds);
        // The workflow check runs first for every operation key, so its messages take precedence
        // over the status and plan errors.
        StringBuilder validbizInProcess = validbizInProcess(reportDys);
        if (validbizInProcess.length() > 0) {
            return validbizInProcess;
        }
        // 评审、审批、直接审批业务状态校验
        if ("tblreview".equals(opKey)) {
            StringBuilder validbizStatus = validbizScoredStatus(reportDys);
            if (validbizStatus.length() > 0) {
                return validbizStatus;
            }
        } else if ("tblapprove".equals(opKey)) {
            StringBuilder traledStatus = validbizIsTraledStatus(reportDys);
            if (traledStatus.length() > 0) {
                return traledStatus;
            }
        } else if ("directapprove".equals(opKey)){
            StringBuilder traledStatus = validbizDirectApproveScoredStatus(reportDys);
            if (traledStatus.length() > 0) {
                return traledStatus;
            }
        }
        //直接审批不校验是否同一个计划
        if(!"directapprove".equals(opKey)){
            StringBuilder validTaskId = validTaskId(reportDys);
            if (validTaskId.length() > 0) {
                return validTaskId;
            }
        }
        // Nothing is ever appended to message, so reaching here returns an empty builder, meaning
        // every check passed.
        return message;
    }

}
