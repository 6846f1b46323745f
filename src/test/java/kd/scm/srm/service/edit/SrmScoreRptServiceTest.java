/*
 * Checks two score-report services against an in-memory store that is reseeded before each test.
 * The edit service turns a score_Id list string into ids, loads those srm_scorerpt rows and keys
 * them by supplier. The message service writes bos_message rows for the partner users of each
 * report's supplier. Suppliers reach users through their bizpartner and the bos_bizpartneruser
 * rows, so a supplier without a bizpartner, like 203, is expected to produce no message.
 */
package kd.scm.srm.service.edit;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.store.MemoryStore;

class SrmScoreRptServiceTest {

    @BeforeEach
    void seed() {
        MemoryStore.clear();
        // Supplier 201 owns reports 301 and 304, which the mapping check relies on. Of partner
        // 501's users only 11 is both enabled and an admin: 12 is disabled and 13 is not an admin.
        MemoryStore.load("{bos_org:[{id:1,name:'East'}],bos_user:[{id:11,enable:'1'},{id:12,enable:'0'},{id:13,enable:'1'}],"
                + "bd_supplier:[{id:201,name:'S1',bizpartner:501},{id:202,name:'S2',bizpartner:502},{id:203,name:'S3'}],"
                + "bos_bizpartneruser:[{id:1,bizpartner:501,user:11,isadmin:true},{id:2,bizpartner:501,user:12,isadmin:true},"
                + "{id:3,bizpartner:501,user:13,isadmin:false},{id:4,bizpartner:502,user:11,isadmin:true}],"
                + "srm_scorerpt:[{id:301,billno:'R1',org:1,supplier:201},{id:302,billno:'R2',org:1,supplier:202},"
                + "{id:303,billno:'R3',org:1,supplier:203},{id:304,billno:'R4',org:1,supplier:201}]}");
    }

    @Test
    void reportsAndSuppliersOfScoreIds() {
        SrmScoreRptDyService service = new SrmScoreRptDyService();
        Map<String, Object> param = Map.of("score_Id", "[302,301]");
        // The ids are given out of order, and the supplier ids are sorted before comparing, so the
        // test does not depend on any returned order.
        assertEquals(List.of(201L, 202L), service.getSupplierIds(service.queryReptByIds(param)).stream().sorted().collect(Collectors.toList()));
        Map<Long, DynamicObject> bySupplier = service.supplierMapDyo(param);
        assertEquals("R2", bySupplier.get(202L).getString("billno"));
        assertEquals(2, bySupplier.size());
        // Reports 301 and 304 share supplier 201, so three reports give only two keys.
        assertEquals(2, service.supplierMapDyo(Map.of("score_Id", "[301,302,304]")).size());
        // A truncated list is expected to give an empty id array rather than an exception.
        assertEquals(0, service.getScoreIds(Map.of("score_Id", "[301,")).length);
        // With no score_Id key, no report is loaded.
        assertTrue(service.queryReptByIds(Map.of()).isEmpty());
    }

    @Test
    void noticeGoesToEnabledAdminsOnlyForConfirmAndAgree() {
        SrmScoreRptMessageService service = new SrmScoreRptMessageService();
        service.sendmsg(List.of(301L, 302L, 303L), "confirm", "srm_review");
        List<DynamicObject> msgs = MemoryStore.rows("bos_message");
        // Trace: 301 goes to supplier 201, partner 501 and user 11; 302 goes to 202, partner 502
        // and user 11; 303 goes to 203, which has no partner. That gives two messages, each to 11.
        assertEquals(List.of("11", "11"), msgs.stream().map(m -> m.getString("receiveuserids")).collect(Collectors.toList()));
        assertEquals("srmscorerptreviewconfirm", msgs.get(0).getString("tplscene"));
        // The content opens with the name of org 1, East, which each report references.
        assertTrue(msgs.get(0).getString("content").startsWith("East "));
        service.sendmsg(List.of(301L), "agree", "srm_directapprove");
        // An agree on srm_directapprove appends a third message whose scene is the approve one
        // rather than the review one.
        assertEquals("srmscorerptapproveconfirm", MemoryStore.rows("bos_message").get(2).getString("tplscene"));
        service.sendmsg(List.of(301L), "save", "srm_review");
        // A save operation is expected to send nothing, so the count stays at three.
        assertEquals(3, MemoryStore.rows("bos_message").size());
    }
}
