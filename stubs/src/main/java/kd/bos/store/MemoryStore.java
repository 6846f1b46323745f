// Stand-in for the host platform: the in-memory store of bills by entity name, used by the service helpers,
// the runner and the tests. Stored bills keep references as ids; readers get copies.
package kd.bos.store;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public final class MemoryStore {
    private static final Map<String, Map<Object, DynamicObject>> DATA = new LinkedHashMap<>();
    private static final Map<String, Map<Object, DynamicObject>> WRITTEN = new LinkedHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1000001L);

    private MemoryStore() {
    }

    public static synchronized void clear() {
        DATA.clear();
        WRITTEN.clear();
    }

    public static void load(String json) {
        load(JSON.parseObject(json));
    }

    /** Loads rows given as entity name -> array of rows (entries as nested arrays, references as ids). */
    public static synchronized void load(JSONObject data) {
        if (data == null) {
            return;
        }
        for (String entity : data.keySet()) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            for (Object row : data.getJSONArray(entity)) {
                DynamicObject bill = fromJson((JSONObject) row, type);
                ids(bill);
                DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(key(bill.getPkValue()), bill);
            }
        }
    }

    private static DynamicObject fromJson(JSONObject row, DynamicObjectType type) {
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<String, Object> field : row.entrySet()) {
            if (type.isEntry(field.getKey()) && field.getValue() instanceof JSONArray) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(field.getKey());
                for (Object entryRow : (JSONArray) field.getValue()) {
                    rows.add(fromJson((JSONObject) entryRow, rows.getDynamicObjectType()));
                }
            } else {
                object.set(field.getKey(), field.getValue());
            }
        }
        return object;
    }

    /** Gives the object and its entry rows ids where they have none; keeps the id counter above every id seen. */
    private static void ids(DynamicObject object) {
        Object id = object.getValues().get("id");
        if (DynamicObject.isEmptyId(id)) {
            object.set("id", NEXT_ID.getAndIncrement());
        } else if (key(id) instanceof Long) {
            NEXT_ID.accumulateAndGet((Long) key(id) + 1, Math::max);
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(MemoryStore::ids);
            }
        }
    }

    public static long newId() {
        return NEXT_ID.getAndIncrement();
    }

    /** Saves copies of the objects (ids given to new bills and entry rows) and records them as written. */
    public static synchronized Object[] save(DynamicObject[] objects) {
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            DynamicObject object = objects[i];
            ids(object);
            String entity = object.getDynamicObjectType().getName();
            DynamicObject stored = copy(object, object.getDynamicObjectType());
            DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(key(object.getPkValue()), stored);
            WRITTEN.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(key(object.getPkValue()), stored);
            ids[i] = object.getPkValue();
        }
        return ids;
    }

    /** A copy of the stored row, or null. */
    public static synchronized DynamicObject get(String entity, Object id) {
        DynamicObject stored = DATA.getOrDefault(entity, new LinkedHashMap<>()).get(key(id));
        return stored == null ? null : copy(stored, EntityMetadataCache.getDataEntityType(entity));
    }

    /** Copies of every row of the entity, in the order they were stored. */
    public static synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        for (DynamicObject stored : DATA.getOrDefault(entity, new LinkedHashMap<>()).values()) {
            rows.add(copy(stored, type));
        }
        return rows;
    }

    /** Rows saved since the last clear or resetWritten, by entity and id. */
    public static synchronized Map<String, Map<Object, DynamicObject>> written() {
        return new LinkedHashMap<>(WRITTEN);
    }

    public static synchronized void resetWritten() {
        WRITTEN.clear();
    }

    private static DynamicObject copy(DynamicObject source, DynamicObjectType type) {
        DynamicObject target = new DynamicObject(type);
        for (Map.Entry<String, Object> field : source.getValues().entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(field.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, rows.getDynamicObjectType()));
                }
                continue;
            }
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            target.getValues().put(field.getKey(), value);
        }
        return target;
    }

    /** Ids compare as longs when they are numbers or digit strings, else as strings. */
    public static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) id);
        }
        return id;
    }
}
