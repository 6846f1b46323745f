/*
 * Tests the auto-score calculation. The answer helper builds a JSON request for evaplanId 101 and
 * orgId 1, with one data item per triple of index, formula and score-detail id. It then calls
 * doAutoCal and returns the JSON reply. Results are computed on pool threads, so results waits on
 * ThreadPoolServiceFactory before reading srm_calresult. It returns the rows keyed by score-detail
 * id in sorted order. AutoScoreData.seed loads the shared fixture, with any extra JSON added on
 * top.
 */
package kd.scm.srm.service.autocal;

import static kd.scm.srm.service.AutoScoreData.row;
import static kd.scm.srm.service.AutoScoreData.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.store.MemoryStore;
import kd.scm.common.thread.ThreadPoolServiceFactory;
import kd.sdk.scm.srm.extpoint.ISrmAutoCalPluginService;
import kd.sdk.scm.srm.extpoint.dto.SrmAutoScoreReq;
import kd.sdk.scm.srm.extpoint.dto.SrmAutoScoreResp;

class SrmAutoCalServiceImplTest {

    /** Formula B: result = supplier id - 200. */
    public static class Plugin implements ISrmAutoCalPluginService {
        @Override
        public List<SrmAutoScoreResp> doAutoCal(SrmAutoScoreReq req) {
            return req.getData().stream().map(data -> {
                SrmAutoScoreResp resp = new SrmAutoScoreResp();
                resp.setEvaplanId(req.getEvaplanId());
                resp.setIndexId(data.getIndexId());
                resp.setIndexScoreDetailId(data.getIndexScoreDetailId());
                // Subtracting 200 from the supplier id makes the result easy to trace. Details
                // 70131 and 70231 belong to suppliers 201 and 202, so they give 1 and 2.
                resp.setResult(BigDecimal.valueOf(data.getSupplierId() - 200));
                return resp;
            }).collect(Collectors.toList());
        }
    }

    /**
     * Formula 404 differs from 403 only in billstatus 'A' and a plugin name that names no class.
     * The test expects no result for its detail 70141. The three srm_score_detail rows exist so
     * that results can be written back to their value field.
     */
    private static final String FORMULAS = """
        {"srm_formula": [{"id": 403, "calmethod": "B", "billstatus": "C", "enable": "1",
          "pluginname": "kd.scm.srm.service.autocal.SrmAutoCalServiceImplTest$Plugin"},
         {"id": 404, "calmethod": "B", "billstatus": "A", "enable": "1", "pluginname": "x"}],
         "srm_score_detail": [{"id": 70131}, {"id": 70231}, {"id": 70141}]}""";

    private String answer(String dates, long... items) {
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < items.length; i += 3) {
            // index, formula, detail; detail 70x.. is of task 70x, supplier 20x
            long supplier = items[i + 2] / 100 - 500;
            data.append(i == 0 ? "" : ",").append(String.format("{\"indexId\": %d, \"formulaId\": %d, \"indexScoreDetailId\": %d, "
                    + "\"supplierId\": %d, \"categoryId\": %d}", items[i], items[i + 1], items[i + 2], supplier, 803 - supplier));
        }
        // The dates text is inserted before "data" and must end with a comma. Passing an empty
        // string sends a request with no startDate or endDate.
        return new SrmAutoCalServiceImpl().doAutoCal("{\"evaplanId\": 101, \"orgId\": 1, " + dates + "\"data\": [" + data + "]}");
    }

    private Map<Long, String> results() throws InterruptedException {
        ThreadPoolServiceFactory.awaitAll();
        Map<Long, String> results = new TreeMap<>();
        for (DynamicObject row : MemoryStore.rows("srm_calresult")) {
            results.put(row.getLong("scoredetailid"), row.getBigDecimal("result").stripTrailingZeros().toPlainString());
        }
        return results;
    }

    @Test
    void calculatesEachMethodAndSavesResults() throws Exception {
        seed(FORMULAS);
        String answer = answer("\"startDate\": \"2024-01-01\", \"endDate\": \"2024-03-31\", ", 501, 401, 70111, 501, 401, 70211,
                502, 402, 70121, 502, 402, 70221, 503, 403, 70131, 503, 403, 70231, 504, 404, 70141);
        assertTrue(JSON.parseObject(answer).getBoolean("success"));
        // Formulas 401 and 402 draw their numbers from the shared fixture. Formula 403 comes from
        // the Plugin. Formula 404 yields nothing.
        assertEquals("{70111=96, 70121=85, 70131=1, 70211=60, 70221=70, 70231=2}", results().toString());
        assertEquals(60, row("srm_score_detail", 70211).getInt("value"));
        assertEquals(2, row("srm_score_detail", 70231).getInt("value"));
        // The 403 results are written back to the score detail's value. Detail 70141, under
        // formula 404, is left untouched.
        assertNull(row("srm_score_detail", 70141).get("value"));
        assertEquals(3, MemoryStore.rows("srm_datahandlelog").stream().filter(log -> "info".equals(log.getString("logtype"))).count());
    }

    @Test
    void batchSingleAndAlgoxGiveTheSameResultsAndUpdateThem() throws Exception {
        // Three runs share one seed: the default settings, autocal_isbatch set to '1', and
        // autocal_isalgox set to true. Both parameters are set for org 0.
        String[] params = {"", "{\"srm_param\": [{\"org\": 0, \"key\": \"autocal_isbatch\", \"value\": \"1\"}]}",
                "{\"srm_param\": [{\"org\": 0, \"key\": \"autocal_isalgox\", \"value\": \"true\"}]}"};
        seed(null);
        for (String param : params) {
            // The store is not cleared between runs, so each parameter is added on top of earlier
            // ones. The empty first entry loads null.
            MemoryStore.load(param.isEmpty() ? null : param);
            answer("\"startDate\": \"2024-01-01\", \"endDate\": \"2024-03-31\", ", 501, 401, 70111, 501, 401, 70211);
            assertEquals("{70111=96, 70211=60}", results().toString());
            // Every round expects exactly two srm_calresult rows, so a repeated calculation must
            // update the existing rows, not append new ones.
            assertEquals(2, MemoryStore.rows("srm_calresult").size());
        }
    }

    @Test
    void requestWithoutDatesIsRefusedAndLogged() throws Exception {
        seed(null);
        // The reply still reports success. The refusal shows up only as no results and an error
        // log naming index 502.
        assertTrue(JSON.parseObject(answer("", 502, 402, 70121)).getBoolean("success"));
        assertTrue(results().isEmpty());
        DynamicObject log = MemoryStore.rows("srm_datahandlelog").get(0);
        assertEquals("error", log.getString("logtype"));
        assertEquals(502, log.getLong("index"));
    }

    @Test
    void indexCreatedByAnotherOrgIsCalculatedOnThatOrg() throws Exception {
        // Index 501 is marked as created by org 2, so its detail scores 0 instead of the 96 it
        // gets when calculated on org 1.
        seed("{\"srm_index\": [{\"id\": 501, \"createorg\": 2}]}");
        answer("\"startDate\": \"2024-01-01\", \"endDate\": \"2024-03-31\", ", 501, 401, 70111);
        assertEquals("{70111=0}", results().toString());
    }
}
