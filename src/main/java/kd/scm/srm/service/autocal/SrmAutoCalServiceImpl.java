/*
 * Entry point for evaluation formula calculations. A request, given as JSON or as an object, is
 * split by indicator id. Each group runs on a pooled thread under a distributed lock keyed by that
 * indicator. The calculation method of the group's first item's formula picks the strategy.
 * doAutoCal returns as soon as the tasks are submitted, so its success reply means the work is
 * queued, not finished. The batch, AlgoX and timeout fields are reloaded from configuration on
 * each call and read by the tasks when they run.
 */
package kd.scm.srm.service.autocal;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.CollectionUtils;
import kd.scm.common.thread.ThreadPoolServiceFactory;
import kd.scm.srm.common.formula.SrmAutoFormulaReq;
import kd.scm.srm.common.formula.SrmAutoFormulaResp;
import kd.scm.srm.common.formula.utils.AutoFormulaUtils;
import kd.scm.srm.common.formula.utils.ScDataHandleLogInfoUtils;
import kd.scm.srm.common.formula.utils.UpdateParamConfigUtils;
import kd.scm.srm.common.sdk.SrmAutoCalGroupOrgService;
import kd.scm.srm.service.ISrmAutoCalService;
import kd.sdk.scm.srm.extpoint.ISrmAutoCalGroupOrgService;

/**
 * Description 接受评估模块的 计算公式调用  Service
 * 1. 根据公式类型选择不同的计算方式
 *
 *
 */
public class SrmAutoCalServiceImpl implements ISrmAutoCalService {

    /**
     * Prefix of the per-indicator lock key; indicator 42 locks
     * "/scm/srm/serivce/srmautocalservice/42".
     */
    private static final String SCM_SRM_SERIVCE_SRMAUTOCALSERVICE = "/scm/srm/serivce/srmautocalservice/";

    /**
     * 日志
     */
    private static final Log LOG = LogFactory.getLog(SrmAutoCalServiceImpl.class);

    /**
     * 是否批量计算
     */
    private Boolean isBatch = false;

    /**
     * 是否使用AlgoX计算
     */
    private Boolean isAlgox = false;

    /**
     * 超时时间
     */
    private Integer timeout = 30;

    /**
     * 计算公式调取方法，json传参
     * @param param 入参,json格式的字符串
     * @return 接口返回值
     */
    @Override
    public String doAutoCal(String param) {
        LOG.info("SrmAutoCalServiceImpl doAutoCal param:{} ", param);
        // The parsed object drives the whole run, and the returned JSON is only the submission
        // status, never scores.
        SrmAutoFormulaReq req = JSON.parseObject(param, SrmAutoFormulaReq.class);
        SrmAutoFormulaResp resp = doAutoCal(req);
        return JSON.toJSONString(resp);
    }

    /**
     * 初始化参数
     */
    private void initParam() {
        // Read on every request, so configuration changes apply from the next call without a
        // restart.
        isBatch = UpdateParamConfigUtils.isBatch();
        isAlgox = UpdateParamConfigUtils.isAlgoX();
        timeout = UpdateParamConfigUtils.getTimeOut();
    }

    /**
     * 计算公式调取方法
     * @param req 入参
     * @return 接口返回值
     */
    public SrmAutoFormulaResp doAutoCal(SrmAutoFormulaReq req) {
        // This read sits outside the try, so a null req throws to the caller. A null evaplanId
        // fails inside the span creation instead, and the catch turns that into a FALSE reply.
        Long evaplanId = req.getEvaplanId();
        try (TraceSpan span = Tracer.create("SrmAutoCalServiceImpl.doAutoCal", evaplanId.toString())) {
            LOG.info("开始计算，evaplanId={}", evaplanId);
            initParam();
            doAudoCal(req);
            LOG.info("结束计算，evaplanId={}", evaplanId);
        } catch (Throwable e) {
            LOG.error("调用计算异常 exception=.", e);
            ScDataHandleLogInfoUtils.error(req, "", e);
            return new SrmAutoFormulaResp(Boolean.FALSE, e.getMessage());
        } finally {
            LOG.info("计算结束...");
        }
        // Returned once every indicator task is submitted, even if none has finished.
        String loadKDString = ResManager.loadKDString("调用成功,正在计算中，请等待。", "SrmAutoCalServiceImpl_1", "scm-srm-mservice", new Object[0]);
        return new SrmAutoFormulaResp(loadKDString);
    }

    /**
     * 执行计算
     * @param srmAutoFormulaReq
     */
    private void doAudoCal(SrmAutoFormulaReq srmAutoFormulaReq) {
        // Serialized once so that each task can parse its own copy below. Changing orgId or data
        // on that copy then leaves the shared request and the other tasks untouched.
        String jsonStr = JSON.toJSONString(srmAutoFormulaReq);
        LOG.info("开始计算参数为={}", jsonStr);
        Long evaplanId = srmAutoFormulaReq.getEvaplanId();
        List<SrmAutoFormulaReq.SrmAutoFormulaData> srmAutoFormulaDataList = srmAutoFormulaReq.getData();
        // 按指标分组，每个指标在单独的线程中计算
        LOG.info("doAudoCal srmAutoFormulaDataList.size():" + srmAutoFormulaDataList.size());
        // Items with index ids 1, 1 and 2 give two groups and so two tasks. A null index id makes
        // groupingBy throw, which fails the whole request before any task is submitted.
        Map<Long, List<SrmAutoFormulaReq.SrmAutoFormulaData>> mapIndexId = srmAutoFormulaDataList.stream().collect(Collectors.groupingBy(SrmAutoFormulaReq.SrmAutoFormulaData::getIndexId));
        LOG.info("doAudoCal mapIndexId.size():" + mapIndexId.size());
        // One extension proxy per request, shared by all its tasks; SrmAutoCalGroupOrgService is
        // the default used when no extension replaces it.
        PluginProxy<ISrmAutoCalGroupOrgService> pluginProxy = PluginProxy.create(new SrmAutoCalGroupOrgService(), ISrmAutoCalGroupOrgService.class, "SCM_SRM_AUTOCALGROUPORG_EXT", null);
        mapIndexId.entrySet().forEach(entry -> {
            ThreadPoolServiceFactory.create().execute(() -> {
                Long indexId = entry.getKey();
                LOG.info("当前执行的指标为：evaplanId={},indexId={}", evaplanId, indexId);
                List<SrmAutoFormulaReq.SrmAutoFormulaData> value = entry.getValue();
                SrmAutoFormulaReq srmAutoFormulaReqCopy = JSON.parseObject(jsonStr, SrmAutoFormulaReq.class);
                Long orgId = srmAutoFormulaReq.getOrgId();
                // Only a non-null, non-zero group org replaces the copy's org. For example, 0 or
                // null keeps the request's own orgId. The lambda's null return value is unused.
                pluginProxy.callReplaceIfPresent(plugin -> {
                    // 集团评估指标改用扩展返回的集团组织计算
                    Long groupOrgId = plugin.getGroupOrg(indexId, orgId);
                    if (Objects.nonNull(groupOrgId) && groupOrgId != 0) {
                        srmAutoFormulaReqCopy.setOrgId(groupOrgId);
                        LOG.info("当前指标为集团评估指标:indexId={},orgId={},groupOrgId={}", new Object[]{indexId, orgId, groupOrgId});
                    }
                    return null;
                });
                // The copy is narrowed to this indicator's items only, so each strategy sees one
                // indicator.
                srmAutoFormulaReqCopy.setData(value);
                // 根据计算方式获取公式对象
                execute(srmAutoFormulaReqCopy, evaplanId, indexId);
            }, "scm.srm.srmautocalservice");
        });
    }

    /**
     * 执行计算方法
     * @param srmAutoFormulaReq
     * @param evaplanId
     * @param indexId
     */
    private void execute(SrmAutoFormulaReq srmAutoFormulaReq, Long evaplanId, Long indexId) {
        // The lock key holds only the indicator id, so requests from different evaluation plans
        // for the same indicator also wait for each other.
        String mutexId = indexId.toString();

        // 取该指标第一条数据的计算模型，再按其计算方式计算：A：平台计算 B：插件计算 C：条件取值。
        List<SrmAutoFormulaReq.SrmAutoFormulaData> data = srmAutoFormulaReq.getData();
        if (CollectionUtils.isEmpty(data)) {
            LOG.info("未查询到。evaplanId={},indexId={}", evaplanId, indexId);
            return;
        }
        // Only the first item's formula is looked up, and the whole group is calculated with it
        // whatever formulas the other items carry.
        SrmAutoFormulaReq.SrmAutoFormulaData srmAutoFormulaData = data.get(0);
        Long formulaId = srmAutoFormulaData.getFormulaId();
        DynamicObject calFormulaDy = AutoFormulaUtils.getCalFormulaById(formulaId);
        // A missing formula only logs and returns, so no result is saved or sent back for this
        // indicator.
        if (calFormulaDy == null) {
            LOG.info("未查询到已审核通过并且可用的计算模型配置，请检查。evaplanId={},formulaId={}", evaplanId, formulaId);
            return;
        }
        String calmethod = calFormulaDy.getString("calmethod");
        // Validation runs before the lock is taken, so a rejected request never blocks other work
        // on the same indicator.
        AutoFormulaUtils.checkAutoFormulaReq(srmAutoFormulaReq, calmethod);
        String lockKey = SCM_SRM_SERIVCE_SRMAUTOCALSERVICE + mutexId;
        LOG.info("当前执行指标锁为：evaplanId={},indexId={}", evaplanId, indexId);
        DLock lock = DLock.create(lockKey);
        try {
            // The lock is held for the whole synchronous strategy run, including saving and
            // calling back results.
            lock.lock();
            LOG.info("当前执行指标为：evaplanId={},indexId={}", evaplanId, indexId);
            execCalFormula(srmAutoFormulaReq, formulaId, calFormulaDy, calmethod);
        } finally  {
            lock.unlock();
        }
    }

    /**
     * 执行计算
     * @param srmAutoFormulaReq
     * @param formulaId
     * @param calFormulaDy
     * @param calmethod
     */
    private void execCalFormula(SrmAutoFormulaReq srmAutoFormulaReq, Long formulaId, DynamicObject calFormulaDy, String calmethod) {
        SrmAutoCalContext context = null;
        switch (calmethod) {
            case "A":
                // 平台计算
                context = new SrmAutoCalContext(new SrmFormulaAutoCal());
                break;
            case "B":
                // 插件计算，按插件全限定名称创建插件实例
                context = new SrmAutoCalContext(new SrmPluginAutoCal());
                break;
            case "C":
                // 条件取值
                context = new SrmAutoCalContext(new SrmConditionAutoCal());
                break;
            // An unknown method leaves context null, and the group is skipped silently below.
            default:
                break;
        }
        if (Objects.isNull(context)) {
            return;
        }
        // Each call builds a fresh context, so these values always take effect, using the field
        // values at the moment the task runs.
        context.initSrmContextParam(isBatch, isAlgox, timeout);
        context.execCalFormula(srmAutoFormulaReq, calFormulaDy, formulaId);
    }

}
