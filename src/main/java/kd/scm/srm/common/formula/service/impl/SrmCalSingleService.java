/*
 * Platform calculation that queries source rows separately for each item's supplier and evaluates
 * the expression on that supplier's sums and counts. Items that share a supplier repeat the same
 * query. Results are saved and logged through AutoFormulaUtils.saveResult. A runtime failure is
 * logged with its config and rethrown.
 */
package kd.scm.srm.common.formula.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.srm.common.formula.SrmAutoFormulaReq;
import kd.scm.srm.common.formula.SrmGetAutoScoreReq;
import kd.scm.srm.common.formula.service.ISrmCalIsBatchService;
import kd.scm.srm.common.formula.utils.AutoFormulaUtils;
import kd.scm.srm.common.formula.utils.ScDataHandleLogInfoUtils;

/**
 * 平台计算（逐项）：每个待计算项单独取其供应商的来源单据计算
 */
public class SrmCalSingleService implements ISrmCalIsBatchService {

    @Override
    public List<SrmGetAutoScoreReq> doAutoCal(SrmAutoFormulaReq req, DynamicObject formulaDy, Boolean isAlgox, Integer timeout) {
        String config = "isBatch=false,isAlgox=" + isAlgox + ",timeout=" + timeout;
        try {
            String expression = formulaDy.getString("expression");
            List<SrmGetAutoScoreReq> list = new ArrayList<>(req.getData().size());
            for (SrmAutoFormulaReq.SrmAutoFormulaData data : req.getData()) {
                Long supplierId = data.getSupplierId();
                // The map holds at most this supplier; get returns null when it has no rows, and
                // evaluate turns that into zeros.
                BigDecimal result = AutoFormulaUtils.evaluate(expression, AutoFormulaUtils
                        .aggregateBySupplier(req, formulaDy, Collections.singleton(supplierId), isAlgox).get(supplierId));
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
