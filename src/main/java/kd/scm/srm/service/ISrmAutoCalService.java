package kd.scm.srm.service;

/**
 * 自动评估公式计算服务
 */
public interface ISrmAutoCalService {

    /**
     * @param param 入参，SrmAutoFormulaReq 的 json
     * @return SrmAutoFormulaResp 的 json
     */
    String doAutoCal(String param);
}
