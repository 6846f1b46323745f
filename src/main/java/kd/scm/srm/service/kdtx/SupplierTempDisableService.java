/*
 * Handles a distributed-transaction call by reading the bill ids from the request and passing them
 * to SrmApproveUtil.updateSupplierTempExpiry with the flag false. Failures are logged and rethrown
 * as KDBizException; otherwise a success response is returned.
 */
package kd.scm.srm.service.kdtx;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.srm.common.SrmApproveUtil;

/**
 * @Description 供应商临时生效单微服务
 */
public class SupplierTempDisableService extends SupplierStatusService {

    @Override
    protected DtxResponse doExecute(Object param, Object lastParam) throws Exception {
        log.info("供应商临时生效单微服务接口被调用SupplierTempDisableService开始：");
        final CommonDtxResponse result = new CommonDtxResponse();

        try {
            // 校验参数
            List<Long> billIds = getRequestParams(param);
            // 更新供应商临时有效期
            SrmApproveUtil.updateSupplierTempExpiry(billIds, false);
        } catch (KDBizException kdBizException) {
            // Business exceptions, including the parameter errors from getRequestParams, are
            // rethrown unchanged.
            log.info("供应商临时生效单微服务接口SupplierTempDisableService异常", kdBizException);
            throw kdBizException;
        } catch (Exception e) {
            log.info("供应商临时生效单微服务接口SupplierTempDisableService异常", e);
            // Any other exception is wrapped so the caller always receives a KDBizException.
            throw new KDBizException(ExceptionUtil.wrapExceptionErrorInfo(e));
        }
        log.info("供应商临时生效单微服务接口被调用SupplierTempDisableService结束.");
        // Reached only when the expiry update finished without throwing.
        result.put("success", Boolean.TRUE);
        result.put("message", "data syn and process success");
        return result;
    }
}
