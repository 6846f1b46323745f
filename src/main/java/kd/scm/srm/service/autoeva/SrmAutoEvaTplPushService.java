/*
 * Creates supplier evaluation plan bills of type "srm_evaplan" or "srm_evaplan_batch" from
 * automatic evaluation templates ("srm_autoevatpl") by BOTP conversion. opPush does this for given
 * source bills when a bill operation fires; regularPush does it on a schedule for templates that
 * are due. Both paths create "srm_autoevatpl_log" records in pending status "C" and convert the
 * template into target bills. They then fill organisation, dates, evaluated objects and scorer
 * rows from the template and from source bill fields the template names, and save the bills in
 * bulk. Save results are routed back to the logs through the target bill id, so each log ends as
 * "B" or "A" with an error text, and the logs are saved last.
 */
package kd.scm.srm.service.autoeva;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.srm.common.autoeva.SrmAutoEvaTplUtil;
import kd.scm.srm.service.ISrmAutoEvaTplPushService;

public class SrmAutoEvaTplPushService implements ISrmAutoEvaTplPushService {
	private Log log = LogFactory.getLog(this.getClass());

	@Override
	@Deprecated
	public void push(String sourceBillId, long tplId, Date date) {
		
	}

	@Deprecated
	@Override
	public void push(Date date, boolean isRetry) {
		
	}

	// 单据操作触发
	@Override
	public void opPush(List<String> sourceBillIds, Long tplId, Date date) {
		// A zero template id or an empty id list ends the call before any query, so no log is
		// written in that case.
		if (sourceBillIds == null || sourceBillIds.isEmpty() || tplId.longValue() == 0L) {
			return;
		}
		QFilter qf = new QFilter("id", "=", tplId);
		DynamicObject srm_autoevatpl = QueryServiceHelper.queryOne("srm_autoevatpl", getSelectFields(),
				new QFilter[] { qf });
		// Each row returned here is the template header id joined with one scorer entry row, so a
		// template with n scorer rows yields n rows.
		DynamicObjectCollection tplScorerEntry = QueryServiceHelper.query("srm_autoevatpl",
				getEntryScorerSelectsFields(), new QFilter[] { qf });
		String billobjectNumber = srm_autoevatpl.getString("billobject.number");// 基于的单据编码
		String pushtype = srm_autoevatpl.getString("pushtype");// 目标单据
		// evaorgvalue and suppliervalue hold field names on the source bill, not values. They are
		// added to the select list below so the organisation and supplier can be read from each
		// source bill.
		String evaorgvalue = srm_autoevatpl.getString("evaorgvalue");
		String suppliervalue = srm_autoevatpl.getString("suppliervalue");
		Set<Long> scourceIdSet = new HashSet<>(16);
		for (String sourceBillId : sourceBillIds) {
			long scourceId = Long.parseLong(sourceBillId);
			scourceIdSet.add(scourceId);
		}
		Set<String> selectFields = new HashSet<>(16);
		selectFields.add(evaorgvalue);
		selectFields.add(suppliervalue);
		selectFields.add("billno");
		selectFields.add("id");
		// Scorer rows of type "2" take the scorer from a source bill field, so every such field
		// name must be selected here or setScorerEntry could not read it.
		for (DynamicObject tplEntryRow : tplScorerEntry) {
			String scorervalue = tplEntryRow.getString("entryentity.scorervalue");
			if (StringUtils.isNotBlank(scorervalue)) {
				selectFields.add(scorervalue);
			}
		}
		// The template's filter panel condition further narrows the requested ids. Source ids that
		// fail it are not returned and their logs stay in pending status "C" when saved.
		QFilter filterGrid = getFilterGrid(srm_autoevatpl);
		DynamicObjectCollection sourceBills = getSourceBills(billobjectNumber, scourceIdSet, selectFields,
				filterGrid);
		List<String> autoTplList = new ArrayList<>(10);
		autoTplList.add(String.valueOf(tplId));
		// In event mode the logs are keyed by source bill id, so each source bill below finds its
		// own log.
		Map<Long, DynamicObject> execLogs = batchCreateExecLog(autoTplList, date, sourceBillIds);
		List<DynamicObject> evaplanBills = new ArrayList<>(10);
		Map<Long, DynamicObject> tarbillexecLogsMap = new HashMap<>(16);//目标单据的
		// Each source bill gets its own conversion of the same template, so n matching source
		// bills produce n target bills.
		for (DynamicObject sourceBill : sourceBills) {
			long scourceId = sourceBill.getLong("id");
			DynamicObject execLog = execLogs.get(scourceId);
			DynamicObject targetBill = new DynamicObject();
			try {
				long schemeId = srm_autoevatpl.getLong("scheme");// 方案
				long gradeId = srm_autoevatpl.getLong("grade");
				Object pkValue = srm_autoevatpl.getLong("id");
				Set<Object> pkValues = new HashSet<>(8);
				pkValues.add(pkValue);
				List<DynamicObject> targetBills = batchPushTargetBill(pkValues, pushtype);
				evaplanBills.addAll(targetBills);
				if (targetBills != null && !targetBills.isEmpty()) {
					targetBill = targetBills.get(0);
				}
				long evaorgvalueObj = sourceBill.getLong(evaorgvalue);
				long suppliervalueObj = sourceBill.getLong(suppliervalue);
				long targetBillId = targetBill.getLong("id");
				// The target bill id is linked to this log so that save errors, which are reported
				// per target bill id, can later be written to the right log.
				tarbillexecLogsMap.put(targetBillId, execLog);
				targetBill.set("org", evaorgvalueObj);
				setDefaultValue(srm_autoevatpl, targetBill, date);
				DynamicObjectCollection targetBillSupplierEntry = targetBill.getDynamicObjectCollection("entryentity");
				// The converted supplier rows are discarded and replaced by a single row for the
				// source bill's supplier, with the business bill type and number recorded on it.
				targetBillSupplierEntry.clear();
				DynamicObject newRow = targetBillSupplierEntry.addNew();
				targetBill.set("evamethod", "C");
				String sourceBillno = sourceBill.getString("billno");
				newRow.set("bizbilltype", billobjectNumber);
				newRow.set("bizbillno", sourceBillno);
				newRow.set("supplier", suppliervalueObj);
				if (pushtype.equals("srm_evaplan")) {
					DynamicObjectCollection entry_scorer = targetBill.getDynamicObjectCollection("entry_scorer");
					entry_scorer.clear();
					handleEntryScorer(tplScorerEntry, entry_scorer, sourceBill);
				} else if (pushtype.equals("srm_evaplan_batch")) {
					DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
					for (DynamicObject entryRow : entryentity) {
						entryRow.set("scheme", schemeId);
						entryRow.set("grade", gradeId);
						entryRow.set("weightstrategy", "B");// 权重策略
						DynamicObjectCollection subentryentity = entryRow.getDynamicObjectCollection("subentryentity");
						handleEntryScorer(tplScorerEntry, subentryentity, sourceBill);
					}
				}
				updateLogStatus(execLog, "B", null);// 状态完成
			} catch (Exception e) {
				// A bill that failed while being filled is dropped from the save list, so only
				// completed bills reach the save operation below.
				evaplanBills.remove(targetBill);
				updateLogStatus(execLog, "A", ExceptionUtil.wrapExceptionErrorInfo(e));
			}
		}
		// The order of these steps matters: the save fills the success set and the per-bill
		// errors, then successful bills write their number into the logs, then failed saves turn
		// their logs to "A", and only then are all logs saved. The tag map is null here because
		// event logs carry no tag.
		try {
			Map<Long, StringBuilder> errMsgMap = new HashMap<>(16);
			Set<Long> successPkIdsSet = new HashSet<>(16);//保存成功的
			handleSaveTarBillErrMsgMap(successPkIdsSet, errMsgMap, evaplanBills, pushtype);
			updateLogsTarBillno(successPkIdsSet, tarbillexecLogsMap, evaplanBills);
			batchUpdateLogsStatus(tarbillexecLogsMap, errMsgMap, null);
			Collection<DynamicObject> values = execLogs.values();
			DynamicObject[] execLogsArr = values.toArray(new DynamicObject[values.size()]);
			SaveServiceHelper.save(execLogsArr);
		} catch (Exception e) {
			log.info("绩效评估单据操作触发出现异常，触发时间" + TimeServiceHelper.now() + "异常信息：" + e.getMessage());
		}
	}

	@Override
	public void regularPush(Date date, Long retryTplId ,boolean isRetry) {
		if (date == null) {
			return;
		}
		// Only templates with exectype "1" that are enabled and whose effective/expiry window
		// contains the run date are candidates.
		QFilter qf = new QFilter("exectype", "=", "1");
		qf.and("enable", "=", true);// 启用
		qf.and("expiringdate", ">=", date);// 当前时间小于失效时间
		qf.and("effectivedate", "<=", date);// 当前时间大于生效时间
		//重试的话只查询一条。
		if(isRetry){
			// A retry narrows the query to one template, and further below it also bypasses the
			// check for an already used tag.
			qf.and("id","=",retryTplId);
		}
		DynamicObjectCollection srm_autoevatpls = QueryServiceHelper.query("srm_autoevatpl", getSelectFields(),
				new QFilter[] { qf });
		int index = 0;
		Map<String ,DynamicObject > autotplMap = new LinkedHashMap<>(16);//执行tag 唯一键
		for (DynamicObject srm_autoevatpl : srm_autoevatpls) {
			index++;
			// The tag combines the template number with the computed last scheduled run date. A
			// null tag means the schedule has not reached its start yet, so the template is
			// skipped.
			String execTag = getExecTag(srm_autoevatpl,date,index);//如果这个模板这次没有到该执行的时间了，tag就是空的，不需要执行。
			if(StringUtils.isNotBlank(execTag)){
				autotplMap.put(execTag,srm_autoevatpl);//为执行的时候，为时间，评估模板编码，组装执行标识。
			}
		}
		// Templates whose tag already exists in the log are removed, so a template runs at most
		// once per tag and repeated scheduler calls in the same period do nothing for it.
		if(!isRetry){//剔除Tag 得出需要真正执行的模板 tag和模板键值做对。
			Set<String> execTagSet = autotplMap.keySet();
			DynamicObjectCollection tplCol = QueryServiceHelper.query("srm_autoevatpl_log", "id,tag",
					new QFilter[] { new QFilter("tag","in",execTagSet) });
			for (DynamicObject tplItem : tplCol) {
				String tag = tplItem.getString("tag");//执行标识
				if(StringUtils.isNotBlank(tag)){
					autotplMap.remove(tag);
				}
			}
		}
		// Linked sets keep the order of autotplMap, and the loop below takes target bills by
		// position in that same order. The pairing of template and bill relies on the conversion
		// returning bills in the order the rows were selected.
		Set<Object> pushEvaplanBatchPkSet = new LinkedHashSet<>(16);// 目标单据是srm_evaplan_batch的所有pk
		Set<Object> pushEvaplanPkSet = new LinkedHashSet<>(16);
		Iterator<Entry<String, DynamicObject>> iterator = autotplMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, DynamicObject> entry = iterator.next();
			DynamicObject srm_autoevatpl = entry.getValue();
			String pushtype = srm_autoevatpl.getString("pushtype");
			if ("srm_evaplan_batch".equals(pushtype)) {
				pushEvaplanBatchPkSet.add(srm_autoevatpl.getLong("id"));
			} else if ("srm_evaplan".equals(pushtype)) {
				pushEvaplanPkSet.add(srm_autoevatpl.getLong("id"));
			}

		}
		int evaplanBatchIndex = 0;
		int evaplanIndex = 0;
		Map<Long,DynamicObject> tarbillexecLogsMap = null;//目标单据的
		DynamicObject targetBill = null;
		String pushtype = "srm_evaplan_batch";
		Map<Long,String> tarbillExecTagMap = null;//目标单据的tag
		try {
			// If either conversion fails, the exception leaves the whole try block before any log
			// exists, and the failure is only written to the server log.
			List<DynamicObject> srm_evaplan_batch = batchPushTargetBill(pushEvaplanBatchPkSet, "srm_evaplan_batch");
			List<DynamicObject> srm_evaplan = batchPushTargetBill(pushEvaplanPkSet, "srm_evaplan");
			// 流程不用走，保存即可。最后保存即可。
			DynamicObjectCollection tplScorerEntry = QueryServiceHelper.query("srm_autoevatpl",
					getEntryScorerSelectsFields(), new QFilter[] { qf });
			List<String> autoTplList = new ArrayList<>(10);
			for (DynamicObject tpl : autotplMap.values()) {
				String id = tpl.getString("id");
				autoTplList.add(id);
			}
			// In scheduled mode there is one log per template, keyed by template id.
			Map<Long, DynamicObject> execLogs = batchCreateExecLog(autoTplList,date,null);// 全部创建日志
			tarbillexecLogsMap = new HashMap<>(16);//目标单据的
			tarbillExecTagMap = new HashMap<>(16);//目标单据的tag
			iterator = autotplMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, DynamicObject> entry = iterator.next();
				String execTag = entry.getKey();
				DynamicObject srm_autoevatpl = entry.getValue();
				long tplId = srm_autoevatpl.getLong("id");
				DynamicObject execLog = execLogs.get(tplId);
				execLog.set("tag", execTag);
				try {
					boolean autogetvalue = srm_autoevatpl.getBoolean("autogetvalue");// 是否默认带出
					// The last scheduled run date becomes the bill date and the end of the
					// source-data time window, not the actual run date.
					Date lastExecDate = getlastExecDate(srm_autoevatpl,date);// 上次执行的日期
					pushtype = srm_autoevatpl.getString("pushtype");// 目标单据
					long orgId = srm_autoevatpl.getLong("org");// 组织
					String timevalue = srm_autoevatpl.getString("timevalue");// 确定时间的字段
					String timerange = srm_autoevatpl.getString("timerange");// 时间范围
					String suppliervalue = srm_autoevatpl.getString("suppliervalue");
					String categoryvalue = srm_autoevatpl.getString("categoryvalue");// 种类
					String materialvalue = srm_autoevatpl.getString("materialvalue");// 物料
					long schemeId = srm_autoevatpl.getLong("scheme");// 方案
					long gradeId = srm_autoevatpl.getLong("grade");// 评估模型
					String billobjectNumber = srm_autoevatpl.getString("billobject.number");// 基于的单据编码
					if ("srm_evaplan_batch".equals(pushtype)) {
						// The index is advanced only for the list matching this template's type.
						// For example, templates of types batch, plain, batch take bills batch[0],
						// plain[0] and batch[1].
						targetBill = srm_evaplan_batch.get(evaplanBatchIndex++);
					} else if ("srm_evaplan".equals(pushtype)) {
						targetBill = srm_evaplan.get(evaplanIndex++);
					}
					if(targetBill == null){//出现异常的情况下跳过该单据的处理
						continue;
					}
					tarbillexecLogsMap.put(targetBill.getLong("id"), execLog);
					tarbillExecTagMap.put(targetBill.getLong("id"), execTag);
					setDefaultValue(srm_autoevatpl, targetBill,lastExecDate);
					targetBill.set("org", orgId);
					Set<Long> supplierSet = new HashSet<>(16);// 供应商

					// For a plain plan, suppliers already on the converted bill are kept,
					// suppliers found in source bills in the time window are added, and the set
					// removes duplicates. The entry is then rebuilt with one row per supplier.
					if (pushtype.equals("srm_evaplan")) {
						DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
						for (DynamicObject entryRow : entryentity) {
							long supplierId = entryRow.getLong("supplier.id");// 手工添加的供应商
							if (supplierId != 0) {
								supplierSet.add(supplierId);
							}
						}
						if (autogetvalue) {// 自动带出。
							QFilter timeFilter = getTimeFilter(srm_autoevatpl, lastExecDate, timerange, timevalue);
							QFilter filterGrid = getFilterGrid(srm_autoevatpl);// 校验表单过滤面板的过滤条件（需定制）MVC
							supplierSet.addAll(getSupplierTypeTimeExec(billobjectNumber, suppliervalue, timeFilter,
									filterGrid));
						}
						entryentity.clear();
						for (Long supplierId : supplierSet) {
							DynamicObject newRow = entryentity.addNew();
							newRow.set("supplier", supplierId);
						}
					} else {// 批量。

						if (autogetvalue) {
							DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
							entryentity.clear();
							String evamethod = srm_autoevatpl.getString("evamethod");// 评估对象
							QFilter timeFilter = getTimeFilter(srm_autoevatpl, lastExecDate, timerange, timevalue);
							QFilter filterGrid = getFilterGrid(srm_autoevatpl);// 校验表单过滤面板的过滤条件（需定制）MVC
							Set<String> evaObjectList = getEvaObjectTypeTimeExec(billobjectNumber, evamethod,
									suppliervalue, categoryvalue, materialvalue, timeFilter, filterGrid);
							// 新增分录
							for (String evaObject : evaObjectList) {
								DynamicObject newRow = entryentity.addNew();
								// Keys have the form supplier-category-material, and String.split
								// drops trailing empty parts. For example, "12-34-" splits into
								// ["12","34"] and "12--56" into ["12","","56"]. The evamethod
								// check runs first, so a missing part is only read for the method
								// that produced it.
								String[] split = evaObject.split("-");
								if (StringUtils.isNotBlank(split[0])) {
									newRow.set("supplier", Long.parseLong(split[0]));
								}
								if ("D".equals(evamethod) && StringUtils.isNotBlank(split[1])) {
									newRow.set("category", Long.parseLong(split[1]));
								}
								if ("B".equals(evamethod) && StringUtils.isNotBlank(split[2])) {
									newRow.set("material", Long.parseLong(split[2]));
								}
								newRow.set("scheme", schemeId);
								newRow.set("grade", gradeId);
							}
							// After the rows are rebuilt, each gets the template's scorer rows in
							// its sub-entry.
							setBatchScorerEntry(entryentity, tplScorerEntry, tplId);
						}
						// 所有都需要设置分配策略
						DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
						for (DynamicObject entryRow : entryentity) {
							String weightstrategy = entryRow.getString("weightstrategy");
							if (StringUtils.isBlank(weightstrategy)) {// 如果模板没有该值
								entryRow.set("weightstrategy", "B");// 权重策略
							}
						}
					}
					updateLogStatus(execLog, "B",null);// 状态完成

				} catch (Exception e) {
					// On failure the index goes back by one and the bill is removed from the list.
					// For example, with [a,b,c], failing on a leaves [b,c] with the index at 0, so
					// the next template of this type still gets b. The removal also keeps the
					// failed bill out of the save.
					if(pushtype.equals("srm_evaplan")){
						evaplanIndex--;
						srm_evaplan.remove(targetBill);
					}else if(pushtype.equals("srm_evaplan_batch")){
						evaplanBatchIndex--;
						srm_evaplan_batch.remove(targetBill);
					}
					String errInfo =ExceptionUtil.wrapExceptionErrorInfo(e);
					updateLogStatus(execLog, "A",execTag+e.getMessage()+errInfo);
				}
			}
			// Both lists share one success set and one error map, because target bill ids are
			// unique across the two entity types.
			Map<Long, StringBuilder> errMsgMap = new HashMap<>(16);
			Set<Long> successPkIdsSet = new HashSet<>(16);//保存成功的
			handleSaveTarBillErrMsgMap(successPkIdsSet,errMsgMap,srm_evaplan,"srm_evaplan");//srm_evaplan
			handleSaveTarBillErrMsgMap(successPkIdsSet,errMsgMap,srm_evaplan_batch,"srm_evaplan_batch");//srm_evaplan_batch
			updateLogsTarBillno(successPkIdsSet,tarbillexecLogsMap,srm_evaplan);
			updateLogsTarBillno(successPkIdsSet,tarbillexecLogsMap,srm_evaplan_batch);
			// The tag map is passed so that logs of bills that failed to save carry their tag
			// again when they are set to "A".
			batchUpdateLogsStatus(tarbillexecLogsMap,errMsgMap,tarbillExecTagMap);
			Collection<DynamicObject> values = execLogs.values();
			DynamicObject[] execLogsArr = values.toArray(new DynamicObject[values.size()]);
			SaveServiceHelper.save(execLogsArr);
		} catch (Exception e) {
			log.error("绩效评估模板定期触发出现异常，触发时间" + TimeServiceHelper.now() + "异常信息：" + e.getMessage());
		}

	}

	/**
	 * Only logs of target bills with a non-empty save error are changed: they become "A" with the
	 * joined messages, overwriting a "B" set earlier. Logs without errors keep their status.
	 */
	private void batchUpdateLogsStatus(Map<Long, DynamicObject> tarbillexecLogsMap, Map<Long, StringBuilder> errMsgMap,Map<Long, String> tarbillExecTagMap) {
		Iterator<Entry<Long, DynamicObject>> iterator = tarbillexecLogsMap.entrySet().iterator();
		while(iterator.hasNext()){
			Entry<Long, DynamicObject> entry = iterator.next();
			Long pkValue = entry.getKey();
			DynamicObject execLog = entry.getValue();
			StringBuilder stringBuilder = errMsgMap.get(pkValue);
			if(stringBuilder!=null && stringBuilder.length()>0){
				if(tarbillExecTagMap!=null){
					execLog.set("tag", tarbillExecTagMap.get(pkValue));
				}
				updateLogStatus(execLog,"A",stringBuilder.toString());
			}
		}
	}

	/**
	 * Runs the "save" operation on all bills of one entity type at once. It adds the saved primary
	 * keys to successPkIdsSet and collects error and validation messages per primary key. Several
	 * messages for the same bill are appended with no separator. A null or empty list does
	 * nothing.
	 */
	private void handleSaveTarBillErrMsgMap(Set<Long> successPkIdsSet,Map<Long, StringBuilder> errMsgMap, List<DynamicObject> srm_evaplan,String evaplanName) {
		if(srm_evaplan!=null && !srm_evaplan.isEmpty()){
			OperationResult operationResult = OperationServiceHelper.executeOperate("save",
					evaplanName, srm_evaplan.toArray(new DynamicObject[srm_evaplan.size()]), null);
			List<Object> successPkIds = operationResult.getSuccessPkIds();
			for (Object id : successPkIds) {
				successPkIdsSet.add(Long.parseLong(id.toString()));
			}
			for (IOperateInfo info : operationResult.getAllErrorOrValidateInfo()) {
				Long pkValue = Long.parseLong(info.getPkValue().toString());
				StringBuilder msg = errMsgMap.get(pkValue);
				String message = info.getMessage();
				if (msg == null) {
					msg = new StringBuilder(message);
				} else {
					msg.append(message);
				}
				errMsgMap.put(pkValue, msg);
			}
		}
	}

	/**
	 * Copies the bill number into the log only for bills whose id is in the success set, so failed
	 * bills leave targetbillno empty.
	 */
	private void updateLogsTarBillno(Set<Long> successPkIdsSet, Map<Long, DynamicObject> tarbillexecLogsMap,List<DynamicObject> srm_evaplan) {
		if(srm_evaplan!=null && !srm_evaplan.isEmpty()){
			for(DynamicObject evaplan : srm_evaplan){
				long id = evaplan.getLong("id");
				String billno = evaplan.getString("billno");
				DynamicObject execLog = tarbillexecLogsMap.get(id);
				if(execLog !=null){
					if(successPkIdsSet.contains(id)){
						execLog.set("targetbillno", billno);//目标单据编号
					}
				}
			}
		}

	}

	/**
	 * Returns null when getlastExecDate finds no scheduled run on or before the given date, which
	 * regularPush treats as not due.
	 */
	private String getExecTag(DynamicObject srm_autoevatpl, Date date, int index) {
		String number = srm_autoevatpl.getString("number");
		String repeatunit = srm_autoevatpl.getString("repeatunit");
		Date lastExecDate = getlastExecDate(srm_autoevatpl,date);
		if (lastExecDate != null) {
			return getIsExecTag(lastExecDate, number, repeatunit);//执行tag
		}
		return null;
	}

	/**
	 * Finds the most recent scheduled run time at or before date. It starts from the template
	 * start time (with exectime applied) and steps forward one repeat period at a time until it
	 * reaches date. For example, a start at day D 08:30 with unit "3", number 7 and date D+10
	 * gives D+7 08:30. It returns null when the start is after date, the unit is blank, or the
	 * number is 0 for a unit other than "4", since a step of 0 would never advance the loop.
	 */
	private Date getlastExecDate(DynamicObject srm_autoevatpl, Date date) {
		String repeatunit = srm_autoevatpl.getString("repeatunit");
		int repeatnumber = srm_autoevatpl.getInt("repeatnumber");
		int execday = srm_autoevatpl.getInt("execday");
		Date startTime = SrmAutoEvaTplUtil.getStartTime(srm_autoevatpl);
		int exectime = srm_autoevatpl.getInt("exectime");// 执行时间
		// exectime counts seconds since midnight, and -1 means no time is set. For example, 30600
		// gives 30600/3600 = 8 hours, 30600/60%60 = 30 minutes and 30600%60 = 0 seconds, so
		// 08:30:00.
		if (exectime != -1) {
			int exechour = exectime / 3600;// 小时
			int execminute = exectime / 60 % 60;// 分钟
			int execsecond = exectime % 60;// 秒

			startTime.setHours(exechour);
			startTime.setMinutes(execminute);
			startTime.setSeconds(execsecond);
		}
		if (startTime == null || startTime.after(date) || StringUtils.isBlank(repeatunit)
				|| (!"4".equals(repeatunit) && repeatnumber == 0)) {
			return null;
		}
		Date lastExecDate = startTime;//上一次循环的执行日期
		// 计算下一次执行时间

		while (startTime.before(date)) {
			lastExecDate = startTime;
			if (StringUtils.isNotBlank(repeatunit) && repeatunit.equals("3")) {
				startTime = KDDateUtils.addDays(startTime, repeatnumber);
			} else if (StringUtils.isNotBlank(repeatunit) && repeatunit.equals("2")) {
				startTime = KDDateUtils.addMonths(startTime, repeatnumber);
			} else if (StringUtils.isNotBlank(repeatunit) && repeatunit.equals("1")) {
				startTime = KDDateUtils.addYears(startTime, repeatnumber);
			} else if (StringUtils.isNotBlank(repeatunit) && repeatunit.equals("4")) {
				// Unit "4" ignores repeatnumber and always steps three months.
				startTime = KDDateUtils.addMonths(startTime, 3);
			}
			// With execday 32 and a unit other than "3" or "4", each step is moved to the last day
			// of its month. For example, April 30 plus one month is May 30, which becomes May 31.
			if (execday == 32 && (!"3".equals(repeatunit) && !"4".equals(repeatunit))) {// 特殊处理月末
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(startTime);
				int actualMaximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);// 获取本月最后一天
				startTime.setDate(actualMaximum);
			}
		}
		return lastExecDate;
	}

	/**
	 * Replaces the scorer sub-entry of every row with the scorer rows of this template. Rows
	 * lacking an index class or a scorer are skipped, so each evaluated object gets the same set
	 * of fixed scorers and weights.
	 */
	private void setBatchScorerEntry(DynamicObjectCollection entryentity, DynamicObjectCollection tplScorerEntry,
			Long tplId) {
		for (DynamicObject entryRow : entryentity) {
			DynamicObjectCollection subentryentity = entryRow.getDynamicObjectCollection("subentryentity");
			subentryentity.clear();// 清空

			for (DynamicObject tplScorerRow : tplScorerEntry) {
				long queryTplId = tplScorerRow.getLong("id");// 这个是主表主键。
				if (tplId != queryTplId) {
					continue;
				}
				long indexclass = tplScorerRow.getLong("entryentity.indexclass");
				long scorer = tplScorerRow.getLong("entryentity.scorer");
				if (indexclass == 0 || scorer == 0) {
					continue;
				}
				BigDecimal scorerweight = tplScorerRow.getBigDecimal("entryentity.scorerweight");// 评估权重
				DynamicObject newSubEntryEntityRow = subentryentity.addNew();
				newSubEntryEntityRow.set("indexclass", indexclass);
				newSubEntryEntityRow.set("scorer", scorer);
				newSubEntryEntityRow.set("scorerweight", scorerweight);

			}
		}
	}

	/**
	 * Works in two modes. With source ids (event path), it creates one log per source bill for the
	 * single template at index 0, keyed by source id. Without them (scheduled path), it creates
	 * one log per template, keyed by template id. Every log starts as pending "C" and is changed
	 * after the work is done.
	 */
	private Map<Long, DynamicObject> batchCreateExecLog(List<String> autoTplList,Date date,List<String> sourceBillIds) {
		Map<Long, DynamicObject> execLogs = new HashMap<>(16);
		Map<Long, Long> tplLogMap = getTplLogMap(autoTplList);
		if(sourceBillIds!=null &&!sourceBillIds.isEmpty()){//定期触发sourceBillIds == null 事件触发非为空 
			String tplId = autoTplList.get(0);//事件触发只有一条,定期触发taplid在tag上
			for (String sourceBillId : sourceBillIds) {
				DynamicObject execLog = newDynamicObject("srm_autoevatpl_log");
				execLog.set("tplid",tplId);
				// exectplversion stores the id of the newest version row of the template, as
				// chosen by getTplLogMap, not the version number.
				execLog.set("exectplversion", tplLogMap.get(Long.parseLong(tplId)));// 模板版本
				execLog.set("execdate", date);// 执行日期
				execLog.set("logdate", TimeServiceHelper.now());// 日志日期
				execLog.set("sourcebillid", sourceBillId);// 来源单据ID
				execLog.set("execstatus", "C");// 待执行，全部保存为待执行，成功后再修改
				execLogs.put(Long.parseLong(sourceBillId), execLog);
			}
		}else{
			for (String tplId : autoTplList) {// 全部创建日志
				DynamicObject execLog = newDynamicObject("srm_autoevatpl_log");
				execLog.set("tplid", tplId);
				execLog.set("exectplversion", tplLogMap.get(Long.parseLong(tplId)));// 最新的版本
				execLog.set("execdate", date);// 执行日期
				execLog.set("logdate", TimeServiceHelper.now());// 日志日期
				execLog.set("sourcebillid", null);// 来源单据ID
				execLog.set("execstatus", "C");// 待执行，全部保存为待执行，成功后再修改
				execLogs.put(Long.parseLong(tplId), execLog);
			}
		}
		return execLogs;

	}

	/**
	 * For each template it keeps the version row with the highest version number and maps the
	 * template id to that row's id. With equal versions, the first row read wins because the
	 * comparison is strict.
	 */
	private Map<Long, Long> getTplLogMap(List<String> tplIds) {
		DynamicObjectCollection tpls = QueryServiceHelper.query("srm_autoevatpl_ver", "id,tplid,version",
				new QFilter[] { new QFilter("tplid", "in", tplIds) });
		Map<Long, Long> tpllogMap = new HashMap<>(16);
		Map<Long, Long> tplVerMap = new HashMap<>(16);
		for (DynamicObject tpl : tpls) {
			long id = tpl.getLong("id");//版本表的id
			long tplid = tpl.getLong("tplid");
			long version = tpl.getLong("version");
			if (!tplVerMap.containsKey(tplid)) {
				tplVerMap.put(tplid, version);
				tpllogMap.put(tplid, id);
				continue;
			}
			if (tplVerMap.get(tplid) != null && tplVerMap.get(tplid) < version) {
				tplVerMap.put(tplid, version);
				tpllogMap.put(tplid, id);
			}
		}
		return tpllogMap;
	}

	/**
	 * Messages of 2000 characters or more are cut to their first 1999 characters before being
	 * stored. A null or blank message is stored as it is.
	 */
	private void updateLogStatus(DynamicObject execLog, String status,String exceptionMsg) {
		execLog.set("execstatus", status);// 状态
		if(StringUtils.isNotBlank(exceptionMsg) && exceptionMsg.length()>=2000){
			exceptionMsg = exceptionMsg.substring(0, 1999);
		}
		execLog.set("exceptionMsg", exceptionMsg);// 异常信息
	}

	// 评估方案批量提交
	@Override
	public void pushEvaPlanBatch() {

	}

	/**
	 * Converts each template key into one bill of the target entity through BOTP. An empty key set
	 * returns null rather than an empty list, and callers check for that. Any conversion failure
	 * throws a KDException that carries every report's failure message followed by a localised
	 * text.
	 */
	private List<DynamicObject> batchPushTargetBill(Set<Object> pkValues, String targetBillName) {
		if (pkValues.isEmpty()) {
			return null;
		}
		PushArgs pushArgs = new PushArgs();

		pushArgs.setSourceEntityNumber("srm_autoevatpl");
		pushArgs.setTargetEntityNumber(targetBillName);
		pushArgs.setBuildConvReport(true);// 是否包含转换结果
		List<ListSelectedRow> selectedRowList = new ArrayList<>(10);
		for (Object pkValue : pkValues) {
			ListSelectedRow row = new ListSelectedRow();
			row.setPrimaryKeyValue(pkValue);
			selectedRowList.add(row);
		}

		pushArgs.setSelectedRows(selectedRowList);// 设置自动评估模板的主键ID
		ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
		if (!result.isSuccess()) {
			StringBuilder message = new StringBuilder();
			result.getBillReports().forEach(row -> message.append(row.getFailMessage()));
			message.append(ResManager.loadKDString("botp出现异常。", "SrmAutoEvaTplPushService_2", "scm-srm-mservice"));
			throw new KDException(message.toString());
		}
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(targetBillName);
		// The loaded target objects have their referenced data filled through this provider before
		// they are returned.
		IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
			@Override
			public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
				BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
			}
		};
		return result.loadTargetDataObjects(refDataProvider, mainType);
	}

	/**
	 * Throws when the bill type or the id set is missing, because the query needs both. The select
	 * string is the field set joined by commas, in the set's iteration order.
	 */
	private DynamicObjectCollection getSourceBills(String billobjectNumber, Set<Long> scourceIds,
			Set<String> selectFields, QFilter filterGrid) {
		if (StringUtils.isBlank(billobjectNumber) || scourceIds == null || scourceIds.isEmpty()) {
			StringBuilder msg = new StringBuilder(
					ResManager.loadKDString("getSourceBill方法入参异常。", "SrmAutoEvaTplPushService_4", "scm-srm-mservice"));
			msg.append(billobjectNumber);
			msg.append("@scourceId");
			msg.append(scourceIds);
			throw new KDException(msg.toString());
		}
		StringBuilder select = new StringBuilder();
		for (String field : selectFields) {
			if (select.length() != 0) {
				select.append(",");
			}
			select.append(field);
		}
		return QueryServiceHelper.query(billobjectNumber, select.toString(), new QFilter[] {
				new QFilter("id", "in", scourceIds), filterGrid });

	}

	/**
	 * Adds one scorer row to the target collection for every template scorer row, in the order of
	 * the template rows.
	 */
	private void handleEntryScorer(DynamicObjectCollection tplScorerEntry, DynamicObjectCollection entry_scorer,
			DynamicObject sourceBill) {
		for (DynamicObject tplEntryRow : tplScorerEntry) {
			long indexclass = tplEntryRow.getLong("entryentity.indexclass");
			String scorervaluetype = tplEntryRow.getString("entryentity.scorervaluetype");// 评分人类型（字段或人）
			String scorervalue = tplEntryRow.getString("entryentity.scorervalue");// 当前单据的指定字段
			long scorer = tplEntryRow.getLong("entryentity.scorer");
			BigDecimal scorerweight = tplEntryRow.getBigDecimal("entryentity.scorerweight");
			setScorerEntry(entry_scorer, sourceBill, indexclass, scorervaluetype, scorervalue, scorer, scorerweight);
		}
	}

	private DynamicObject newDynamicObject(String pushtype) {
		return BusinessDataServiceHelper.newDynamicObject(pushtype);
	}

	/**
	 * The bill name is copied from the template, and the finish date is the given date plus
	 * finishdateoffset days. For example, an offset of 7 sets it a week after the bill date.
	 */
	private void setDefaultValue(DynamicObject srm_autoevatpl, DynamicObject targetBill , Date date) {
		String name = srm_autoevatpl.getString("name");// 来源模型的名称
		long evatype = srm_autoevatpl.getLong("evatype");// 评估类型（周期/其他）
		StringBuilder targetName = new StringBuilder(name);
		targetBill.set("name", targetName.toString());// 名称
		int finishdateoffset = srm_autoevatpl.getInt("finishdateoffset");
		Date finishdate = KDDateUtils.addDays(date, finishdateoffset);// 设置完成日期
		targetBill.set("billdate", date);// 单据日期
		targetBill.set("finishdate", finishdate);// 完成日期
		targetBill.set("evatype", evatype);// 评估类型（周期/其他）

	}

	/**
	 * Scorer type "1" uses the fixed scorer from the template. Type "2" reads the scorer id from
	 * the source bill field named in scorervalue. Any other type leaves the scorer unset while
	 * still adding the row with its index class and weight.
	 */
	private void setScorerEntry(DynamicObjectCollection entry_scorer, DynamicObject sourceBill, long indexclass,
			String scorervaluetype, String scorervalue, long scorer, BigDecimal weight) {
		DynamicObject newRow = entry_scorer.addNew();
		newRow.set("indexclass", indexclass);
		newRow.set("scorerweight", weight);
		if ("1".equals(scorervaluetype)) {
			newRow.set("scorer", scorer);
		} else if ("2".equals(scorervaluetype)) {
			long scorervalueId = sourceBill.getLong(scorervalue);// 字段id
			newRow.set("scorer", scorervalueId);// 字段。
		}
	}

	// 评估对象 供应商
	private Set<Long> getSupplierTypeTimeExec(String billobjectNumber, String suppliervalue, QFilter timeFilter,
			QFilter filterGrid) {
		// Queries all source bills in the time and filter window and returns their distinct
		// supplier ids.
		Set<Long> supplierSet = new HashSet<>(16);
		String select = "id," + suppliervalue;
		DynamicObjectCollection sourceBills = QueryServiceHelper.query(billobjectNumber, select,
				new QFilter[] { timeFilter, filterGrid });
		for (DynamicObject sourceBill : sourceBills) {
			long supplierId = sourceBill.getLong(suppliervalue);
			supplierSet.add(supplierId);
		}
		return supplierSet;

	}

	// 评估对象类型 返回 供应商id-种类id-物料id
	private Set<String> getEvaObjectTypeTimeExec(String billobjectNumber, String evamethod, String suppliervalue,
			String categoryvalue, String materialvalue, QFilter timeFilter, QFilter filterGrid) {
		// Evaluation method "A" keeps the supplier only, "D" adds the category and "B" adds the
		// material. The set makes each supplier-category-material combination appear once however
		// many source bills share it.
		Set<String> res = new HashSet<>(10);
		String select = "id," + suppliervalue;
		if ("D".equals(evamethod) && StringUtils.isNotBlank(categoryvalue)) {
			select = select + "," + categoryvalue;
		}
		if ("B".equals(evamethod) && StringUtils.isNotBlank(materialvalue)) {
			select = select + "," + materialvalue;
		}
		DynamicObjectCollection sourceBills = QueryServiceHelper.query(billobjectNumber, select,
				new QFilter[] { timeFilter, filterGrid });
		if (sourceBills == null || sourceBills.isEmpty()) {
			return res;
		}
		for (DynamicObject sourceBill : sourceBills) {
			StringBuilder evaObjectStr = new StringBuilder();
			long supplierId = sourceBill.getLong(suppliervalue);
			evaObjectStr.append(supplierId);
			if ("A".equals(evamethod)) {
				evaObjectStr.append("--");
			} else if ("D".equals(evamethod)) {
				long categoryId = sourceBill.getLong(categoryvalue);
				evaObjectStr.append("-");
				evaObjectStr.append(categoryId);
				evaObjectStr.append("-");
			} else if ("B".equals(evamethod)) {
				long materialId = sourceBill.getLong(materialvalue);
				evaObjectStr.append("--");
				evaObjectStr.append(materialId);
			}
			res.add(evaObjectStr.toString());
		}
		return res;
	}

	/**
	 * Time range "1" uses the template's fixed start and end dates, with the end moved one day
	 * later so the whole end day is included. Time range "2" uses a window that ends at midnight
	 * of the last run date and goes back one repeat period; for example, unit "2" with number 1
	 * covers the month before that midnight. Any other range returns null. Range "2" zeroes the
	 * time of the passed Date object itself.
	 */
	private QFilter getTimeFilter(DynamicObject srm_autoevatpl, Date lastExecDate, String timerange, String timevalue) {
		QFilter qf = null;
		if ("1".equals(timerange)) {
			Date startdate = srm_autoevatpl.getDate("startdate");// 开始时间
			Date enddate = srm_autoevatpl.getDate("enddate");// 结束时间
			enddate = KDDateUtils.addDays(enddate, 1);
			qf = new QFilter(timevalue, ">=", startdate);// 这里需要默认自动加入起止时间
			qf.and(timevalue, "<=", enddate);
		} else if ("2".equals(timerange)) {
			String repeatunit = srm_autoevatpl.getString("repeatunit");// 周期单位
			int repeatnumber = srm_autoevatpl.getInt("repeatnumber");// 周期数
			Date date = null;
			lastExecDate.setHours(0);
			lastExecDate.setMinutes(0);
			lastExecDate.setSeconds(0);
			if ("1".equals(repeatunit)) {
				date = KDDateUtils.addYears(lastExecDate, -1 * repeatnumber);// 当前时间减去多少年
			} else if ("2".equals(repeatunit)) {
				date = KDDateUtils.addMonths(lastExecDate, -1 * repeatnumber);// 月
			} else if ("3".equals(repeatunit)) {// 天
				date = KDDateUtils.addDays(lastExecDate, -1 * repeatnumber);// 天
			} else if ("4".equals(repeatunit)) {// 季度
				date = KDDateUtils.addMonths(lastExecDate, -3);// 月
			}
			qf = new QFilter(timevalue, ">=", date);
			qf.and(timevalue, "<=", lastExecDate);
		}
		return qf;
	}

	// 校验表单过滤面板的过滤条件（需定制）MVC
	private QFilter getFilterGrid(DynamicObject srm_autoevatpl) {
		// The filter panel condition is stored as a serialised QFilter string. A blank value gives
		// a null filter, which callers pass along inside their filter arrays.
		String filtertext_tag = srm_autoevatpl.getString("filtertext_tag");// 过滤面板的json
		if (StringUtils.isBlank(filtertext_tag)) {
			return null;
		}
		return QFilter.fromSerializedString(filtertext_tag);
	}

	// 获取当前时间是否需要执行
	private String getIsExecTag(Date lastExecDate, String number, String repeatunit) {
		// The tag is the template number, then "-" and the year for unit "1", year and month for
		// "2", and year, month and day for "3" and "4". Months are 1-based and not padded, so a
		// run in the third month of year Y with unit "2" gives "number-Y-3". Other units give the
		// bare number.
		StringBuilder tag = new StringBuilder(number);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(lastExecDate);
		int year = calendar.get(Calendar.YEAR);// 年
		int month = calendar.get(Calendar.MONTH) + 1;// 月
		int day = calendar.get(Calendar.DATE);// 天
		if ("1".equals(repeatunit)) {// 年 = 唯一编码+年
			tag.append("-");
			tag.append(year);
		} else if ("2".equals(repeatunit)) {// 月 = 唯一编码+年+月
			tag.append("-");
			tag.append(year);
			tag.append("-");
			tag.append(month);
		} else if ("3".equals(repeatunit) || "4".equals(repeatunit)) {// 天 = 唯一编码+年+月+天
			tag.append("-");
			tag.append(year);
			tag.append("-");
			tag.append(month);
			tag.append("-");
			tag.append(day);
		}
		return tag.toString();
	}

	private String getSelectFields() {
		//直接复制的字段不要多写。
		return "id,number,name,timevalue,org,pushtype,repeatnumber,repeatunit,execmonth,execday,"
				+ "evatype,evamethod,scheme,scheme.name,grade,effectivedate,expiringdate,exectime,"
				+ "autogetvalue,billobject,billobject.number,"
				+ "op,evaorgvalue,suppliervalue,timerange,startdate,enddate,finishdatetype,finishdateoffset,filtertext" +
				",filtertext_tag,categoryvalue,materialvalue";
	}

	/**
	 * Each row returned with this list is the template id plus one scorer entry row. Callers rely
	 * on "id" being the header primary key when they match rows to templates.
	 */
	private String getEntryScorerSelectsFields() {
		return "id,entryentity.indexclass,entryentity.scorervaluetype,entryentity.scorervalue,entryentity.scorer,entryentity.scorerweight";
	}

	private String getEntrySupplierSelectsFields() {
		return "entryentity1.supplier,entryentity1.suppliernote";

	}

	private String getEntryEvaObjectScorerSelectsFields() {
		return "evasupentry.evacategory,evasupentry.evamaterial,evasupentry.evasupplier,evasupentry.evascheme,evasupentry.weightstrategy,evasupentry.evagrade,evasupentry.evasupnote";
	}

	private String getEntrySubEvaObjectSelectsFields() {
		return "evasupentry.evascorerentry.evaindexclass,evasupentry.evascorerentry.evascorer,evasupentry.evascorerentry.evascorerweight";
	}

}
