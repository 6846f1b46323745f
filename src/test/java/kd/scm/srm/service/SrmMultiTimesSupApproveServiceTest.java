/*
 * Tests the supplier-approval service's row validation and row deletion on srm_supapprove bills
 * under both flows. In the new flow the node sub-rows decide; in the old flow the sample and trial
 * numbers and results decide. isValidApproveRowData returns a map whose msgContent joins one line
 * per row, each ending in \r\n, next to the flags "less" and "all". deleteNotApproveRowEntryData
 * rewrites the stored bill, which the categories helper reads back.
 */
package kd.scm.srm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.store.MemoryStore;

class SrmMultiTimesSupApproveServiceTest {
    /**
     * One service instance is shared by all tests. Each test reloads AccessFlowData before using
     * it, so only the loaded data differs between tests.
     */
    private final ISrmMultiTimesSupApproveService service = new SrmMultiTimesSupApproveService();

    // new flow: the rows' node rows decide
    private static final String NEW_FLOW = "{srm_supapprove:[{id:301,aptitudeno:100,entryentity:["
            + "{categorytype:'B',category:11,categorystatus:'A',subentryentity:[{accessnode:2,nodestatus:'1'},{accessnode:3,nodestatus:'1'}]},"
            + "{categorytype:'B',category:12,categorystatus:'A',subentryentity:[{accessnode:2,nodestatus:'2'},{accessnode:3,nodestatus:'0'}]},"
            + "{categorytype:'A',material:21,categorystatus:'',subentryentity:[{accessnode:2,nodestatus:'1'}]}]}]}";

    // old flow: sample and trial asked for by the review; every row but the first fails two checks
    private static final String OLD_FLOW = "{srm_aptitudeexam:[{id:200,number:'200',issample:true,ismaterial:true}],"
            + "srm_supapprove:[{id:300,aptitudeno:200,entryentity:["
            + "{categorytype:'B',category:11,sampleno:'YP',testresult:'1',tryno:'SY',tryresult:'1',categorystatus:'A'},"
            + "{categorytype:'B',category:12,sampleno:' ',testresult:'1',tryno:'',tryresult:'1',categorystatus:'A'},"
            + "{categorytype:'A',material:21,sampleno:'YP',testresult:'2',tryno:'',tryresult:'1',categorystatus:'A'},"
            + "{categorytype:'B',category:12,sampleno:'YP',testresult:'2',tryno:'SY',tryresult:'2',categorystatus:'A'},"
            + "{categorytype:'B',category:11,sampleno:'YP',testresult:'1',tryno:'SY',tryresult:'2',categorystatus:''}]}]}";

    @Test
    void newFlowListsEveryFailingNodeOfEachRow() {
        AccessFlowData.load(true, NEW_FLOW);
        Map<String, Object> result = service.isValidApproveRowData(301L);
        // Lines follow the row order. Category 11 passes. Category 12 gives one line per bad node:
        // node 2 with status '2' gives the Scene failure, and node 3 with status '0' gives the
        // line asking to complete Sample. The material row's only node is '1', yet its empty
        // categorystatus gives the empty-status line.
        assertEquals("品类\"Chips\"校验通过，可以生效。\r\n品类\"Boxes\"Scene不合格。\r\n需要完成Sample。\r\n"
                + "物料\"Resistor\"引入状态为空。\r\n", result.get("msgContent").toString());
        // With one of the three rows passing, "less" is expected true and "all" false.
        assertEquals(true, result.get("less"));
        assertEquals(false, result.get("all"));
        // every node passes on the row with an empty status: it still fails
        AccessFlowData.load(true, NEW_FLOW.replaceFirst("\\{categorytype:'B',category:12.*?\\]\\},", ""));
        assertEquals(false, service.isValidApproveRowData(301L).get("all"));
    }

    @Test
    void oldFlowGivesEachRowItsFirstFailingCheck() {
        AccessFlowData.load(false, OLD_FLOW);
        Map<String, Object> result = service.isValidApproveRowData(300L);
        // Each row reports only its first failure. The checks run in this order: sampleno present,
        // tryno present, testresult, tryresult, status. Row 12's blank sampleno ' ' counts as
        // missing and is reported before its empty tryno. The material row reports its empty tryno
        // before its testresult '2'. The fourth row reports testresult '2' before tryresult '2'.
        // The last row reports tryresult '2' before its empty status.
        assertEquals("品类\"Chips\"校验通过，可以生效。\r\n品类\"Boxes\"需要完成样品确认。\r\n物料\"Resistor\"需要完成物料试用。\r\n"
                + "品类\"Boxes\"样品确认不合格。\r\n品类\"Chips\"物料试用不合格。\r\n", result.get("msgContent").toString());
        assertEquals(false, result.get("all"));
    }

    @Test
    void oldFlowDeleteKeepsOnlyThePassingRow() {
        AccessFlowData.load(false, OLD_FLOW);
        service.deleteNotApproveRowEntryData(300L);
        // Only the first row passes every old-flow check, so category 11 alone remains.
        assertEquals(List.of(11L), categories(300L));
    }

    @Test
    void newFlowDeleteDropsRowsWithAFailingNodeOnly() {
        AccessFlowData.load(true, NEW_FLOW);
        service.deleteNotApproveRowEntryData(301L);
        // The new flow drops only the category-12 row, which has failing nodes. The material row
        // survives despite its empty status, and its missing category reads back as 0.
        assertEquals(List.of(11L, 0L), categories(301L));
    }

    /**
     * Reads the category of each stored entry row in its saved order, so the assertions also check
     * which rows remain and their order.
     */
    private static List<Long> categories(Long billId) {
        List<Long> categories = new ArrayList<>();
        for (DynamicObject row : MemoryStore.get("srm_supapprove", billId).getDynamicObjectCollection("entryentity")) {
            categories.add(row.getLong("category"));
        }
        return categories;
    }
}
