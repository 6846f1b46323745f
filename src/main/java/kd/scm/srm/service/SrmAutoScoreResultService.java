/*
 * Stores automatically computed indicator results on score detail rows and turns them into scores.
 * autoScoreResult validates the requests, groups them by score detail id, gathers the score task,
 * plan and index ids, and loads the indexes and detail rows. writeToScore then runs saveDetail and
 * the score and plan status updates under a distributed lock. saveDetail either copies the result
 * as the score or looks it up in the index's rule ranges through getScore. getScore chooses the
 * rule set by material first, then by category, then the generic rule.
 */
package kd.scm.srm.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.srm.common.SrmScoreUtil;
import kd.scm.srm.common.formula.SrmGetAutoScoreReq;
import kd.scm.srm.common.formula.SrmGetAutoScoreResp;

/**
 * 自动计算指标分数结果保存
 *
 */
public class SrmAutoScoreResultService {

	private static final Log LOG = LogFactory.getLog(SrmAutoScoreResultService.class);

	public SrmGetAutoScoreResp autoScoreResult(List<SrmGetAutoScoreReq> srmAutoScoreReqs) {
		SrmGetAutoScoreResp rsp = new SrmGetAutoScoreResp();
		// A null or empty request list ends with a failed response and touches no data.
		if (CollectionUtils.isEmpty(srmAutoScoreReqs)) {
			LOG.info("SrmAutoScoreService autoScoreResult srmAutoScoreReqs is null");
			rsp.setSuccess(Boolean.FALSE);
			rsp.setMessage(ResManager.loadResFormat(ResManager.loadKDString("自动评估结果返回参数异常。", "SrmAutoScoreResultService_0",
					"scm-srm-mservice", new Object[0]), "SrmAutoScoreService_1", "scm-srm-common", new Object[0]));
			return rsp;
		}
		LOG.info("SrmAutoScoreService autoScoreResult srmAutoScoreReqs is :" + srmAutoScoreReqs.toString());

		// Requests are grouped by detail id. When several requests share one detail, saveDetail
		// uses only the first one in the group.
		Map<Long, List<SrmGetAutoScoreReq>> detaiIdMap = srmAutoScoreReqs.stream()
				.collect(Collectors.groupingBy(x -> x.getIndexScoreDetailId()));

		Set<Long> scoreIds = new HashSet<>(12);
		Set<Long> taskbillids = new HashSet<>(12);
		Set<Long> indexIds = new HashSet<>(12);
		for (SrmGetAutoScoreReq srmAutoScoreReq : srmAutoScoreReqs) {
			scoreIds.add(srmAutoScoreReq.getScoreTaskId());
			taskbillids.add(srmAutoScoreReq.getEvaplanId());
			indexIds.add(srmAutoScoreReq.getIndexId());
		}
		// Indexes are keyed by id. A detail whose index is absent from this map gets only its raw
		// value stored, with no score.
		DynamicObject[] indexDys = BusinessDataServiceHelper.load("srm_index",
				"id,property,scoretype,entryentity1.isgenericrule,entryentity1.category,entryentity1.material,subentryentity1.item1,subentryentity1.valuefrom1,subentryentity1.valueto1,subentryentity1.itemscore1,subentryentity1.veto1",
				new QFilter[] { new QFilter("id", "in", indexIds) });
		Map<Long, DynamicObject> indexMap = new HashMap<>(12);
		for (DynamicObject indexDy : indexDys) {
			indexMap.put(indexDy.getLong("id"), indexDy);
		}

		DynamicObject[] detailRows = BusinessDataServiceHelper.load("srm_score_detail",
				"id,value,scorerscored,score,scorerscore,scorerveto",
				new QFilter[] { new QFilter("id", "in", detaiIdMap.keySet()) });
		// Only an empty result ends here. A non-empty array goes on to writeToScore.
		if (Objects.nonNull(detailRows) && detailRows.length == 0) {
			LOG.info("SrmAutoScoreService autoScoreResult scoreDetailRows is null");
			rsp.setSuccess(Boolean.FALSE);
			rsp.setMessage(ResManager.loadResFormat(ResManager.loadKDString("自动评估结果返回参数异常。", "SrmAutoScoreResultService_0",
					"scm-srm-mservice", new Object[0]), "SrmAutoScoreService_1", "scm-srm-common", new Object[0]));
			return rsp;
		}

		writeToScore(detaiIdMap, scoreIds, taskbillids, indexMap, detailRows);
		rsp.setSuccess(Boolean.TRUE);
		return rsp;
	}

	private void writeToScore(Map<Long, List<SrmGetAutoScoreReq>> detaiIdMap, Set<Long> scoreIds, Set<Long> taskbillids,
			Map<Long, DynamicObject> indexMap, DynamicObject[] detailRows) {
		// The lock key uses the first plan id the HashSet iterator yields. Requests that span
		// several plans are therefore locked on just one of them.
		String lockKey = "/scm/srm/serivce/srmautoscore/" + taskbillids.iterator().next();
		DLock lock = DLock.create(lockKey);
		// Saving the details and recalculating the statuses both run while the lock is held, and
		// finally releases the lock even if one of them throws.
		lock.lock();
		try {
			saveDetail(detailRows, detaiIdMap, indexMap);
			SrmScoreUtil.setScoreStatus(scoreIds);
			SrmScoreUtil.setEvaplanStatus(taskbillids);
		} finally {
			lock.unlock();
		}

	}

	public void saveDetail(DynamicObject[] detailRows, Map<Long, List<SrmGetAutoScoreReq>> detaiIdMap,
			Map<Long, DynamicObject> indexMap) {
		for (DynamicObject detailRow : detailRows) {
			long id = detailRow.getLong("id");
			List<SrmGetAutoScoreReq> groupSrmAutoScoreReqs = detaiIdMap.get(id);
			if (CollectionUtils.isEmpty(groupSrmAutoScoreReqs)) {
				continue;
			}

			BigDecimal result = groupSrmAutoScoreReqs.get(0).getResult();
			Long indexId = groupSrmAutoScoreReqs.get(0).getIndexId();
			Long categoryId = groupSrmAutoScoreReqs.get(0).getCategoryId();
			Long materialId = groupSrmAutoScoreReqs.get(0).getMaterialId();

			DynamicObject indexDy = indexMap.get(indexId);
			if (Objects.isNull(indexDy)) {
				// 调用接口填写结果值
				detailRow.set("value", result);
			} else {

				DynamicObjectCollection rowRules = indexDy.getDynamicObjectCollection("entryentity1");

				// 指标属性、指标计分方式
				String property = indexDy.getString("property");
				String scoretype = indexDy.getString("scoretype");

				// For property "2" with scoretype "9", the result becomes the score unchanged and
				// scorerveto is left as loaded.
				if ("2".equals(property) && "9".equals(scoretype)) {
					// 直接取计算结果作为分数填充
					detailRow.set("value", result);
					detailRow.set("score", result);
					detailRow.set("scorerscore", result);
				} else {
					// In every other case the score comes from the rule ranges. When no rule
					// matches, -1 and veto "9" are stored.
					Map<String, Object> scoreMap = getScore(rowRules, result, categoryId, materialId);
					detailRow.set("value", result);
					detailRow.set("score", scoreMap.get("score"));
					detailRow.set("scorerscore", scoreMap.get("score"));
					detailRow.set("scorerveto", scoreMap.get("scorerveto"));
				}
			}
			// 填写计算分数
			detailRow.set("scorerscored", true);

		}
		LOG.info("dealresult is : " + detailRows.toString());
		SRMStoreDataTraceHelper.updateStoreData(detailRows);
	}

	/**
	 * 获取指标结果在评分规则中的分数
	 * 
	 * @param ruleRows
	 * @param value
	 * @param categoryId
	 * @param materialId
	 * @return 分数及否决项
	 */
	private static Map<String, Object> getScore(DynamicObjectCollection ruleRows, BigDecimal value, Long categoryId,
			Long materialId) {
		// 缺省值
		Map<String, Object> resultMap = new HashMap<>();
		// These defaults are returned for negative values, when no rule set is found, or when no
		// range contains the value.
		resultMap.put("score", BigDecimal.valueOf(-1));
		resultMap.put("scorerveto", "9");
		if (value.compareTo(BigDecimal.ZERO) < 0) {
			return resultMap;
		}

		DynamicObjectCollection realSubRule = null;

		// 先按照物料匹配
		if (materialId != null && materialId != 0L) {
			realSubRule = getRuleByMatch(ruleRows, materialId, "material");
		}

		// 按照品类匹配
		if (realSubRule == null && categoryId != null && categoryId != 0L) {
			realSubRule = getRuleByMatch(ruleRows, categoryId, "category");
		}

		// 按照通用项匹配
		if (realSubRule == null) {
			Optional<DynamicObject> findFirst = ruleRows.stream()
					.filter(row1 -> row1.getBoolean("isgenericrule")).findFirst();
			if (findFirst.isPresent()) {
				DynamicObject genericruleDy = findFirst.get();
				realSubRule = genericruleDy.getDynamicObjectCollection("subentryentity1");
			}
		}

		// 未找到任何评分规则，不计算，返回-1
		if (realSubRule == null) {
			return resultMap;
		}

		// Ranges are half-open, [valuefrom1, valueto1), and the first matching row wins. With rows
		// [0,60)→5 and [60,100)→10, the value 60 scores 10, while 100 matches neither and keeps
		// -1.
		for (DynamicObject row : realSubRule) {
			if (value.compareTo(row.getBigDecimal("valuefrom1")) >= 0
					&& value.compareTo(row.getBigDecimal("valueto1")) < 0) {
				resultMap.put("score", row.getBigDecimal("itemscore1"));
				resultMap.put("scorerveto", row.getBigDecimal("veto1"));
				break;
			}
		}
		return resultMap;
	}

	private static DynamicObjectCollection getRuleByMatch(DynamicObjectCollection ruleRows, Long propId,
			String propName) {
		DynamicObjectCollection realSubRule = null;
		for (DynamicObject row : ruleRows) {
			DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentryentity1");
			Object propObj = row.get(propName);
			// 无此属性跳过
			if (propObj == null || (propObj instanceof Long && (Long) propObj == 0)) {
				continue;
			}
			Long propPkValue = null;
			// 判断属性是否一致
			if (propObj instanceof DynamicObject) {
				propPkValue = (Long) ((DynamicObject) propObj).getPkValue();
			} else if (propObj instanceof Long) {
				propPkValue = (Long) propObj;
			}
			// The first rule row whose id equals propId supplies the sub-rules. compareTo compares
			// the numeric values rather than the Long object identities.
			if (propPkValue != null && propId.compareTo(propPkValue) == 0) {
				// 找到匹配规则，跳出循环
				realSubRule = subRows;
				break;
			}
		}
		return realSubRule;
	}

}
