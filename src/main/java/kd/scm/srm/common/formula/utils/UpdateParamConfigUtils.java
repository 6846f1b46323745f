/*
 * Reads global (org 0) auto-calculation parameters from srm_param and turns their text into flags
 * and a timeout, with defaults when they are unset.
 */
package kd.scm.srm.common.formula.utils;

import kd.scm.common.util.SrmCommonUtil;

/**
 * 自动评估计算参数（srm_param 全局参数），未配置时取默认值
 */
public class UpdateParamConfigUtils {

    /**
     * 是否批量计算，默认否
     */
    public static Boolean isBatch() {
        return isTrue(SrmCommonUtil.getParam(0L, "autocal_isbatch"));
    }

    /**
     * 是否使用AlgoX取数，默认否
     */
    public static Boolean isAlgoX() {
        return isTrue(SrmCommonUtil.getParam(0L, "autocal_isalgox"));
    }

    /**
     * 超时时间（秒），默认30
     */
    public static Integer getTimeOut() {
        String value = SrmCommonUtil.getParam(0L, "autocal_timeout");
        // Null or blank gives 30. Otherwise the trimmed text is parsed, so " 45 " gives 45 and "x"
        // throws NumberFormatException.
        return value == null || value.isBlank() ? 30 : Integer.valueOf(value.trim());
    }

    private static Boolean isTrue(String value) {
        // Only "1", or "true" in any case, counts as on.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
