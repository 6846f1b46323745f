/*
 * Sends score-report notices for srm_scorerpt bills to the administrator users of each bill's
 * supplier business partner. sendmsg queries the bills and maps each partner to its admin user
 * ids. It flattens those ids and keeps only the enabled ones from bos_user, so the user table is
 * queried once for the whole batch. Each bill then gets a parameter map holding the enabled admins
 * of its own partner. The content and template scene are chosen from opKey and nowEntryType, and
 * the map is handed to MessageUtil.
 */
package kd.scm.srm.service.edit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.MessageUtil;

public class SrmScoreRptMessageService {

    /**
     * 向供应商管理员发送评估报告通知消息
     */
    public void sendmsg(List<Long> billIds, String opKey, String nowEntryType) {
        /*获取单据*/

        DynamicObjectCollection billObj = getBillObject(billIds, "srm_scorerpt");
        /*获取供应商和该供应商下管理员的映射map*/
        Map<Long, List<Long>> partneridMapAdminUserId = getBizpartneridMapAdminUserId(billObj);
        /*通过供应商映射map，返回该业务伙伴所有的管理员*/
        List<Long> userIds = getBillSupAdmins(partneridMapAdminUserId);

        /*过滤出启用的供应商管理员用户*/
        Set<Long> enableUserId = filterUnableUser(userIds);

        // Each bill gets its own message, so two bills for the same supplier send two notices to
        // the same admins.
        for (DynamicObject obj : billObj) {
            /*根据供应商分组 组装供应商管理员消息*/
            Map<String, Object> msgParam = toSupAdminMap(obj, partneridMapAdminUserId, enableUserId);
            // getBaseMsgParamMap always stores a list under receiveUserIds, so the value is never
            // null and only the empty check is needed.
            List<Long> recIds = (List) msgParam.get("receiveUserIds");
            if (recIds.isEmpty()) {
                continue;
            }

            // The organization name fills the %1 placeholder of the chosen content text.
            Object name = obj.get("org.name");
            /*公用消息参数*/
            msgParam.put("title", ResManager.loadKDString("评估报告通知", "SrmScoreRptMessageService_0", "scm-srm-mservice", new Object[0]));
            msgParam.put("entityNumber", "srm_scorerpt");
            // Only the confirm and agree operations send anything; any other opKey skips the bill
            // before sendMessage is reached.
            if ("confirm".equals(opKey)||"agree".equals(opKey)) {
                if ("srm_review".equals(nowEntryType) ||"srm_reviewdy".equals(nowEntryType)) {
                    msgParam.put("content",
                            ResManager.loadResFormat(ResManager.loadKDString("%1 有新发布的评估报告，报告状态为“初审通过”，请您查阅。",
                                            "SrmScoreRptMessageService_1", "scm-srm-mservice",
                                            new Object[0]),
                                    "SrmScoreptSendMsgOp_1", "scm-srm-opplugin", name));
                    msgParam.put("tplScene", "srmscorerptreviewconfirm");
                }
                // This group of entry types does not overlap the review group above, so at most
                // one branch sets content and tplScene.
                if ("srm_approve".equals(nowEntryType) ||"srm_approvedy".equals(nowEntryType)|| "srm_directapprove".equals(nowEntryType)) {
                    msgParam.put("content",
                            ResManager.loadResFormat(ResManager.loadKDString("%1 有新发布的评估报告，报告状态为“核准通过”，请您查阅。",
                                            "SrmScoreRptMessageService_2", "scm-srm-mservice",
                                            new Object[0]),
                                    "SrmScoreptSendMsgOp_2", "scm-srm-opplugin", name));
                    msgParam.put("tplScene", "srmscorerptapproveconfirm");
                }
             }else {
                continue;
            }
            MessageUtil.sendMessage(msgParam, false);
        }

    }


    public DynamicObjectCollection getBillObject(List<Long> billIds, String entityType) {

        // Reads only the fields listed by getSql; the dotted paths pull values from the related
        // org and supplier records in the same query.
        return QueryServiceHelper.query(entityType, getSql(), new QFilter[]{new QFilter("id", "in", billIds)});
    }

    public String getSql() {
        // The id becomes the message pkId, org.name fills the message text, and
        // supplier.bizpartner.id keys the admin lookup.
        return "id,creator.id,org.name,billno,supplier.bizpartner.id,supplier.name";
    }

    //获取供应商与供应商下管理员的map
    public Map<Long, List<Long>> getBizpartneridMapAdminUserId(List<DynamicObject> list) {
        //供应商 MAP 供应商管理员正式用户
        Map<Long, List<Long>> map = new HashMap<>();
        // Bills without a supplier business partner are skipped. If none remain, the empty map is
        // returned and BizPartnerUtil is not called.
        List<Long> bizpartnerids = new ArrayList<>();
        for (DynamicObject obj : list) {
            //得到供应商对应的业务伙伴
            Object bizpartnerid = obj.get("supplier.bizpartner.id");
            if (null != bizpartnerid) {
                bizpartnerids.add((Long) bizpartnerid);
            }
        }
        if (!bizpartnerids.isEmpty()) {
            map = BizPartnerUtil.getAdminSupUsersByBizPartners(bizpartnerids);
        }
        return map;
    }


    //过滤出启用的人员
    public Set<Long> filterUnableUser(List<Long> userIds) {
        // Returns the subset of the given user ids whose bos_user record has enable equal to '1'.
        // Unknown or disabled ids simply do not appear in the result.
        Set<Long> idSet = new HashSet<>();
        QFilter filter0 = new QFilter("enable", "=", '1');
        filter0.and(new QFilter("id", "in", userIds));
        QFilter[] filters = {filter0};
        DynamicObjectCollection objs = QueryServiceHelper.query("bos_user", "id", filters);
        for (DynamicObject obj : objs) {
            Long pk = (Long) obj.get("id");
            idSet.add(pk);
        }
        return idSet;
    }

    //通过供应商映射map，返回该业务伙伴所有的管理员
    public List<Long> getBillSupAdmins(Map<Long, List<Long>> partneridMapAdminUsers) {
        List<Long> userIds = new ArrayList<>();
        // A user who administers several partners appears once per partner here; the set built by
        // filterUnableUser collapses those repeats.
        partneridMapAdminUsers.forEach((k, v) -> {
                    userIds.addAll(v);
                }
        );
        return userIds;
    }

    /**
     * 返回供应商管理员消息Map
     */
    public Map<String, Object> toSupAdminMap(DynamicObject obj, Map<Long, List<Long>> map, Set<Long> enableUserId) {

        Object pkvalue = obj.get("id");
        //得到供应商对应的业务伙伴
        Object bizpartnerid = obj.get("supplier.bizpartner.id");
        List<Long> receiveUserIds = new ArrayList<Long>();
        // A bill whose partner has no entry in the map gets an empty recipient list, which sendmsg
        // then skips.
        List<Long> userIds = map.get(bizpartnerid);
        if (null != userIds) {
            for (Long userId : userIds) {
                // Keeps the map's order of admins but drops any user not found enabled. For
                // example, admins [5, 7] with only 7 enabled give [7].
                if (enableUserId.contains(userId)) {
                    receiveUserIds.add(userId);
                }
            }
        }
        return getBaseMsgParamMap(receiveUserIds, pkvalue);
    }

    public Map<String, Object> getBaseMsgParamMap(List<Long> receiveUserIds, Object pkvalue) {
        Map<String, Object> msgParam = new HashMap<>(16);
        /*消息参数*/
        msgParam.put("receiveUserIds", receiveUserIds);
        msgParam.put("pkId", pkvalue);
        // Lists the keys that go into the message link; pkId is the bill id stored just above.
        msgParam.put("urlParams", Arrays.asList("formId", "pkId"));
        return msgParam;
    }

}
