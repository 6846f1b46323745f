/*
 * Runs SrmAutoScoreService end to end on the AutoScoreData fixture. It checks values computed from
 * receipts or conditions, scores from index bands, and task and plan statuses. Each test seeds
 * first, and row waits for pooled work before reading.
 */
package kd.scm.srm.service;

import static kd.scm.srm.service.AutoScoreData.row;
import static kd.scm.srm.service.AutoScoreData.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class SrmAutoScoreServiceTest {

    /**
     * intValueExact throws on a fraction, so the stored value must be a whole number. scorerscored
     * must be true for the detail.
     */
    private void assertDetail(long id, int value, int score) throws InterruptedException {
        assertEquals(value, row("srm_score_detail", id).getBigDecimal("value").intValueExact());
        assertEquals(score, row("srm_score_detail", id).getInt("score"));
        assertTrue(row("srm_score_detail", id).getBoolean("scorerscored"));
    }

    @Test
    void pushesScoreTasksAndScoresTasksAndPlan() throws Exception {
        seed(null);
        new SrmAutoScoreService().pushAutoScoreTaskByTaskId(List.of(701L, 702L));
        assertDetail(70111, 96, 100);
        assertDetail(70211, 60, 60);
        assertDetail(70121, 85, 85);
        assertDetail(70221, 70, 70);
        assertEquals("D", row("srm_score", 701).getString("bizstatus"));
        assertEquals("D", row("srm_score", 702).getString("bizstatus"));
        // With both tasks at D, plan 101 moves from B to C.
        assertEquals("C", row("srm_evaplan", 101).getString("bizstatus"));
    }

    @Test
    void tasksOfOrdinaryAndBatchPlansAreBothPushed() throws Exception {
        // Plan 102 is stored in srm_evaplan_batch instead of srm_evaplan, and its task 703 holds
        // only index 502, so supplier 201 gets 85 there too.
        seed("{\"srm_evaplan_batch\": [{\"id\": 102, \"org\": 1, \"evamethod\": \"1\", \"datefrom\": \"2024-01-01\", \"dateto\": \"2024-03-31\"}],"
                + "\"srm_score\": [{\"id\": 703, \"taskbillid\": 102, \"supplier\": 201, \"entry\": [{\"index\": 502, \"subentry\": [{\"id\": 70321}]}]}],"
                + "\"srm_score_detail\": [{\"id\": 70321}]}");
        new SrmAutoScoreService().pushAutoScoreTaskByTaskId(List.of(701L, 703L));
        assertDetail(70121, 85, 85);
        assertDetail(70321, 85, 85);
    }

    @Test
    void pushedIndexAloneLeavesTasksToScore() throws Exception {
        seed(null);
        SrmAutoScoreService service = new SrmAutoScoreService();
        // Only index 502's score rows are pushed, with the plan row read through
        // QueryServiceHelper.
        service.pushAutoTask(QueryServiceHelper.queryOne("srm_evaplan", "id,evamethod,dateto,datefrom,org.id",
                new QFilter("id", "=", 101L).toArray()), service.queryScoreByAutoIndex(101L, List.of(502L)));
        assertDetail(70121, 85, 85);
        // Index 501's details stay unscored, so neither the tasks nor the plan change status.
        assertFalse(row("srm_score_detail", 70111).getBoolean("scorerscored"));
        assertEquals("B", row("srm_score", 701).getString("bizstatus"));
        assertEquals("B", row("srm_evaplan", 101).getString("bizstatus"));
    }

    @Test
    void failedAnswerIsRaised() {
        // The global timeout "x" is not numeric, so Integer.valueOf in getTimeOut would throw. The
        // push is expected to end in KDBizException.
        seed("{\"srm_param\": [{\"org\": 0, \"key\": \"autocal_timeout\", \"value\": \"x\"}]}");
        assertThrows(KDBizException.class, () -> new SrmAutoScoreService().pushAutoScoreTaskByTaskId(List.of(701L)));
    }
}
