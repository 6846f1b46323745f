/*
 * Tests how templates in srm_autoevatpl and source bills in pur_receipt become srm_evaplan or
 * srm_evaplan_batch plans. Each attempt leaves one srm_autoevatpl_log row. opPush takes given
 * source bill ids, one template and a run time. regularPush takes a time and scans the scheduled
 * templates; it can be limited to one template id and given a retry flag. Each test starts from
 * the receipts loaded in seed and adds its own templates.
 */
package kd.scm.srm.service.autoeva;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.store.MemoryStore;

class SrmAutoEvaTplPushServiceTest {

    /**
     * One service instance is shared. The store is cleared and reseeded before each test, so only
     * the stored data carries between calls.
     */
    private final SrmAutoEvaTplPushService service = new SrmAutoEvaTplPushService();

    // 定期模板：按月 5 日 08:00 执行，来源单据取上一周期审核的
    private static final String TPL = "{id:200,number:'TM',name:'M',exectype:'1',enable:true,effectivedate:'2024-01-01',"
            + "expiringdate:'2024-12-31',repeatunit:'2',repeatnumber:1,execday:5,exectime:28800,pushtype:'srm_evaplan',org:10,"
            + "billobject:'pur_receipt',suppliervalue:'supplier',timevalue:'auditdate',timerange:'2',autogetvalue:true,";

    @BeforeEach
    void seed() {
        MemoryStore.clear();
        // The receipts differ in status, org, category and audit time. 7001 is audited on 01-31
        // and 7002 on 02-04. 7003 to 7005 run from 02-05 to 03-01 midnight. 7006 is audited at
        // 03-05 noon. The time-range tests depend on these boundaries.
        MemoryStore.load("{bos_entityobject:[{id:'pur_receipt',number:'pur_receipt'}],pur_receipt:["
                + "{id:7001,billno:'R1',billstatus:'C',org:10,supplier:2001,purchaser:1002,auditdate:'2024-01-31'},"
                + "{id:7002,billno:'R2',billstatus:'C',org:11,supplier:2002,purchaser:1003,auditdate:'2024-02-04'},"
                + "{id:7003,billno:'R3',billstatus:'A',supplier:2003,category:31,auditdate:'2024-02-05'},"
                + "{id:7004,supplier:2004,category:31,auditdate:'2024-02-29 18:00:00'},"
                + "{id:7005,supplier:2005,category:32,auditdate:'2024-03-01'},"
                + "{id:7006,supplier:2006,auditdate:'2024-03-05 12:00:00'}]}");
    }

    private static Date date(String text) {
        // Parses text with or without a time part, so both styles used in the fixtures and CSV
        // rows are accepted.
        return DynamicObject.toDate(text);
    }

    private static List<DynamicObject> rows(String entity) {
        return MemoryStore.rows(entity);
    }

    private static Set<Long> ids(DynamicObject bill, String entry, String field) {
        // Collects into a set, so the assertions ignore row order and duplicates.
        return bill.getDynamicObjectCollection(entry).stream().map(r -> r.getLong(field)).collect(Collectors.toSet());
    }

    @Test
    void opPushBuildsOnePlanPerSourceBill() {
        // Template 100 keeps only bills whose billstatus is 'C'. It has two scorer rows: fixed
        // scorer 1001, and a scorer read from each bill's purchaser field. It has two version
        // rows, with 901 holding version 2.
        MemoryStore.load("{srm_autoevatpl:[{id:100,number:'TO',name:'O',pushtype:'srm_evaplan',billobject:'pur_receipt',"
                + "evaorgvalue:'org',suppliervalue:'supplier',finishdateoffset:7,filtertext_tag:'{\"property\":\"billstatus\","
                + "\"cp\":\"=\",\"value\":\"C\"}',entryentity:[{indexclass:301,scorervaluetype:'1',scorer:1001,scorerweight:60},"
                + "{indexclass:302,scorervaluetype:'2',scorervalue:'purchaser',scorerweight:40}]}],"
                + "srm_autoevatpl_ver:[{id:901,tplid:100,version:2},{id:902,tplid:100,version:1}]}");
        // 7003 has billstatus 'A' and is filtered out. This gives two plans, for 7001 and 7002,
        // but three log rows, one per requested bill.
        service.opPush(List.of("7001", "7002", "7003"), 100L, date("2024-03-05 10:00:00"));

        List<DynamicObject> plans = rows("srm_evaplan");
        assertEquals(2, plans.size());
        for (DynamicObject plan : plans) {
            boolean first = plan.getLong("org") == 10;
            DynamicObject row = plan.getDynamicObjectCollection("entryentity").get(0);
            assertEquals(first ? "R1" : "R2", row.getString("bizbillno"));
            assertEquals(first ? 2001 : 2002, row.getLong("supplier"));
            assertEquals(Set.of(1001L, first ? 1002L : 1003L), ids(plan, "entry_scorer", "scorer"));
            // finishdate is the run time plus finishdateoffset 7 days: 03-05 10:00 becomes 03-12
            // 10:00.
            assertEquals(date("2024-03-12 10:00:00"), plan.getDate("finishdate"));
        }
        for (DynamicObject log : rows("srm_autoevatpl_log")) {
            boolean filtered = "7003".equals(log.getString("sourcebillid"));
            // The filtered bill's log has status 'C' and no target bill number. Logs of bills that
            // became plans have status 'B'.
            assertEquals(filtered ? "C" : "B", log.getString("execstatus"));
            assertEquals(filtered, log.getString("targetbillno") == null);
            assertEquals(901, log.getLong("exectplversion"));
        }
        assertEquals(3, rows("srm_autoevatpl_log").size());
    }

    @Test
    void regularPushRunsOncePerPeriodUnlessRetried() {
        // Beside the bills found in range, the template lists fixed supplier 2009 in entryentity1
        // and fixed scorer 1001.
        MemoryStore.load("{srm_autoevatpl:[" + TPL + "entryentity1:[{supplier:2009}],entryentity:[{indexclass:301,scorer:1001}]}]}");
        service.regularPush(date("2024-03-06 09:00:00"), null, false);
        // The 03-20 run falls in the same March period as the 03-06 run. Its tag "TM-2024-3" is
        // already logged, so no second plan is made.
        service.regularPush(date("2024-03-20 09:00:00"), null, false);

        assertEquals(1, rows("srm_evaplan").size());
        DynamicObject plan = rows("srm_evaplan").get(0);
        // The plan holds the fixed supplier plus those of 7003 to 7005, the bills in the previous
        // period. 7003 is included although its billstatus is 'A', because this template has no
        // filter.
        assertEquals(Set.of(2009L, 2003L, 2004L, 2005L), ids(plan, "entryentity", "supplier"));
        assertEquals(Set.of(1001L), ids(plan, "entry_scorer", "scorer"));
        DynamicObject log = rows("srm_autoevatpl_log").get(0);
        assertEquals("TM-2024-3", log.getString("tag"));
        assertEquals(plan.getString("billno"), log.getString("targetbillno"));

        // Passing template 200 with retry true makes a second plan for a period that is already
        // tagged, and logs the same tag again.
        service.regularPush(date("2024-03-20 09:00:00"), 200L, true);
        assertEquals(2, rows("srm_evaplan").size());
        assertEquals("TM-2024-3", rows("srm_autoevatpl_log").get(1).getString("tag"));
    }

    @ParameterizedTest
    @CsvSource({"3,2,0,0,2024-01-01,2024-01-06 10:00:00,2024-01-05 08:00:00,T-2024-1-5",
            "2,1,0,5,2024-01-01,2024-03-20,2024-03-05 08:00:00,T-2024-3",
            "2,1,0,32,2024-01-01,2024-03-20,2024-02-29 08:00:00,T-2024-2",
            "1,1,6,15,2023-01-01,2024-03-20,2023-06-15 08:00:00,T-2023",
            "4,1,2,10,2024-01-01,2024-09-01,2024-08-10 08:00:00,T-2024-8-10",
            "2,1,0,25,2024-03-01,2024-03-20,,"})
    void lastScheduledTimeAndTagPerRepeatUnit(String unit, int number, int month, int day, String effective, String now,
            String lastRun, String tag) {
        MemoryStore.load("{srm_autoevatpl:[{id:300,number:'T',name:'T',exectype:'1',enable:true,pushtype:'srm_evaplan',"
                + "expiringdate:'2025-12-31',exectime:28800,repeatunit:'" + unit + "',repeatnumber:" + number + ",execmonth:"
                + month + ",execday:" + day + ",effectivedate:'" + effective + "'}]}");
        service.regularPush(date(now), null, false);

        List<DynamicObject> plans = rows("srm_evaplan");
        // An empty expected run means neither a plan nor a log row may appear.
        assertEquals(lastRun == null ? 0 : 1, plans.size());
        assertEquals(lastRun == null ? 0 : 1, rows("srm_autoevatpl_log").size());
        if (lastRun != null) {
            assertEquals(date(lastRun), plans.get(0).getDate("billdate"));
            assertEquals(tag, rows("srm_autoevatpl_log").get(0).getString("tag"));
        }
    }

    @ParameterizedTest
    @CsvSource({"1,'2002,2003,2004,2005'", "2,'2003,2004,2005'"})
    void timeRangeSelectsSourceBills(String range, String suppliers) {
        MemoryStore.load("{srm_autoevatpl:[" + TPL.replace("timerange:'2'", "timerange:'" + range + "'")
                + "startdate:'2024-02-01',enddate:'2024-02-29'}]}");
        service.regularPush(date("2024-03-06 09:00:00"), null, false);

        Set<Long> expected = Arrays.stream(suppliers.split(",")).map(Long::valueOf).collect(Collectors.toSet());
        assertEquals(expected, ids(rows("srm_evaplan").get(0), "entryentity", "supplier"));
    }

    @Test
    void batchPlanGetsOneRowPerEvaluationObject() {
        // The batch variant sets evamethod 'D', reads the category from the bill's category field,
        // and fixes scheme 501 and grade 601. The second scorer row reads purchaser, which none of
        // the selected bills has.
        MemoryStore.load("{srm_autoevatpl:[" + TPL.replace("'srm_evaplan'", "'srm_evaplan_batch'") + "evamethod:'D',"
                + "categoryvalue:'category',scheme:501,grade:601,entryentity:[{indexclass:301,scorer:1001,scorerweight:100},"
                + "{indexclass:302,scorervaluetype:'2',scorervalue:'purchaser'}]}]}");
        service.regularPush(date("2024-03-06 09:00:00"), null, false);

        Set<String> objects = rows("srm_evaplan_batch").get(0).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getLong("supplier") + "-" + r.getLong("category") + r.getString("weightstrategy")
                        + r.getLong("scheme") + r.getLong("grade") + ids(r, "subentryentity", "scorer"))
                .collect(Collectors.toSet());
        // Each string joins supplier-category, weightstrategy, scheme, grade and the scorer set.
        // The template sets no weightstrategy, yet every row expects 'B'. Only scorer 1001
        // appears, since the purchaser lookup finds nothing.
        assertEquals(Set.of("2003-31B501601[1001]", "2004-31B501601[1001]", "2005-32B501601[1001]"), objects);
    }

    @Test
    void failedTemplateLeavesTaggedErrorLogAndOthersKeepTheirOwnPlan() {
        // TA 的供应商字段是文本，取值失败；TB 仍应得到自己模板的供应商和评分人
        MemoryStore.load("{srm_autoevatpl:[" + TPL.replace("200,number:'TM',name:'M'", "201,number:'TB',name:'B'")
                        .replace("value:true", "value:false")
                + "entryentity1:[{supplier:2101}],entryentity:[{indexclass:301,scorer:1101}]},"
                + TPL.replace("200,number:'TM',name:'M'", "202,number:'TA',name:'A'").replace("'supplier'", "'billno'")
                + "entryentity1:[{supplier:2201}],entryentity:[{indexclass:301,scorer:1201}]}]}");
        // TB has autogetvalue false, so it uses only its own fixed supplier 2101. TA reads billno
        // as its supplier field.
        service.regularPush(date("2024-03-06 09:00:00"), null, false);

        List<DynamicObject> plans = rows("srm_evaplan");
        assertEquals(1, plans.size());
        assertEquals("B", plans.get(0).getString("name"));
        assertEquals(Set.of(2101L), ids(plans.get(0), "entryentity", "supplier"));
        assertEquals(Set.of(1101L), ids(plans.get(0), "entry_scorer", "scorer"));
        for (DynamicObject log : rows("srm_autoevatpl_log")) {
            boolean failed = log.getLong("tplid") == 202;
            // The failing template leaves a log with status 'A', an exceptionMsg and its own
            // period tag. TB's log has status 'B' and no exceptionMsg, so one template's failure
            // does not stop the others.
            assertEquals(failed ? "A" : "B", log.getString("execstatus"));
            assertEquals(failed ? "TA-2024-3" : "TB-2024-3", log.getString("tag"));
            assertEquals(failed, log.getString("exceptionMsg") != null);
        }
    }
}
