/*
 * Updates receipt-sync bills from order-sync data. It loads the receipt bills by id and collects
 * the purchase-order bill ids of their entries, then asks getOrderInfos for the matching order
 * entries, keyed by order entry id. For each receipt entry that matches, it copies the order
 * quantity, delivery date, tax-inclusive amount and currency onto the entry, and books the receipt
 * quantity as timely or untimely by comparing the bill date with the delivery date. Every loaded
 * bill is then flagged and saved in one update. The first pass must finish before getOrderInfos
 * runs, since the lookup needs every bill id at once.
 */
package kd.scm.srm.service.autocal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.srm.service.ISrmTimelyReceiptSyncService;
import kd.scm.srm.service.autocal.model.OrderInfo;

/**
 * 根据srm_order_sync中的采购订单信息，更新收货同步单的及时收货数据
 * 
 */
public class SrmTimelyReceiptSyncServiceImpl implements ISrmTimelyReceiptSyncService {

	@Override
	public void updateOrderInfos(List<Long> curReceiptIds) {
		// One id is added per receipt entry, so a bill id repeats when several entries point at
		// the same order; the list only feeds an "in" filter.
		List<String> pobillIds =  new ArrayList<String>();
		QFilter qf = new QFilter("id", "in", curReceiptIds);
		String selectProperties = "id,org,supplier,status,billdate,billno,billstatus,"
				+ "entryentity.id,entryentity.material,entryentity.pobillno,entryentity.orderqty,entryentity.basicunit,entryentity.receiptqty,entryentity.timelyreceiptqty,"
				+ "entryentity.untimelyreceiptqty,entryentity.receiptreturnqty,entryentity.receiptreturnqty,entryentity.loctaxamount,entryentity.loccurr,entryentity.lotnumber,"
				+ "entryentity.delidate,"
				+ "entryentity.pobillid,entryentity.poentryid";
		// Full objects are loaded rather than queried rows because entries are changed and saved
		// back at the end.
		DynamicObject[] loads = BusinessDataServiceHelper.load("srm_receipt_sync", selectProperties, new QFilter[] {qf});
		for (DynamicObject load : loads) {
			DynamicObjectCollection entryentitys = load.getDynamicObjectCollection("entryentity");
			for (DynamicObject entryentity : entryentitys) {
				String pobillid = entryentity.getString("pobillid");
				pobillIds.add(pobillid);
			}
		}
		
		// The map is keyed by order entry id, so receipt entries are matched on poentryid, not on
		// the bill id collected above.
		Map<String, OrderInfo> map = getOrderInfos(pobillIds);
		for (DynamicObject load : loads) {
			Date billdate = load.getDate("billdate");
			DynamicObjectCollection entryentitys = load.getDynamicObjectCollection("entryentity");
			for (DynamicObject entryentity : entryentitys) {
				String poentryid = entryentity.getString("poentryid");
				BigDecimal receiptqty = entryentity.getBigDecimal("receiptqty");
				//退货数赋值
				if(receiptqty.compareTo(BigDecimal.ZERO) < 0) {
					entryentity.set("receiptreturnqty", receiptqty);
				}
				
				// Entries with no matching order entry keep their stored order fields and split
				// quantities; only the return quantity above may change.
				if(map.containsKey(poentryid)) {
					OrderInfo orderInfo = map.get(poentryid);
					Date delidate = orderInfo.getDelidate();
					// When either date is missing neither split quantity is set, yet the order
					// fields below are still copied.
					if(billdate != null && delidate != null) {
						int compareTo = billdate.compareTo(delidate); // 比较交货日期和单据日期
						// Date.compareTo works to the millisecond: a bill dated at or before the
						// delivery instant counts as timely, while one a day later gives a
						// positive result and untimely.
						if (compareTo <= 0) {
							//设置及时收货数
							entryentity.set("timelyreceiptqty", receiptqty);
						}else {
							//设置非及时收货数
							entryentity.set("untimelyreceiptqty", receiptqty);
						}
					}
					
					entryentity.set("orderqty", orderInfo.getBasicqty());
					entryentity.set("delidate", delidate);
					entryentity.set("loctaxamount", orderInfo.getSumtaxamount());
					entryentity.set("loccurr", orderInfo.getLoccurr());
				}
			}
			// Status is set on every loaded bill, whether or not any entry found its order.
			load.set("status", true);
		}
		// All bills are written in one update call after both passes.
		SaveServiceHelper.update(loads);
	}

	/**
	 * Builds order-entry details for the given order bill ids; when several rows share a poentryid
	 * the later row overwrites the earlier one in the map.
	 */
	private Map<String, OrderInfo> getOrderInfos(List<String> pobillIds) {
		QFilter qf1 = new QFilter("entryentity.pobillid", "in", pobillIds);
		String selectOrderProps = "id,loccurr,entryentity.id,entryentity.basicqty,entryentity.basicunit,"
				+ "entryentity.loctaxamount,entryentity.delidate,entryentity.pobillid,entryentity.poentryid";
		Map<String,OrderInfo> map = new HashMap<String,OrderInfo>();
		// The try-with-resources closes the DataSet; rows come ordered by order-sync id.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("querySrmOrderSync",
				"srm_order_sync", selectOrderProps, new QFilter[] {qf1}, "id")) {
			// No result yields an empty map, so no receipt entry finds an order.
			if(dataSet != null && !dataSet.isEmpty()) {
				dataSet.forEach(row->{
					OrderInfo orderInfo = new OrderInfo();
					Long basicunit = row.getLong("entryentity.basicunit");
					BigDecimal basicqty = row.getBigDecimal("entryentity.basicqty");
					Date delidate = row.getDate("entryentity.delidate");
					String pobillid = row.getString("entryentity.pobillid");
					String poentryid = row.getString("entryentity.poentryid");
					BigDecimal sumtaxamount = row.getBigDecimal("entryentity.loctaxamount");
					// The currency comes from the order header, so all entries of one order carry
					// the same value.
					Long loccurr = row.getLong("loccurr");
					
					orderInfo.setBasicunit(basicunit);
					orderInfo.setBasicqty(basicqty);
					orderInfo.setDelidate(delidate);
					orderInfo.setPobillid(pobillid);
					orderInfo.setPoentryid(poentryid);
					orderInfo.setSumtaxamount(sumtaxamount);
					orderInfo.setLoccurr(loccurr);
					
					map.put(poentryid, orderInfo);
				});
			}
		}
		return map;
	}

}
