package kd.sdk.scm.srm.extpoint;

/**
 * 自动评估集团组织扩展：集团评估指标按返回的组织计算
 */
public interface ISrmAutoCalGroupOrgService {

    /**
     * @param indexId 指标id
     * @param orgId 评估组织id
     * @return 计算用的组织id，null 或 0 时沿用评估组织
     */
    Long getGroupOrg(Long indexId, Long orgId);
}
