package kd.scm.srm.common.sdk;

import kd.sdk.scm.srm.extpoint.ISrmAutoCalGroupOrgService;

/**
 * 自动评估集团组织扩展的默认实现：不区分集团评估指标，按评估组织计算
 */
public class SrmAutoCalGroupOrgService implements ISrmAutoCalGroupOrgService {

    @Override
    public Long getGroupOrg(Long indexId, Long orgId) {
        return orgId;
    }
}
