/*
 * Writes one srm_datahandlelog row per call, stamped with the current time. Each row holds the log
 * type, plan id, index id, config, a JSON parameter and a message. info logs a request and its
 * result list. The two error variants log a failed request or a failed result list, taking the
 * plan and index from the request header and first item, or from the first result.
 */
package kd.scm.srm.common.formula.utils;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.srm.common.formula.SrmAutoFormulaReq;
import kd.scm.srm.common.formula.SrmGetAutoScoreReq;

/**
 * 自动评估计算的数据处理日志（srm_datahandlelog）：每次计算的结果或异常记一行
 */
public class ScDataHandleLogInfoUtils {

    public static void info(SrmAutoFormulaReq req, String config, String desc, List<SrmGetAutoScoreReq> list) {
        // The message is the description followed by the JSON of the result list.
        save("info", req.getEvaplanId(), firstIndexId(req), config, JSON.toJSONString(req), desc + JSON.toJSONString(list));
    }

    public static void error(SrmAutoFormulaReq req, String config, Throwable e) {
        // String.valueOf stores a null exception message as the text "null" instead of failing.
        save("error", req.getEvaplanId(), firstIndexId(req), config, JSON.toJSONString(req), String.valueOf(e.getMessage()));
    }

    public static void error(List<SrmGetAutoScoreReq> list, String config, Throwable e) {
        // An empty or null list gives null plan and index ids, while the parameter still records
        // the list's JSON.
        boolean empty = CollectionUtils.isEmpty(list);
        save("error", empty ? null : list.get(0).getEvaplanId(), empty ? null : list.get(0).getIndexId(), config,
                JSON.toJSONString(list), String.valueOf(e.getMessage()));
    }

    private static Long firstIndexId(SrmAutoFormulaReq req) {
        // Null when there are no items, so logging a rejected empty request does not fail.
        return CollectionUtils.isEmpty(req.getData()) ? null : req.getData().get(0).getIndexId();
    }

    private static void save(String type, Long evaplanId, Long indexId, String config, String param, String message) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("srm_datahandlelog");
        log.set("logtype", type);
        log.set("evaplanid", evaplanId);
        log.set("index", indexId);
        log.set("config", config);
        log.set("param", param);
        log.set("message", message);
        log.set("createtime", TimeServiceHelper.now());
        // Each row is saved at once by its own save call, separate from any result save.
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
