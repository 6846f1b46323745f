/*
 * Tests the access-flow node services that link qualification bill srm_aptitudeexam 100 with its
 * scene review, sample test and supplier approval bills. AccessFlowData.load prepares the store
 * with the given rows. AccessFlowData.nodes prints an approval's node rows as
 * category:accessnode=status/billno, so each assertion shows which bill set which node of which
 * category. In these cases node 2 is filled from scene reviews (XC) and node 3 from sample tests
 * (YP).
 */
package kd.scm.srm.service.nodeflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.store.MemoryStore;
import kd.scm.srm.service.AccessFlowData;

class SrmAccessNodeServiceTest {
    /**
     * One audited scene review of bill 100, with sceneresult 1.
     */
    private static final String SCENE = "srm_sceneexam:[{id:400,billno:'XC-400',aptitudeno:100,auditstatus:'C',sceneresult:'1'}]";
    /**
     * One audited sample test whose line for category 11 has result 1 and whose line for category
     * 12 has result 2.
     */
    private static final String SAMPLE = "srm_sampleexam:[{id:500,billno:'YP-500',aptitudeno:100,billstatus:'C',auditstatus:'C',"
            + "entryentity:[{category:11,testresult:'1'},{category:12,testresult:'2'}]}]";
    /**
     * Approval 303, with two category rows that each hold nodes 2 and 3 at status 0 and no bill.
     */
    private static final String APPROVE = "srm_supapprove:[{id:303,aptitudeno:100,billstatus:'A',entryentity:["
            + "{categorytype:'B',category:11,subentryentity:[{accessnode:2,nodestatus:'0'},{accessnode:3,nodestatus:'0'}]},"
            + "{categorytype:'B',category:12,subentryentity:[{accessnode:2,nodestatus:'0'},{accessnode:3,nodestatus:'0'}]}]}]";

    private static DynamicObject[] bills(String entity) {
        return MemoryStore.rows(entity).toArray(new DynamicObject[0]);
    }

    @Test
    void approvalPushBuildsItsNodeRowsFromTheNodeBills() {
        AccessFlowData.load(true, "{" + SCENE + "," + SAMPLE + "}");
        // Pushing builds a new approval from the aptitude bill. Node 2 of both categories takes
        // scene result 1. Node 3 takes each category's sample line result, 1 for category 11 and 2
        // for category 12.
        new SrmSupApproveNodeService().pushBill("srm_supapprove", List.of(MemoryStore.get("srm_aptitudeexam", 100L)));
        DynamicObject approve = MemoryStore.rows("srm_supapprove").get(0);
        assertEquals("11:2=1/XC-400,3=1/YP-500;12:2=1/XC-400,3=2/YP-500;", AccessFlowData.nodes(approve.getPkValue()));
        DynamicObject node = MemoryStore.get("srm_aptitudeexam", 100L).getDynamicObjectCollection("entry_node").get(3);
        // The fourth node row gets a bill date, read back in the yyyy-MM-dd HH:mm:ss form that the
        // stub's getString uses for dates.
        assertEquals("2024-05-06 00:00:00", node.getString("nodebilldate"));
    }

    @Test
    void aptitudeNodeStatusChangesTheNodesOfThatBillType() {
        AccessFlowData.load(true, "{}");
        // The call returns null. Only the first and third node rows are expected to change to 1,
        // while the other two read as a blank.
        assertNull(new SrmAccessNodeService().setAptitudeNodeStatus("srm_sampleexam", 100L, true, null));
        StringBuilder statuses = new StringBuilder();
        MemoryStore.get("srm_aptitudeexam", 100L).getDynamicObjectCollection("entry_node")
                .forEach(node -> statuses.append(node.getString("nodestatus")).append(','));
        assertEquals("1, ,1, ,", statuses.toString());
    }

    @Test
    void auditedSampleSetsEachCategoryNode() {
        AccessFlowData.load(true, "{" + SAMPLE + "," + APPROVE + "}");
        new SrmSampleNodeService().setSupapproveNodeStatus("srm_sampleexam", bills("srm_sampleexam"), true);
        // An audited sample sets node 3 of each category from its own line. Node 2 stays at 0 with
        // no bill.
        assertEquals("11:2=0/null,3=1/YP-500;12:2=0/null,3=2/YP-500;", AccessFlowData.nodes(303L));
    }

    @Test
    void onePassingLineKeepsItsCategoryPassed() {
        // Adds a second sample, YP-501, whose results are the reverse of YP-500's.
        AccessFlowData.load(true, "{" + SAMPLE.replace("]}]", "]},{id:501,billno:'YP-501',aptitudeno:100,billstatus:'C',"
                + "auditstatus:'C',entryentity:[{category:11,testresult:'2'},{category:12,testresult:'1'}]}]") + "," + APPROVE + "}");
        new SrmSampleNodeService().setSupapproveNodeStatus("srm_sampleexam", bills("srm_sampleexam"), true);
        // Each category has one passing line across the two bills, so both end at status 1. The
        // recorded bill is YP-501 in both categories.
        assertEquals("11:2=0/null,3=1/YP-501;12:2=0/null,3=1/YP-501;", AccessFlowData.nodes(303L));
    }

    @Test
    void anAuditedBillDecidesOverAnUnauditedOne() {
        // Scene 400 is audited with result 4, and scene 401 is unaudited.
        AccessFlowData.load(true, "{" + SCENE.replace("'1'}", "'4'},{id:401,billno:'XC-401',aptitudeno:100,auditstatus:'A'}")
                + "," + APPROVE + "}");
        new SrmSceneNodeService().setSupapproveNodeStatus("srm_sceneexam", new DynamicObject[] {MemoryStore.get("srm_sceneexam", 401L)}, false);
        // Only unaudited 401 is passed in, yet node 2 shows status 2 from audited XC-400.
        assertEquals("11:2=2/XC-400,3=0/null;12:2=2/XC-400,3=0/null;", AccessFlowData.nodes(303L));
    }

    @Test
    void sceneResultThreePassesOnlyWithAConfirmedImprovement() {
        // Scene result 3 comes with an improvement bill for scene 400 at confirmstatus B.
        String data = "{" + SCENE.replace("'1'}", "'3'}") + "," + APPROVE + ",srm_improve:[{srcbillid:400,confirmstatus:'B'}],"
                + "srm_aptitudeexam:[{id:100,auditstatus:'C',entry_node:[{accessnode:2,nodestatus:'1'},{accessnode:5}]}]}";
        AccessFlowData.load(true, data);
        new SrmSceneNodeService().setSupapproveNodeStatus("srm_sceneexam", bills("srm_sceneexam"), true);
        assertEquals("11:2=2/XC-400,3=0/null;12:2=2/XC-400,3=0/null;", AccessFlowData.nodes(303L));
        // The message says scene review XC-400 needs rectification and its rectification bill is
        // unconfirmed.
        assertEquals("现场评审单XC-400需整改，整改单未确认。", new SrmSupApproveNodeService().verifyAptitudeNo("srm_supapprove", 100L));

        // This replace changes every 'B' in data, which includes the approval rows' categorytype
        // as well as confirmstatus.
        AccessFlowData.load(true, data.replace("'B'", "'E'"));
        new SrmSceneNodeService().setSupapproveNodeStatus("srm_sceneexam", bills("srm_sceneexam"), true);
        // With confirmstatus E, node 2 passes at status 1 and verification returns an empty
        // string.
        assertEquals("11:2=1/XC-400,3=0/null;12:2=1/XC-400,3=0/null;", AccessFlowData.nodes(303L));
        assertEquals("", new SrmSupApproveNodeService().verifyAptitudeNo("srm_supapprove", 100L));
    }

    @Test
    void verifyNamesTheUnfinishedSceneOrTheHandledNode() {
        AccessFlowData.load(true, "{}");
        // With no scene bill, verifying the approval names the scene node as required but not
        // finished.
        assertEquals("该资审单号需要Scene(准入节点单据标识:srm_sceneexam)，但未完成。",
                new SrmSupApproveNodeService().verifyAptitudeNo("srm_supapprove", 100L));
        assertNull(new SrmAccessNodeService().verifyAptitudeNo("srm_sampleexam", 100L));
        // For the aptitude bill itself, the message says this step is already handled and needs no
        // more processing.
        assertEquals("该资审单号本环节已处理完毕，不需要再处理。", new SrmAccessNodeService().verifyAptitudeNo("srm_aptitudeexam", 100L));
    }
}
