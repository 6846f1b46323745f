/*
 * Tests how setEndEvaPlanStatus derives a plan's bizstatus from the statuses of its srm_score
 * tasks. The plans helper seeds plan 1 with status 'B' and one score per given status, all linked
 * by taskbillid 1, then runs the service for plan id 1. planStatus reads the stored status back.
 */
package kd.scm.srm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.store.MemoryStore;

class SrmScoreEndOpServiceTest {

    @BeforeEach
    void setUp() {
        // Each test starts from an empty store. Tests that call plans twice clear it again in
        // between.
        MemoryStore.clear();
    }

    private void plans(String entity, String... scoreStatuses) {
        StringBuilder scores = new StringBuilder();
        for (int i = 0; i < scoreStatuses.length; i++) {
            // Builds the score array as comma-joined JSON objects. The i == 0 check avoids a
            // leading comma.
            scores.append(i == 0 ? "" : ",").append("{\"taskbillid\":1,\"bizstatus\":\"").append(scoreStatuses[i]).append("\"}");
        }
        MemoryStore.load("{\"" + entity + "\":[{\"id\":1,\"bizstatus\":\"B\"}],\"srm_score\":[" + scores + "]}");
        new SrmScoreEndOpService().setEndEvaPlanStatus(new HashSet<>(Arrays.asList(1L)));
    }

    private String planStatus(String entity) {
        return MemoryStore.get(entity, 1L).getString("bizstatus");
    }

    @Test
    void endsPlanWhenAllTasksEnded() {
        plans("srm_evaplan", "I", "I");
        assertEquals("F", planStatus("srm_evaplan"));
    }

    @Test
    void twoGroupsTakeTheStatusBesideEnded() {
        plans("srm_evaplan", "I", "F");
        // When the only two distinct statuses are 'I' and one other, the plan takes a status set
        // by that other one: 'F' gives 'D' and 'H' gives 'E'. When every status is 'I', the result
        // is 'F'.
        assertEquals("D", planStatus("srm_evaplan"));
        MemoryStore.clear();
        plans("srm_evaplan", "H", "I");
        assertEquals("E", planStatus("srm_evaplan"));
    }

    @Test
    void leavesPlanWithoutEndedGroupOrWithThreeGroups() {
        plans("srm_evaplan", "E", "G");
        assertEquals("B", planStatus("srm_evaplan"));
        MemoryStore.clear();
        // Three distinct statuses, or two without 'I' as in the case above, leave the plan at 'B'.
        plans("srm_evaplan", "I", "E", "G");
        assertEquals("B", planStatus("srm_evaplan"));
        // Besides the unchanged status, nothing at all was written to srm_evaplan.
        assertNull(MemoryStore.written().get("srm_evaplan"));
    }

    @Test
    void looksUpBatchPlansWhenNoPlanMatches() {
        // No srm_evaplan row exists here, so the service must find plan 1 in srm_evaplan_batch
        // instead.
        plans("srm_evaplan_batch", "I");
        assertEquals("F", planStatus("srm_evaplan_batch"));
    }
}
