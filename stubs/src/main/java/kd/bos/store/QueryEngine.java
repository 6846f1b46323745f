// Stand-in for the host platform: evaluates field paths and filters on the bills of the in-memory store.
// A bill is flattened into one row combination per row of the deepest entries that the paths name
// (a left join: a bill with no such rows still gives one combination).
package kd.bos.store;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class QueryEngine {
    private QueryEngine() {
    }

    /** Copies of the bills for which any row combination matches every filter. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject bill : MemoryStore.rows(entity)) {
            if (!matches(bill, new ArrayList<>(), filters).isEmpty()) {
                bills.add(bill);
            }
        }
        return bills;
    }

    /** One flat row per matching row combination, keyed by alias, else by the path as written. */
    public static DynamicObjectCollection query(String entity, String selects, QFilter[] filters, String orderBy) {
        List<String[]> fields = new ArrayList<>();
        for (String select : selects.split(",")) {
            String[] parts = select.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                fields.add(new String[] {parts[0], parts.length > 1 ? parts[1] : parts[0]});
            }
        }
        List<String[]> orders = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String order : orderBy.split(",")) {
                orders.add(order.trim().split("\\s+"));
            }
        }
        List<String> paths = new ArrayList<>();
        fields.forEach(field -> paths.add(field[0]));
        orders.forEach(order -> paths.add(order[0]));
        List<Object[]> sorted = new ArrayList<>();
        for (DynamicObject bill : MemoryStore.rows(entity)) {
            for (Map<String, DynamicObject> combination : matches(bill, paths, filters)) {
                DynamicObject row = new DynamicObject();
                for (String[] field : fields) {
                    row.getValues().put(field[1], resolve(combination, bill.getDynamicObjectType(), field[0]));
                }
                Object[] keys = new Object[orders.size() + 1];
                for (int i = 0; i < orders.size(); i++) {
                    keys[i] = resolve(combination, bill.getDynamicObjectType(), orders.get(i)[0]);
                }
                keys[orders.size()] = row;
                sorted.add(keys);
            }
        }
        for (int i = orders.size() - 1; i >= 0; i--) {
            int index = i;
            Comparator<Object[]> comparator = (a, b) -> QFilter.order(a[index], b[index]);
            sorted.sort(orders.get(i).length > 1 && "desc".equalsIgnoreCase(orders.get(i)[1]) ? comparator.reversed() : comparator);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        sorted.forEach(keys -> rows.add((DynamicObject) keys[keys.length - 1]));
        return rows;
    }

    private static List<Map<String, DynamicObject>> matches(DynamicObject bill, List<String> paths, QFilter[] filters) {
        List<String> all = new ArrayList<>(paths);
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                filter.collectProperties(all);
            }
        }
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        for (Map<String, DynamicObject> combination : combinations(bill, all)) {
            boolean match = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                if (filter != null && !filter.test(path -> resolve(combination, bill.getDynamicObjectType(), path))) {
                    match = false;
                    break;
                }
            }
            if (match) {
                result.add(combination);
            }
        }
        return result;
    }

    private static List<Map<String, DynamicObject>> combinations(DynamicObject bill, List<String> paths) {
        Set<String> entries = new LinkedHashSet<>();
        for (String path : paths) {
            walk(bill.getDynamicObjectType(), path, entries);
        }
        List<String> ordered = new ArrayList<>(entries);
        ordered.sort(Comparator.comparingInt(key -> key.split("\\.").length));
        List<Map<String, DynamicObject>> combinations = new ArrayList<>();
        Map<String, DynamicObject> first = new HashMap<>();
        first.put("", bill);
        combinations.add(first);
        for (String key : ordered) {
            int dot = key.lastIndexOf('.');
            String parentKey = dot < 0 ? "" : key.substring(0, dot);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> combination : combinations) {
                DynamicObject parent = combination.get(parentKey);
                DynamicObjectCollection rows = parent == null ? null : parent.getDynamicObjectCollection(key.substring(dot + 1));
                if (rows == null || rows.isEmpty()) {
                    combination.put(key, null);
                    next.add(combination);
                    continue;
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> copy = new HashMap<>(combination);
                    copy.put(key, row);
                    next.add(copy);
                }
            }
            combinations = next;
        }
        return combinations;
    }

    /** Adds the entry keys (and their parents) that the path passes through before any reference. */
    private static void walk(DynamicObjectType type, String path, Set<String> entries) {
        String key = "";
        for (String segment : path.trim().split("\\.")) {
            String relative = entryPath(type, segment);
            if (relative == null) {
                return;
            }
            for (String part : relative.split("\\.")) {
                key = key.isEmpty() ? part : key + "." + part;
                type = type.entryType(part);
                entries.add(key);
            }
        }
    }

    private static String entryPath(DynamicObjectType type, String segment) {
        if (type.isEntry(segment)) {
            return segment;
        }
        return type.getProperty(segment) == null ? type.findEntryPath(segment) : null;
    }

    /** The value of a path on a row combination: a reference gives its id, an entry its row id. */
    public static Object resolve(Map<String, DynamicObject> combination, DynamicObjectType rootType, String path) {
        String[] segments = path.trim().split("\\.");
        DynamicObject current = combination.get("");
        DynamicObjectType type = rootType;
        String key = "";
        boolean inBill = true;
        for (int i = 0; i < segments.length; i++) {
            if (current == null) {
                return null;
            }
            String segment = segments[i];
            boolean last = i == segments.length - 1;
            String relative = inBill ? entryPath(type, segment) : null;
            if (relative != null) {
                for (String part : relative.split("\\.")) {
                    key = key.isEmpty() ? part : key + "." + part;
                    type = type.entryType(part);
                }
                current = combination.get(key);
                if (last) {
                    return current == null ? null : current.getPkValue();
                }
                continue;
            }
            if (current.getDynamicObjectType().isRef(segment)) {
                if (last) {
                    return plain(current.refId(segment));
                }
                current = current.getDynamicObject(segment);
                type = current == null ? null : current.getDynamicObjectType();
                inBill = false;
                continue;
            }
            StringBuilder rest = new StringBuilder(segment);
            for (int j = i + 1; j < segments.length; j++) {
                rest.append('.').append(segments[j]);
            }
            return plain(current.get(rest.toString()));
        }
        return null;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }
}
