/*
 * Sends score rows whose indicator score type is "9" to the automatic formula calculation, one
 * request per evaluation plan. pushAutoScoreTaskByTaskId loads the rows by score id and keeps only
 * that type. It groups them by task bill id and finds each plan's header in srm_evaplan or
 * srm_evaplan_batch. It then hands each plan with its rows to pushAutoTask, which calls
 * pushAutoscoreTask and turns a failed response or any exception into a KDBizException. The two
 * query methods share column aliases (entryid, detailid, formulaid, groupOrg) that
 * pushAutoscoreTask reads back when building the request.
 */
package kd.scm.srm.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.srm.common.formula.SrmAutoFormulaReq;
import kd.scm.srm.common.formula.SrmAutoFormulaResp;
import kd.scm.srm.common.formula.utils.SrmAutoCalGroupOrgUtil;
import kd.scm.srm.service.autocal.SrmAutoCalServiceImpl;

public class SrmAutoScoreService {
    private static final Log LOG = LogFactory.getLog(SrmAutoScoreService.class);


    /**
     * Returns the score rows of one plan (matched on taskbillid) restricted to the given indicator
     * ids. Unlike queryScoreById it selects neither taskbillid nor scoretype, so its rows cannot
     * be grouped or type-filtered the way pushAutoScoreTaskByTaskId does.
     */
    public DynamicObjectCollection queryScoreByAutoIndex(Long evaplanId, List<Long> autoIndex) {
        String select = "id,entry.index.id entryid,entry.subentry.id detailid,entry.index.formulaid formulaid,material,supplier,category";
        StringBuilder sb = new StringBuilder(select);
        String groupOrgKey = SrmAutoCalGroupOrgUtil.getGroupOrgKey();
        // The group-org column is selected only when a key is configured, under the alias
        // groupOrg. pushAutoscoreTask checks for that property, so rows queried without it fall
        // back to the plan's org.
        if (StringUtils.isNotBlank(groupOrgKey)) {
            sb.append(",").append(groupOrgKey).append(" groupOrg");
        }

        QFilter taskidQFilter = new QFilter("taskbillid", "=", evaplanId);
        QFilter indexFilter = new QFilter("entry.index", "in", autoIndex);
        return QueryServiceHelper
                .query("srm_score", sb.toString(), new QFilter[]{taskidQFilter, indexFilter});
    }

    /**
     * Selects taskbillid and scoretype on top of the columns queryScoreByAutoIndex reads, because
     * pushAutoScoreTaskByTaskId filters on the type and groups by the plan id.
     */
    public DynamicObjectCollection queryScoreById(List<Long> scoreIds) {
        String select = "id,taskbillid,entry.index.id entryid,entry.index.scoretype scoretype,entry.subentry.id detailid,entry.index.formulaid formulaid,material,supplier,category";
        StringBuilder sb = new StringBuilder(select);
        String groupOrgKey = SrmAutoCalGroupOrgUtil.getGroupOrgKey();
        if (StringUtils.isNotBlank(groupOrgKey)) {
            sb.append(",").append(groupOrgKey).append(" groupOrg");
        }

        return QueryServiceHelper
                .query("srm_score", sb.toString(), new QFilter[]{new QFilter("id", "in", scoreIds)});
    }

    /**
     * An empty id list returns before any query, and so does a result with no type-"9" rows.
     * Otherwise each plan found gets exactly one pushAutoTask call.
     */
    public void pushAutoScoreTaskByTaskId(List<Long> scores) {
        LOG.info("begain pushAutoScoreTaskByTaskId  score is :" + scores.toString());
        if(scores.size() == 0){
            LOG.info("pushAutoScoreTaskByTaskId score is null");
            return;
        }
        DynamicObjectCollection dynamicObjects = queryScoreById(scores);
        List<DynamicObject> autoScore = dynamicObjects.stream().filter(x ->"9".equals(x.getString("scoretype")) ).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(autoScore)){
            LOG.info("pushAutoScoreTaskByTaskId autoScore is null");
            return;
        }
        // Keys are plan ids. Each value holds every type-"9" row of that plan, passed on together
        // as one request.
        Map<Long, List<DynamicObject>> taskbillidMap = autoScore.stream().collect(Collectors.groupingBy(x -> x.getLong("taskbillid")));

        // Plans are looked up in srm_evaplan first. srm_evaplan_batch is queried only when some of
        // the ids do not match there.
        DynamicObjectCollection evaplanDy = QueryServiceHelper.query("srm_evaplan", "id,evamethod,dateto,datefrom,org.id",new QFilter[]{new QFilter("id", "in", taskbillidMap.keySet())});
        if (evaplanDy.size() < taskbillidMap.size()){
            evaplanDy.addAll(QueryServiceHelper.query("srm_evaplan_batch", "id,evamethod,datefrom,dateto,org.id",new QFilter[]{new QFilter("id", "in", taskbillidMap.keySet())}));
        }

        // If an id exists in both plan tables it gets two rows here, and only the first, from
        // srm_evaplan, is used below.
        Map<Long, List<DynamicObject>> evaplanDyMapId = evaplanDy.stream().collect(Collectors.groupingBy(x -> x.getLong("id")));
        // Plans found in neither table are skipped without a log line. An exception from
        // pushAutoTask escapes forEach, so the plans after it in iteration order are not sent.
        taskbillidMap.forEach((k,v)->{
            List<DynamicObject> evaplans = evaplanDyMapId.get(k);
            if(!CollectionUtils.isEmpty(evaplans)){
                pushAutoTask(evaplans.get(0),v);
            }
        });
    }



    /**
     * Copies the plan's evamethod, datefrom/dateto, org.id and id into the request and adds one
     * data item per score row. It then runs doAutoCal on a new SrmAutoCalServiceImpl and returns
     * its response. The rows must carry the aliases produced by the query methods.
     */
    public SrmAutoFormulaResp pushAutoscoreTask(DynamicObject evaplanDy,List<DynamicObject> scores) {
        LOG.info("pushAutoscoreTask evaplanDy:" + evaplanDy.toString()+" scores : " + scores.toString());
        String evamethod = evaplanDy.getString("evamethod");
        Date dateto = evaplanDy.getDate("dateto");
        Date dateform = evaplanDy.getDate("datefrom");
        long org = evaplanDy.getLong("org.id");
        SrmAutoFormulaReq req = new SrmAutoFormulaReq();
        req.setEndDate(dateto);
        req.setEvaDimension(evamethod);
        req.setEvaplanId(evaplanDy.getLong("id"));
        req.setOrgId(org);
        req.setStartDate(dateform);
        String groupOrgKey = SrmAutoCalGroupOrgUtil.getGroupOrgKey();

        List<SrmAutoFormulaReq.SrmAutoFormulaData> srmAutoFormulaDataList = new ArrayList<>(12);
        LOG.info("pushAutoscoreTask scores.size():" + scores.size());
        for (DynamicObject score : scores) {
            SrmAutoFormulaReq.SrmAutoFormulaData srmAutoFormulaData = new SrmAutoFormulaReq.SrmAutoFormulaData();
            long indexId = score.getLong("entryid");
            long detailid = score.getLong("detailid");
            long formulaid = score.getLong("formulaid");
            long material = score.getLong("material");
            // The score row's own id is sent as the score task id.
            long id = score.getLong("id");
            long supplier = score.getLong("supplier");
            long category = score.getLong("category");

            srmAutoFormulaData.setIndexId(indexId);
            srmAutoFormulaData.setFormulaId(formulaid);
            srmAutoFormulaData.setIndexScoreDetailId(detailid);

            srmAutoFormulaData.setMaterialId(material);
            srmAutoFormulaData.setCategoryId(category);
            srmAutoFormulaData.setScoreTaskId(id);
            srmAutoFormulaData.setSupplierId(supplier);

            // The groupOrg value may come back as a referenced object or as a bare Long id, so
            // both forms are read. Any other type leaves the group org unset.
            if (StringUtils.isNotBlank(groupOrgKey) && score.containsProperty("groupOrg")) {
                Object groupOrgObj = score.get("groupOrg");
                if (groupOrgObj instanceof DynamicObject) {
                    Object groupOrgId = ((DynamicObject) groupOrgObj).get("id");
                    srmAutoFormulaData.setGroupOrgId((Long) groupOrgId);
                } else if (groupOrgObj instanceof Long) {
                    srmAutoFormulaData.setGroupOrgId((Long) groupOrgObj);
                }
            }
            // Missing or zero group orgs fall back to the plan org. For example, with plan org 100
            // and a row whose groupOrg is 0, the item is sent with group org 100.
            if (srmAutoFormulaData.getGroupOrgId() == null || srmAutoFormulaData.getGroupOrgId().longValue() == 0L) {
                srmAutoFormulaData.setGroupOrgId(org);
            }
            srmAutoFormulaDataList.add(srmAutoFormulaData);
        }
        req.setData(srmAutoFormulaDataList);
        LOG.info("pushAutoscoreTask srmAutoFormulaDataList.size():" + srmAutoFormulaDataList.size());
        LOG.info("pushAutoscoreTask req:" + req.toString());
        SrmAutoCalServiceImpl srmAutoCalServiceImpl = new SrmAutoCalServiceImpl();
        SrmAutoFormulaResp srmAutoFormulaResp = srmAutoCalServiceImpl.doAutoCal(req);
        LOG.info("pushAutoscoreTask srmAutoFormulaResp:" + srmAutoFormulaResp.toString());
        return srmAutoFormulaResp;
    }

    /**
     * A null response is treated as success. A response whose success flag is false throws a
     * KDBizException whose localized text embeds the response message. Because the try also covers
     * that throw, it is caught below and rethrown as a new KDBizException carrying only its
     * message.
     */
    public void pushAutoTask(DynamicObject evaplanDy,List<DynamicObject> scores){
        try {
            SrmAutoFormulaResp srmAutoFormulaResp = pushAutoscoreTask(evaplanDy,scores);
            if(Objects.nonNull(srmAutoFormulaResp)){
                Boolean success = srmAutoFormulaResp.getSuccess();
                if(!success){
                    throw new KDBizException(
                            ResManager.loadResFormat(
                                    ResManager.loadKDString("自动评估指标下发失败：%1", "SrmAutoScoreService_0",
                                            "scm-srm-mservice", new Object[0]),
                                    "SrmAutoScoreService_0", "scm-srm-mservice",
                                    new Object[] { srmAutoFormulaResp.getMessage()}));
                }
            }
        } catch (Exception e) {
            LOG.error("pushAutoTask error is " + e.getMessage());
            throw new KDBizException(e.getMessage());
        }

    }
}
