/*
 * Platform calculation that runs one aggregation query for all suppliers in the request, then
 * evaluates the formula expression for each item on its supplier's sums and counts. Results are
 * saved and logged through AutoFormulaUtils.saveResult. A runtime failure is written to the error
 * log with the config string and then rethrown.
 */
package kd.scm.srm.common.formula.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.srm.common.formula.SrmAutoFormulaReq;
import kd.scm.srm.common.formula.SrmGetAutoScoreReq;
import kd.scm.srm.common.formula.service.ISrmCalIsBatchService;
import kd.scm.srm.common.formula.utils.AutoFormulaUtils;
import kd.scm.srm.common.formula.utils.ScDataHandleLogInfoUtils;

/**
 * 平台计算（批量）：一次取出所有供应商的来源单据，再逐项计算
 */
public class SrmCalBatchService implements ISrmCalIsBatchService {

    @Override
    public List<SrmGetAutoScoreReq> doAutoCal(SrmAutoFormulaReq req, DynamicObject formulaDy, Boolean isAlgox, Integer timeout) {
        // Recorded in every log row; for example, isBatch=true,isAlgox=false,timeout=30.
        String config = "isBatch=true,isAlgox=" + isAlgox + ",timeout=" + timeout;
        try {
            // A set, so a supplier shared by several items appears once in the query filter.
            Set<Long> supplierIds = req.getData().stream().map(SrmAutoFormulaReq.SrmAutoFormulaData::getSupplierId).collect(Collectors.toSet());
            Map<Long, Map<String, BigDecimal>> aggregates = AutoFormulaUtils.aggregateBySupplier(req, formulaDy, supplierIds, isAlgox);
            String expression = formulaDy.getString("expression");
            List<SrmGetAutoScoreReq> list = new ArrayList<>(req.getData().size());
            for (SrmAutoFormulaReq.SrmAutoFormulaData data : req.getData()) {
                // A supplier with no source rows has no entry in the map; evaluate then treats
                // each of its sums and counts as 0.
                BigDecimal result = AutoFormulaUtils.evaluate(expression, aggregates.get(data.getSupplierId()));
                list.add(AutoFormulaUtils.buildResult(req, data, result));
            }
            return AutoFormulaUtils.saveResult(req, list, config);
        } catch (RuntimeException e) {
            ScDataHandleLogInfoUtils.error(req, config, e);
            // Rethrown after logging so the caller still sees the failure.
            throw e;
        }
    }
}
