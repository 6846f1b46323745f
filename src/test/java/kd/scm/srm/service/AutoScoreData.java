/*
 * Builds the fixture for auto-score tests and reads rows back once pooled work has finished. seed
 * clears the store, loads the shared plan, receipts, formulas, indexes and tasks, and then loads
 * the caller's extra data.
 */
package kd.scm.srm.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.store.MemoryStore;
import kd.scm.common.thread.ThreadPoolServiceFactory;

/**
 * One plan (101, org 1, Q1 2024), suppliers 201 and 202 with a task each, index 501 (formula A, timely receipt
 * rate: 96 and 60) and 502 (formula C: 85 for supplier 201, 70 for category 601), receipts outside the org or
 * the dates left out.
 */
public class AutoScoreData {

    public static void seed(String extra) {
        MemoryStore.clear();
        // Expected values for supplier 201: (36+60)/(40+60)*100 = 96, which falls in the 80 to 101
        // band and scores 100. Supplier 202 counts only its 2024-03-31 18:00 receipt: 30/50*100 =
        // 60, which falls in the 0 to 80 band and scores 60. The April receipt drops out by date
        // and the org 2 receipt by org. For formula 402, supplier 201 meets the first condition
        // and gets 85. Supplier 202 fails that condition but matches category 601 and gets 70.
        MemoryStore.load("""
            {"srm_evaplan": [{"id": 101, "org": 1, "evamethod": "1", "datefrom": "2024-01-01", "dateto": "2024-03-31", "bizstatus": "B"}],
             "srm_receipt_sync": [
              {"org": 1, "supplier": 201, "billdate": "2024-02-05", "entryentity": [{"receiptqty": 40, "timelyreceiptqty": 36}, {"receiptqty": 60, "timelyreceiptqty": 60}]},
              {"org": 1, "supplier": 202, "billdate": "2024-03-31 18:00:00", "entryentity": [{"receiptqty": 50, "timelyreceiptqty": 30}]},
              {"org": 1, "supplier": 202, "billdate": "2024-04-01", "entryentity": [{"receiptqty": 50, "timelyreceiptqty": 0}]},
              {"org": 2, "supplier": 201, "billdate": "2024-02-05", "entryentity": [{"receiptqty": 100, "timelyreceiptqty": 0}]}],
             "srm_formula": [
              {"id": 401, "calmethod": "A", "billstatus": "C", "enable": "1", "entityobject": "srm_receipt_sync", "supplierfield": "supplier",
               "datefield": "billdate", "orgfield": "org", "expression": "sum(entryentity.timelyreceiptqty) / sum(entryentity.receiptqty) * 100"},
              {"id": 402, "calmethod": "C", "billstatus": "C", "enable": "1", "entryentity": [{"condition": "supplier == 201", "value": 85},
               {"condition": "category == 601", "value": 70}, {"condition": "true", "value": 50}]}],
             "srm_index": [{"id": 501, "property": "1", "scoretype": "9", "formulaid": 401, "entryentity1": [{"isgenericrule": true,
               "subentryentity1": [{"valuefrom1": 0, "valueto1": 80, "itemscore1": 60}, {"valuefrom1": 80, "valueto1": 101, "itemscore1": 100}]}]},
              {"id": 502, "property": "2", "scoretype": "9", "formulaid": 402}],
             "srm_score": [
              {"id": 701, "taskbillid": 101, "supplier": 201, "category": 602, "bizstatus": "B",
               "entry": [{"index": 501, "subentry": [{"id": 70111}]}, {"index": 502, "subentry": [{"id": 70121}]}]},
              {"id": 702, "taskbillid": 101, "supplier": 202, "category": 601, "bizstatus": "B",
               "entry": [{"index": 501, "subentry": [{"id": 70211}]}, {"index": 502, "subentry": [{"id": 70221}]}]}],
             "srm_score_detail": [{"id": 70111}, {"id": 70121}, {"id": 70211}, {"id": 70221}]}""");
        MemoryStore.load(extra);
    }

    public static DynamicObject row(String entity, long id) throws InterruptedException {
        // Waits on ThreadPoolServiceFactory.awaitAll before reading, so rows written by pooled
        // tasks are visible. The wait can throw InterruptedException, and callers pass it on.
        ThreadPoolServiceFactory.awaitAll();
        return MemoryStore.get(entity, id);
    }
}
