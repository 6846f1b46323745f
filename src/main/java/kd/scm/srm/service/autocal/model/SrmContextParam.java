/*
 * Holds three optional call settings (batch mode, algox use and a timeout) with plain accessors
 * and no defaults.
 */
package kd.scm.srm.service.autocal.model;

public class SrmContextParam {
    /**
     * 是否批量操作
     */
    private Boolean isBatch;

    /**
     * 是否使用algox
     */
    private Boolean isAlgox;

    /**
     * 超时时间
     */
    private Integer timeout;

    public Boolean getIsBatch() {
        return isBatch;
    }

    public void setIsBatch(Boolean isBatch) {
        this.isBatch = isBatch;
    }

    public Boolean getIsAlgox() {
        return isAlgox;
    }

    public void setIsAlgox(Boolean isAlgox) {
        this.isAlgox = isAlgox;
    }

    /**
     * Every field is a boxed type that stays null until set, so callers unboxing a getter result
     * must check for null first.
     */
    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }
}
