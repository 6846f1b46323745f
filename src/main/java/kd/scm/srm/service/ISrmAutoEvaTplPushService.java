/*
 * Entry points for pushing auto-evaluation templates into evaluation plans: by source bills, on a
 * schedule with optional retry, and as a batch submission; two older overloads are deprecated.
 */
package kd.scm.srm.service;

import java.util.Date;
import java.util.List;

/**
 * 自动评估模板下推评估方案
 */
public interface ISrmAutoEvaTplPushService {

	@Deprecated
	void push(String sourceBillId, long tplId, Date date);

	@Deprecated
	void push(Date date, boolean isRetry);

	// 单据操作触发
	void opPush(List<String> sourceBillIds, Long tplId, Date date);

	// 定期触发
	void regularPush(Date date, Long retryTplId, boolean isRetry);

	// 评估方案批量提交
	void pushEvaPlanBatch();
}
