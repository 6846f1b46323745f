/*
 * Keeps the access-node steps of qualification exams (srm_aptitudeexam) and supplier approvals
 * (srm_supapprove) in step with the downstream bills of a given type that point back to an exam
 * through their aptitudeno field. pushBill creates downstream bills through BOTP for exams that
 * have none yet, clears the modifier on each created bill, and copies each new bill's billdate
 * into the exam's matching node entry. setSupapproveNodeStatus and setNodeBillnoAndStatus work out
 * a status per exam with getNodeEntryStatusMap and write it, together with a bill number, into the
 * node subentries of open supplier approvals. That map is keyed by the exam id as text and by the
 * id plus "_billno", and the protected hooks let a subclass change the fields loaded and the
 * finished rule.
 */
package kd.scm.srm.service.nodeflow;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.BOTPUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.constant.SrmConstant;
import kd.sdk.scm.srm.extpoint.ISrmAccessNodeService;

public class SrmAccessNodeService implements ISrmAccessNodeService {

    /**
     * The logger is created for the runtime class, so a subclass logs under its own name.
     */
    protected Log log = LogFactory.getLog(this.getClass());

    /**
     * An empty or null list returns null without loading anything. Otherwise the result of the
     * protected overload is returned, and the overload shown here always returns null.
     */
    public String pushBill(String objectnumber, List<DynamicObject> aptitudeObjs) {
        log.info("资质审查单开始下推下游单据(单据标识:" + objectnumber + ")");
        String message = null;
        if (aptitudeObjs != null && !aptitudeObjs.isEmpty()) {
            Map<Long, DynamicObject> pushAptitudeMap = new HashMap<>(aptitudeObjs.size());
            message = this.pushBill(objectnumber, aptitudeObjs, pushAptitudeMap);
        }
        return message;
    }

    /**
     * Only node entries whose access node's bizobject_id equals objectnumber are changed. finished
     * stores "1", otherwise a single space. A null billdate leaves the stored date as it is. The
     * method returns null when the exam does not exist or the save succeeds, and the save message
     * otherwise.
     */
    public String setAptitudeNodeStatus(String objectnumber, Long aptitudeId, boolean finished, Date billdate) {
        DynamicObject aptitudeObj = BusinessDataServiceHelper.loadSingle(aptitudeId, "srm_aptitudeexam");
        if (aptitudeObj != null) {
            DynamicObjectCollection dynList = aptitudeObj.getDynamicObjectCollection(SrmConstant.ENTRY_NODE);
            for (DynamicObject dyn : dynList) {
                DynamicObject accessnode = dyn.getDynamicObject("accessnode");
                String number = accessnode.getString("bizobject_id");
                if (objectnumber.equals(number)) {
                    if (finished) {
                        dyn.set("nodestatus", "1");
                    } else {
                        dyn.set("nodestatus", " ");
                    }
                    if (billdate != null) {
                        dyn.set("nodebilldate", billdate);
                    }
                }
            }
            Map<String, Object> resultMap = SrmCommonUtil.saveDynamicObject("srm_aptitudeexam", aptitudeObj);
            if (!(Boolean) resultMap.get("succed")) {
                return (String) resultMap.get("message");
            }
        }
        return null;
    }

    /**
     * objects are downstream bills of type objectnumber. Building the status map also fills
     * aptitudeIds, and those ids then select the supplier approvals to update.
     */
    public String setSupapproveNodeStatus(String objectnumber, DynamicObject[] objects, boolean isAudit) {
        Set<Long> aptitudeIds = new HashSet<>(objects.length);
        Map<String, String> aptitudeStatusMap = this.getNodeEntryStatusMap(objectnumber, objects, aptitudeIds, isAudit);
        if (aptitudeStatusMap != null && !aptitudeStatusMap.isEmpty()) {
            DynamicObject[] supapproves = this.getSupapproves(aptitudeIds);
            for (DynamicObject supapprove : supapproves) {
                DynamicObject aptitude = supapprove.getDynamicObject("aptitudeno");
                // The id is read as text because the status map is keyed by the exam id string.
                String aptitudeId = aptitude.getString("id");
                DynamicObjectCollection spentrys = supapprove.getDynamicObjectCollection("entryentity");
                for (DynamicObject spentry : spentrys) {
                    DynamicObjectCollection nodeentry = spentry.getDynamicObjectCollection("subentryentity");
                    for (DynamicObject entry : nodeentry) {
                        DynamicObject accessnode = entry.getDynamicObject("accessnode");
                        String biznumber = accessnode.getString("bizobject_id");
                        if (objectnumber.equals(biznumber)) {
                            String nodestatus = aptitudeStatusMap.get(aptitudeId);
                            this.setSupapproveNodeStatus(entry, nodestatus, aptitudeStatusMap.get(aptitudeId + "_billno"));
                            // An unfinished status is worked out again from every downstream bill
                            // of that exam, not only the bills passed in. For example, if one bill
                            // is unaudited while another bill for the same exam is still audited,
                            // the entry goes back to "1".
                            if (!"1".equals(nodestatus)) {
                                this.setNodeBillnoAndStatus(objectnumber, aptitude.getLong("id"), entry, spentry);
                            }
                        }
                    }
                }
            }
            SaveServiceHelper.save(supapproves);
        }
        return null;
    }

    /**
     * Status "0" blanks the bill number with a single space. Any other status writes the bill
     * number only when it is not blank, so an existing number is kept.
     */
    protected void setSupapproveNodeStatus(DynamicObject nodeentry, String nodestatus, String nodebillno) {
        nodeentry.set("nodestatus", nodestatus);//本环节状态
        if ("0".equals(nodestatus)) {
            nodeentry.set("nodebillno", " ");
        } else if (StringUtils.isNotBlank(nodebillno)) {
            nodeentry.set("nodebillno", nodebillno);
        }
    }

    /**
     * A non-null message means the exam is not audited or has no unfinished node for this object,
     * so the caller should stop.
     */
    public String verifyAptitudeNo(String objectnumber, Long aptitudeId) {
        DynamicObject aptitude = this.getAptitudeexam(objectnumber, aptitudeId);
        if (aptitude == null) {
            return ResManager.loadKDString("该资审单号本环节已处理完毕，不需要再处理。", "SrmAccessNodeService_0", "scm-srm-mservice", new Object[0]);
        }
        return null;
    }

    @Override
    public void setNodeBillnoAndStatus(String objectnumber, Long aptitudeId, DynamicObject target, DynamicObject approveentry) {
        QFilter qFilter = new QFilter("aptitudeno", "=", aptitudeId);
        // Loads every downstream bill of this type that points at the exam, using the fields the
        // overridable select hook names.
        DynamicObject[] currentNodeObjects = BusinessDataServiceHelper.load(objectnumber, this.getNodeBillnoAndStatusSql(), qFilter.toArray());
        if (currentNodeObjects != null && currentNodeObjects.length > 0) {
            List<DynamicObject> auditList = new ArrayList<>(currentNodeObjects.length);
            List<DynamicObject> unauditList = new ArrayList<>(currentNodeObjects.length);
            for (DynamicObject temp : currentNodeObjects) {
                String auditstatus = temp.getString("auditstatus");
                // Bills with auditstatus "C" are counted as audited for the status lookup.
                if ("C".equals(auditstatus)) {
                    auditList.add(temp);
                } else {
                    unauditList.add(temp);
                }
            }

            Map<String, String> aptitudeStatusMap = new HashMap<>(currentNodeObjects.length);
            // Audited bills take precedence. The unaudited bills are looked at only when none is
            // audited, and they always give status "0".
            if (!auditList.isEmpty()) {
                Map<String, String> auditStatusMap = this.getNodeEntryStatusMap(objectnumber, auditList.toArray(new DynamicObject[auditList.size()]), null, true);
                aptitudeStatusMap.putAll(auditStatusMap);
            } else if (!unauditList.isEmpty()) {
                Map<String, String> auditStatusMap = this.getNodeEntryStatusMap(objectnumber, unauditList.toArray(new DynamicObject[unauditList.size()]), null, false);
                aptitudeStatusMap.putAll(auditStatusMap);
            }
            if (!aptitudeStatusMap.isEmpty()) {
                this.setSupapproveNodeStatus(target, aptitudeStatusMap.get(aptitudeId.toString()), aptitudeStatusMap.get(aptitudeId + "_billno"));
            }
        } else {
            // When no downstream bill exists, the node is set to "0" and its bill number is
            // cleared.
            this.setSupapproveNodeStatus(target, "0", null);
        }
    }

    protected String getNodeBillnoAndStatusSql() {
        return "id,billno,aptitudeno,auditstatus";
    }

    /**
     * The base rule counts any audited bill as finished. A subclass can override this to decide
     * per bill.
     */
    protected String getNodeBillnoAndStatus(DynamicObject entry) {
        return "1";
    }

    protected Map<String, String> getNodeEntryStatusMap(String objectnumber, DynamicObject[] currentNodeObjects, Set<Long> aptitudeIds, boolean isAudit) {
        // Each bill can add two keys, its status and its bill number, so the map is sized at twice
        // the bill count.
        Map<String, String> aptitudeStatusMap = new HashMap<>(currentNodeObjects == null ? 2 : currentNodeObjects.length * 2);

        if (currentNodeObjects != null && currentNodeObjects.length > 0) {
            for (DynamicObject object : currentNodeObjects) {
                String billno = object.getString("billno");

                DynamicObject dynamicObject = object.getDynamicObject("aptitudeno");
                // Bills without a linked exam are skipped entirely and add nothing to aptitudeIds.
                if (dynamicObject != null) {
                    Long aptitudeId = dynamicObject.getLong("id");

                    if (aptitudeIds != null) {
                        aptitudeIds.add(aptitudeId);
                    }

                    // When isAudit is false, every bill reports "0".
                    String finished = "0";

                    if (isAudit) {
                        finished = this.getNodeBillnoAndStatus(object);
                    }

                    String aptitudeIdStr = aptitudeId.toString();
                    String tempSatus = aptitudeStatusMap.get(aptitudeIdStr);
                    // Once an exam has "1", later bills for the same exam cannot overwrite it. For
                    // example, bills B1 "1" and then B2 "0" for exam 7 leave "7" as "1". The
                    // "_billno" entry, however, keeps the number of the last bill in array order.
                    if (tempSatus == null || !"1".equals(tempSatus)) {
                        aptitudeStatusMap.put(aptitudeIdStr, finished);
                    }

                    aptitudeStatusMap.put(aptitudeId + "_billno", billno);
                }
            }
        }

        return aptitudeStatusMap;
    }

    /**
     * Runs only when the push reports success. It reloads the created bill by the returned
     * "billid", sets modifier_id to 0 and modifytime to null, and saves it.
     */
    private void setModifierNull(String billType, Map<String, Object> resultMap) {
        Boolean succed = (Boolean) resultMap.get("succed");
        if (succed) {
            DynamicObject botpobj = BusinessDataServiceHelper.loadSingle(billType, "id,modifier,modifytime", new QFilter[]{new QFilter("id", "=", Long.parseLong(resultMap.get("billid").toString()))});
            if (botpobj != null) {
                botpobj.set("modifier_id", 0L);
                botpobj.set("modifytime", null);
                SaveServiceHelper.save(new DynamicObject[]{botpobj});
            }
        }
    }

    /**
     * Returns an exam only if four things hold: it has this id, it is audited, it has a node entry
     * for this object type, and it has a node status other than "1".
     */
    protected DynamicObject getAptitudeexam(String objectnumber, Long aptitudeId) {
        QFilter qFilter = new QFilter("id", "=", aptitudeId);
        qFilter.and(SrmConstant.ENTRY_NODE + ".accessnode.bizobject", "=", objectnumber);
        qFilter.and("auditstatus", "=", BillStatusEnum.AUDIT.getVal());
        qFilter.and(SrmConstant.ENTRY_NODE + ".nodestatus", "!=", "1");
        return BusinessDataServiceHelper.loadSingle("srm_aptitudeexam", "id,entry_node.accessnode,entry_node.nodestatus", qFilter.toArray());
    }

    protected String pushBill(String objectnumber, List<DynamicObject> aptitudeObjs, Map<Long, DynamicObject> pushAptitudeMap) {
        StringBuilder sb = new StringBuilder();
        log.info("资质评审单审核通过，开始下推下游单据(目标单据标识:" + objectnumber + ")");
        Set<Long> idSet = new HashSet<>(aptitudeObjs.size());
        for (DynamicObject aptitudeObj : aptitudeObjs) {
            Long id = aptitudeObj.getLong("id");
            idSet.add(id);
            // The map lets the push loop below reuse the exam objects that were passed in, without
            // reloading them.
            pushAptitudeMap.put(id, aptitudeObj);
        }

        if (!idSet.isEmpty()) {
            QFilter qFilter1 = new QFilter("aptitudeno", "in", idSet);
            // Finds exams that already have a downstream bill of this type. For example, with
            // exams 1, 2 and 3, where 2 already has a bill, only 1 and 3 are pushed.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(objectnumber, "id,aptitudeno", qFilter1.toArray());

            Set<Long> existSet = new HashSet<>(dynamicObjects.length);
            for (int i = 0; i < dynamicObjects.length; i++) {
                DynamicObject temp = dynamicObjects[i].getDynamicObject("aptitudeno");
                existSet.add(temp.getLong("id"));
            }

            //过滤掉已存在的数据
            idSet.removeAll(existSet);

            if (!idSet.isEmpty()) {
                idSet.forEach(t -> {
                    DynamicObject aptitudeObj = pushAptitudeMap.get(t);
                    if (aptitudeObj != null) {
                        sb.append("aptitude_id:").append(t).append(';');
                        sb.append("targer bill number：").append(objectnumber).append(';');
                        // Each push result is appended to the log text. Failures are not returned
                        // to the caller; they only appear in the log written at the end.
                        Map<String, Object> resultMap = BOTPUtil.pushBill("srm_aptitudeexam", objectnumber, aptitudeObj, null);
                        sb.append("result:").append(resultMap);
                        this.setModifierNull(objectnumber, resultMap);
                    }
                });
                // This is called with every remaining id, including any whose push failed. Because
                // it queries the bills that actually exist, only exams that have a bill get a
                // date.
                this.setAptitudeNodeInfo(objectnumber, idSet);
            }
        }
        log.info(sb.toString());
        return null;
    }

    protected void setAptitudeNodeInfo(String objectnumber, Set<Long> pushAptitudeIds) {
        QFilter qFilter2 = new QFilter("aptitudeno", "in", pushAptitudeIds);
        // The query returns flat rows, so aptitudeno is read directly as the exam id. If an exam
        // has several bills, the last row read decides the date.
        DynamicObjectCollection dynamicObjects1 = QueryServiceHelper.query(objectnumber, "id,aptitudeno,billdate", qFilter2.toArray());
        Map<Long, DynamicObject> nodeMap = new HashMap<>(dynamicObjects1.size());
        for (DynamicObject temp : dynamicObjects1) {
            Long aptitudeId = temp.getLong("aptitudeno");
            nodeMap.put(aptitudeId, temp);
        }

        if (!nodeMap.isEmpty()) {
            QFilter qFilter3 = new QFilter("id", "in", pushAptitudeIds);
            String selectedFiled = "id,entry_node,entry_node.id,entry_node.nodebilldate,entry_node.accessnode";
            DynamicObject[] aptitudeObjects = BusinessDataServiceHelper.load("srm_aptitudeexam", selectedFiled, qFilter3.toArray());
            for (DynamicObject aptitude : aptitudeObjects) {
                Long aptitudeId = aptitude.getLong("id");
                DynamicObject temp = nodeMap.get(aptitudeId);
                if (temp != null) {
                    DynamicObjectCollection ertrys = aptitude.getDynamicObjectCollection(SrmConstant.ENTRY_NODE);
                    ertrys.forEach(t -> {
                        DynamicObject accessnode = t.getDynamicObject(SrmConstant.ACCESS_NODE);
                        String number = accessnode.getString("bizobject_id");
                        if (objectnumber.equals(number)) {
                            // Only node entries for this object type receive the downstream bill's
                            // date.
                            t.set("nodebilldate", temp.getDate("billdate"));
                        }
                    });
                }
            }

            SaveServiceHelper.save(aptitudeObjects);
        }
    }

    protected DynamicObject[] getSupapproves(Set<Long> aptitudeIds) {
        QFilter qFilter = new QFilter("aptitudeno", "in", aptitudeIds);
        List<String> billStatusList = new ArrayList<>();
        billStatusList.add(BillStatusEnum.SAVE.getVal());
        billStatusList.add(BillStatusEnum.SUBMIT.getVal());
        qFilter.and("billstatus", "in", billStatusList);
        List<Long> approvePkIds = new ArrayList<>();
        // Selects approvals in SAVE or SUBMIT status by id first. A full load by primary key then
        // brings in the entry and subentry collections that the caller edits.
        DynamicObjectCollection dynList = QueryServiceHelper.query("srm_supapprove", "id", qFilter.toArray());
        dynList.forEach(row -> approvePkIds.add(row.getLong("id")));
        return BusinessDataServiceHelper.load(approvePkIds.toArray(), EntityMetadataCache.getDataEntityType("srm_supapprove"));
    }

}
