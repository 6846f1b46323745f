// Stand-in for the host platform: a query filter evaluated on the in-memory store.
// and / or change this filter and fold left to right in call order; values compare as numbers, dates,
// booleans or strings as they allow, a reference by its id; an ordered comparison with an empty side is false.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
    }

    /** Only the always-true expression "1=1" is known to the stand-in. */
    public static QFilter of(String expression, Object... params) {
        // The params are never read here, and only "1=1", with spaces ignored, gets past this
        // check; the platform's QFilter.of parses general filter expressions and fills their ?
        // placeholders from params.
        if (!"1=1".equals(expression.replace(" ", ""))) {
            throw new IllegalArgumentException("unsupported filter expression: " + expression);
        }
        return new QFilter(null, null, null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The field paths this filter and its nested filters name. */
    public void collectProperties(Collection<String> paths) {
        if (property != null) {
            paths.add(property);
        }
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectProperties(paths);
        }
    }

    public boolean test(Function<String, Object> fieldValue) {
        boolean result = property == null || compare(fieldValue.apply(property), cp, value);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(fieldValue);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    public static boolean compare(Object left, String cp, Object right) {
        if (cp.matches("[<>]=?") && (empty(left) || empty(right))) {
            return false;
        }
        switch (cp) {
            case "=":
                return same(left, right);
            case "!=":
            case "<>":
                return !same(left, right);
            case "in":
                return values(right).stream().anyMatch(item -> same(left, item));
            case "not in":
                return values(right).stream().noneMatch(item -> same(left, item));
            case "like":
                return left != null && left.toString().matches(
                        ("\\Q" + right + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            case ">":
                return order(left, right) > 0;
            case ">=":
                return order(left, right) >= 0;
            case "<":
                return order(left, right) < 0;
            case "<=":
                return order(left, right) <= 0;
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    private static Collection<?> values(Object right) {
        if (right instanceof Collection) {
            return (Collection<?>) right;
        }
        if (right instanceof Object[]) {
            return Arrays.asList((Object[]) right);
        }
        if (right != null && right.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(right); i++) {
                items.add(java.lang.reflect.Array.get(right, i));
            }
            return items;
        }
        return right == null ? new ArrayList<>() : Arrays.asList(right);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof Character ? value.toString() : value;
    }

    private static boolean same(Object left, Object right) {
        left = plain(left);
        right = plain(right);
        if (left == null || right == null) {
            return empty(left) && empty(right);
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return DynamicObject.toBoolean(left) == DynamicObject.toBoolean(right);
        }
        return order(left, right) == 0;
    }

    private static boolean empty(Object value) {
        value = plain(value);
        return value == null || value.toString().trim().isEmpty();
    }

    /** The sort order: an empty value before every other. */
    public static int order(Object left, Object right) {
        left = plain(left);
        right = plain(right);
        if (left == null || right == null) {
            return left == right ? 0 : (left == null ? -1 : 1);
        }
        if (left instanceof Date || right instanceof Date) {
            return DynamicObject.toDate(left).compareTo(DynamicObject.toDate(right));
        }
        BigDecimal leftNumber = number(left);
        BigDecimal rightNumber = number(right);
        if (leftNumber != null && rightNumber != null) {
            return leftNumber.compareTo(rightNumber);
        }
        return left.toString().compareTo(right.toString());
    }

    private static BigDecimal number(Object value) {
        try {
            return value instanceof String && ((String) value).trim().isEmpty() ? null : DynamicObject.toDecimal(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The stand-in's own plain form: JSON of property, cp, value and the nested filters. */
    public String toSerializedString() {
        return JSON.toJSONString(toJson());
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", value);
        JSONArray nested = new JSONArray();
        for (Object[] nest : nests) {
            nested.add(new Object[] {nest[0], ((QFilter) nest[1]).toJson()});
        }
        json.put("nests", nested);
        return json;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), json.get("value"));
        JSONArray nested = json.getJSONArray("nests");
        for (int i = 0; nested != null && i < nested.size(); i++) {
            JSONArray nest = nested.getJSONArray(i);
            filter.nests.add(new Object[] {nest.getString(0), fromJson(nest.getJSONObject(1))});
        }
        return filter;
    }

    @Override
    public String toString() {
        return toSerializedString();
    }
}
