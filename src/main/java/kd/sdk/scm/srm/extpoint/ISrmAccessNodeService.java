package kd.sdk.scm.srm.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 准入节点服务扩展点：准入节点上配置的服务类实现它
 */
public interface ISrmAccessNodeService {

    /**
     * 设置供应商引入单准入节点行的单据编号和状态
     *
     * @param objectnumber 准入节点单据标识
     * @param aptitudeId   资质审查单id
     * @param target       供应商引入单的准入节点行
     * @param approveentry 供应商引入单的分录行
     */
    void setNodeBillnoAndStatus(String objectnumber, Long aptitudeId, DynamicObject target, DynamicObject approveentry);
}
