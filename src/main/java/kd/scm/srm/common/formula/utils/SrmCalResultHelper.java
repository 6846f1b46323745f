/*
 * Saves formula results to srm_calresult as upserts. One query loads the rows already stored for
 * the model's evaluation plan and index among the given score details. Each request then reuses
 * the row for its detail or creates a new one keyed by plan, index and detail. The row gets the
 * model's and request's fields, the result and the calculation time, and all rows go to the store
 * in a single save call.
 */
package kd.scm.srm.common.formula.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.srm.common.formula.SrmGetAutoScoreReq;
import kd.scm.srm.common.formula.model.SrmFormulaModel;

/**
 * 计算结果（srm_calresult）保存：每个评估方案、指标、评分明细一行，已有则更新
 */
public class SrmCalResultHelper {

    /**
     * @param list 计算结果
     * @param model 评估方案、指标、公式、组织及期间
     * @param resultField 结果值写入的字段
     */
    public static void saveOrNewCalResult(List<SrmGetAutoScoreReq> list, SrmFormulaModel model, String resultField) {
        // Null or empty input returns before any query or save runs.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        List<Long> detailIds = list.stream().map(SrmGetAutoScoreReq::getIndexScoreDetailId).collect(Collectors.toList());
        QFilter filter = new QFilter("evaplanid", "=", model.getEvaplanId()).and("index", "=", model.getIndexId())
                .and("scoredetailid", "in", detailIds);
        // The map is keyed by score detail id only, because the filter already fixes plan and
        // index. If two stored rows share a detail, the row loaded later wins.
        Map<Long, DynamicObject> exists = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("srm_calresult", "id,evaplanid,index,scoredetailid", filter.toArray())) {
            exists.put(row.getLong("scoredetailid"), row);
        }
        List<DynamicObject> rows = new ArrayList<>(list.size());
        for (SrmGetAutoScoreReq req : list) {
            DynamicObject row = exists.get(req.getIndexScoreDetailId());
            // Only new rows get the three key fields. Existing rows keep their keys, and every
            // field below is overwritten on them.
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject("srm_calresult");
                row.set("evaplanid", model.getEvaplanId());
                row.set("index", model.getIndexId());
                row.set("scoredetailid", req.getIndexScoreDetailId());
            }
            row.set("formula", model.getFormulaId());
            row.set("org", model.getOrgId());
            row.set("evadimension", model.getEvaDimension());
            row.set("startdate", model.getStartDate());
            row.set("enddate", model.getEndDate());
            row.set("scoretaskid", req.getScoreTaskId());
            row.set("supplier", req.getSupplierId());
            row.set("material", req.getMaterialId());
            row.set("category", req.getCategoryId());
            // The caller picks the column, so one helper can fill different result fields. Any
            // other result column on an existing row keeps its old value.
            row.set(resultField, req.getResult());
            row.set("caltime", TimeServiceHelper.now());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
