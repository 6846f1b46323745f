/*
 * Finds the org that created the index in srm_index. It returns that org as the one to calculate
 * with, or null when the index is missing, the creating org is 0, or it equals the evaluation org.
 */
package kd.scm.srm.common.sdk;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.scm.srm.extpoint.ISrmAutoCalGroupOrgService;

/**
 * 自动评估集团组织扩展的默认实现：指标由其他组织（集团）创建时，按创建组织计算
 */
public class SrmAutoCalGroupOrgService implements ISrmAutoCalGroupOrgService {

    @Override
    public Long getGroupOrg(Long indexId, Long orgId) {
        DynamicObject index = QueryServiceHelper.queryOne("srm_index", "createorg", new QFilter("id", "=", indexId).toArray());
        long createOrg = index == null ? 0L : index.getLong("createorg");
        return createOrg == 0L || Long.valueOf(createOrg).equals(orgId) ? null : createOrg;
    }
}
