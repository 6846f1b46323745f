// Stand-in for the host platform: one row of a DataSet; column lookup ignores case.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Row(Map<String, Object> values) {
        this.values.putAll(values);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String column) {
        if (values.containsKey(column)) {
            return values.get(column);
        }
        for (Map.Entry<String, Object> value : values.entrySet()) {
            if (value.getKey().equalsIgnoreCase(column)) {
                return value.getValue();
            }
        }
        return null;
    }

    public String getString(String column) {
        Object value = get(column);
        return value == null ? null : value.toString();
    }

    public Long getLong(String column) {
        return get(column) == null ? null : DynamicObject.toLong(get(column));
    }

    public BigDecimal getBigDecimal(String column) {
        return DynamicObject.toDecimal(get(column));
    }

    public Date getDate(String column) {
        return DynamicObject.toDate(get(column));
    }
}
