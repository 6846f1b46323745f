/*
 * Builds the search filter for evaluation-plan panes from two stored strings, org and name, each a
 * bracketed, comma-separated list. Each value becomes a "like %value%" condition on a field the
 * caller names. The conditions from one string are OR-ed, and the org and name groups are then
 * OR-ed into one filter. The three-argument constructor stores org and name, and
 * bulidEvaplanQfilters reads them.
 */
package kd.scm.srm.service.edit;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;

public class SrmEvaluatPaneSearchService {

	private String org;
	private String name;

	public SrmEvaluatPaneSearchService() {
	}

	public SrmEvaluatPaneSearchService(String org, String name, String supplierName) {
		this.org = org;
		this.name = name;
	}
	

	/**
	 * 根据组织和名称的搜索值构建过滤条件
	 * 
	 * @return QFilter[]
	 */
	public QFilter[] bulidEvaplanQfilters(String org_fiter,String name_fiter) {
		// Returns null, not an empty array, when both stored strings give no values; otherwise it
		// returns a single filter that a row passes by matching any org value or any name value.
		List<QFilter> qFilters = new ArrayList<QFilter>(3);
		ArrayList<String> orgs = strtoList(org);
		ArrayList<String> names = strtoList(name);
		QFilter orgFilter = getSearchFilter(orgs,org_fiter);
		QFilter nameFilter = getSearchFilter(names,name_fiter);
		if (Objects.nonNull(orgFilter)) {
			qFilters.add(orgFilter);
		}
		if (Objects.nonNull(nameFilter)) {
			qFilters.add(nameFilter);
		}
		if (qFilters.size() > 0) {
			QFilter qFilter = bulidOrFilterByLists(qFilters);
			return new QFilter[] { qFilter };
		}
		return null;
	}

	/**
	 * 用or合并过滤条件
	 *
	 * @param qFilters
	 * @return
	 */
	private QFilter bulidOrFilterByLists(List<QFilter> qFilters) {
		if (CollectionUtils.isEmpty(qFilters)) {
			return null;
		}
		if (qFilters.size() == 1) {
			return qFilters.get(0);
		}
		// The first filter becomes the accumulator and is changed in place by or(); removing it
		// from the list first keeps it from being OR-ed with itself. The list passed in is
		// modified.
		if (qFilters.size() > 1) {
			QFilter qFilter = qFilters.get(0);
			qFilters.remove(0);
			for (QFilter filter : qFilters) {
				qFilter.or(filter);
			}
			return qFilter;
		}
		return null;
	}

	/**
	 * 循环过滤组装，增强查询组装
	 * 
	 * @param orgFilters
	 * @return
	 */
	private QFilter getSearchFilter(ArrayList<String> orgFilters,String name) {
		QFilter ofilter = null;
		if (CollectionUtils.isEmpty(orgFilters)) {
			return ofilter;
		}
		for (String filter : orgFilters) {
			if (ofilter == null) {
				// Each value is matched as a substring, e.g. values a and b on field f give f like
				// %a% or f like %b%.
				ofilter = new QFilter(name, "like", "%" + filter + "%");
			} else {
				ofilter.or(new QFilter(name, "like", "%" + filter + "%"));
			}
		}
		return ofilter;
	}
	
	public ArrayList<String> strtoList(String filterString) {
		ArrayList<String> fileterList = new ArrayList<>(1);
		// The first and last characters are dropped as brackets, so "[10,20]" yields 10 and 20.
		// Spaces after commas are kept, and "[]" yields one empty value that becomes like "%%". A
		// one-character string gives an empty list.
		if (StringUtils.isNotEmpty(filterString) && filterString.length() > 1) {
			String substring = filterString.substring(1, filterString.length() - 1);
			String[] fileterArray = substring.split(",");
			if (fileterArray.length > 0) {
				for (String fileter : fileterArray) {
					fileterList.add(fileter);
				}
			} else {
				return fileterList;
			}

		}
		return fileterList;
	}

}
