/*
 * Judges a scene-inspection bill's node status from its sceneresult. Results other than "3" and
 * "4" pass, and a "3" can still pass when a linked srm_improve bill is confirmed.
 */
package kd.scm.srm.service.nodeflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SrmSceneNodeService extends SrmAccessNodeService {
    @Override
    protected String getNodeBillnoAndStatusSql() {
        // Must include id and sceneresult, because getNodeBillnoAndStatus reads both.
        return "id,billno,aptitudeno,auditstatus,sceneresult";
    }

    @Override
    protected String getNodeBillnoAndStatus(DynamicObject entry) {
        String nodestatus = "1";

        String sceneresult = entry.getString("sceneresult");
        // Results "3" and "4" fail with "2"; every other value, null included, passes with "1".
        if ("4".equals(sceneresult) || "3".equals(sceneresult)) {
            nodestatus = "2";
        }

        if ("3".equals(sceneresult)) {
            // 需要判断是否有整改单，并且整改单的确认状态为E
            String billId = entry.getString("id");
            // Linked srm_improve bills are matched by srcbillid equal to this bill's id, and the
            // first match with confirmstatus "E" ends the search.
            QFilter qFilter = new QFilter("srcbillid", "=", billId);
            DynamicObjectCollection collection = QueryServiceHelper.query("srm_improve", "id,billno,srcbillid,confirmstatus", qFilter.toArray());
            if (collection != null && !collection.isEmpty()) {
                for (DynamicObject temp : collection) {
                    String confirmstatus = temp.getString("confirmstatus");
                    if ("E".equals(confirmstatus)) {
                        nodestatus = "1";
                        break;
                    }
                }
            }
        }
        return nodestatus;
    }
}
