/*
 * Lifts blacklist entries whose deadline has passed. It loads the srm_blackenterprise records with
 * blacktype "1", audit status "C" and a blacklistdeadline at or before the current time, and runs
 * the "releaseblacklist" operation on all of them in one call. The call's options skip validation
 * and data-permission checks, and when the result is not a full success, the succeeded ids and the
 * messages are logged.
 */
package kd.scm.srm.service;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class SrmReleaseCompanyBlackService {
    private Log log = LogFactory.getLog(this.getClass());
    public void release(){
        // The always-true "1=1" base filter lets the real conditions be appended one by one with
        // and().
        QFilter qf = QFilter.of("1=1");
        qf.and("blacktype", "=","1");
        qf.and("auditstatus", "=","C");
        qf.and("blacklistdeadline", "<=", TimeServiceHelper.now());

        OperateOption option = OperateOption.create();
        // The option values are set as the string form of true.
        option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        option.setVariableValue("skipCheckDataPermission", String.valueOf(Boolean.TRUE));

        String selectProperty = "id,blacktype,auditstatus,blacklistdeadline,org,bdsupplier,number,name,description,remark,isblacklist,auditopinion,sourceblackbillid,status";
        DynamicObject[] srm_blackenterprises = BusinessDataServiceHelper.load("srm_blackenterprise", selectProperty, new QFilter[]{qf});
        OperationResult operationResult = OperationServiceHelper.executeOperate("releaseblacklist", "srm_blackenterprise", srm_blackenterprises, option);
        // On a partial failure the ids that did succeed are logged with the failure messages.
        if(!operationResult.isSuccess()){
            log.info("部分解除黑名单成功：" + operationResult.getSuccessPkIds() + "，失败信息：" + operationResult.getMessage());
        }
    }
}
