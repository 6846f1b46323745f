/*
 * Holds one calculation strategy and the SrmContextParam it runs with. Callers must call
 * initSrmContextParam before execCalFormula; otherwise param stays null, which SrmFormulaAutoCal
 * and SrmPluginAutoCal then dereference.
 */
package kd.scm.srm.service.autocal;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.srm.common.formula.SrmAutoFormulaReq;
import kd.scm.srm.service.autocal.model.SrmContextParam;

/**
 * Description 自动评估公式计算上下文
 *
 */
public class SrmAutoCalContext {

    /**
     * 计算方式对象
     */
    private SrmAutoCal cal;

    /**
     * 初始化参数
     */
    private SrmContextParam param;

    public SrmAutoCalContext(SrmAutoCal cal) {
       this.cal = cal;
    }

    public void execCalFormula(SrmAutoFormulaReq srmAutoFormulaReq, DynamicObject dynamicObject, Long formulaId) {
        cal.acceptCalFormula(srmAutoFormulaReq, dynamicObject, param, formulaId);
    }

    public void initSrmContextParam(Boolean isBatch, Boolean isAlgox, Integer timeout) {
        // Only the first call builds the parameters; later calls with different flags or timeout
        // are ignored for the life of this context.
        if (Objects.isNull(this.param)) {
            this.param = new SrmContextParam();
            this.param.setIsAlgox(isAlgox);
            this.param.setIsBatch(isBatch);
            this.param.setTimeout(timeout);
        }
    }
}
