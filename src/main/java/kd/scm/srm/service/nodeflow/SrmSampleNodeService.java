/*
 * Derives access-node statuses from sample bills, reading the pass flag testresult from each entry
 * row rather than from the bill header. The batch update and the getNodeStatus lookup are
 * inherited from the material service. Because getNodeEntryStatusMap is overridden here, those
 * inherited methods build their map from testresult through dynamic dispatch.
 * setNodeBillnoAndStatus recomputes a single node row from every sample bill of one aptitude and
 * prefers audited bills over unaudited ones.
 */
package kd.scm.srm.service.nodeflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.SrmSupplierStatusEnum;

public class SrmSampleNodeService extends SrmMaterialNodeService {

    /**
     * Bills with auditstatus "C" decide the status, and the other bills are used only when none is
     * audited. An aptitude with no sample bills gives target status "0" and no bill number.
     */
    @Override
    public void setNodeBillnoAndStatus(String objectnumber, Long aptitudeId, DynamicObject target, DynamicObject approveentry) {
        QFilter qFilter = new QFilter("aptitudeno", "=", aptitudeId);
        DynamicObject[] currentNodeObjects =
            BusinessDataServiceHelper.load(objectnumber, "id,billno,aptitudeno,auditstatus", qFilter.toArray());

        if (currentNodeObjects != null && currentNodeObjects.length > 0) {
            List<DynamicObject> auditList = new ArrayList<DynamicObject>(currentNodeObjects.length);
            List<DynamicObject> unauditList = new ArrayList<DynamicObject>(currentNodeObjects.length);
            for (DynamicObject temp : currentNodeObjects) {
                String auditstatus = temp.getString("auditstatus");
                if ("C".equals(auditstatus)) {
                    auditList.add(temp);
                } else {
                    unauditList.add(temp);
                }
            }
            Map<String, String> nodeEntryStatusMap = new HashMap<String, String>(currentNodeObjects.length);
            // Only one branch runs, so audited and unaudited results are never merged into one
            // map.
            if (!auditList.isEmpty()) {
                Set<Long> aptitudeIds = new HashSet<>(1);
                Map<String, String> auditStatusMap = getNodeEntryStatusMap(objectnumber,
                    auditList.toArray(new DynamicObject[auditList.size()]), aptitudeIds, true);
                nodeEntryStatusMap.putAll(auditStatusMap);
            } else if (!unauditList.isEmpty()) {
                Set<Long> aptitudeIds = new HashSet<>(1);
                Map<String, String> auditStatusMap = getNodeEntryStatusMap(objectnumber,
                    unauditList.toArray(new DynamicObject[unauditList.size()]), aptitudeIds, false);
                nodeEntryStatusMap.putAll(auditStatusMap);
            }
            // An empty map or an approveentry without a category leaves target untouched.
            if (!nodeEntryStatusMap.isEmpty()) {
                DynamicObject category = approveentry.getDynamicObject("category");
                if (category != null) {
                    String categoryId = category.getString("id");
                    String statusKey = aptitudeId + "_" + categoryId;
                    String billno = nodeEntryStatusMap.get(statusKey + "_billno");
                    String nodestatus = getNodeStatus(statusKey, approveentry, nodeEntryStatusMap);
                    // An unknown key falls back to "0", e.g. a material that appears on no audited
                    // bill.
                    if (nodestatus == null) {
                        nodestatus = "0";
                    }
                    setSupapproveNodeStatus(target, nodestatus, billno);
                }
            }
        } else {
            setSupapproveNodeStatus(target, "0", null);
        }
    }

    /**
     * 获取当前id下面的审批情况
     */
    @Override
    protected Map<String, String> getNodeEntryStatusMap(String objectnumber, DynamicObject[] currentFlowNodes, Set<Long> aptitudeIds, boolean isAudit) {
        // Keys are "<aptitude>_<category>", "<aptitude>_<category>_<material>" and
        // "<aptitude>_<category>_billno". aptitudeIds is read for the query and then refilled with
        // the aptitudes that returned rows. The capacity is only a starting size, and the map
        // grows as rows add keys.
        Map<String, String> nodeEntryStatusMap = new HashMap<String, String>(currentFlowNodes.length * 2);
        Set<Long> ids = new HashSet<>(currentFlowNodes.length);
        for (DynamicObject flowNodes : currentFlowNodes) {
            DynamicObject aptitude = flowNodes.getDynamicObject("aptitudeno");
            if (aptitude != null) {
                aptitudeIds.add(aptitude.getLong("id"));
            }
            ids.add(flowNodes.getLong("id"));
        }
        if (!aptitudeIds.isEmpty()) {
            QFilter qFilter = new QFilter("aptitudeno", "in", aptitudeIds);
            // Audited mode reads every audited sample bill of the aptitudes, not just the input
            // bills.
            if (isAudit) {
                qFilter.and("billstatus", "=", SrmSupplierStatusEnum.AUDIT.getValue());
                qFilter.and("auditstatus", "=", SrmSupplierStatusEnum.AUDIT.getValue());
            } else {
                qFilter.and("id", "in", ids);
            }
            // testresult is an entry field, so each row carries the result of one entry line, and
            // the entries of one bill can differ.
            DynamicObjectCollection materialObjs =
                QueryServiceHelper.query(objectnumber, "id,billno,aptitudeno,entryentity.category.id categoryid ,entryentity.material.id materialid,entryentity.testresult testresult", qFilter.toArray());
            aptitudeIds.clear();
            String nodestatus = null;
            for (DynamicObject tmpObj : materialObjs) {
                nodestatus = "1";
                Long aptitudeno = tmpObj.getLong("aptitudeno");
                String categoryid = tmpObj.getString("categoryid");
                String billno = tmpObj.getString("billno");
                String materialid = tmpObj.getString("materialid");

                // In audited mode "1" stays "1", and anything else, a blank result included,
                // becomes "2". Unaudited rows are always "0".
                if (isAudit) {
                    nodestatus = tmpObj.getString("testresult");
                    if (!"1".equals(nodestatus)) {
                        nodestatus = "2";
                    }
                } else {
                    nodestatus = "0";
                }

                aptitudeIds.add(aptitudeno);
                String statusKey = aptitudeno + "_" + categoryid;

                // Once a key holds "1", later rows can't lower it. For example, testresult "1"
                // followed by "0" for the same material leaves "1", because "0" maps to "2" and is
                // skipped.
                if (StringUtils.isNotBlank(materialid)) {
                    String tempSatus = nodeEntryStatusMap.get(statusKey + "_" + materialid);
                    if (tempSatus == null || !"1".equals(tempSatus)) {
                        nodeEntryStatusMap.put(statusKey + "_" + materialid, nodestatus);
                    }
                }
                String tempSatus = nodeEntryStatusMap.get(statusKey);
                if (tempSatus == null || !"1".equals(tempSatus)) {
                    nodeEntryStatusMap.put(statusKey, nodestatus);
                }
                // The last row read wins for the bill number.
                nodeEntryStatusMap.put(statusKey + "_billno", billno);
            }
        }
        return nodeEntryStatusMap;
    }
}
