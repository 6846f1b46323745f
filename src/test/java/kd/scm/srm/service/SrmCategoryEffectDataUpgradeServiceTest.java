/*
 * Runs the effect date upgrade over raw t_pur_ tables and reads back each row's effect and expiry
 * dates. A row whose two dates are both empty gets a start date from its modify time or its bill's
 * date and an expiry of 2099-12-31, subject to the bill's state. A row with either date already
 * set keeps it.
 */
package kd.scm.srm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class SrmCategoryEffectDataUpgradeServiceTest {

    private static final DBRoute ROUTE = new DBRoute("srm");

    @BeforeEach
    void setUp() {
        // Clears all nine tables before each test, so one test's inserts cannot reach another.
        for (String table : new String[]{"supcategory", "aptitude", "aptitude_A", "aptitudeentry", "approve",
                "approveentry", "categorychg", "categorychg_A", "categorychgentry"}) {
            DB.execute(ROUTE, "delete from t_pur_" + table, null);
        }
    }

    private static void sql(String... statements) {
        for (String statement : statements) {
            DB.execute(ROUTE, "insert into t_pur_" + statement, null);
        }
    }

    private static void upgrade() {
        assertEquals("end to update srm  effectdate",
                new SrmCategoryEffectDataUpgradeService().beforeExecuteSqlWithResult("1", "1", "srm", null).getLog());
    }

    private static List<String> dates(String table, String key) {
        List<String> rows = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try (DataSet dataSet = DB.queryDataSet("t", ROUTE, "select * from t_pur_" + table + " order by " + key, null)) {
            for (Row row : dataSet) {
                // A row that has a supplier category link column prints the link first, and -
                // stands for a null date.
                String link = row.get("fsupcategoryid") == null ? "" : row.getLong("fsupcategoryid") + " ";
                rows.add(link + (row.getDate("feffectdate") == null ? "-" : format.format(row.getDate("feffectdate")))
                        + " " + (row.getDate("fexpirydate") == null ? "-" : format.format(row.getDate("fexpirydate"))));
            }
        }
        return rows;
    }

    @Test
    void fillsDatesOnlyWhereBothEmpty() {
        sql("supcategory (fid,fmaterial,fcategoryid,fsupplierid,forgid,fmodifytime,feffectdate) values"
                        + " (1,11,21,31,41,'2023-05-01',null),(2,12,22,31,41,'2023-05-02','2022-01-01')",
                "aptitude values (201,'A1','C','0'),(202,'A2','C','1')",
                "aptitude_A values (201,'2023-02-01'),(202,'2023-02-02')",
                "aptitudeentry values (2011,201,null,null),(2012,201,null,'2024-12-31'),(2021,202,null,null)",
                "approve values (301,'P1','B',201),(302,'P2','A',201)",
                "approveentry values (3011,301,null,null),(3012,301,'2022-02-02',null),(3021,302,null,null)",
                "categorychg values (401,'C1','B',31,41),(402,'C2','A',31,41)",
                "categorychg_A values (401,'2023-07-01'),(402,'2023-07-02')",
                "categorychgentry values (4011,401,11,21,0,null,null),(4012,401,12,22,null,'2023-01-01',null),"
                        + "(4013,401,13,23,0,null,'2023-01-01'),(4021,402,11,21,0,null,null)");
        upgrade();
        // Supplier category 1 takes its modify time 2023-05-01. Row 2 already has an effect date
        // and keeps its null expiry.
        assertEquals(List.of("2023-05-01 2099-12-31", "2022-01-01 -"), dates("supcategory", "fid"));
        // Entry 2011 takes review 201's date, 2023-02-01. Entry 2012 has an expiry and is left as
        // it is. Entry 2021 stays empty; its review 202 differs from 201 in the fourth column ('1'
        // against '0').
        assertEquals(List.of("2023-02-01 2099-12-31", "- 2024-12-31", "- -"), dates("aptitudeentry", "fentryid"));
        // Entry 3011 of approval 301, which references review 201, takes 2023-02-01. Entry 3012
        // keeps its own date. Entry 3021 stays empty under approval 302, whose status column is A
        // instead of B.
        assertEquals(List.of("2023-02-01 2099-12-31", "2022-02-02 -", "- -"), dates("approveentry", "fentryid"));
        // Links are matched by material and category: 11/21 gives supplier category 1, 12/22 gives
        // 2, and 13/23 matches nothing and stays 0. Only entry 4011 of change 401 gets both dates.
        // Entry 4021 of change 402 gets its link but no dates.
        assertEquals(List.of("1 2023-07-01 2099-12-31", "2 2023-01-01 -", "0 - 2023-01-01", "1 - -"),
                dates("categorychgentry", "fentryid"));
    }

    @Test
    void pagesSupplierCategories() {
        sql("supcategory (fid,fmodifytime) values (1,'2023-05-01'),(2,'2023-05-02'),(3,'2023-05-03')");
        // Three rows with a page size of 2 force a second page. The finally block restores the
        // static value 1000 so later tests are unaffected.
        SrmCategoryEffectDataUpgradeService.PAGE_SIZE = 2;
        try {
            upgrade();
            assertEquals(List.of("2023-05-01 2099-12-31", "2023-05-02 2099-12-31", "2023-05-03 2099-12-31"),
                    dates("supcategory", "fid"));
        } finally {
            SrmCategoryEffectDataUpgradeService.PAGE_SIZE = 1000;
        }
    }
}
