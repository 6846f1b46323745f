/*
 * Returns the global (org 0) SRM parameter autocal_grouporgkey, read through
 * SrmCommonUtil.getParam.
 */
package kd.scm.srm.common.formula.utils;

import kd.scm.common.util.SrmCommonUtil;

/**
 * 集团评估组织配置
 */
public class SrmAutoCalGroupOrgUtil {

    /**
     * 评分任务（srm_score）上取集团组织的字段，未配置时为null
     */
    public static String getGroupOrgKey() {
        return SrmCommonUtil.getParam(0L, "autocal_grouporgkey");
    }
}
