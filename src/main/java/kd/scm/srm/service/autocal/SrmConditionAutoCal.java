/*
 * Condition-value strategy, used when calmethod is C. It delegates scoring to
 * SrmCalConditionService, forwards the list through doAutoScoreResult and records it in the
 * data-handling log. The context parameters are not used. Any exception is logged and recorded
 * rather than thrown back to the pooled task.
 */
package kd.scm.srm.service.autocal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scm.srm.common.formula.SrmAutoFormulaReq;
import kd.scm.srm.common.formula.SrmGetAutoScoreReq;
import kd.scm.srm.common.formula.service.impl.SrmCalConditionService;
import kd.scm.srm.common.formula.utils.ScDataHandleLogInfoUtils;
import kd.scm.srm.service.autocal.model.SrmContextParam;

/**
 * Description 根据特定的逻辑实现自动评估
 *
 */
public class SrmConditionAutoCal extends SrmAutoCal {

    /**
     * 当计算方式为条件取值的时，查询根据特定的指定的逻辑，获取指定的值：对应的计算公式结果值
     * @param srmAutoFormulaReq 传入的参数
     * @param formulaDy 公式DY
     * @param param 初始化参数
     * @param formulaId 公式id
     */
    @Override
    public void acceptCalFormula(SrmAutoFormulaReq srmAutoFormulaReq, DynamicObject formulaDy, SrmContextParam param, Long formulaId) {
        LOG.info("开始调用计算公式按条件计算+formulaId={}", formulaId);
        // A null formulaId fails while the span is being created; that exception is still caught
        // below.
        try (TraceSpan span = Tracer.create("SrmConditionAutoCal.acceptCalFormula", formulaId.toString())) {
            SrmCalConditionService service = new SrmCalConditionService();
            List<SrmGetAutoScoreReq> list = service.doAutoCal(srmAutoFormulaReq, formulaDy, formulaId);
            // doAutoScoreResult swallows its own failures, so the info log below is written even
            // when the callback fails.
            doAutoScoreResult(list);
            String resultDesc = ResManager.loadKDString("按条件取值result", "SrmConditionAutoCal_0", "scm-srm-mservice", new Object[0]);
            ScDataHandleLogInfoUtils.info(srmAutoFormulaReq, "", resultDesc, list);
        } catch (Exception e) {
            LOG.error("调用插件异常", e);
            ScDataHandleLogInfoUtils.error(srmAutoFormulaReq, "", e);
        }
    }

}
