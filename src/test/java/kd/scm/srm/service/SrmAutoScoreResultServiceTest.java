/*
 * Feeds computed values for plan 111 into SrmAutoScoreResultService and checks the value, score,
 * veto and status written back. Index 601 has material, category and generic bands, and index 602
 * has none. Task 721 owns details 1 to 5, and task 722 owns details 6 and 7.
 */
package kd.scm.srm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.store.MemoryStore;
import kd.scm.srm.common.formula.SrmGetAutoScoreReq;

class SrmAutoScoreResultServiceTest {

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        MemoryStore.load("""
            {"srm_evaplan": [{"id": 111, "bizstatus": "B"}],
             "srm_index": [{"id": 601, "property": "1", "scoretype": "9", "entryentity1": [
               {"material": 801, "subentryentity1": [{"valuefrom1": 0, "valueto1": 100, "itemscore1": 80}]},
               {"category": 901, "subentryentity1": [{"valuefrom1": 0, "valueto1": 100, "itemscore1": 70}]},
               {"isgenericrule": true, "subentryentity1": [{"valuefrom1": 0, "valueto1": 60, "itemscore1": 0, "veto1": 1},
                 {"valuefrom1": 60, "valueto1": 100, "itemscore1": 60}]}]},
              {"id": 602, "property": "2", "scoretype": "9"}],
             "srm_score": [{"id": 721, "taskbillid": 111, "bizstatus": "B", "entry": [{"subentry": [{"id": 1}, {"id": 2}, {"id": 3}, {"id": 4}, {"id": 5}]}]},
              {"id": 722, "taskbillid": 111, "bizstatus": "B", "entry": [{"subentry": [{"id": 6}, {"id": 7}]}]}],
             "srm_score_detail": [{"id": 1}, {"id": 2}, {"id": 3}, {"id": 4}, {"id": 5}, {"id": 6}, {"id": 7}]}""");
    }

    private SrmGetAutoScoreReq req(long detailId, long indexId, long material, long category, int result) {
        SrmGetAutoScoreReq req = new SrmGetAutoScoreReq();
        req.setEvaplanId(111L);
        // Details below 6 go to task 721 and the rest to task 722, matching the fixture.
        req.setScoreTaskId(detailId < 6 ? 721L : 722L);
        req.setIndexScoreDetailId(detailId);
        req.setIndexId(indexId);
        req.setMaterialId(material);
        req.setCategoryId(category);
        req.setResult(BigDecimal.valueOf(result));
        return req;
    }

    private String scored(long detailId) {
        DynamicObject detail = MemoryStore.get("srm_score_detail", detailId);
        // A null field comes out as the text null through string concatenation, as detail 2's veto
        // shows.
        return detail.getString("value") + ":" + detail.getString("score") + ":" + detail.getString("scorerveto");
    }

    @Test
    void scoresByMaterialThenCategoryThenGenericRule() {
        // Detail 1 matches the material 801 band and scores 80. Detail 3's material 802 has no
        // rule, so category 901 gives 70. Details 4 and 5 fall to the generic rule: 60 lands in
        // the 60 to 100 band and scores 60, while 59 lands in the 0 to 60 band and scores 0 with
        // veto 1. The value 100 is outside every band and is expected as -1 with veto 9. Detail
        // 2's index 602 has no bands, so its score equals its value, 42.
        List<SrmGetAutoScoreReq> reqs = List.of(req(1, 601, 801, 901, 60), req(2, 602, 0, 0, 42), req(3, 601, 802, 901, 60),
                req(4, 601, 0, 0, 60), req(5, 601, 0, 0, 59), req(6, 601, 0, 0, 100));
        assertTrue(new SrmAutoScoreResultService().autoScoreResult(reqs).getSuccess());
        assertEquals("60:80:0", scored(1));
        assertEquals("42:42:null", scored(2));
        assertEquals("60:70:0", scored(3));
        assertEquals("60:60:0", scored(4));
        assertEquals("59:0:1", scored(5));
        assertEquals("100:-1:9", scored(6));
        // Task 721 has all five details scored and becomes D. Task 722's detail 7 got no value, so
        // task 722 and plan 111 stay B.
        assertEquals("D", MemoryStore.get("srm_score", 721L).getString("bizstatus"));
        assertEquals("B", MemoryStore.get("srm_score", 722L).getString("bizstatus"));
        assertEquals("B", MemoryStore.get("srm_evaplan", 111L).getString("bizstatus"));
    }

    @Test
    void failsOnEmptyInputOrUnknownDetails() {
        SrmAutoScoreResultService service = new SrmAutoScoreResultService();
        assertFalse(service.autoScoreResult(new ArrayList<>()).getSuccess());
        // Detail 99 is not in the store, and neither call may write anything.
        assertFalse(service.autoScoreResult(List.of(req(99, 601, 0, 0, 60))).getSuccess());
        assertTrue(MemoryStore.written().isEmpty());
    }
}
