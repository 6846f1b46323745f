/*
 * Service form of the category config reads: the flag and the level, each for global, by org id or
 * by org row.
 */
package kd.scm.srm.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 品类配置参数查询服务
 */
public interface ISrmCategoryConfigService {

    Boolean isCategoryConfig();

    Boolean isCategoryConfig(Long orgId);

    String getCategoryConfigLevel();

    String getCategoryConfigLevel(Long orgId);

    Boolean isCategory(DynamicObject org);

    String getCategoryLeve(DynamicObject org);
}
