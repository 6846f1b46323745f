/*
 * Applies the result returned by a review or approval popup to a batch of supplier score reports
 * (srm_scorerpt), then passes the affected review tasks on to SrmCommonUtil.setEvaPlanStatus. Both
 * methods follow the same path: load the selected reports by id, write the opinion, a grade, the
 * current user and the current time, set bizstatus and a result flag according to whether the
 * popup result is "reject", save every loaded report, and then update the task status once with
 * all collected task ids. The review method writes the suggestion, supgrade and trialresult
 * fields. The approval method writes auditopinion, auditgrade and auditresult.
 */
package kd.scm.srm.service.list;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmEvaPlanStatusEnum;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.SrmCommonUtil;

/**
 * 供应商评分报告-列表业务服务类
 *
 */
public class SrmScoreRptListService {

    /**
     * 根据复核弹窗返回值，处理复核数据
     *
     * @param returnData
     * @param primaryKeyValues
     */
    public void dealReviewReurnData(HashMap<String, Object> returnData, Object[] primaryKeyValues, boolean directapprove) {
        // Null or empty popup data, or null keys, makes the call do nothing. If the data is
        // present but the cfmOption or result key is missing, the toString calls throw a
        // NullPointerException.
        if (Objects.nonNull(returnData) && returnData.size() > 0 && Objects.nonNull(primaryKeyValues)) {
            String cfmOption = returnData.get("cfmOption").toString();
            String result = returnData.get("result").toString();

            DynamicObject[] reports = BusinessDataServiceHelper.load("srm_scorerpt",
                    "id,bizstatus,suggestion,calgrade,supgrade,reviewer,reviewdate,taskbillid,trialresult",
                    new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
            if (Objects.nonNull(reports) && reports.length > 0) {
                // A set is used so that reports sharing one task bill add that task id only once.
                HashSet<Long> taskIds = new HashSet<>(1);
                for (DynamicObject report : reports) {
                    String bizstatus = report.getString("bizstatus");
                    // Without directapprove, every loaded report takes the popup values. With
                    // directapprove, only reports in bizstatus "D" are changed. Other reports are
                    // still passed to update below, but their task ids are not collected.
                    if ((!directapprove) || "D".equals(bizstatus)) {// 是否获取弹窗修改值
                        report.set("suggestion", cfmOption);//复核意见
                        if (directapprove) {
                            long calgradeId = report.getLong("calgrade.id");
                            report.set("supgrade", calgradeId);//采纳后评分等级等于建议评分等级
                        } else {
                            // The popup's supgrade is read only on this path, so a direct call
                            // needs no supgrade key. A non-numeric value throws
                            // NumberFormatException before anything is saved.
                            Long supgrade = Long.parseLong(returnData.get("supgrade").toString());
                            report.set("supgrade", supgrade);//复核后评分等级
                        }
                        report.set("reviewer", Long.parseLong(RequestContext.get().getUserId()));//复核评审人
                        report.set("reviewdate", TimeServiceHelper.now());//复核日期
                        // Any result other than "reject" is treated as a pass.
                        if ("reject".equals(result)) {
                            report.set("bizstatus", SrmScoreStatusEnum.UNTRIALED.getValue());//退回评分报告单据状态
                            report.set("trialresult", "C");//打回
                        } else {
                            report.set("bizstatus", SrmScoreStatusEnum.TRIALED.getValue());//已复核评分报告单据状态
                            report.set("trialresult", "B");//通过
                        }
                        taskIds.add(report.getLong("taskbillid"));
                    }
                }
                // This runs even when no report passed the status check. In that case nothing was
                // changed and the task update below is skipped.
                SaveServiceHelper.update(reports);
                //更新评审任务供应商评审状态
                if (taskIds.size() > 0) {
                    SrmCommonUtil.setEvaPlanStatus(taskIds, SrmEvaPlanStatusEnum.TRIALED.getValue(), SrmScoreStatusEnum.TRIALED.getValue(), SrmScoreStatusEnum.UNTRIALED.getValue());
                }
            }
        }
    }

    /**
     *  根据审批弹窗返回值，处理审批数据
     * @param returnData
     * @param primaryKeyValues
     */
    public void dealApproveReurnData(HashMap<String, Object> returnData, Object[] primaryKeyValues, boolean directapprove) {
        if (Objects.nonNull(returnData) && returnData.size() > 0 && Objects.nonNull(primaryKeyValues)) {
            String cfmOption = returnData.get("cfmOption").toString();
            String result = returnData.get("result").toString();

            DynamicObject[] reports = BusinessDataServiceHelper.load("srm_scorerpt",
                    "id,bizstatus,auditopinion,calgrade,supgrade,auditgrade,approver,approvedate,taskbillid,auditresult",
                    new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
            if (Objects.nonNull(reports) && reports.length > 0) {
                HashSet<Long> taskIds = new HashSet<>(1);
                for (DynamicObject report : reports) {
                    // Unlike the review method, approval writes the opinion and updates every
                    // loaded report, whatever its status.
                    report.set("auditopinion", cfmOption);//审批意见
                    String bizstatus = report.getString("bizstatus");
                    // The grade source is chosen by status. With directapprove and bizstatus "D"
                    // or "F", auditgrade takes calgrade. With directapprove and "E", it takes the
                    // reviewed supgrade; for example, a report whose supgrade id is 5 gets
                    // auditgrade 5. Every other case, including a direct call on any other status,
                    // reads supgrade from the popup data.
                    if (directapprove && ("D".equals(bizstatus) || "F".equals(bizstatus))) {
                        long calgradeId = report.getLong("calgrade.id");
                        report.set("auditgrade", calgradeId);//采纳后评分等级等于建议评分等级
                    } else if (directapprove && "E".equals(bizstatus)) {
                        long supgradeId = report.getLong("supgrade.id");
                        report.set("auditgrade", supgradeId);//采纳后评分等级等于复核后评分等级
                    } else {
                        Long supgrade = Long.parseLong(returnData.get("supgrade").toString());
                        report.set("auditgrade", supgrade);//审批后评分等级
                    }
                    report.set("approver", Long.parseLong(RequestContext.get().getUserId()));//评分审批人
                    report.set("approvedate", TimeServiceHelper.now());//审批日期
                    if ("reject".equals(result)) {
                        report.set("bizstatus", SrmScoreStatusEnum.UNAPPROVED.getValue());//退回评分报告单据状态
                        report.set("auditresult", "C");//打回
                    } else {
                        report.set("bizstatus", SrmScoreStatusEnum.APPROVED.getValue());//已审批评分报告单据状态
                        report.set("auditresult", "B");//通过
                    }
                    taskIds.add(report.getLong("taskbillid"));
                }
                SaveServiceHelper.update(reports);
                //更新评审任务供应商评审状态
                if (taskIds.size() > 0) {
                    SrmCommonUtil.setEvaPlanStatus(taskIds, SrmEvaPlanStatusEnum.APPROVED.getValue(), SrmScoreStatusEnum.APPROVED.getValue(), SrmScoreStatusEnum.UNAPPROVED.getValue());
                }
            }
        }
    }
}
