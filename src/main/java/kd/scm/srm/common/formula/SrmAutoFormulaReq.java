/*
 * Carries one automatic-evaluation calculation request: the plan, org, dimension and date range,
 * plus the list of items to compute. The calculation services iterate getData.
 * AutoFormulaUtils.buildModel copies the header together with the first item's index and formula.
 * toString gives the same fastjson form that the log utilities store as the parameter.
 */
package kd.scm.srm.common.formula;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.List;

/**
 * 自动评估计算请求：评估方案的组织、期间，及每个待计算的指标明细
 */
public class SrmAutoFormulaReq {

    /**
     * Evaluation plan id, copied into every result and every log row.
     */
    private Long evaplanId;
    /**
     * Aggregation keeps only source rows whose formula org field equals this id; condition
     * expressions see it as the variable org, with null as 0.
     */
    private Long orgId;
    private String evaDimension;
    /**
     * Inclusive start of the period; calculation methods A and C reject a request without it.
     */
    private Date startDate;
    /**
     * Inclusive end day: the aggregation query compares against the day after it with less-than.
     */
    private Date endDate;
    /**
     * Must be non-empty: checkAutoFormulaReq rejects an empty list, and buildModel reads item 0.
     */
    private List<SrmAutoFormulaData> data;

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

    public List<SrmAutoFormulaData> getData() {
        return data;
    }

    public void setData(List<SrmAutoFormulaData> data) {
        this.data = data;
    }

    /**
     * 待计算项：指标、公式、评分明细及其供应商、物料、品类
     */
    public static class SrmAutoFormulaData {

        /**
         * Copied to the result, and from item 0 into the saved model.
         */
        private Long indexId;
        private Long formulaId;
        private Long indexScoreDetailId;
        private Long scoreTaskId;
        /**
         * Groups the aggregation, so items sharing a supplier get the same platform result; a
         * condition expression sees it as supplier.
         */
        private Long supplierId;
        /**
         * Visible to condition expressions as material, with null as 0.
         */
        private Long materialId;
        /**
         * Visible to condition expressions as category, with null as 0.
         */
        private Long categoryId;
        private Long groupOrgId;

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

        public Long getIndexScoreDetailId() {
            return indexScoreDetailId;
        }

        public void setIndexScoreDetailId(Long indexScoreDetailId) {
            this.indexScoreDetailId = indexScoreDetailId;
        }

        public Long getScoreTaskId() {
            return scoreTaskId;
        }

        public void setScoreTaskId(Long scoreTaskId) {
            this.scoreTaskId = scoreTaskId;
        }

        public Long getSupplierId() {
            return supplierId;
        }

        public void setSupplierId(Long supplierId) {
            this.supplierId = supplierId;
        }

        public Long getMaterialId() {
            return materialId;
        }

        public void setMaterialId(Long materialId) {
            this.materialId = materialId;
        }

        public Long getCategoryId() {
            return categoryId;
        }

        public void setCategoryId(Long categoryId) {
            this.categoryId = categoryId;
        }

        public Long getGroupOrgId() {
            return groupOrgId;
        }

        public void setGroupOrgId(Long groupOrgId) {
            this.groupOrgId = groupOrgId;
        }
    }

    @Override
    public String toString() {
        // Serializes every field, including the nested items, as JSON.
        return JSON.toJSONString(this);
    }
}
