/*
 * Plugin calculation strategy, used when calmethod is B. It creates the class named in the
 * formula's pluginname field and converts the request into the SDK SrmAutoScoreReq by a JSON round
 * trip before calling the plugin. The plugin's responses are converted back into
 * SrmGetAutoScoreReq the same way. They are saved under "result" with a model taken from the
 * plugin request, then forwarded to evaluation. Any exception is logged and recorded instead of
 * rethrown.
 */
package kd.scm.srm.service.autocal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scm.srm.common.formula.SrmAutoFormulaReq;
import kd.scm.srm.common.formula.SrmGetAutoScoreReq;
import kd.scm.srm.common.formula.model.SrmFormulaModel;
import kd.scm.srm.common.formula.utils.ScDataHandleLogInfoUtils;
import kd.scm.srm.common.formula.utils.SrmCalResultHelper;
import kd.scm.srm.service.autocal.model.SrmContextParam;
import kd.sdk.scm.srm.extpoint.ISrmAutoCalPluginService;
import kd.sdk.scm.srm.extpoint.dto.SrmAutoScoreReq;
import kd.sdk.scm.srm.extpoint.dto.SrmAutoScoreResp;

/**
 * Description 根据插件类实现自动评估
 *
 */
public class SrmPluginAutoCal extends SrmAutoCal {

    /**
     * 当计算方式为插件计算的时，首先获取插件全限定名称，根据全限定名称，用反射调用插件计算的方式
     * @param srmAutoFormulaReq 传入的参数
     * @param formulaDy 公式DY
     * @param param 初始化参数
     * @param formulaId 公式id
     */
    @Override
    public void acceptCalFormula(SrmAutoFormulaReq srmAutoFormulaReq, DynamicObject formulaDy, SrmContextParam param, Long formulaId) {
        LOG.info("开始调用计算公式按插件计算+formulaId={},param={}", formulaId, JSON.toJSONString(param));
        // Never reassigned, so both log calls receive an empty string.
        String config = "";
        try (TraceSpan span = Tracer.create("SrmAutoCalServiceImpl.plugin", srmAutoFormulaReq.getEvaplanId().toString())) {
            String pluginName = formulaDy.getString("pluginname");
            LOG.info("开始调用插件计算");
            // 组织调用插件的数据
            Long evaplanId = srmAutoFormulaReq.getEvaplanId();
            List<SrmAutoFormulaReq.SrmAutoFormulaData> srmAutoFormulaDatas = srmAutoFormulaReq.getData();
            // A class that does not implement ISrmAutoCalPluginService fails with
            // ClassCastException at this assignment, which the catch below records.
            ISrmAutoCalPluginService calPlugin = TypesContainer.createInstance(pluginName);
            // 构建插件的请求参数
            SrmAutoScoreReq srmAutoScoreReq = buildPluginReq(srmAutoFormulaReq, srmAutoFormulaDatas, evaplanId);
            LOG.info("请求插件请求参数,result={}", JSON.toJSONString(srmAutoScoreReq));
            List<SrmAutoScoreResp> list = calPlugin.doAutoCal(srmAutoScoreReq);
            String result = JSON.toJSONString(list);
            LOG.info("请求插件返回结果,result={}", result);

            // The JSON round trip copies fields matched by name, so only response properties that
            // have a counterpart in SrmGetAutoScoreReq survive.
            List<SrmGetAutoScoreReq> listReq = JSONArray.parseArray(result, SrmGetAutoScoreReq.class);
            // 保存计算公式结果
            SrmFormulaModel model = buildSaveRespModel(srmAutoScoreReq);
            // Results are saved before the callback, so they persist even if forwarding to
            // evaluation fails.
            SrmCalResultHelper.saveOrNewCalResult(listReq, model, "result");
            doAutoScoreResult(listReq);

            String loadKDString = ResManager.loadKDString("插件计算结束:", "SrmAutoCalServiceImpl_5", "scm-srm-mservice", new Object[0]);
            ScDataHandleLogInfoUtils.info(srmAutoFormulaReq, config, loadKDString, listReq);
        } catch (Exception e) {
            LOG.error("调用插件异常", e);
            ScDataHandleLogInfoUtils.error(srmAutoFormulaReq, config, e);
        }
    }

    /**
     * 构建保存返回给评估的参数
     * @param srmAutoScoreReq
     * @return
     */
    private SrmFormulaModel buildSaveRespModel(SrmAutoScoreReq srmAutoScoreReq) {
        SrmFormulaModel model = new SrmFormulaModel();
        model.setEndDate(srmAutoScoreReq.getEndDate());
        model.setEvaDimension(srmAutoScoreReq.getEvaDimension());
        model.setOrgId(srmAutoScoreReq.getOrgId());
        model.setStartDate(srmAutoScoreReq.getStartDate());
        model.setEvaplanId(srmAutoScoreReq.getEvaplanId());
        // 获取一个indexID和formulaId
        List<SrmAutoScoreReq.SrmAutoCalData> srmAutoFormulaReqList = srmAutoScoreReq.getData();
        // These stay 0 when data is empty or holds only nulls. For example, [null, {index 7,
        // formula 9}] yields index 7 and formula 9.
        Long indexId = 0L;
        Long formulaId = 0L;
        for (SrmAutoScoreReq.SrmAutoCalData srmAutoFormulaData : srmAutoFormulaReqList) {
            if (Objects.nonNull(srmAutoFormulaData)) {
                indexId = srmAutoFormulaData.getIndexId();
                formulaId = srmAutoFormulaData.getFormulaId();
                break;
            }
        }
        model.setFormulaId(formulaId);
        model.setIndexId(indexId);
        return model;
    }

    /**
     * 构建插件的请求参数
     * @param srmAutoFormulaReq
     * @param srmAutoFormulaDatas
     * @param evaplanId
     * @return
     */
    private SrmAutoScoreReq buildPluginReq(SrmAutoFormulaReq srmAutoFormulaReq, List<SrmAutoFormulaReq.SrmAutoFormulaData> srmAutoFormulaDatas,
                                           Long evaplanId) {
        // A JSON round trip builds new SDK items with matching fields, so changes the plugin makes
        // to them don't touch the request's own items.
        String dataStr = JSON.toJSONString(srmAutoFormulaDatas);
        List<SrmAutoScoreReq.SrmAutoCalData> data = JSONArray.parseArray(dataStr, SrmAutoScoreReq.SrmAutoCalData.class);

        Long orgId = srmAutoFormulaReq.getOrgId();
        String evaDimension = srmAutoFormulaReq.getEvaDimension();
        Date startDate = srmAutoFormulaReq.getStartDate();
        Date endDate = srmAutoFormulaReq.getEndDate();
        SrmAutoScoreReq srmAutoScoreReq = new SrmAutoScoreReq();
        srmAutoScoreReq.setOrgId(orgId);
        srmAutoScoreReq.setEvaDimension(evaDimension);
        // evaplanId is passed in separately, but the caller takes it from the same request, so it
        // matches the request's value.
        srmAutoScoreReq.setEvaplanId(evaplanId);
        srmAutoScoreReq.setEndDate(endDate);
        srmAutoScoreReq.setStartDate(startDate);
        srmAutoScoreReq.setData(data);
        return srmAutoScoreReq;
    }

}
