/*
 * Queries the lists shown on supplier-evaluation panes: evaluation plans, batch evaluation plans,
 * score sheets awaiting the current user, and score reports. Each query builds a fixed status
 * filter, narrows it to the orgs the user may view for an entity, and puts any caller search
 * filters in front of it. Results are sorted newest first by createtime. Score-sheet results are
 * then collapsed so that each header id appears once.
 */
package kd.scm.srm.service.edit;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.OrgUtil;

public class SrmEvaluatPaneService {
	/** 待启动 */
	public static final String tobeStart = "tobeStart";
	/** 待发布 */
	public static final String tobeReleased = "tobeReleased";
	/** 待评分 */
	public static final String tobeScoreed = "tobeScoreed";
	/** 待预审 */
	public static final String tobePrereview = "tobePrereview";
	/** 待审批 */
	public static final String tobeApprove = "tobeApprove";

	public DynamicObjectCollection queryEvaplanData(QFilter[] searchFilters, String selects) {
		// 单据状态B且业务状态A，或单据状态C且业务状态B
		QFilter billStatus = new QFilter("billstatus", "=", "B");
		// and() changes billStatus in place; the or() that follows joins the bill-status B group
		// with the bill-status C group.
		billStatus.and(new QFilter("bizstatus", "=", "A"));
		QFilter auditbillStatus = new QFilter("billstatus", "=", "C");
		auditbillStatus.and(new QFilter("bizstatus", "=", "B"));
		billStatus.or(auditbillStatus);

		// Only plans from orgs the user may view for this entity are returned.
		List<Long> orgIDs = queryOrgIds("srm_evaplan");
		QFilter orgFilter = new QFilter("org", "in", orgIDs);
		billStatus.and(orgFilter);

		QFilter[] qFilters = { billStatus };
		DynamicObjectCollection srm_evaplan = null;

		// Caller filters come first in the combined array and the status filter last; with no
		// caller filters, only the status filter is used.
		if (searchFilters != null && searchFilters.length > 0) {
			QFilter[] qFiltersAll = (QFilter[]) ArrayUtils.addAll(searchFilters, qFilters);
			srm_evaplan = QueryServiceHelper.query("srm_evaplan", selects, qFiltersAll, "createtime desc");
		} else {
			srm_evaplan = QueryServiceHelper.query("srm_evaplan", selects, qFilters, "createtime desc");
		}

		return srm_evaplan;
	}

	/**
	 * 供应商批量评价
	 * 
	 * @param searchFilters
	 * @param selects
	 * @return
	 */
	public DynamicObjectCollection queryEvaplanBatchData(QFilter[] searchFilters, String selects) {
		// 单据状态B且业务状态A，或单据状态C且业务状态B
		QFilter billStatus = new QFilter("billstatus", "=", "B");
		// Same status rules as queryEvaplanData, but the permitted orgs and the rows both come
		// from the batch plan entity.
		billStatus.and(new QFilter("bizstatus", "=", "A"));
		QFilter auditbillStatus = new QFilter("billstatus", "=", "C");
		auditbillStatus.and(new QFilter("bizstatus", "=", "B"));
		billStatus.or(auditbillStatus);

		List<Long> orgIDs = queryOrgIds("srm_evaplan_batch");
		QFilter orgFilter = new QFilter("org", "in", orgIDs);
		billStatus.and(orgFilter);

		QFilter[] qFilters = { billStatus };
		DynamicObjectCollection srm_evaplan = null;

		if (searchFilters != null && searchFilters.length > 0) {
			QFilter[] qFiltersAll = (QFilter[]) ArrayUtils.addAll(searchFilters, qFilters);
			srm_evaplan = QueryServiceHelper.query("srm_evaplan_batch", selects, qFiltersAll, "createtime desc");
		} else {
			srm_evaplan = QueryServiceHelper.query("srm_evaplan_batch", selects, qFilters, "createtime desc");
		}

		return srm_evaplan;
	}

	public DynamicObjectCollection queryTobeScoreData(QFilter[] searchFilters, String selects) {
		// Score sheets in business status B or C, limited to permitted orgs and to sheets where
		// the current user is a scorer on a sub-entry.
		QFilter fbizstatus = new QFilter("bizstatus", "in", new String[] { "B", "C" });
		// 权限过滤器
		List<Long> orgIDs = queryOrgIds("srm_score");
		QFilter orgFilter = new QFilter("org", "in", orgIDs);
		fbizstatus.and(orgFilter);

		// The current user is read from the request context, so this must run inside a request.
		QFilter scorerFilter = new QFilter("entry.subentry.scorer", "=", RequestContext.get().getCurrUserId());
		fbizstatus.and(scorerFilter);
		DynamicObjectCollection srm_score = null;
		if (searchFilters != null && searchFilters.length > 0) {
			QFilter[] qFiltersAll = (QFilter[]) ArrayUtils.addAll(searchFilters, new QFilter[] { fbizstatus });
			srm_score = QueryServiceHelper.query("srm_score", selects, qFiltersAll, "createtime desc");
		} else {
			srm_score = QueryServiceHelper.query("srm_score", selects, new QFilter[] { fbizstatus },
					"createtime desc");
		}
		// Rows that share a header id are collapsed to one before returning; an empty result is
		// returned as it is.
		if (!CollectionUtils.isEmpty(srm_score)) {
			distinctById(srm_score);
		}

		return srm_score;

	}

	public DynamicObjectCollection queryScoreReport(QFilter[] searchFilters, String selects) {
		// Reports in business status D or E; the permitted orgs are looked up for the score-sheet
		// entity.
		QFilter fbizstatus = new QFilter("bizstatus", "in", new String[] { "D", "E" });
		// 权限过滤器
		List<Long> orgIDs = queryOrgIds("srm_score");
		QFilter orgFilter = new QFilter("org", "in", orgIDs);
		fbizstatus.and(orgFilter);
		DynamicObjectCollection srm_scorerpt = null;
		if (searchFilters != null && searchFilters.length > 0) {
			QFilter[] qFiltersAll = (QFilter[]) ArrayUtils.addAll(searchFilters, new QFilter[] { fbizstatus });
			srm_scorerpt = QueryServiceHelper.query("srm_scorerpt", selects, qFiltersAll, "createtime desc");
		} else {
			srm_scorerpt = QueryServiceHelper.query("srm_scorerpt", selects, new QFilter[] { fbizstatus },
					"createtime desc");
		}

		return srm_scorerpt;
	}

	public List<Long> queryOrgIds(String entity) {
		return OrgUtil.getAllPurViewPermissionOrgs(entity);

	}

	/**
	 * 评分清单去重
	 * 
	 * @param dynamicObjects
	 */
	public void distinctById(DynamicObjectCollection dynamicObjects) {
		// 获得与id分组的map
		Map<Long, List<DynamicObject>> idMap = dynamicObjects.stream()
				.collect(Collectors.groupingBy(x -> x.getLong("id")));
		// The grouped lists are shared with the loop: a row is removed while its group still holds
		// more than one entry, and the group shrinks by one, so the last occurrence of each id
		// survives. E.g. ids 7,7,7,8: the first two 7s are removed, and the third 7 and the 8 are
		// kept. The caller's collection is changed in place.
		Iterator<DynamicObject> iterator = dynamicObjects.iterator();
		while (iterator.hasNext()) {
			long id = iterator.next().getLong("id");
			List<DynamicObject> dynamicObjectList = idMap.get(id);
			if (dynamicObjectList.size() > 1) {
				iterator.remove();
				dynamicObjectList.remove(0);
			}
		}
	}

	/**
	 * Returns true when name contains any of the fragments, and the loop goes on after a match; an
	 * empty array gives false. E.g. name "f_12" with fragment "_12" gives true.
	 */
	public boolean isContainId(String[] idEnds, String name) {
		boolean flage = false;
		for (String idEnd : idEnds) {
			if (name.contains(idEnd))
				flage = true;
		}
		return flage;
	}

}
