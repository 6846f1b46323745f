/*
 * Drives four kdtx services through doExecute with a CommonParam whose businesskeys holds bill
 * ids, then reads the resulting rows from the in-memory store. Enable and disable take
 * srm_supapprove ids and change the enable flag of the approvals' suppliers. Temp-disable takes
 * srm_tempeffect ids and ends the supplier's temporary validity. The grade service is expected to
 * turn each srm_scorerpt into one pbd_suppliergrade row. The last test checks that each malformed
 * parameter is rejected before any supplier changes.
 */
package kd.scm.srm.service.kdtx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.store.MemoryStore;

class SupplierStatusServiceTest {

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        MemoryStore.load("{bd_supplier:[{id:31,enable:'0',tempexpirydate:'2099-12-31'},{id:32,enable:'0'}],"
                + "srm_supapprove:[{id:71,supplier:31},{id:72,supplier:32}],srm_tempeffect:[{id:75,supplier:31}],"
                + "srm_scorerpt:[{id:91,billno:'R1',org:1,supplier:31,category:21,auditgrade:61,datetimefrom:'2024-01-01'},"
                + "{id:92,billno:'R2',org:1,supplier:32,category:22,auditgrade:62,datetimeto:'2024-06-30'}]}");
    }

    /**
     * Wraps any value under businesskeys, so tests can pass a list, a JSONArray or a bare string
     * and check how each is handled.
     */
    private static CommonParam keys(Object businesskeys) {
        CommonParam param = new CommonParam();
        param.put("businesskeys", businesskeys);
        return param;
    }

    private static String enable() {
        // Joins the enable flags in seed order, supplier 31 then 32, so "11" means both suppliers
        // are enabled and "00" means both are disabled.
        return MemoryStore.rows("bd_supplier").stream().map(s -> s.getString("enable")).collect(Collectors.joining());
    }

    @Test
    void enablesThenDisablesSuppliersOfApprovals() throws Exception {
        assertEquals(Boolean.TRUE, new SupplierEnableService().doExecute(keys(List.of(71L, 72L)), null).get("success"));
        assertEquals("11", enable());
        // Ids given as strings, one padded with spaces, are expected to be trimmed and resolved
        // like the long ids of the enable call.
        new SupplierDisableService().doExecute(keys(List.of("71", " 72 ")), null);
        assertEquals("00", enable());
    }

    @Test
    void endsTemporaryValidity() throws Exception {
        new SupplierTempDisableService().doExecute(keys(JSONArray.parseArray("[75]")), null);
        // Supplier 31 was seeded to expire in 2099, so a date at or before now shows the validity
        // was ended.
        assertTrue(MemoryStore.get("bd_supplier", 31L).getDate("tempexpirydate").compareTo(new Date()) <= 0);
    }

    @Test
    void sendsOneGradeRecordPerReport() throws Exception {
        new SupplierGradeService().doExecute(keys(List.of(91L, 92L)), null);
        // Each expected line reads sourcetype B, the report billno as source, supplier, category,
        // the report org 1 as both createorg and useorg, auditgrade as evagrade, then the two
        // dates. A date missing from the report stays null.
        assertEquals(List.of("B R1 31 21 1 1 61 2024-01-01 null", "B R2 32 22 1 1 62 null 2024-06-30"),
                MemoryStore.rows("pbd_suppliergrade").stream().map(g -> String.join(" ", g.getString("sourcetype"),
                        g.getString("source"), g.getString("bdsupplier"), g.getString("category"), g.getString("createorg"),
                        g.getString("useorg"), g.getString("evagrade"), day(g.getDate("datetimefrom")), day(g.getDate("datetimeto"))))
                        .collect(Collectors.toList()));
    }

    private static String day(Date date) {
        // Prints an absent date as the text null so it can be joined with the other fields.
        return date == null ? "null" : new java.text.SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    @Test
    void rejectsBadParameters() {
        // Each case pairs a bad argument with text its KDBizException message must contain. The
        // cases are: an argument that is not a CommonParam ("不是CommonParam", not a CommonParam);
        // no businesskeys ("没有businesskeys", no businesskeys); an empty list, a list of blanks and
        // a bare string ("内容为空", content is empty).
        Object[][] cases = {{"71", "不是CommonParam"}, {new CommonParam(), "没有businesskeys"},
                {keys(List.of()), "内容为空"}, {keys(List.of(" ")), "内容为空"}, {keys("71"), "内容为空"}};
        for (Object[] c : cases) {
            KDBizException e = assertThrows(KDBizException.class, () -> new SupplierEnableService().doExecute(c[0], null));
            assertTrue(e.getMessage().contains((String) c[1]), e.getMessage());
        }
        // None of the rejected calls changed a supplier.
        assertEquals("00", enable());
    }
}
