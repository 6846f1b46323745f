/*
 * Tests updateOrderInfos on srm_receipt_sync bill 1. Entry rows that match an srm_order_sync line
 * by pobillid and poentryid receive that line's quantity, amount, currency and delivery date.
 * Their receipt quantity is split into timely, untimely and return. The sync helper reseeds the
 * store for each call, runs the service, requires the bill's status flag to be set and returns the
 * entry rows.
 */
package kd.scm.srm.service.autocal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.store.MemoryStore;

class SrmTimelyReceiptSyncServiceImplTest {

    // receipt bill dated 03-10; order lines delivered 03-15, 03-05 and 03-10
    private List<DynamicObject> sync(String entries) {
        // Each sync call clears and reseeds the store, so one test may call it more than once
        // without leftovers.
        MemoryStore.clear();
        MemoryStore.load("{srm_order_sync:[{id:9,loccurr:7,entryentity:["
                + "{pobillid:'5',poentryid:'51',basicqty:10,loctaxamount:113,delidate:'2024-03-15'},"
                + "{pobillid:'5',poentryid:'52',basicqty:4,loctaxamount:45,delidate:'2024-03-05'},"
                + "{pobillid:'5',poentryid:'53',basicqty:3,loctaxamount:30,delidate:'2024-03-10'}]}],"
                + "srm_receipt_sync:[{id:1,billdate:'2024-03-10',entryentity:[" + entries + "]}]}");
        new SrmTimelyReceiptSyncServiceImpl().updateOrderInfos(List.of(1L));
        DynamicObject bill = MemoryStore.get("srm_receipt_sync", 1L);
        assertTrue(bill.getBoolean("status"));
        return bill.getDynamicObjectCollection("entryentity");
    }

    private static String qty(DynamicObject row) {
        // Formats the three quantity fields as timely/untimely/return integers, so one string
        // checks all three.
        return row.getBigDecimal("timelyreceiptqty").intValue() + "/" + row.getBigDecimal("untimelyreceiptqty").intValue()
                + "/" + row.getBigDecimal("receiptreturnqty").intValue();
    }

    @Test
    void fillsEntriesFromOrderAndSplitsTimely() {
        List<DynamicObject> rows = sync("{pobillid:'5',poentryid:'51',receiptqty:10},{pobillid:'5',poentryid:'52',receiptqty:4}");
        assertEquals("10/0/0", qty(rows.get(0)));
        assertEquals("0/4/0", qty(rows.get(1)));
        DynamicObject first = rows.get(0);
        assertEquals(10, first.getInt("orderqty"));
        assertEquals(113, first.getInt("loctaxamount"));
        assertEquals(7, first.getLong("loccurr"));
        // Only the first ten characters are compared, because the copied delivery date may carry a
        // time part.
        assertEquals("2024-03-15", first.getString("delidate").substring(0, 10));
    }

    @Test
    void sameDayIsTimelyNegativeIsReturnUnmatchedKeepsOrderFields() {
        List<DynamicObject> rows = sync("{pobillid:'5',poentryid:'53',receiptqty:3},{pobillid:'5',poentryid:'53',receiptqty:-2},"
                + "{pobillid:'6',poentryid:'61',receiptqty:1,orderqty:8}");
        assertEquals("3/0/0", qty(rows.get(0)));
        assertEquals(-2, rows.get(1).getBigDecimal("receiptreturnqty").intValue());
        // Order 6 has no matching line, so the row gets zero quantities and keeps its own orderqty
        // of 8.
        assertEquals("0/0/0", qty(rows.get(2)));
        assertEquals(8, rows.get(2).getInt("orderqty"));
    }
}
