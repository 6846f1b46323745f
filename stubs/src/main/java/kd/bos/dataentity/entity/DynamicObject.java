// Stand-in for the host platform: a map-backed data object (bill, entry row, query row).
// A reference field holds the id of the referenced row and resolves to that row of the store when read
// as an object; typed getters convert; dotted names navigate; "x_id" reads and writes the id of reference x.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.store.MemoryStore;

public class DynamicObject {
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(new DynamicObjectType(null, null));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The raw values: references as ids or objects, entries as collections. */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public Object get(String name) {
        if (values.containsKey(name) || type.isRef(name) || type.isEntry(name)) {
            return read(name);
        }
        if (name.endsWith("_id") && type.isRef(name.substring(0, name.length() - 3))) {
            return refId(name.substring(0, name.length() - 3));
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        // An undeclared property reads as null in this stub, while the platform's DynamicObject
        // throws for a property its type lacks.
        return null;
    }

    private Object read(String name) {
        Object value = values.get(name);
        if (type.isEntry(name) && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(type.entryType(name));
            values.put(name, rows);
            return rows;
        }
        if (type.isRef(name) && value != null && !(value instanceof DynamicObject)) {
            if (isEmptyId(value)) {
                return null;
            }
            String entity = type.refEntity(name);
            DynamicObject ref = MemoryStore.get(entity, value);
            if (ref == null) {
                ref = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                ref.values.put("id", value);
            }
            values.put(name, ref);
            return ref;
        }
        return value;
    }

    /** The id held by reference field name, without resolving it. */
    public Object refId(String name) {
        Object value = values.get(name);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private Object scalar(String name) {
        Object value = type.isRef(name) ? refId(name) : get(name);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && type.isRef(name.substring(0, name.length() - 3))) {
            name = name.substring(0, name.length() - 3);
        }
        // Any name is stored here, even one the type does not declare, which the platform rejects.
        values.put(name, value instanceof Integer ? Long.valueOf((Integer) value) : value);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public String getString(String name) {
        Object value = scalar(name);
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(DATE_FORMATS[0]).format((Date) value);
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return toLong(scalar(name));
    }

    public int getInt(String name) {
        return (int) toLong(scalar(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(scalar(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal value = toDecimal(scalar(name));
        return value == null ? BigDecimal.ZERO : value;
    }

    public Date getDate(String name) {
        return toDate(scalar(name));
    }

    public static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0L);
    }

    public static long toLong(Object value) {
        BigDecimal decimal = toDecimal(value);
        return decimal == null ? 0L : decimal.longValue();
    }

    public static BigDecimal toDecimal(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        return new BigDecimal(value.toString().trim());
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        for (String format : DATE_FORMATS) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(format);
                parser.setLenient(false);
                return parser.parse(value.toString().trim());
            } catch (ParseException e) {
                // next format
            }
        }
        throw new IllegalArgumentException("not a date: " + value);
    }

    @Override
    public String toString() {
        return (type.getName() == null ? "" : type.getName()) + values;
    }
}
