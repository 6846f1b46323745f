/*
 * Carries one plugin calculation call. The outer object holds the plan-wide org, dimension and
 * period, and the nested SrmAutoCalData list holds one item per score detail with its index,
 * formula, task, supplier, material, category and group org. Both levels are plain mutable beans
 * with no validation or defaults, so any field may be null and the list is kept as given.
 */
package kd.sdk.scm.srm.extpoint.dto;

import java.util.Date;
import java.util.List;

/**
 * 插件计算请求：评估方案的组织、期间，及每个待计算的指标明细
 */
public class SrmAutoScoreReq {

    private Long evaplanId;
    private Long orgId;
    private String evaDimension;
    /**
     * startDate and endDate are mutable java.util.Date objects. The setters store the given
     * instance, so the caller's later changes to it show through here.
     */
    private Date startDate;
    private Date endDate;
    /**
     * The getter returns the same list the setter received, so changes by either the caller or the
     * plugin are seen by both.
     */
    private List<SrmAutoCalData> data;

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

    public List<SrmAutoCalData> getData() {
        return data;
    }

    public void setData(List<SrmAutoCalData> data) {
        this.data = data;
    }

    /**
     * 待计算项
     */
    public static class SrmAutoCalData {

        /**
         * Each item is one score detail to calculate. indexScoreDetailId identifies it, and
         * SrmAutoScoreResp carries the same id on the result side.
         */
        private Long indexId;
        private Long formulaId;
        private Long indexScoreDetailId;
        private Long scoreTaskId;
        private Long supplierId;
        private Long materialId;
        private Long categoryId;
        /**
         * Group org for this item, set apart from the plan-wide orgId above. Nothing here fills or
         * checks it, so it stays null unless set.
         */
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
}
