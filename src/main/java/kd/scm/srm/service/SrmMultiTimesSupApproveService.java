/*
 * Checks the entry rows of one supplier-introduction bill (srm_supapprove) and removes the rows
 * that cannot take effect. isValidApproveRowData builds a per-row message text and two summary
 * flags without changing anything. deleteNotApproveRowEntryData applies the row tests to a loaded
 * bill, drops the failing rows and saves the bill. Both methods branch on
 * SrmCommonUtil.enableNewAccessFlow(). In the new flow a row is judged by the statuses of its
 * subentry access nodes; otherwise it is judged by the aptitude's issample/ismaterial flags
 * together with the row's sample and trial numbers and results. Each method reads the flag on its
 * own, so a caller that validates and then deletes relies on the flag not changing between the two
 * calls.
 */
package kd.scm.srm.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;

/**
 * @description : 多次供应商引入的数据行校验，删除不可引入的数据行，保留可有效引入的数据行
 */
public class SrmMultiTimesSupApproveService implements ISrmMultiTimesSupApproveService {

    /**
     * Returns a map with three entries: "less" is true when at least one row passed, "all" becomes
     * false as soon as any row fails, and "msgContent" holds the StringBuilder itself rather than
     * a String. For example, with two rows where one passes and the other has a node with status
     * "2", the result is less=true and all=false.
     */
    @Override
    public Map<String, Object> isValidApproveRowData(Long billId) {

        // less : 是否有可引入的数据
        // all : 是否所有数据都符合引入
        // msgContent : 校验结果信息
        Map<String, Object> resultMap = new HashMap<>();
        StringBuilder msgContent = new StringBuilder();
        // With no entry rows, neither flag is touched, so the result is less=false and all=true.
        boolean less = false;
        boolean all = true;

        boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
        if (enableNewAccessFlow) {
            StringBuilder sql = new StringBuilder();
            sql.append("id,entryentity.id,entryentity.categorytype,entryentity.category,entryentity.material,entryentity.categorystatus");
            sql.append(",subentryentity.id,subentryentity.accessnode,subentryentity.nodestatus");
            // load returns full objects, so entries and their subentry nodes are walked as nested
            // collections rather than as flattened query rows.
            DynamicObject[] selectedBillDyo = BusinessDataServiceHelper.load("srm_supapprove",
                    sql.toString(),
                    new QFilter[]{new QFilter("id", "=", billId)});
            for (DynamicObject entryData : selectedBillDyo) {
                for (DynamicObject rowData : entryData.getDynamicObjectCollection("entryentity")) {
                    boolean rowFlag = true;
                    String categorystatus = rowData.getString("categorystatus");
                    String categorytype = rowData.getString("categorytype");
                    // Each row's message starts with a label: the category name when categorytype
                    // is "B", and the material name for any other value. The status lines are then
                    // appended after that label.
                    if ("B".equals(categorytype)) { //品类
                        DynamicObject category = rowData.getDynamicObject("category");
                        String categoryName = category.getString("name");
                        msgContent.append(ResManager.loadResFormat("品类\"%1\"",
                                "SrmMultiTimesSupApproveService_10", "scm-srm-mservice", new Object[]{
                                        categoryName
                                }));
                    } else { //物料
                        DynamicObject material = rowData.getDynamicObject("material");
                        String materialName = material.getString("name");
                        msgContent.append(ResManager.loadResFormat("物料\"%1\"",
                                "SrmMultiTimesSupApproveService_11", "scm-srm-mservice", new Object[]{
                                        materialName
                                }));
                    }
                    // Every node is visited, so every failing node adds its own line. Status "2"
                    // is reported as not qualified, and any other value except "1" (null included)
                    // is reported as still needing completion.
                    for (DynamicObject subData : rowData.getDynamicObjectCollection("subentryentity")) {
                        String nodestatus = subData.getString("nodestatus");
                        DynamicObject accessnode = subData.getDynamicObject("accessnode");
                        String nodename = accessnode.getString("name");
                        if (!"1".equals(nodestatus)) {   //不对
                            if ("2".equals(nodestatus)) {
                                String message = ResManager.loadKDString("{0}不合格。",
                                        "SrmMultiTimesSupApproveService_0", "scm-srm-mservice", new Object[]{});
                                msgContent.append(MessageFormat.format(message, nodename)).append("\r\n");
                                rowFlag = false;
                            } else {
                                String message = ResManager.loadKDString("需要完成{0}。",
                                        "SrmMultiTimesSupApproveService_1", "scm-srm-mservice", new Object[]{});
                                msgContent.append(MessageFormat.format(message, nodename)).append("\r\n");
                                rowFlag = false;
                            }
                            continue;
                        }
                    }
                    // An empty introduction status fails the row whatever its nodes say. Only in
                    // the else branch does rowFlag decide between counting the row as passed and
                    // clearing all.
                    if (categorystatus == null || "".equals(categorystatus)) {
                        msgContent.append(ResManager.loadKDString("引入状态为空。",
                                "SrmMultiTimesSupApproveService_8", "scm-srm-mservice",
                                new Object[]{})).append("\r\n");
                        rowFlag = false;
                        all = false;
                    } else {
                        // A row that failed on a node gets only its node lines and no pass line,
                        // and clears all here instead of at the node check.
                        if (rowFlag) {
                            msgContent.append(ResManager.loadKDString("校验通过，可以生效。",
                                    "SrmMultiTimesSupApproveService_9",
                                    "scm-srm-mservice", new Object[]{})).append("\r\n");
                            less = true;
                        } else {
                            all = false;
                        }
                    }
                }
            }
        }else{
            // query returns flattened rows: one object per entry row, with the header fields
            // repeated on each, hence the dotted entryentity field names.
            StringBuilder sql = new StringBuilder();
            sql.append("biztype,entryentity.categorytype,entryentity.note,entryentity.seq,aptitudeno.issample,aptitudeno.ismaterial,entryentity.category.name");
            sql.append(",entryentity.material.name,entryentity.categorystatus,entryentity.sampleno,entryentity.testresult,entryentity.tryno,entryentity.tryresult");
            DynamicObjectCollection selectedBillDyo = QueryServiceHelper.query("srm_supapprove",
                    sql.toString(),
                    new QFilter[]{new QFilter("id", "=", billId)});

            // The aptitude flags are header values repeated on every flattened row, so the first
            // row is enough; this presumes the query returned at least one row.
            Boolean issample = selectedBillDyo.get(0).getBoolean("aptitudeno.issample");
            Boolean ismaterial = selectedBillDyo.get(0).getBoolean("aptitudeno.ismaterial");
            for (DynamicObject entryData : selectedBillDyo) {

                String categoryName = entryData.getString("entryentity.category.name");
                String categorystatus = entryData.getString("entryentity.categorystatus");
                String sampleno = entryData.getString("entryentity.sampleno");
                String tryno = entryData.getString("entryentity.tryno");
                String testresult = entryData.getString("entryentity.testresult");
                String tryresult = entryData.getString("entryentity.tryresult");
                String categorytype = entryData.getString("entryentity.categorytype");
                String materialName = entryData.getString("entryentity.material.name");

                if (categorytype.equals("B")) {
                    msgContent.append(ResManager.loadResFormat("品类\"%1\"",
                            "SrmMultiTimesSupApproveService_10", "scm-srm-mservice", new Object[]{
                                    categoryName
                            }));
                } else {
                    msgContent.append(ResManager.loadResFormat("物料\"%1\"",
                            "SrmMultiTimesSupApproveService_11", "scm-srm-mservice", new Object[]{
                                    materialName
                            }));
                }
                // The checks run in a fixed order: missing sample number, missing trial number,
                // sample result not "1", trial result not "1", empty introduction status. The
                // first one that fails appends its single message and the continue skips the rest,
                // so a row reports at most one problem. For example, with issample true and
                // sampleno "  ", the row reports only the missing sample confirmation and never
                // reaches its test result.
                if (issample && (sampleno == null || sampleno.trim().equals(""))) {
                    msgContent.append(ResManager.loadKDString("需要完成样品确认。",
                            "SrmMultiTimesSupApproveService_4", "scm-srm-mservice",
                            new Object[]{})).append("\r\n");
                    all = false;
                    continue;
                }
                if (ismaterial && (tryno == null || tryno.trim().equals(""))) {
                    msgContent.append(ResManager.loadKDString("需要完成物料试用。",
                            "SrmMultiTimesSupApproveService_5", "scm-srm-mservice",
                            new Object[]{})).append("\r\n");
                    all = false;
                    continue;
                }
                if (issample && !testresult.equals("1")) {
                    msgContent.append(ResManager.loadKDString("样品确认不合格。",
                            "SrmMultiTimesSupApproveService_6", "scm-srm-mservice",
                            new Object[]{})).append("\r\n");
                    all = false;
                    continue;
                }
                if (ismaterial && !tryresult.equals("1")) {
                    msgContent.append(ResManager.loadKDString("物料试用不合格。",
                            "SrmMultiTimesSupApproveService_7", "scm-srm-mservice",
                            new Object[]{})).append("\r\n");
                    all = false;
                    continue;
                }
                // A row reaching here has passed every aptitude check, so the introduction status
                // alone decides between failing it and counting it toward less.
                if (categorystatus == null || categorystatus.equals("")) {
                    msgContent.append(ResManager.loadKDString("引入状态为空。",
                            "SrmMultiTimesSupApproveService_8", "scm-srm-mservice",
                            new Object[]{})).append("\r\n");
                    all = false;
                } else {
                    msgContent.append(ResManager.loadKDString("校验通过，可以生效。",
                            "SrmMultiTimesSupApproveService_9",
                            "scm-srm-mservice", new Object[]{})).append("\r\n");
                    less = true;
                }
            }
        }

        resultMap.put("less", less);
        resultMap.put("all", all);
        resultMap.put("msgContent", msgContent);
        return resultMap;
    }

    /**
     * Loads the bill and collects the positions of the rows that fail the same kind of tests as
     * the validation. It then removes those rows and saves the bill; the save runs even when
     * nothing was removed.
     */
    @Override
    public void deleteNotApproveRowEntryData(Long billId) {

        StringBuilder sql = new StringBuilder();
        sql.append("biztype,entryentity,entryentity.note,entryentity.seq,aptitudeno,entryentity.category,entryentity.categorystatus");
        sql.append(",entryentity.sampleno,entryentity.testresult,entryentity.tryno,entryentity.tryresult");
        sql.append(",subentryentity.id,subentryentity.accessnode,subentryentity.nodestatus");
        DynamicObject selectedBillDyo = BusinessDataServiceHelper.loadSingle("srm_supapprove", sql.toString(),
                new QFilter[]{new QFilter("id", "=", billId)});
        DynamicObjectCollection entryentity = selectedBillDyo.getDynamicObjectCollection("entryentity");
        // The aptitude flags are read before the flow check, so the bill's aptitudeno must be set
        // in both flows.
        Boolean issample = selectedBillDyo.getDynamicObject("aptitudeno").getBoolean("issample");
        Boolean ismaterial = selectedBillDyo.getDynamicObject("aptitudeno").getBoolean("ismaterial");

        boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
        // index holds zero-based row positions to drop. Every path through the loop must advance i
        // exactly once per row, or later positions would point at the wrong rows.
        List<Integer> index = new ArrayList<>(16);
        int i = 0;
        for (DynamicObject entryData : entryentity) {
            if(enableNewAccessFlow){
                DynamicObjectCollection subentrys = entryData.getDynamicObjectCollection("subentryentity");
                // In the new flow only node statuses decide removal, and the introduction status
                // is not read. The break on the first node that is not "1" keeps a row from being
                // listed twice.
                for(DynamicObject node : subentrys){
                    String nodestatus = node.getString("nodestatus");
                    if (!"1".equals(nodestatus)) {   //不对
                        index.add(i);
                        break;
                    }
                }
                i++;
            }else{
                String categorystatus = entryData.getString("categorystatus");
                String sampleno = entryData.getString("sampleno");
                String tryno = entryData.getString("tryno");
                String testresult = entryData.getString("testresult");
                String tryresult = entryData.getString("tryresult");
                // The tests run in the same order as in the validation's old-flow branch. Each one
                // records the current position and advances i in a single step before skipping to
                // the next row.
                if (issample && (sampleno == null || sampleno.trim().equals(""))) {
                    index.add(i++);
                    continue;
                }
                if (ismaterial && (tryno == null || tryno.trim().equals(""))) {
                    index.add(i++);
                    continue;
                }
                if (issample && !testresult.equals("1")) {
                    index.add(i++);
                    continue;
                }
                if (ismaterial && !tryresult.equals("1")) {
                    index.add(i++);
                    continue;
                }
                // A row that passed every aptitude test is kept only when its introduction status
                // is non-empty.
                if (categorystatus != null && !categorystatus.equals("")) {
                    i++;
                } else {
                    index.add(i++);
                }
            }
        }
        if (index.size() > 0) {
            // Removing from the last position backwards keeps the pending positions valid. For
            // example, with three rows and index [0, 2], removing position 2 and then 0 drops the
            // right rows, whereas removing 0 first would shift the third row down to position 1.
            for (int j = entryentity.size() - 1; j >= 0; j--) {
                if (index.contains(j)) {
                    entryentity.remove(j);
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{selectedBillDyo});
    }
}
