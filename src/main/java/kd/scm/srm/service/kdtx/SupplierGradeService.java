/*
 * Pushes supplier grades from score reports to the bd/pbd PbdSupplierGradeService. The report ids
 * come from the request parameters. Each matching srm_scorerpt record is turned into one field
 * map, and the whole list is sent in a single synchroSupplierGrade call. Any failure is raised as
 * KDBizException.
 */
package kd.scm.srm.service.kdtx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ExceptionUtil;

/**
 * @Description 供应商分级同步
 */
public class SupplierGradeService extends SupplierStatusService {

    /**
     * The success response is built only after the dispatched call returns normally.
     */
    @Override
    protected DtxResponse doExecute(Object param, Object lastParam) throws Exception {
        CommonDtxResponse result = new CommonDtxResponse();
        log.info("供应商分级同步微服务接口被调用SupplierGradeService开始：");
        try {
            // 校验参数
            List<Long> requestParams = getRequestParams(param);

            // Report ids that match no srm_scorerpt record add nothing. If none match, an empty
            // list is still dispatched.
            ArrayList<HashMap<String, Object>> hashMaps = bulidParm(requestParams);

            // The whole list goes as a single argument, so the target service receives every grade
            // record in one call.
            DispatchServiceHelper.invokeBizService("bd", "pbd", "PbdSupplierGradeService",
                    "synchroSupplierGrade", new Object[]{hashMaps});
        } catch (KDBizException kdBizException) {
            log.info("供应商分级同步微服务SupplierGradeService异常", kdBizException);
            throw kdBizException;
        } catch (Exception e) {
            log.info("供应商分级同步微服务SupplierGradeService异常", e);
            // Non-business exceptions, including failures of the remote call, are wrapped so the
            // caller always receives a KDBizException.
            throw new KDBizException(ExceptionUtil.wrapExceptionErrorInfo(e));
        }
        result.put("success", Boolean.TRUE);
        result.put("message", "SupplierGradeService data syn and process success");
        return result;
    }

    /**
     * Maps each queried report row to the field names the grade service takes. Reference fields
     * are read as long ids, and the bill number is recorded as the source.
     */
    private ArrayList<HashMap<String, Object>> bulidParm(List<Long> reportIds) {
        ArrayList<HashMap<String, Object>> queryParm = new ArrayList<>(12);
        DynamicObjectCollection query = QueryServiceHelper.query("srm_scorerpt",
                "datetimefrom,datetimeto,auditgrade,category,org,supplier,billno,scheme"
        , new QFilter[]{new QFilter("id","in",reportIds)});
        for (DynamicObject dynamicObject : query) {
            HashMap<String, Object> supplierGradeModel = new HashMap<>(12);
            // Every record carries the fixed source type "B".
            supplierGradeModel.put("sourcetype", "B");
            supplierGradeModel.put("source", dynamicObject.getString("billno"));
            supplierGradeModel.put("category_id", dynamicObject.getLong("category"));
            supplierGradeModel.put("bdsupplier_id", dynamicObject.getLong("supplier"));
            // The report's org id is used as both the creating and the using organization.
            supplierGradeModel.put("createorg_id", dynamicObject.getLong("org"));
            supplierGradeModel.put("useorg_id", dynamicObject.getLong("org"));
            // The audited grade becomes the evaluation grade, and the report's date range is
            // copied as-is.
            supplierGradeModel.put("evagrade_id", dynamicObject.getLong("auditgrade"));
            supplierGradeModel.put("datetimefrom",dynamicObject.getDate("datetimefrom"));
            supplierGradeModel.put("datetimeto",dynamicObject.getDate("datetimeto"));
            queryParm.add(supplierGradeModel);
        }
        return queryParm;
    }
}
