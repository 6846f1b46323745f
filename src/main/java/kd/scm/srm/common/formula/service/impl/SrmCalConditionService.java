/*
 * Condition-based calculation: for each item, the formula's entryentity rows are tried in order,
 * and the value of the first row whose condition holds is taken. Items with no matching row get no
 * result. The list is saved under a model whose formula id is the one passed in; nothing is logged
 * here.
 */
package kd.scm.srm.common.formula.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.srm.common.formula.SrmAutoFormulaReq;
import kd.scm.srm.common.formula.SrmGetAutoScoreReq;
import kd.scm.srm.common.formula.model.SrmFormulaModel;
import kd.scm.srm.common.formula.utils.AutoFormulaUtils;
import kd.scm.srm.common.formula.utils.SrmCalResultHelper;

/**
 * 条件取值：每个待计算项取公式中第一条条件成立的取值行的值，没有成立的条件则不返回结果
 */
public class SrmCalConditionService {

    public List<SrmGetAutoScoreReq> doAutoCal(SrmAutoFormulaReq req, DynamicObject formulaDy, Long formulaId) {
        List<SrmGetAutoScoreReq> list = new ArrayList<>(req.getData().size());
        for (SrmAutoFormulaReq.SrmAutoFormulaData data : req.getData()) {
            for (DynamicObject row : formulaDy.getDynamicObjectCollection("entryentity")) {
                // Conditions are evaluated per item, so one item can match a different row than
                // another; break makes the earliest true row win.
                if (AutoFormulaUtils.isConditionTrue(row.getString("condition"), req, data)) {
                    list.add(AutoFormulaUtils.buildResult(req, data, row.getBigDecimal("value")));
                    break;
                }
            }
        }
        // buildModel reads item 0, so the request needs items even when none matched.
        SrmFormulaModel model = AutoFormulaUtils.buildModel(req);
        model.setFormulaId(formulaId);
        SrmCalResultHelper.saveOrNewCalResult(list, model, "result");
        return list;
    }
}
