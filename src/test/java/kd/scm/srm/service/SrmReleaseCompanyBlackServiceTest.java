/*
 * Tests that the blacklist release job writes a releaseblacklist operate-log row for an
 * srm_blackenterprise entry only when that entry qualifies. The test reads the results from the
 * bos_operatelog rows in MemoryStore, in insertion order.
 */
package kd.scm.srm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.store.MemoryStore;

class SrmReleaseCompanyBlackServiceTest {

    @Test
    void releasesExpiredAuditedType1Entries() {
        // The store is cleared first, so log rows left by other tests cannot enter the compared
        // list.
        MemoryStore.clear();
        // Only ids 1 and 2 combine blacktype '1', auditstatus 'C' and a past deadline. Id 2's
        // deadline also has a time of day. Id 3 has a far-future deadline. Ids 4 and 5 differ in
        // type or status. Ids 6 and 7 have no deadline, absent or null, and must be skipped rather
        // than logged.
        MemoryStore.load("{srm_blackenterprise:[{id:1,blacktype:'1',auditstatus:'C',blacklistdeadline:'2024-01-31'},"
                + "{id:2,blacktype:'1',auditstatus:'C',blacklistdeadline:'2024-06-30 18:00:00'},"
                + "{id:3,blacktype:'1',auditstatus:'C',blacklistdeadline:'2099-12-31'},"
                + "{id:4,blacktype:'2',auditstatus:'C',blacklistdeadline:'2024-01-31'},"
                + "{id:5,blacktype:'1',auditstatus:'B',blacklistdeadline:'2024-01-31'},"
                + "{id:6,blacktype:'1',auditstatus:'C'},{id:7,blacktype:'1',auditstatus:'C',blacklistdeadline:null}]}");
        new SrmReleaseCompanyBlackService().release();
        List<String> logs = MemoryStore.rows("bos_operatelog").stream()
                .map(r -> r.getString("opkey") + ":" + r.getString("entity") + ":" + r.getLong("billid"))
                .collect(Collectors.toList());
        assertEquals(List.of("releaseblacklist:srm_blackenterprise:1", "releaseblacklist:srm_blackenterprise:2"), logs);
    }
}
