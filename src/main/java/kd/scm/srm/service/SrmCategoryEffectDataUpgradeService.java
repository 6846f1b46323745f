/*
 * Upgrade step run before an upgrade SQL file that fills null effective and expiry dates on
 * several supplier tables. For each table it queries rows with both dates null, builds parameter
 * arrays and runs one batch update. The effective date comes from a creation or modify time, and
 * the expiry date from getDefaultExpiryDate. Rows whose source time is null are skipped and keep
 * null dates, so a later run selects them again. A last step writes the matching t_pur_supcategory
 * id into change entries that lack one, and only the t_pur_supcategory step splits its updates
 * into pages.
 */
package kd.scm.srm.service;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class SrmCategoryEffectDataUpgradeService implements IUpgradeService {

    private Log log = LogFactory.getLog(getClass());
    /**
     * Page size used only by updateSrmsupcategory to cap each batch update.
     */
    public static int PAGE_SIZE = 1000;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setLog("begin to update srm  effectdate");
        DBRoute dbRoute = new DBRoute(dbKey);
        updateSrmsupcategory(dbRoute);

        updateSrmAptitudeexam(dbRoute);

        updateSrmSupApprove(dbRoute);

        updatetSrmcategorychg(dbRoute);

        updateSrmcategorychgSrcID(dbRoute);
        result.setLog("end to update srm  effectdate");
        return result;
    }

    // 更新srm_supapprove 供应商准入信息生效日期，失效日期
    private void updateSrmSupApprove(DBRoute dbRoute) {
        // 查询审核状态为B且生效、失效日期为空的供应商准入分录
        StringBuilder sql = new StringBuilder();
        // The effective date is the creation time of the aptitude header linked through
        // faptitudenoid, not of the approval bill. Because both joins are left joins, an approval
        // with no aptitude row is skipped for its null time. An approval with no entries yields a
        // null fentryid, and its update matches no row.
        sql.append(
                "select t1.fid,t1.fbillno,t2.fid,t2.fentryid,t3.fcreatetime from t_pur_approve t1 left join t_pur_aptitude_A t3 on t1.faptitudenoid = t3.fid  left join t_pur_approveentry t2 on t1.fid=t2.fid where t1.fauditstatus in ('B') and t2.feffectdate is null and t2.fexpirydate is null");

        DataSet rows =
                DB.queryDataSet("SrmCategoryEffectDataUpgradeService.updatetSrmcategorychgSrcID", dbRoute, sql.toString(),
                        null);

        try {
            List<Object[]> paramsList = new ArrayList<>(32);

            for (Row row : rows) {

                Date fcreatetime = row.getDate("fcreatetime");
                if (Objects.isNull(fcreatetime)) {
                    continue;
                }
                Long fentryid = row.getLong("fentryid");
                // Returns the same date on every call; it is only parsed again for each row.
                Date defaultExpiryDate = getDefaultExpiryDate();

                Object[] objects = new Object[] {fcreatetime, defaultExpiryDate, fentryid};
                paramsList.add(objects);
            }
            if (paramsList.size() > 0) {
                DB.executeBatch(dbRoute,
                        "update t_pur_approveentry set feffectdate = ?,fexpirydate = ? where FEntryID = ?",
                        paramsList);
            }
        } finally {
            if (null != rows) {
                rows.close();
            }
        }

    }

    // 补全供应商品类变更分录的供应商品类ID
    private void updateSrmcategorychgSrcID(DBRoute dbRoute) {
        // Holds the matched t_pur_supcategory id, not the change bill id.
        Long fid;
        // 查询审核状态为A、B且未关联供应商品类的变更分录
        StringBuilder sql = new StringBuilder();
        // Entries are matched on material, category, supplier and org. An entry with no match gets
        // a null fid and is skipped. An entry matching several rows appears once per match, and
        // the last parameter set in the batch decides its value.
        sql.append(
                "select t1.FEntryID,t3.fid from t_pur_categorychgentry t1 join t_pur_categorychg t2 on t1.fid=t2.fid left join t_pur_supcategory t3 on t1.fmaterial = t3.fmaterial and t1.fcategoryid = t3.fcategoryid and t2.fsupplierid = t3.fsupplierid and t2.forgid = t3.forgid"
                        + " where t2.fauditstatus in ('A','B') and (t1.fsupcategoryid = 0 or t1.fsupcategoryid is null)");

        DataSet rows =
                DB.queryDataSet("SrmCategoryEffectDataUpgradeService.updatetSrmcategorychgSrcID", dbRoute, sql.toString(),
                        null);

        try {
            List<Object[]> paramsList = new ArrayList<>(32);

            for (Row row : rows) {
                fid = row.getLong("fid");

                Long entryID = row.getLong("FEntryID");

                if (Objects.isNull(fid) || 0 == fid) {
                    continue;
                }
                Object[] objects = new Object[] {fid, entryID};
                paramsList.add(objects);

            }
            if (paramsList.size() > 0) {
                DB.executeBatch(dbRoute, "update t_pur_categorychgentry set fsupcategoryid = ? where FEntryID = ?",
                        paramsList);
            }

        } finally {
            if (null != rows) {
                rows.close();
            }
        }
    }

    // 更新生效日期为创建日期
    private void updatetSrmcategorychg(DBRoute dbRoute) {
        // 查询生效、失效日期为空的数据
        StringBuilder sql = new StringBuilder();
        // The inner join to t_pur_categorychg_A drops entries whose header has no such row. Every
        // selected entry takes the header's creation time as its effective date.
        sql.append(
                "select t1.fid,t1.feffectdate,t1.fexpirydate,t1.FEntryID,t2.fauditstatus,t2.fbillno,t3.fcreatetime from t_pur_categorychgentry t1 join  t_pur_categorychg t2 on t1.fid = t2.fid join t_pur_categorychg_A t3 on t3.fid = t2.fid where t2.fauditstatus in ('B') and t1.feffectdate is null and t1.fexpirydate is null");
        DataSet rows =
                DB.queryDataSet("SrmCategoryEffectDataUpgradeService.updatetSrmcategorychg", dbRoute, sql.toString(),
                        null);
        try {

            List<Object[]> paramsList = new ArrayList<>(32);
            // Computed once, since every row gets the same expiry date.
            Date defaultExpiryDate = getDefaultExpiryDate();
            for (Row row : rows) {

                Long entryID = row.getLong("FEntryID");

                Date createtime = row.getDate("fcreatetime");
                if (Objects.isNull(createtime)) {
                    continue;
                }
                Object[] objects = new Object[] {createtime, defaultExpiryDate, entryID};
                paramsList.add(objects);
            }
            if (paramsList.size() > 0) {
                DB.executeBatch(dbRoute,
                        "update t_pur_categorychgentry set feffectdate = ?,fexpirydate = ? where FEntryID = ?",
                        paramsList);
            }
        } finally {
            if (null != rows) {
                rows.close();
            }
        }
    }

    // 更新供应商考察库中数据
    private void updateSrmAptitudeexam(DBRoute dbRoute) {
        StringBuilder sql = new StringBuilder();
        // 只处理fhasapprove为0的数据
        sql.append(
                "select t1.fid,t1.feffectdate,t1.fexpirydate,t1.FEntryID,t2.fauditstatus,t2.fhasapprove,t2.fbillno,t3.fcreatetime from t_pur_aptitudeentry t1 join  t_pur_aptitude t2 on t1.fid = t2.fid join t_pur_aptitude_A t3 on t3.fid = t2.fid where t2.fauditstatus in ('B','C') and t2.fhasapprove='0' and t1.feffectdate is null and t1.fexpirydate is null");

        DataSet rows =
                DB.queryDataSet("SrmCategoryEffectDataUpgradeService.updateSrmAptitudeexam", dbRoute, sql.toString(),
                        null);
        try {
            List<Object[]> paramsList = new ArrayList<>(32);
            Date defaultExpiryDate = getDefaultExpiryDate();
            for (Row row : rows) {

                Long entryID = row.getLong("FEntryID");

                Date createtime = row.getDate("fcreatetime");
                if (Objects.isNull(createtime)) {
                    continue;
                }
                Object[] objects = new Object[] {createtime, defaultExpiryDate, entryID};
                paramsList.add(objects);
            }
            if (paramsList.size() > 0) {
                DB.executeBatch(dbRoute,
                        "update t_pur_aptitudeentry set feffectdate = ?,fexpirydate = ? where FEntryID = ?",
                        paramsList);
            }
        } finally {
            if (null != rows) {
                rows.close();
            }
        }

    }

    // 处理供应商品类
    private void updateSrmsupcategory(DBRoute dbRoute) {
        // 查询所有生效日期以及失效日期为空的供应商品类
        StringBuilder sql = new StringBuilder();

        // This table uses the last modify time as the effective date, not a creation time.
        sql.append(
                "select fid,feffectdate,fexpirydate,fmodifytime from t_pur_supcategory where feffectdate is null AND fexpirydate is null");

        DataSet rows =
                DB.queryDataSet("SrmCategoryEffectDataUpgradeService.upsrm_supcategory", dbRoute, sql.toString(), null);
        try {
            // The map keeps each id's date, and the list keeps the ids in query order for slicing
            // into pages.
            HashMap<Long, Date> data = new HashMap<>(32);
            List<Long> idlists = new ArrayList<>(32);
            for (Row row : rows) {
                Long fid = row.getLong("fid");

                Date fmodifytime = row.getDate("fmodifytime");
                if (Objects.isNull(fmodifytime)) {
                    continue;
                }
                data.put(fid, fmodifytime);
                idlists.add(fid);
            }

            // Rounds the page count up; for example, 2500 ids give 2500/1000 = 2 plus 1 for the
            // remainder, so 3 pages. Zero ids give zero pages and no update.
            int count = idlists.size();
            int totalPages = count / PAGE_SIZE;

            if (count % PAGE_SIZE != 0) {
                totalPages += 1;
            }
            List<Long> subIdList;
            Date defaultExpiryDate = getDefaultExpiryDate();
            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                // 组装参数
                List<Object[]> paramsList = new ArrayList<>(32);

                // The last page ends at the list size, so the 2500-id case slices 0–1000,
                // 1000–2000 and 2000–2500.
                if ((pageIndex + 1) * PAGE_SIZE > idlists.size()) {
                    subIdList = idlists.subList(pageIndex * PAGE_SIZE, idlists.size());
                } else {
                    subIdList = idlists.subList(pageIndex * PAGE_SIZE, (pageIndex + 1) * PAGE_SIZE);
                }
                for (Long id : subIdList) {
                    Date modifyDate = data.get(id);
                    Object[] objects = new Object[] {modifyDate, defaultExpiryDate, id};
                    paramsList.add(objects);
                }
                if (paramsList.size() > 0) {
                    updateSupcategoryDates(dbRoute, paramsList);
                }
            }

        } finally {
            if (null != rows) {
                rows.close();
            }
        }

    }

    // 获取默认失效日期2099-12-31
    private Date getDefaultExpiryDate() {
        // Parsed in the default time zone, giving midnight of that day. If parsing ever failed,
        // null would be returned and written as the expiry date.
        Date lastDate = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            lastDate = simpleDateFormat.parse("2099-12-31");
        } catch (ParseException ex) {
            log.error("日期转换失败：" + ex.getMessage());
        }
        return lastDate;
    }

    /**
     * Runs one batch per page, keyed on t_pur_supcategory.fid.
     */
    private void updateSupcategoryDates(DBRoute dbRoute, List<Object[]> paramsList) {
        DB.executeBatch(dbRoute, "update t_pur_supcategory set feffectdate = ?,fexpirydate = ? where fid = ?",
                paramsList);
    }


}
