/*
 * Tests the step-completion checks of the sample, material-trial and supplier-approval services.
 * Each test first seeds AccessFlowData with a flow flag and JSON bills, then builds a fresh
 * service and asks about aptitude 100. The boolean passed to load picks the flow. The last test
 * loads the same data under false and then true and expects opposite answers.
 */
package kd.scm.srm.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SrmIsNodeCompletedTest {

    @Test
    void sampleStepCountsTheBillUnderAuditWithTheAuditedOnes() {
        // Bill 500 has auditstatus 'C' and one entry row with testresult '2'. Bill 501 has
        // auditstatus 'B'. The aptitude-wide check must fail. Naming bill YP-501 must make it
        // pass. The per-bill check on 500, run without the category parameter, must also pass.
        AccessFlowData.load(false, "{srm_sampleexam:[{id:500,billno:'YP-500',aptitudeno:100,auditstatus:'C',entryentity:"
                + "[{category:11,testresult:'1'},{category:12,testresult:'2'}]},"
                + "{id:501,billno:'YP-501',aptitudeno:100,auditstatus:'B',entryentity:[{category:12,testresult:'1'}]}]}");
        SrmSampleIsNodeCompleted service = new SrmSampleIsNodeCompleted();
        assertFalse(service.isStepCompleted(100L));
        assertTrue(service.isStepCompleted(100L, "YP-501"));
        assertTrue(service.isStepCompletedWhenUnUseCategoryParam("srm_sampleexam", 500L));
    }

    @Test
    void materialStepNeedsAnAuditedPassingTrial() {
        // Bill 600 has auditstatus 'C' and tryresult '1', so the aptitude-wide check passes. Bill
        // 601 has auditstatus 'B' and tryresult '2', so checking it alone fails.
        AccessFlowData.load(false, "{srm_materialexam:[{id:600,billno:'SY-600',aptitudeno:100,auditstatus:'C',tryresult:'1',"
                + "entryentity:[{category:11},{category:12}]},{id:601,billno:'SY-601',aptitudeno:100,auditstatus:'B',tryresult:'2'}]}");
        SrmMaterialExamIsNodeCompleted service = new SrmMaterialExamIsNodeCompleted();
        assertTrue(service.isStepCompleted(100L));
        assertFalse(service.isStepCompletedWhenUnUseCategoryParam("srm_materialexam", 601L));
    }

    // the review asks for a trial by its flag but has no trial node: only the old flow needs tryresult 1
    private static final String APPROVED = "{srm_aptitudeexam:[{id:100,issample:true,ismaterial:true,"
            + "entryentity:[{categorytype:'B',category:11},{categorytype:'A',category:12,material:21}],entry_node:"
            + "[{accessnode:3,nodestatus:'1'}]}],srm_supapprove:[{id:302,billno:'YR-302',aptitudeno:100,auditstatus:'C',entryentity:["
            + "{categorytype:'B',category:11,sampleno:'YP',testresult:'1',tryno:'SY',tryresult:'2',categorystatus:'A'},"
            + "{categorytype:'A',category:12,material:21,sampleno:'YP',testresult:'1',tryno:'SY',tryresult:'2',categorystatus:'A'}]}]}";

    @Test
    void supApproveStepFollowsTheFlagsInTheOldFlowAndTheNodesInTheNew() {
        // Both loads use the same APPROVED data. Only the flow flag changes, which isolates the
        // flag as the cause of the different answers.
        AccessFlowData.load(false, APPROVED);
        assertFalse(new SrmSupApproveIsNodeCompleted().isStepCompleted(100L));
        AccessFlowData.load(true, APPROVED);
        assertTrue(new SrmSupApproveIsNodeCompleted().isStepCompleted(100L));
    }
}
