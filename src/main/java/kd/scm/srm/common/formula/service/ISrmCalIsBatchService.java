package kd.scm.srm.common.formula.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.srm.common.formula.SrmAutoFormulaReq;
import kd.scm.srm.common.formula.SrmGetAutoScoreReq;

/**
 * 平台计算公式的计算服务（批量或逐项）
 */
public interface ISrmCalIsBatchService {

    /**
     * @param req 一个指标的计算请求
     * @param formulaDy 公式
     * @param isAlgox 是否用AlgoX取数
     * @param timeout 超时时间（秒）
     * @return 每个待计算项的结果
     */
    List<SrmGetAutoScoreReq> doAutoCal(SrmAutoFormulaReq req, DynamicObject formulaDy, Boolean isAlgox, Integer timeout);
}
