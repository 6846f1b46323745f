/*
 * Loads calculation formulas, validates requests, and performs the platform calculation.
 * aggregateBySupplier pulls every sum(path) and count(path) out of the formula expression, queries
 * the source entity within the org, period and supplier filters, and totals the values per
 * supplier. evaluate puts those totals into the expression and runs it with EvalEx.
 * isConditionTrue evaluates a condition row with the item's ids as variables. buildResult,
 * buildModel and saveResult turn items into results, save them through SrmCalResultHelper, and log
 * them.
 */
package kd.scm.srm.common.formula.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ezylang.evalex.Expression;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.srm.common.formula.SrmAutoFormulaReq;
import kd.scm.srm.common.formula.SrmGetAutoScoreReq;
import kd.scm.srm.common.formula.model.SrmFormulaModel;

/**
 * 计算公式工具：公式查询、请求校验、平台计算（来源单据按供应商汇总后按表达式计算）
 */
public class AutoFormulaUtils {

    /**
     * 公式中的汇总项：sum(字段路径)、count(字段路径)
     */
    private static final Pattern AGGREGATE = Pattern.compile("(sum|count)\\(\\s*([\\w.]+)\\s*\\)");

    /**
     * Fixed alias for the supplier field in the select list, so both query paths read the supplier
     * id under one name.
     */
    private static final String SUPPLIER_ALIAS = "calsupplier";

    /**
     * 已审核并且可用的计算模型，没有时返回null
     */
    public static DynamicObject getCalFormulaById(Long formulaId) {
        QFilter filter = new QFilter("id", "=", formulaId).and("billstatus", "=", "C").and("enable", "=", "1");
        // The entry rows are loaded as well, because condition calculation reads
        // entryentity.condition and entryentity.value.
        return BusinessDataServiceHelper.loadSingle("srm_formula", "id,calmethod,pluginname,entityobject,supplierfield,datefield,orgfield,expression,entryentity.condition,entryentity.value", filter.toArray());
    }

    /**
     * 没有待计算项，或平台计算、条件取值没有评估期间时，记录错误日志并拒绝计算
     */
    public static void checkAutoFormulaReq(SrmAutoFormulaReq req, String calmethod) {
        String message = null;
        // An empty item list fails for every method; only methods A and C also need both dates.
        if (CollectionUtils.isEmpty(req.getData())) {
            message = "计算请求没有待计算的指标明细。";
        } else if (("A".equals(calmethod) || "C".equals(calmethod)) && (req.getStartDate() == null || req.getEndDate() == null)) {
            message = "计算请求没有评估开始日期或结束日期。";
        }
        if (message != null) {
            KDBizException e = new KDBizException(message);
            // Logged with an empty config before throwing, so a rejected request still leaves a
            // log row.
            ScDataHandleLogInfoUtils.error(req, "", e);
            throw e;
        }
    }

    /**
     * 汇总来源单据：评估组织、评估期间（含结束日期当天）内给定供应商的行，按供应商汇总公式用到的 sum/count
     * @return 供应商id -> (sum(路径)/count(路径) -> 值)
     */
    public static Map<Long, Map<String, BigDecimal>> aggregateBySupplier(SrmAutoFormulaReq req, DynamicObject formulaDy,
                                                                        Collection<Long> supplierIds, Boolean isAlgox) {
        String entity = formulaDy.getString("entityobject");
        String supplierField = formulaDy.getString("supplierfield");
        String dateField = formulaDy.getString("datefield");
        Set<String> paths = new LinkedHashSet<>();
        // Group 2 is the field path. sum(x) and count(x) add x only once, because the set drops
        // duplicates and keeps first-seen order.
        Matcher matcher = AGGREGATE.matcher(formulaDy.getString("expression"));
        while (matcher.find()) {
            paths.add(matcher.group(2));
        }
        // Example: with supplier field supplier and expression sum(qty)/count(price), the select
        // is "supplier calsupplier,qty,price".
        StringBuilder selects = new StringBuilder(supplierField).append(' ').append(SUPPLIER_ALIAS);
        paths.forEach(path -> selects.append(',').append(path));
        // The upper bound is the day after endDate, exclusive, so rows at any time on endDate are
        // included.
        QFilter[] filters = new QFilter[]{new QFilter(formulaDy.getString("orgfield"), "=", req.getOrgId()),
                new QFilter(dateField, ">=", req.getStartDate()), new QFilter(dateField, "<", KDDateUtils.addDays(req.getEndDate(), 1)),
                new QFilter(supplierField, "in", supplierIds)};

        Map<Long, Map<String, BigDecimal>> result = new HashMap<>();
        // TRUE streams an AlgoX DataSet, closed by try-with-resources; false or null loads a
        // collection. Both paths feed addRow through a column-reading function.
        if (Boolean.TRUE.equals(isAlgox)) {
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("SrmAutoFormulaCal", entity, selects.toString(), filters, null)) {
                for (Row row : dataSet) {
                    addRow(result, paths, row::get);
                }
            }
        } else {
            for (DynamicObject row : QueryServiceHelper.query(entity, selects.toString(), filters)) {
                addRow(result, paths, row::get);
            }
        }
        return result;
    }

    private static void addRow(Map<Long, Map<String, BigDecimal>> result, Set<String> paths, Function<String, Object> row) {
        // A null supplier value is grouped under 0.
        Map<String, BigDecimal> values = result.computeIfAbsent(toLong(row.apply(SUPPLIER_ALIAS)), k -> new HashMap<>());
        for (String path : paths) {
            Object value = row.apply(path);
            // Null values are skipped, so count counts only non-null values; values 5, null and 3
            // give sum 8 and count 2.
            if (value != null) {
                // Converted through toString, so any numeric column type works; a non-numeric
                // string throws NumberFormatException.
                values.merge("sum(" + path + ")", new BigDecimal(value.toString()), BigDecimal::add);
                values.merge("count(" + path + ")", BigDecimal.ONE, BigDecimal::add);
            }
        }
    }

    /**
     * 以供应商的汇总值替换 sum/count 后计算表达式，没有来源行的汇总为0
     */
    public static BigDecimal evaluate(String expression, Map<String, BigDecimal> aggregates) {
        Matcher matcher = AGGREGATE.matcher(expression);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            // The key is rebuilt without the spaces the pattern allows, so it matches the addRow
            // keys; sum( qty ) looks up sum(qty).
            String key = matcher.group(1) + "(" + matcher.group(2) + ")";
            BigDecimal value = aggregates == null ? null : aggregates.get(key);
            // Each aggregate becomes a bracketed plain number: sum(qty)/count(qty) with totals 8
            // and 2 becomes (8)/(2), which gives 4. A supplier without rows gets (0)/(0), which
            // fails below.
            matcher.appendReplacement(sb, "(" + (value == null ? BigDecimal.ZERO : value).toPlainString() + ")");
        }
        matcher.appendTail(sb);
        try {
            BigDecimal result = new Expression(sb.toString()).evaluate().getNumberValue();
            // 6E+1 这类结果按整数表示
            return result.scale() < 0 ? result.setScale(0) : result;
        } catch (Exception e) {
            // Any parse or evaluation failure is wrapped with the original expression text, so the
            // message shows sum(...) rather than the substituted numbers.
            throw new KDBizException("计算公式[" + expression + "]计算失败：" + e.getMessage());
        }
    }

    /**
     * 条件取值：条件表达式可用变量 supplier、material、category、org（均为id）
     */
    public static boolean isConditionTrue(String condition, SrmAutoFormulaReq req, SrmAutoFormulaReq.SrmAutoFormulaData data) {
        try {
            // Missing ids are passed as 0, so a condition can only test an absent material or
            // category as 0.
            return new Expression(condition)
                    .with("supplier", nvl(data.getSupplierId()))
                    .and("material", nvl(data.getMaterialId()))
                    .and("category", nvl(data.getCategoryId()))
                    .and("org", nvl(req.getOrgId()))
                    .evaluate().getBooleanValue();
        } catch (Exception e) {
            // Propagates from the condition service's loop, which stops the calculation before
            // anything is saved.
            throw new KDBizException("取值条件[" + condition + "]计算失败：" + e.getMessage());
        }
    }

    /**
     * 一个待计算项的计算结果
     */
    public static SrmGetAutoScoreReq buildResult(SrmAutoFormulaReq req, SrmAutoFormulaReq.SrmAutoFormulaData data, BigDecimal result) {
        // The plan comes from the header; every other id comes from the item.
        SrmGetAutoScoreReq scoreReq = new SrmGetAutoScoreReq();
        scoreReq.setEvaplanId(req.getEvaplanId());
        scoreReq.setIndexId(data.getIndexId());
        scoreReq.setFormulaId(data.getFormulaId());
        scoreReq.setIndexScoreDetailId(data.getIndexScoreDetailId());
        scoreReq.setScoreTaskId(data.getScoreTaskId());
        scoreReq.setSupplierId(data.getSupplierId());
        scoreReq.setMaterialId(data.getMaterialId());
        scoreReq.setCategoryId(data.getCategoryId());
        scoreReq.setResult(result);
        return scoreReq;
    }

    /**
     * 保存计算结果用的公共信息，指标和公式取第一个待计算项的
     */
    public static SrmFormulaModel buildModel(SrmAutoFormulaReq req) {
        SrmFormulaModel model = new SrmFormulaModel();
        model.setEvaplanId(req.getEvaplanId());
        model.setOrgId(req.getOrgId());
        model.setEvaDimension(req.getEvaDimension());
        model.setStartDate(req.getStartDate());
        model.setEndDate(req.getEndDate());
        // get(0) throws on an empty list; checkAutoFormulaReq is what rules that out.
        model.setIndexId(req.getData().get(0).getIndexId());
        model.setFormulaId(req.getData().get(0).getFormulaId());
        return model;
    }

    /**
     * 平台计算结束：保存结果并记录日志
     */
    public static List<SrmGetAutoScoreReq> saveResult(SrmAutoFormulaReq req, List<SrmGetAutoScoreReq> list, String config) {
        // Saved under the field key result, then logged as info; if saving throws, no info row is
        // written.
        SrmCalResultHelper.saveOrNewCalResult(list, buildModel(req), "result");
        ScDataHandleLogInfoUtils.info(req, config, "平台计算结束:", list);
        return list;
    }

    /**
     * Gives expression variables a number even when the id is null.
     */
    private static long nvl(Long id) {
        return id == null ? 0L : id;
    }

    private static Long toLong(Object value) {
        // Parses the text form, so numeric or digit-string supplier values both work; null maps to
        // 0.
        return value == null ? 0L : Long.valueOf(value.toString());
    }
}
