/*
 * Checks that pushing audited review 100 under the old access flow creates exactly one scene bill,
 * one sample bill and one approval bill, even when the review is pushed twice, once by Long id and
 * once by String id.
 */
package kd.scm.srm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.store.MemoryStore;

class SrmAptitudeAuditBotpUtilTest {

    @Test
    void pushesEachFlaggedBillOnce() {
        AccessFlowData.load(false, "{}");
        SrmAptitudeAuditBotpUtil util = new SrmAptitudeAuditBotpUtil();
        assertEquals("", util.aptitudePushBill(100L));
        assertEquals("", util.aptitudePushBill("100"));
        // Each pushed bill links back to review 100 and copies its two category rows. No material
        // exam is expected, because the review sets flags only for scene, sample and approval.
        for (String entity : new String[] {"srm_sceneexam", "srm_sampleexam", "srm_supapprove"}) {
            List<DynamicObject> bills = MemoryStore.rows(entity);
            assertEquals(1, bills.size(), entity);
            assertEquals(100L, bills.get(0).getLong("aptitudeno"));
            assertEquals(2, bills.get(0).getDynamicObjectCollection("entryentity").size());
        }
        assertEquals("A", MemoryStore.rows("srm_supapprove").get(0).getString("billstatus"));
        assertEquals(0, MemoryStore.rows("srm_materialexam").size());
    }
}
