package kd.scm.srm.service;

import java.util.Map;

/**
 * 多次供应商引入的数据行校验服务
 */
public interface ISrmMultiTimesSupApproveService {

    /**
     * 校验供应商引入单的分录行
     *
     * @param billId 供应商引入单ID
     * @return less : 是否有可引入的数据, all : 是否所有数据都符合引入, msgContent : 校验结果信息
     */
    Map<String, Object> isValidApproveRowData(Long billId);

    /**
     * 删除不可引入的分录行并保存
     *
     * @param billId 供应商引入单ID
     */
    void deleteNotApproveRowEntryData(Long billId);
}
