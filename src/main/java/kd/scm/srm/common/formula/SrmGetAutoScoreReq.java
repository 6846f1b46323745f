/*
 * One computed value for one score detail, sent back to the evaluation side.
 * AutoFormulaUtils.buildResult fills every field from the request header and one item. Lists of
 * these are saved through SrmCalResultHelper and logged as JSON.
 */
package kd.scm.srm.common.formula;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;

/**
 * 返回给评估的公式计算结果：一个评分明细的结果值
 */
public class SrmGetAutoScoreReq {

    /**
     * Comes from the request header; every other id comes from the item.
     */
    private Long evaplanId;
    private Long indexId;
    private Long formulaId;
    /**
     * Identifies the score detail that receives the value.
     */
    private Long indexScoreDetailId;
    /**
     * Score task of that detail, copied from the item unchanged.
     */
    private Long scoreTaskId;
    private Long supplierId;
    private Long materialId;
    private Long categoryId;
    /**
     * Platform results with a negative scale are set to scale 0, so 6E+1 is stored as 60;
     * condition values are stored as read from the formula row.
     */
    private BigDecimal result;

    public Long getEvaplanId() {
        return evaplanId;
    }

    public void setEvaplanId(Long evaplanId) {
        this.evaplanId = evaplanId;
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

    public BigDecimal getResult() {
        return result;
    }

    public void setResult(BigDecimal result) {
        this.result = result;
    }

    @Override
    public String toString() {
        // Used for debugging output; it gives the same JSON as the logged result lists.
        return JSON.toJSONString(this);
    }
}
