/*
 * Pushes approved aptitude exams to their downstream review bills through the BOTP conversion
 * engine. Each exam's four boolean flags select up to four target bill types. A type is skipped
 * when a record of that type already references the exam through aptitudeno. After each successful
 * push, setModifierNull clears the new bill's modifier and modify time. Push failures are gathered
 * into one returned message, and an empty string means nothing failed.
 */
package kd.scm.srm.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.BOTPUtil;
import kd.scm.common.util.QueryRecordUtil;

/**
 * 资质审核下游关联单据工具类
 *
 */
public class SrmAptitudeAuditBotpUtil {
    /**
     * These three arrays are parallel by index: flag i on the exam selects target bill type i, and
     * label i names that type in error text. The loop in aptitudePushBill runs i from 0 to 3, so
     * each array needs four entries.
     */
    private String[] isneedbill = new String[] {"isscene", "issample", "ismaterial", "isapprove"};
    private String[] billname = new String[] { "srm_sceneexam", "srm_sampleexam", "srm_materialexam", "srm_supapprove" };
    private String[] billNameMsgUsedArr = new String[] {ResManager.loadKDString("现场评审", "SrmAptitudeAuditBotpUtil_03", "scm-srm-mservice",
            new Object[0]),
            ResManager.loadKDString("样品确认", "SrmAptitudeAuditBotpUtil_04", "scm-srm-mservice",
                    new Object[0]),
            ResManager.loadKDString("物料试用", "SrmAptitudeAuditBotpUtil_05", "scm-srm-mservice",
                    new Object[0]),
            ResManager.loadKDString("供应商生效", "SrmAptitudeAuditBotpUtil_06", "scm-srm-mservice",
                    new Object[0])};
    /**
     * Keys may be any objects whose toString parses as a long; a non-numeric key throws
     * NumberFormatException before anything is loaded.
     */
    public String aptitudePushBill(Object... primaryKeyValues) {

        List<Long> pkValueList = new ArrayList<>(10);
        for (Object primaryKeyValue : primaryKeyValues) {
            pkValueList.add(Long.parseLong(primaryKeyValue.toString()));
        }
        String selectedFiled = "id,billno,isscene,issample,ismaterial,isapprove,examresult,auditstatus";
        DynamicObject[] aptitudeobjs = BusinessDataServiceHelper.load("srm_aptitudeexam", selectedFiled, new QFilter[] { new QFilter("id", "in", pkValueList) });
        Map<String, Object> resultMap = null;
        StringBuilder msg = new StringBuilder();

        for (DynamicObject obj : aptitudeobjs) {
            boolean isMsgAddBillnoFlag = true;
            String examresult = obj.getString("examresult");
            String auditstatus = obj.getString("auditstatus");
            // Only exams with examresult "0" and auditstatus "C" are pushed; other exams add
            // nothing to the message.
            if (examresult.equals("0") && auditstatus.equals("C")) {
                String billno = obj.getString("billno");
                long aptitudeId = (Long) obj.getPkValue();
                for (int i = 0; i < 4; i++) {
                    if (obj.getBoolean(isneedbill[i])) {
                        // 查询已经关联过的数据
                        DynamicObject tempObj = QueryRecordUtil.queryRecordSet(billname[i], "id", "aptitudeno", aptitudeId, null,
                                null, null, null, null, null, null, "queryOne", null);
                        // A push happens only when no record of that bill type was found for this
                        // exam id, so calling again skips types that were already generated.
                        if (tempObj == null) {
                            resultMap = BOTPUtil.pushBill("srm_aptitudeexam", billname[i], obj, null);
                            // This is called before the success check because setModifierNull
                            // itself does nothing when the push failed.
                            setModifierNull(billname[i], resultMap);
                            Boolean succed = (Boolean) resultMap.get("succed");
                            if (!succed) {
                                // The bill number is written once per exam, before its first
                                // failure. Two failures give
                                // "billno:label1message1label2message2".
                                if (isMsgAddBillnoFlag) {
                                    msg.append(billno);
                                    msg.append(":");
                                    isMsgAddBillnoFlag = false;
                                }
                                // When the engine's message contains the localized "please fill in
                                // the bill number" text, it is replaced with the localized "coding
                                // rule not enabled" text before being appended.
                                if (resultMap.get("message").toString().trim().contains(ResManager.loadKDString("请填写单据编号。", "SrmAptitudeAuditBotpUtil_9", "scm-srm-mservice", new Object[0])))// 现单据编号为空时的报错信息
                                {// 报错信息替换为标准信息
                                    resultMap.put("message", ResManager.loadKDString("编码规则未启用。", "SrmAptitudeAuditBotpUtil_07", "scm-srm-mservice", new Object[0]));
                                }
                                // 支持多语言的信息
                                msg.append(billNameMsgUsedArr[i]);
                                // 转换引擎拼写的信息
                                msg.append(resultMap.get("message").toString().trim());
                            }
                        }
                    }
                }
            }
        }
        return msg.toString();
    }
    
    private void setModifierNull(String billtype, Map<String,Object> resultmap) {//下推生成的单据清空修改人和修改时间
        Boolean succed = (Boolean) resultmap.get("succed");
        if(succed) {
            // On success the result map must hold "billid", which is parsed as the id of the new
            // bill to reload.
            DynamicObject botpobj = BusinessDataServiceHelper.loadSingle(billtype, "id,modifier,modifytime", new QFilter[] {new QFilter("id", "=", Long.parseLong(resultmap.get("billid").toString()))});
            if(botpobj != null) {
                // Sets the modifier reference to id 0 and clears modifytime, then saves the
                // reloaded bill.
                botpobj.set("modifier_id", 0L);
                botpobj.set("modifytime", null);
                SaveServiceHelper.save(new DynamicObject[] {botpobj});
            }
        }
    }
    
}
