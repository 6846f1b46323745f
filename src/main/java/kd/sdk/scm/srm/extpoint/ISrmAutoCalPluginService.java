package kd.sdk.scm.srm.extpoint;

import java.util.List;

import kd.sdk.scm.srm.extpoint.dto.SrmAutoScoreReq;
import kd.sdk.scm.srm.extpoint.dto.SrmAutoScoreResp;

/**
 * 计算公式插件：计算方式为插件计算时，按公式上配置的类名创建
 */
public interface ISrmAutoCalPluginService {

    /**
     * @param req 评估方案及待计算项
     * @return 每个待计算项的结果值
     */
    List<SrmAutoScoreResp> doAutoCal(SrmAutoScoreReq req);
}
