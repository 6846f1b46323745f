/*
 * Plain bean holding a success flag and a message for the reply to saving automatic evaluation
 * results; both stay null until set.
 */
package kd.scm.srm.common.formula;

/**
 * 自动评估结果保存的返回值
 */
public class SrmGetAutoScoreResp {

    private Boolean success;
    private String message;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
