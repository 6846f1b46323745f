package kd.scm.srm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.SrmCommonUtil;

/**
 * Category config flag and level from the SRM parameters (srm_param keys categoryconfig and
 * categoryconfiglevel). An org's own row wins over the global one (org 0); no row means the flag
 * is off and the level is null.
 */
public class SrmCategoryConfigUtil {

    private static final String CATEGORY_CONFIG = "categoryconfig";
    private static final String CATEGORY_CONFIG_LEVEL = "categoryconfiglevel";

    public static Boolean isCategoryConfig() {
        return isCategoryConfig(0L);
    }

    public static Boolean isCategoryConfig(Long orgId) {
        String value = SrmCommonUtil.getParam(orgId, CATEGORY_CONFIG);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public static String getCategoryConfigLevel() {
        return getCategoryConfigLevel(0L);
    }

    public static String getCategoryConfigLevel(Long orgId) {
        return SrmCommonUtil.getParam(orgId, CATEGORY_CONFIG_LEVEL);
    }

    public static Boolean isCategory(DynamicObject org) {
        return isCategoryConfig(org == null ? null : org.getLong("id"));
    }

    public static String getCategoryLeve(DynamicObject org) {
        return getCategoryConfigLevel(org == null ? null : org.getLong("id"));
    }
}
