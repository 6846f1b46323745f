/*
 * Shared header used when saving calculation results: plan, org, dimension, period, index and
 * formula. AutoFormulaUtils.buildModel fills it from a request, taking the index and formula from
 * the first item. SrmCalConditionService then replaces the formula id with the one passed to it.
 */
package kd.scm.srm.common.formula.model;

import java.util.Date;

/**
 * 计算结果保存的公共信息：评估方案、指标、公式、组织及期间
 */
public class SrmFormulaModel {

    private Long evaplanId;
    private Long orgId;
    private String evaDimension;
    private Date startDate;
    private Date endDate;
    /**
     * A single index per model, so all items of a request are saved under the first item's index.
     */
    private Long indexId;
    /**
     * Overwritten by the condition service with its formulaId argument.
     */
    private Long formulaId;

    public Long getEvaplanId() {
        return evaplanId;
    }

    public void setEvaplanId(Long evaplanId) {
        this.evaplanId = evaplanId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getEvaDimension() {
        return evaDimension;
    }

    public void setEvaDimension(String evaDimension) {
        this.evaDimension = evaDimension;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getIndexId() {
        return indexId;
    }

    public void setIndexId(Long indexId) {
        this.indexId = indexId;
    }

    public Long getFormulaId() {
        return formulaId;
    }

    public void setFormulaId(Long formulaId) {
        this.formulaId = formulaId;
    }
}
