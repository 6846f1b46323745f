/*
 * Checks the validator that returns messages for report ids under an operation key. The store is
 * seeded once for the class. Report 302 (R2) has a workflow-in-process row, 301 and 302 belong to
 * plan 100, and 303 belongs to plan 101. The expected messages show that only the first failing
 * check is reported.
 */
package kd.scm.srm.service.valid;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.store.MemoryStore;

class SrmScoreRptListServiceValidTest {

    private final SrmScoreRptListServiceValid valid = new SrmScoreRptListServiceValid();

    @BeforeAll
    static void seed() {
        MemoryStore.clear();
        MemoryStore.load("{wf_inprocess:[{id:1,billid:'302'}],srm_scorerpt:[{id:301,billno:'R1',bizstatus:'D',taskbillid:100},"
                + "{id:302,billno:'R2',bizstatus:'F',taskbillid:100},{id:303,billno:'R3',bizstatus:'E',taskbillid:101}]}");
    }

    private String check(String opKey, Object... ids) {
        return valid.valid(ids, opKey).toString();
    }

    @Test
    void firstFailingCheckWins() {
        // The workflow check catches 302 first, so only R2 is named.
        String inWorkflow = check("tblreview", 301L, 302L, 303L);
        assertTrue(inWorkflow.contains("R2") && !inWorkflow.contains("R1"), inWorkflow);
        String notScored = check("tblreview", 301L, 303L);
        // Report 303 at E fails the scored check. The two reports also sit in different plans, but
        // the same-plan message ("同一") is not expected, because an earlier check already failed.
        assertTrue(notScored.contains("R3") && !notScored.contains("R1") && !notScored.contains("同一"), notScored);
        String notTrialed = check("tblapprove", 301L);
        // An approve needs a trialed report, which 301 at D is not.
        assertTrue(notTrialed.contains("R1"), notTrialed);
        assertTrue(check("tblapprove", 303L).isEmpty());
        assertTrue(check("directapprove", 301L, 303L).isEmpty());
        // The unknown id 999 is expected to produce no message, even though 301 and 999 share no
        // plan.
        assertTrue(check("tblreview", 301L, 999L).isEmpty());
        String twoPlans = check("other", 301L, 303L);
        // Under an operation key with no status check, only the same-plan check ("同一评估计划", the
        // same evaluation plan) remains, and it fails for plans 100 and 101.
        assertTrue(twoPlans.contains("同一评估计划"), twoPlans);
    }
}
