/*
 * Reads a JSON array of score-report ids from the "score_Id" parameter and loads the id, supplier,
 * calgrade, sumscore and billno of those srm_scorerpt rows. The loaded rows can be turned into a
 * list of supplier ids or a map from supplier id to report row. A parse failure is logged and
 * treated as no ids.
 */
package kd.scm.srm.service.edit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.JacksonJsonUtil;

public class SrmScoreRptDyService {
	public Object[] getScoreIds(Map<String, Object> param) {
		// An empty array is the result when the parameter is absent or its JSON throws an
		// IOException, so a bad value gives no reports rather than an exception.
		Object[] score_id = new Object[0];
		try {
		if(Objects.nonNull(param.get("score_Id"))) {
			score_id = JacksonJsonUtil.fromJSON(param.get("score_Id").toString(), Object[].class);
		}
		}catch (IOException e1) {
			BizLog.log("SrmScoreRptDyService getScoreIds is fail e:" + e1);
		}
		return score_id;
	}

	public DynamicObjectCollection queryReptByIds(Map<String, Object> param) {
		Object[] scoreIds = getScoreIds(param);
		QFilter[] qFilters = { new QFilter("id", "in", scoreIds) };

		return QueryServiceHelper.query("srm_scorerpt",
				"id,supplier,calgrade,sumscore,billno", qFilters);
	}
	

	public List<Long> getSupplierIds(DynamicObjectCollection queryRept) {
		List<Long> suIds = new ArrayList<>(16);
		if (!CollectionUtils.isEmpty(queryRept)) {
			for (DynamicObject supDyo : queryRept) {
				// One id is added per report in query order, and repeats are kept.
				suIds.add(supDyo.getLong("supplier"));
			}
		}
		return suIds;
		
	}
	/**
	 * Runs the report query again on each call instead of reusing an earlier collection.
	 */
	public Map<Long, DynamicObject> supplierMapDyo(Map<String, Object> param) {
		DynamicObjectCollection queryRept = queryReptByIds(param);
		 // An empty mutable map is returned when no reports are found.
		 Map<Long, DynamicObject> supplierMapDyo = new HashMap<>(16);
		if (!CollectionUtils.isEmpty(queryRept)) {
			// When two reports share a supplier, the first one read is kept.
			supplierMapDyo = queryRept.stream().collect(Collectors.toMap(x -> x.getLong("supplier"), x -> x, (first, second) -> first));
		}
		return supplierMapDyo;
	}
	
	

}
