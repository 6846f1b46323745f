/*
 * Base type for the calculation strategies: each subclass implements acceptCalFormula for one
 * calculation method and hands its score list to doAutoScoreResult. That method logs the list as
 * JSON and passes it to SrmAutoScoreResultService for the evaluation side.
 */
package kd.scm.srm.service.autocal;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.srm.common.formula.SrmAutoFormulaReq;
import kd.scm.srm.common.formula.SrmGetAutoScoreReq;
import kd.scm.srm.common.formula.utils.ScDataHandleLogInfoUtils;
import kd.scm.srm.service.SrmAutoScoreResultService;
import kd.scm.srm.service.autocal.model.SrmContextParam;

/**
 * Description 自动评估计算抽象类
 *
 */
public abstract class SrmAutoCal {

    /**
     * 日志
     */
    protected static final Log LOG = LogFactory.getLog(SrmAutoCal.class);

    /**
     * 处理计算公式
     * @param srmAutoFormulaReq 传入的参数
     * @param formulaDy 公式DY
     * @param param 初始化参数
     * @param formulaId 公式id
     */
    public abstract void acceptCalFormula(SrmAutoFormulaReq srmAutoFormulaReq, DynamicObject formulaDy, SrmContextParam param, Long formulaId);

    /**
     * 处理返回给评估的公式计算结果
     * @param list      公式计算结果
     */
    protected void doAutoScoreResult(List<SrmGetAutoScoreReq> list) {
        try {
            // The whole list is serialized before the callback, so a large result produces a large
            // log line even when the callback then fails.
            LOG.info("计算公式返回结果,result={}", JSON.toJSONString(list));
            SrmAutoScoreResultService service = new SrmAutoScoreResultService();
            service.autoScoreResult(list);
        } catch (Exception e) {
            // Callback failures stop here: they are logged and recorded against the list, and the
            // calling strategy never sees an exception from this method.
            LOG.error("回调评估任务异常。", e);
            ScDataHandleLogInfoUtils.error(list, "", e);
        }
    }
}
