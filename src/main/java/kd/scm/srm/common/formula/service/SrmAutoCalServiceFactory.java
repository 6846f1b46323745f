/*
 * Chooses the platform calculation strategy: a new batch service when isBatch is TRUE, otherwise a
 * new single service; null counts as not batch.
 */
package kd.scm.srm.common.formula.service;

import kd.scm.srm.common.formula.service.impl.SrmCalBatchService;
import kd.scm.srm.common.formula.service.impl.SrmCalSingleService;

/**
 * 按参数选择批量或逐项计算服务
 */
public class SrmAutoCalServiceFactory {

    public static ISrmCalIsBatchService getISrmCalIsBatchService(Boolean isBatch) {
        return Boolean.TRUE.equals(isBatch) ? new SrmCalBatchService() : new SrmCalSingleService();
    }
}
