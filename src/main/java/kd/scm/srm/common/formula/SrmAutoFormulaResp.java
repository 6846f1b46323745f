/*
 * Reply from the calculation entry point: whether the request was accepted, and a message. The
 * one-argument constructor builds an accepted reply; toString prints both fields.
 */
package kd.scm.srm.common.formula;

/**
 * 自动评估计算接口返回值
 */
public class SrmAutoFormulaResp {

    private Boolean success;
    private String message;

    /**
     * 受理成功的返回
     */
    public SrmAutoFormulaResp(String message) {
        // Success is fixed to TRUE; use the two-argument form for a rejection.
        this(Boolean.TRUE, message);
    }

    public SrmAutoFormulaResp(Boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "SrmAutoFormulaResp{success=" + success + ", message=" + message + "}";
    }
}
