/*
 * Pushes aptitude data downstream and then fills in node sub-rows on supapprove records. pushBill
 * passes an empty map to the inherited three-argument overload and then updates the supapprove
 * records of whatever aptitude ids that map holds afterwards. For each node left after
 * srm_aptitudeexam and srm_supapprove are dropped, it adds a sub-row to entries that have none. A
 * sub-row's status comes from the node's configured service class, or else "0" with a looked-up
 * bill number. verifyAptitudeNo returns its findings about the srm_sceneexam node as text.
 */
package kd.scm.srm.service.nodeflow;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.srm.common.SrmBillVerifyUtil;
import kd.scm.srm.common.constant.SrmConstant;
import kd.scm.srm.common.util.AccessNodeUtil;
import kd.sdk.scm.srm.extpoint.ISrmAccessNodeService;

/**
 * srm资质可靠性业务下推服务
 *
 */
public class SrmSupApproveNodeService extends SrmAccessNodeService {
    /**
     * 推送资质可靠性数据，推送下游单据
     *
     * @param objectnumber 资格准入节点单据标识
     * @param aptitudeObjs 资格准入节点对象
     */
    @Override
    public String pushBill(String objectnumber, List<DynamicObject> aptitudeObjs) {
        log.info("资质审查单开始下推下游单据(单据标识:" + objectnumber + ")");
        String message = null;
        if (aptitudeObjs == null || aptitudeObjs.isEmpty()) {
            return message;
        }
        Map<Long, DynamicObject> pushAptitudeMap = new HashMap<Long, DynamicObject>(
                aptitudeObjs.size());
        // pushAptitudeMap is keyed by aptitude id and read after the push returns; only the ids it
        // holds then are updated.
        message = pushBill(objectnumber, aptitudeObjs, pushAptitudeMap);

        if (!pushAptitudeMap.isEmpty()) {
            // 更新资质可靠性对象数据
            Map<String, String> billnoMap = new HashMap<String, String>(pushAptitudeMap.size() * 5);
            DynamicObject[] supapproves = getSupapproves(pushAptitudeMap.keySet());
            for (DynamicObject supapprove : supapproves) {
                DynamicObject aptitude = supapprove.getDynamicObject("aptitudeno");
                Long aptitudeId = aptitude.getLong("id");
                // The node list comes from the pushed aptitude object stored under the same id.
                DynamicObjectCollection dynList = pushAptitudeMap.get(aptitudeId).getDynamicObjectCollection(SrmConstant.ENTRY_NODE);
                Map<String, DynamicObject> existNumberMap = AccessNodeUtil.getExistNumberMap(dynList);
                // Removing these two numbers means they never get sub-rows.
                existNumberMap.remove("srm_aptitudeexam");
                existNumberMap.remove("srm_supapprove");
                //设置准入节点信息
                setAccessnodeInfo(supapprove, existNumberMap, aptitudeId, billnoMap);
            }
            SaveServiceHelper.save(supapproves);
        }
        return message;
    }

    /**
     * 推送资质可靠性准入节点信息
     *
     * @param supapprove 资质可靠性对象
     * @param existNumberMap
     * @param aptitudeId
     * @param billnoMap
     */
    private void setAccessnodeInfo(DynamicObject supapprove, Map<String, DynamicObject> existNumberMap, Long aptitudeId, Map<String, String> billnoMap) {
        // There is nothing to add when every node was filtered out.
        if (existNumberMap.isEmpty()) {
            return;
        }
        DynamicObjectCollection spentrys = supapprove.getDynamicObjectCollection("entryentity");
        for (DynamicObject spentry : spentrys) {
            DynamicObjectCollection nodeentry = spentry.getDynamicObjectCollection("subentryentity");
            // Only entries with no node sub-rows are filled, so a record that already has rows
            // keeps them and a repeat call adds no duplicates.
            if (nodeentry.isEmpty()) {
                for (Map.Entry<String, DynamicObject> entry : existNumberMap.entrySet()) {
                    DynamicObject temp = nodeentry.addNew();
                    String billno = getAccessNodeNumber(entry.getKey(), aptitudeId, billnoMap);

                    DynamicObject accessnode = entry.getValue().getDynamicObject("accessnode");
                    temp.set("accessnode", accessnode);
                    String serviceclass = accessnode.getString("serviceclass");

                    ISrmAccessNodeService nodeService = null;
                    String objectnumber = accessnode.getString("bizobject_id");
                    // A configured class is created by name and must implement
                    // ISrmAccessNodeService, since the instance is assigned to that type. It then
                    // sets the sub-row's status and bill number itself. Without a class, the row
                    // starts at "0".
                    if (StringUtils.isNotBlank(serviceclass)) {
                        nodeService = TypesContainer.createInstance(serviceclass);
                        nodeService.setNodeBillnoAndStatus(objectnumber, aptitudeId, temp, spentry);
                    } else {
                        setSupapproveNodeStatus(temp, "0", billno);
                    }
                }
                // 设置子分录行号
                DynamicObjectUtil.setBillEntrySeq(spentry, "subentryentity");
            }
        }
    }

    /**
     * 校验资质审批单状态
     *
     * @param objectnumber 资质单据标识
     * @param aptitudeId   资质审查单id
     * @return 提示信息
     */
    @Override
    public String verifyAptitudeNo(String objectnumber, Long aptitudeId) {
        // A null result ends the check with a message.
        DynamicObject aptitude = getAptitudeexam(objectnumber, aptitudeId);
        // 校验资质审查单号是否符合要求
        if (aptitude == null) {
            return ResManager.loadKDString("该资审单号本环节已处理完毕，不需要再处理。", "SrmSupApproveNodeService_0", "scm-srm-mservice", new Object[0]);
        }
        StringBuilder sb = new StringBuilder();
        Map<String, DynamicObject> numberNodeMap = AccessNodeUtil.getExistNumberMap(aptitude.getDynamicObjectCollection(SrmConstant.ENTRY_NODE));
        // Only the srm_sceneexam node is checked: if it is unfinished, a message naming it is
        // added; if it is finished, SrmBillVerifyUtil adds any further message. Other nodes add
        // nothing, so the result is an empty string when no message is produced.
        for (Map.Entry<String, DynamicObject> entry : numberNodeMap.entrySet()) {
            DynamicObject dynamicObject = entry.getValue();
            String nodestatus = dynamicObject.getString("nodestatus");
            String biznumber = entry.getKey();
            // srm_sceneexam节点一定要完成
            if ("srm_sceneexam".equals(biznumber) && !"1".equals(nodestatus)) {
                DynamicObject accessNode = dynamicObject.getDynamicObject(SrmConstant.ACCESS_NODE);
                String name = accessNode.getString("name");
                sb.append(MessageFormat.format(ResManager.loadKDString("该资审单号需要{0}(准入节点单据标识:{1})，但未完成。", "SrmSupApproveNodeService_1", "scm-srm-mservice", new Object[0]), name, biznumber));
            }
            // srm_sceneexam节点已完成时继续校验资审单
            if ("srm_sceneexam".equals(biznumber) && "1".equals(nodestatus)) {
                String message = SrmBillVerifyUtil.verifySceneAptitudeNo(aptitudeId);
                if (StringUtils.isNotBlank(message)) {
                    sb.append(message);
                }
            }
        }

        return sb.toString();
    }

    /**
     * A bill number that isn't found is not cached, so the lookup repeats for that pair, and null
     * is returned in that case.
     */
    private String getAccessNodeNumber(String objectnumber, Long aptitudeId, Map<String, String> billnoMap) {
        String billnokey = objectnumber + "_" + aptitudeId;
        String billno = billnoMap.get(billnokey);
        if (billno == null) {
            QFilter qFilter = new QFilter("aptitudeno", "=", aptitudeId);
            DynamicObject dyn = QueryServiceHelper.queryOne(objectnumber, "id,billno", qFilter.toArray());
            if (dyn != null) {
                billno = dyn.getString("billno");
                billnoMap.put(billnokey, billno);
            }
        }
        return billno;
    }
}
