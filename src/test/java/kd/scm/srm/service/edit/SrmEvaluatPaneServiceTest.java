/*
 * Tests the evaluation pane's list queries and search filters against MemoryStore data.
 * SrmEvaluatPaneSearchService takes bracketed term lists for two fields, and bulidEvaplanQfilters
 * turns them into a QFilter array. The query methods of SrmEvaluatPaneService apply their status
 * and org rules and return rows newest createtime first. distinctById removes repeated ids from a
 * collection in place.
 */
package kd.scm.srm.service.edit;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.store.MemoryStore;

class SrmEvaluatPaneServiceTest {

    private final SrmEvaluatPaneService service = new SrmEvaluatPaneService();

    @BeforeEach
    void seed() {
        MemoryStore.clear();
        // Org 9 has no bos_org row, and rows 104, 203, 303 and 304 are expected to drop out of the
        // lists. Score 201 names scorer 1 in three subentry rows.
        MemoryStore.load("{bos_org:[{id:1,name:'East'},{id:2,name:'South'}],"
                + "srm_evaplan:[{id:101,name:'P1',billstatus:'B',bizstatus:'A',org:1,createtime:'2024-01-01'},"
                + "{id:102,name:'P2',billstatus:'C',bizstatus:'B',org:2,createtime:'2024-02-01'},"
                + "{id:103,name:'Q3',billstatus:'C',bizstatus:'A',org:1,createtime:'2024-03-01'},"
                + "{id:104,name:'P4',billstatus:'B',bizstatus:'A',org:9,createtime:'2024-04-01'}],"
                + "srm_evaplan_batch:[{id:111,billstatus:'C',bizstatus:'B',org:1},{id:112,billstatus:'B',bizstatus:'B',org:1}],"
                + "srm_score:[{id:201,bizstatus:'B',org:1,createtime:'2024-01-01',entry:[{subentry:[{scorer:1},{scorer:1},{scorer:2}]},{subentry:[{scorer:1}]}]},"
                + "{id:202,bizstatus:'C',org:1,createtime:'2024-02-01',entry:[{subentry:[{scorer:1}]},{subentry:[{scorer:1}]}]},"
                + "{id:203,bizstatus:'C',org:1,entry:[{subentry:[{scorer:2}]}]},{id:204,bizstatus:'D',org:1,entry:[{subentry:[{scorer:1}]}]}],"
                + "srm_scorerpt:[{id:301,bizstatus:'D',org:1,createtime:'2024-01-01'},{id:302,bizstatus:'E',org:2,createtime:'2024-02-01'},{id:303,bizstatus:'F',org:1},{id:304,bizstatus:'D',org:9}]}");
    }

    private static List<Long> ids(DynamicObjectCollection rows) {
        return rows.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void searchFilterOrsTermsOfBothFields() {
        // The terms in "[Sou,x]" are matched against org.name and those in "[Q]" against name,
        // joined into one filter. Plan 102 matches through org South and 103 through the name Q3,
        // so terms from either field may match.
        QFilter[] filters = new SrmEvaluatPaneSearchService("[Sou,x]", "[Q]", "x").bulidEvaplanQfilters("org.name", "name");
        assertEquals(1, filters.length);
        assertEquals(List.of(102L, 103L), ids(QueryServiceHelper.query("srm_evaplan", "id", filters, "id")));
        // An empty first list and a second value without brackets give a null filter array rather
        // than an empty one.
        assertNull(new SrmEvaluatPaneSearchService("", "x", null).bulidEvaplanQfilters("org.name", "name"));
    }

    @Test
    void listsFilterStatusAndOrgNewestFirst() {
        // Without a search, only 102 and 101 are returned, the later createtime first. 103 and 104
        // are left out.
        assertEquals(List.of(102L, 101L), ids(service.queryEvaplanData(null, "id")));
        QFilter[] search = new SrmEvaluatPaneSearchService(null, "[P1]", null).bulidEvaplanQfilters("org.name", "name");
        assertEquals(List.of(101L), ids(service.queryEvaplanData(search, "id")));
        assertEquals(List.of(111L), ids(service.queryEvaplanBatchData(null, "id")));
        // 201 appears once, even though scorer 1 occurs several times in its subentries. Its
        // createtime puts it after 202.
        assertEquals(List.of(202L, 201L), ids(service.queryTobeScoreData(null, "id")));
        assertEquals(List.of(302L, 301L), ids(service.queryScoreReport(null, "id")));
    }

    @Test
    void distinctByIdKeepsLastOfEachId() {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // Ids 7, 7, 9, 7 become 9, 7. The last 7 is kept, so each id stays at the position of its
        // final occurrence.
        for (long id : new long[] { 7, 7, 9, 7 }) {
            DynamicObject row = new DynamicObject();
            row.set("id", id);
            rows.add(row);
        }
        service.distinctById(rows);
        assertEquals(List.of(9L, 7L), ids(rows));
    }
}
