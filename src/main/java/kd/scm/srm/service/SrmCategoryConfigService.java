/*
 * Implements ISrmCategoryConfigService by forwarding every call, unchanged, to the static method
 * of the same name on SrmCategoryConfigUtil, with no logic of its own. The overloads taking an org
 * id or an org object pass that argument straight through.
 */
package kd.scm.srm.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.srm.common.util.SrmCategoryConfigUtil;

public class SrmCategoryConfigService implements ISrmCategoryConfigService {

    @Override
    public Boolean isCategoryConfig() {
        return SrmCategoryConfigUtil.isCategoryConfig();
    }

    @Override
    public Boolean isCategoryConfig(Long orgId) {
        return SrmCategoryConfigUtil.isCategoryConfig(orgId);
    }

    @Override
    public String getCategoryConfigLevel() {
        return SrmCategoryConfigUtil.getCategoryConfigLevel();
    }

    @Override
    public String getCategoryConfigLevel(Long orgId) {
        return SrmCategoryConfigUtil.getCategoryConfigLevel(orgId);
    }

    @Override
    public Boolean isCategory(DynamicObject org) {
        return SrmCategoryConfigUtil.isCategory(org);
    }

    @Override
    public String getCategoryLeve(DynamicObject org) {
        return SrmCategoryConfigUtil.getCategoryLeve(org);
    }
}
