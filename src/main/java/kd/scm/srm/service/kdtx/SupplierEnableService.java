/*
 * Handles a distributed-transaction call by reading the bill ids from the request and passing them
 * to SrmApproveUtil.updateSupplierStatus with the flag true. Failures are logged and rethrown as
 * KDBizException; otherwise a success response is returned.
 */
package kd.scm.srm.service.kdtx;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.srm.common.SrmApproveUtil;

/**
 * @Description 供应商生效微服务
 */
public class SupplierEnableService extends SupplierStatusService {

    /**
     * The method containing the business logic of the microservice
     *
     * @param param The input of the microservice
     * @return The output of the microservice
     */
    @SuppressWarnings("unchecked")
    @Override
    public DtxResponse doExecute(Object param, Object lastParam) throws Exception {
        log.info("供应商生效微服务接口被调用SupplierEnableService开始：");
        final CommonDtxResponse result = new CommonDtxResponse();

        try {
            // 校验参数
            List<Long> billIds = getRequestParams(param);
            // 更新供应商状态
            SrmApproveUtil.updateSupplierStatus(billIds, true);
        } catch (KDBizException kdBizException) {
            // Business exceptions, including the parameter errors from getRequestParams, are
            // rethrown unchanged so their messages reach the caller.
            log.info("供应商生效微服务接口SupplierEnableService异常", kdBizException);
            throw kdBizException;
        } catch (Exception e) {
            log.info("供应商生效微服务接口SupplierEnableService异常", e);
            // Any other exception is wrapped so the caller always receives a KDBizException.
            throw new KDBizException(ExceptionUtil.wrapExceptionErrorInfo(e));
        }
        log.info("供应商生效微服务接口被调用SupplierEnableService结束：");
        // Reached only when the update finished without throwing.
        result.put("success", Boolean.TRUE);
        result.put("message", "data syn and process success");
        return result;
    }
}
