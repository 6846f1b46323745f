/*
 * Updates order information for the given synced receipt ids.
 */
package kd.scm.srm.service;

import java.util.List;

/**
 * 及时收货同步服务
 */
public interface ISrmTimelyReceiptSyncService {

	void updateOrderInfos(List<Long> curReceiptIds);
}
