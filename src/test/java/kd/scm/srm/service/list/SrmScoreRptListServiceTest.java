/*
 * Exercises the list service's handlers for review and approve dialog results on two reports of
 * evaluation plan 100. It checks the report fields they set and the plan bizstatus that follows
 * from both reports' states. The boolean last argument selects the direct path. In direct mode,
 * for some report statuses the grade comes from the report's own calgrade or supgrade rather than
 * from the dialog, and reports in other statuses behave differently.
 */
package kd.scm.srm.service.list;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.store.MemoryStore;

class SrmScoreRptListServiceTest {

    private final SrmScoreRptListService service = new SrmScoreRptListService();

    /**
     * Reseeds both reports with the given bizstatus values, distinct calgrade and supgrade values
     * that show which grade was taken, and a plan at bizstatus B.
     */
    private static void seed(String s1, String s2) {
        MemoryStore.clear();
        MemoryStore.load("{srm_evaplan:[{id:100,billstatus:'C',bizstatus:'B'}],srm_scorerpt:["
                + "{id:301,bizstatus:'" + s1 + "',calgrade:601,supgrade:603,taskbillid:100},"
                + "{id:302,bizstatus:'" + s2 + "',calgrade:602,supgrade:604,taskbillid:100}]}");
    }

    private static HashMap<String, Object> dialog(String result, Object supgrade) {
        // Map.of is immutable, so the dialog values are copied into a HashMap, leaving the handler
        // free to modify the map it receives.
        return new HashMap<>(Map.of("cfmOption", "ok", "result", result, "supgrade", supgrade));
    }

    private static DynamicObject rpt(long id) {
        return MemoryStore.get("srm_scorerpt", id);
    }

    private static String plan() {
        return MemoryStore.get("srm_evaplan", 100L).getString("bizstatus");
    }

    @Test
    void reviewOneRejectedThenApprovePlanFollows() {
        seed("D", "D");
        // A passing non-direct review of 301 is expected to move it from D to E, set trialresult
        // B, replace supgrade with the dialog's 605 and record the reviewer. The reviewer is 1,
        // the user id the RequestContext stub reports when srm.user.id is unset.
        service.dealReviewReurnData(dialog("pass", 605), new Object[] { 301L }, false);
        DynamicObject r1 = rpt(301);
        assertEquals("E", r1.getString("bizstatus"));
        assertEquals("B", r1.getString("trialresult"));
        assertEquals(605L, r1.getLong("supgrade"));
        assertEquals(1L, r1.getLong("reviewer"));
        assertNotNull(r1.getDate("reviewdate"));
        // With 302 still unreviewed, the plan stays at B.
        assertEquals("B", plan());
        service.dealReviewReurnData(dialog("reject", 606), new Object[] { 302L }, false);
        assertEquals("F", rpt(302).getString("bizstatus"));
        assertEquals("C", rpt(302).getString("trialresult"));
        // Rejecting 302 sets F and trialresult C. Once both reports are reviewed, the plan moves
        // to D.
        assertEquals("D", plan());
        // In a direct approve, 301 (status E) takes its supgrade 605 and 302 (status F) takes its
        // calgrade 602 as auditgrade. After both are approved the plan moves to E.
        service.dealApproveReurnData(dialog("pass", 0), new Object[] { 301L, 302L }, true);
        assertEquals(605L, rpt(301).getLong("auditgrade"));
        assertEquals(602L, rpt(302).getLong("auditgrade"));
        assertEquals("G", rpt(302).getString("bizstatus"));
        assertEquals("B", rpt(302).getString("auditresult"));
        assertEquals(1L, rpt(302).getLong("approver"));
        assertEquals("E", plan());
    }

    @Test
    void directReviewTakesOnlyScoredReportsAndTheirCalculatedGrade() {
        seed("D", "G");
        service.dealReviewReurnData(dialog("pass", 699), new Object[] { 301L, 302L }, true);
        // A direct review of 301 at D ignores the dialog's 699 and copies calgrade 601. Report 302
        // at G is left as it was, so the plan stays at B.
        assertEquals(601L, rpt(301).getLong("supgrade"));
        assertEquals("E", rpt(301).getString("bizstatus"));
        assertEquals(604L, rpt(302).getLong("supgrade"));
        assertEquals("G", rpt(302).getString("bizstatus"));
        assertEquals("B", plan());
    }

    @Test
    void approveRejectAndDialogGradeOutsideDirectStatuses() {
        seed("D", "G");
        // The dialog grade is passed as the string "699" and is expected back as 699L.
        service.dealApproveReurnData(dialog("reject", "699"), new Object[] { 301L, 302L }, true);
        assertEquals(601L, rpt(301).getLong("auditgrade"));
        assertEquals(699L, rpt(302).getLong("auditgrade"));
        assertEquals("H", rpt(302).getString("bizstatus"));
        assertEquals("C", rpt(301).getString("auditresult"));
        assertEquals("E", plan());
        seed("E", "F");
        // Without direct mode, both reports take the dialog grade whatever their status, E or F.
        service.dealApproveReurnData(dialog("reject", "699"), new Object[] { 301L, 302L }, false);
        assertEquals(699L, rpt(301).getLong("auditgrade"));
        assertEquals(699L, rpt(302).getLong("auditgrade"));
    }
}
