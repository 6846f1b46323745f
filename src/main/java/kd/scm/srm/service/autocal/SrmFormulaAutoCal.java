/*
 * Platform calculation strategy, used when calmethod is A. The factory picks the batch or single
 * ISrmCalIsBatchService from param's batch flag. That service then runs with the AlgoX flag and
 * timeout, and the resulting list is forwarded. Unlike the other strategies there is no catch, so
 * exceptions reach the pooled task.
 */
package kd.scm.srm.service.autocal;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scm.srm.common.formula.SrmAutoFormulaReq;
import kd.scm.srm.common.formula.SrmGetAutoScoreReq;
import kd.scm.srm.common.formula.service.ISrmCalIsBatchService;
import kd.scm.srm.common.formula.service.SrmAutoCalServiceFactory;
import kd.scm.srm.service.autocal.model.SrmContextParam;

/**
 * Description 公式调用平台计算
 *
 *
 */
public class SrmFormulaAutoCal extends SrmAutoCal {

    /**
     * 当计算方式为评估平台计算的时，相当于执行计算公式配置界面的计算按钮，返回值只包含：供应商ID 和 对应的计算公式结果值
     * @param srmAutoFormulaReq 传入的参数
     * @param formulaDy 公式DY
     * @param param 初始化参数
     * @param formulaId 公式id
     */
    @Override
    public void acceptCalFormula(SrmAutoFormulaReq srmAutoFormulaReq, DynamicObject formulaDy, SrmContextParam param, Long formulaId) {
        LOG.info("开始调用计算公式计算+formulaId={},param={}", formulaId, JSON.toJSONString(param));
        // Requires a non-null param and evaplanId; the span reuses the service's method name and
        // is keyed by evaplanId.
        try (TraceSpan span = Tracer.create("SrmAutoCalServiceImpl.execCalFormula", srmAutoFormulaReq.getEvaplanId().toString())) {
            ISrmCalIsBatchService iSrmCalIsBatchService = SrmAutoCalServiceFactory.getISrmCalIsBatchService(param.getIsBatch());
            // The timeout comes from configuration via the context and defaults to 30 in the
            // service until configuration is first read.
            List<SrmGetAutoScoreReq> list = iSrmCalIsBatchService.doAutoCal(srmAutoFormulaReq, formulaDy, param.getIsAlgox(), param.getTimeout());
            doAutoScoreResult(list);
        }
    }

}
