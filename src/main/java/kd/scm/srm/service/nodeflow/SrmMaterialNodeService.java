/*
 * Turns the bills of one access-node object into node statuses on supapprove records.
 * getNodeEntryStatusMap queries those bills and folds their entry rows into a string map keyed by
 * aptitude id and category id, and optionally material id. getNodeStatus reads that map for one
 * entry, choosing the category-level or material-level key by the entry's category type.
 * setSupapproveNodeStatus drives a batch update and saves the supapprove records, while
 * setNodeBillnoAndStatus recomputes a single node row from every bill of one aptitude. Statuses
 * are the strings "0", "1" and "2", and a status key that already holds "1" is never replaced.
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmSupplierStatusEnum;

public class SrmMaterialNodeService extends SrmAccessNodeService {
    /**
     * Updates the node rows for objectnumber on every supapprove record whose aptitude has
     * matching bill rows, then saves those records. Nothing is loaded or saved when the map comes
     * back empty, for example when no input bill carries an aptitude. Always returns null.
     */
    @Override
    public String setSupapproveNodeStatus(String objectnumber, DynamicObject[] objects, boolean isAudit) {
        Set<Long> aptitudeIds = new HashSet<>(objects.length);
        // aptitudeIds is an in/out argument: getNodeEntryStatusMap reads it to build its query,
        // then refills it with only the aptitudes that returned rows, and those are the ids loaded
        // next.
        Map<String, String> nodeEntryStatusMap = getNodeEntryStatusMap(objectnumber, objects, aptitudeIds, isAudit);
        if (!nodeEntryStatusMap.isEmpty()) {
            DynamicObject[] supapproves = getSupapproves(aptitudeIds);
            if (supapproves != null && supapproves.length > 0) {
                for (DynamicObject supapprove : supapproves) {
                    setNodeStatus(supapprove, objectnumber, nodeEntryStatusMap, isAudit);
                }
            }
            SaveServiceHelper.save(supapproves);
        }
        return null;
    }

    /**
     * Recomputes one node row (target) from every bill of objectnumber linked to aptitudeId, using
     * the entry approveentry to pick the status key. An aptitude with no such bills gets status
     * "0" and no bill number.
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
                // "C" puts a bill in the audited list; any other value, null included, counts as
                // unaudited.
                if ("C".equals(auditstatus)) {
                    auditList.add(temp);
                } else {
                    unauditList.add(temp);
                }
            }
            Map<String, String> nodeEntryStatusMap = new HashMap<String, String>(currentNodeObjects.length);
            // Audited bills take priority: the unaudited list is used only when no bill is
            // audited, so a mix of both yields the audited statuses alone.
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
            // If the map stays empty or approveentry has no category, target is left unchanged.
            if (!nodeEntryStatusMap.isEmpty()) {
                DynamicObject category = approveentry.getDynamicObject("category");
                if (category != null) {
                    String categoryId = category.getString("id");
                    String statusKey = aptitudeId + "_" + categoryId;
                    String billno = nodeEntryStatusMap.get(statusKey + "_billno");
                    String nodestatus = getNodeStatus(statusKey, approveentry, nodeEntryStatusMap);
                    // A missing key, such as a material no bill covers, falls back to "0".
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
     * Category type "B" reads the category-level key "<aptitude>_<category>". Any other type needs
     * a material and reads "<aptitude>_<category>_<material>", e.g. "100_7_9". Returns null when
     * the key is absent or a non-B entry has no material.
     */
    protected String getNodeStatus(String statusKey, DynamicObject spentry, Map<String, String> nodeEntryStatusMap) {
        String categoryType = spentry.getString("categorytype");
        DynamicObject material = null;
        // The property check lets entries whose type has no material field pass through without
        // reading a field that doesn't exist. Such entries resolve only when their category type
        // is "B".
        if (spentry.getDynamicObjectType().getProperty("material") != null) {
            material = spentry.getDynamicObject("material");
        }
        String nodestatus = null;
        if ("B".equals(categoryType)) {
            nodestatus = nodeEntryStatusMap.get(statusKey);
        } else {
            if (material != null) {
                String materialId = material.getString("id");
                nodestatus = nodeEntryStatusMap.get(statusKey + "_" + materialId);
            }
        }
        return nodestatus;
    }

    /**
     * Expects aptitudeno to be set on the record. Entries without a category, or whose key has no
     * status in the map, keep their current node rows.
     */
    private void setNodeStatus(DynamicObject supapprove, String objectnumber,
        Map<String, String> nodeEntryStatusMap, boolean isAudit) {

        DynamicObject aptitude = supapprove.getDynamicObject("aptitudeno");
        Long aptitudeId = aptitude.getLong("id");
        DynamicObjectCollection spentrys = supapprove.getDynamicObjectCollection("entryentity");
        for (DynamicObject spentry : spentrys) {
            DynamicObject category = spentry.getDynamicObject("category");
            if (category != null) {
                String categoryId = category.getString("id");
                String statusKey = aptitudeId + "_" + categoryId;
                String billno = nodeEntryStatusMap.get(statusKey + "_billno");
                String nodestatus = getNodeStatus(statusKey, spentry, nodeEntryStatusMap);
                if (nodestatus != null) {
                    setNodeStatus(spentry, objectnumber, nodestatus, billno, aptitudeId);
                }
            }
        }
    }

    /**
     * Only sub-rows whose access node points at objectnumber are touched. A status other than "1"
     * is written first and may then be replaced by setNodeBillnoAndStatus, which rereads every
     * bill of the aptitude and prefers the audited ones.
     */
    private void setNodeStatus(DynamicObject spentry, String objectnumber, String nodestatus, String billno, Long aptitudeId) {
        DynamicObjectCollection nodeentrys = spentry.getDynamicObjectCollection("subentryentity");
        for (DynamicObject nodeentry : nodeentrys) {
            DynamicObject accessnode = nodeentry.getDynamicObject("accessnode");
            String biznumber = accessnode.getString("bizobject_id");
            if (objectnumber.equals(biznumber)) {
                setSupapproveNodeStatus(nodeentry, nodestatus, billno);
                if (!"1".equals(nodestatus)) {
                    setNodeBillnoAndStatus(objectnumber, aptitudeId, nodeentry, spentry);
                }
            }
        }
    }

    /**
     * 获取当前id下面的审批情况
     */
    @Override
    protected Map<String, String> getNodeEntryStatusMap(String objectnumber, DynamicObject[] currentFlowNodes, Set<Long> aptitudeIds, boolean isAudit) {
        // Room for about three keys per bill: material status, category status and bill number.
        Map<String, String> nodeEntryStatusMap = new HashMap<String, String>(currentFlowNodes.length * 3);
        // Bill ids limit the query in unaudited mode.
        Set<Long> ids = new HashSet<>(currentFlowNodes.length);
        for (DynamicObject flowNodes : currentFlowNodes) {
            DynamicObject aptitude = flowNodes.getDynamicObject("aptitudeno");
            if (aptitude != null) {
                aptitudeIds.add(aptitude.getLong("id"));
            }
            ids.add(flowNodes.getLong("id"));
        }
        // When no input bill has an aptitude, no query runs and the map is empty.
        if (!aptitudeIds.isEmpty()) {
            QFilter qFilter = new QFilter("aptitudeno", "in", aptitudeIds);
            // Audited mode ignores the input ids and reads every audited bill of these aptitudes.
            // Unaudited mode stays limited to the input bills.
            if (isAudit) {
                qFilter.and("billstatus", "=", SrmSupplierStatusEnum.AUDIT.getValue());
                qFilter.and("auditstatus", "=", SrmSupplierStatusEnum.AUDIT.getValue());
            } else {
                qFilter.and("id", "in", ids);
            }
            // The entryentity fields flatten the result into one row per entry, so a bill with
            // three entries gives three rows that share its billno.
            DynamicObjectCollection materialObjs =
                QueryServiceHelper.query(objectnumber, "id,billno,aptitudeno,entryentity.category.id categoryid ,entryentity.material.id materialid,tryresult", qFilter.toArray());
            // From here aptitudeIds holds only the aptitudes that returned rows.
            aptitudeIds.clear();
            String nodestatus = null;
            for (DynamicObject tmpObj : materialObjs) {
                nodestatus = "1";
                Long aptitudeno = tmpObj.getLong("aptitudeno");
                String categoryid = tmpObj.getString("categoryid");
                String billno = tmpObj.getString("billno");
                String materialid = tmpObj.getString("materialid");

                // An audited row keeps "1" only when tryresult is "1"; any other value, null
                // included, becomes "2". Unaudited rows are always "0".
                if (isAudit) {
                    nodestatus = tmpObj.getString("tryresult");
                    if (!"1".equals(nodestatus)) {
                        nodestatus = "2";
                    }
                } else {
                    nodestatus = "0";
                }

                aptitudeIds.add(aptitudeno);
                String statusKey = aptitudeno + "_" + categoryid;

                // Worked case: rows for aptitude 100, category 7 and material 9 with results "2",
                // "1", "2" set "100_7_9" to "2", then "1", which the third row can't replace. A
                // blank material id adds no material key.
                if (StringUtils.isNotBlank(materialid)) {
                    String tempSatus = nodeEntryStatusMap.get(statusKey + "_" + materialid);
                    if (tempSatus == null || !"1".equals(tempSatus)) {
                        nodeEntryStatusMap.put(statusKey + "_" + materialid, nodestatus);
                    }
                }
                // The category key follows the same rule across all materials of the category, so
                // one passing row marks the whole category "1".
                String tempSatus = nodeEntryStatusMap.get(statusKey);
                if (tempSatus == null || !"1".equals(tempSatus)) {
                    nodeEntryStatusMap.put(statusKey, nodestatus);
                }
                // The bill number is simply overwritten, so the last row read for the category
                // wins.
                nodeEntryStatusMap.put(statusKey + "_billno", billno);
            }
        }
        return nodeEntryStatusMap;
    }

}
