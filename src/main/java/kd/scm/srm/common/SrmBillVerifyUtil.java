/*
 * Checks a qualification-review bill against its audited on-site review bills and builds a failure
 * message from them. The query takes srm_sceneexam rows with auditstatus C linked to the bill. A
 * result 3 bill also needs a lookup in srm_improve. The first passing scene returns an empty
 * string at once; otherwise the messages of all failing scenes are joined.
 */
package kd.scm.srm.common;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * SRM 单据校验工具类
 */
public class SrmBillVerifyUtil {

    /**
     * Private, so the class is reached only through its static method.
     */
    private SrmBillVerifyUtil() {
    }

    /**
     * 校验资质审查单的现场评审结果：已审核的现场评审单中有一张通过即可。
     * 评审结果 4 不合格；3 需整改，有确认状态为 E 的整改单时通过；其余通过。
     *
     * @param aptitudeId 资质审查单id
     * @return 不通过的提示信息，通过或没有已审核的现场评审单时为空串
     */
    public static String verifySceneAptitudeNo(Long aptitudeId) {
        QFilter qFilter = new QFilter("aptitudeno", "=", aptitudeId);
        qFilter.and("auditstatus", "=", "C");
        DynamicObjectCollection scenes = QueryServiceHelper.query("srm_sceneexam", "id,billno,sceneresult", qFilter.toArray());
        StringBuilder sb = new StringBuilder();
        for (DynamicObject scene : scenes) {
            String sceneresult = scene.getString("sceneresult");
            String billno = scene.getString("billno");
            // Result 4 always fails. A result 3 bill fails only when no srm_improve row with its
            // id as srcbillid has confirmstatus E.
            if ("4".equals(sceneresult)) {
                sb.append(MessageFormat.format(ResManager.loadKDString("现场评审单{0}评审不合格。", "SrmBillVerifyUtil_0", "scm-srm-common", new Object[0]), billno));
            } else if ("3".equals(sceneresult) && !QueryServiceHelper.exists("srm_improve", new QFilter[]{
                    new QFilter("srcbillid", "=", scene.getString("id")).and("confirmstatus", "=", "E")})) {
                sb.append(MessageFormat.format(ResManager.loadKDString("现场评审单{0}需整改，整改单未确认。", "SrmBillVerifyUtil_1", "scm-srm-common", new Object[0]), billno));
            } else {
                // The first passing scene ends the check with success and drops any messages
                // already collected; for example, results 4 then 1 give an empty string.
                return "";
            }
        }
        // Empty when no audited scene exists; otherwise every scene failed, and this is their
        // messages in query order.
        return sb.toString();
    }
}
