// The runner: does the host's part for one run file. It loads the file's data into the stand-in store, runs its
// SQL, creates the service by class name, calls the method with the converted arguments, waits for the
// background pool and prints JSON: the return value, the rows written to the store during the call, the
// "after" selects. A service the host creates with arguments gets them from "init". Errors print their
// message and exit non-zero.
package kd.bos.runner;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.orm.query.QFilter;
import kd.bos.store.MemoryStore;
import kd.scm.common.thread.ThreadPoolServiceFactory;

public class Runner {
    public static void main(String[] args) throws Exception {
        JSONObject run = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8),
                Feature.OrderedField);
        try {
            System.out.println(JSON.toJSONString(run(run), SerializerFeature.PrettyFormat,
                    SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat,
                    SerializerFeature.DisableCircularReferenceDetect));
        } catch (Throwable e) {
            while (e instanceof InvocationTargetException || (e.getCause() != null && e.getMessage() == null)) {
                e = e.getCause();
            }
            System.out.println("error: " + e.getMessage());
            System.exit(1);
        }
    }

    public static Map<String, Object> run(JSONObject run) throws Exception {
        MemoryStore.load(run.getJSONObject("data"));
        DBRoute route = new DBRoute("srm");
        for (Object sql : run.getJSONArray("sql") == null ? new JSONArray() : run.getJSONArray("sql")) {
            DB.execute(route, sql.toString(), null);
        }
        MemoryStore.resetWritten();
        JSONArray init = run.getJSONArray("init");
        Object service = init == null ? TypesContainer.createInstance(run.getString("service")) : create(run.getString("service"), init);
        JSONArray args = run.getJSONArray("args") == null ? new JSONArray() : run.getJSONArray("args");
        Method method = method(service.getClass(), run.getString("method"), args);
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = i == 0 && service instanceof BaseECService
                    ? JSON.parseObject(args.getString(0), CommonParam.class, Feature.OrderedField)
                    : convert(args.get(i), method.getGenericParameterTypes()[i]);
        }
        Object result = method.invoke(service, values);
        ThreadPoolServiceFactory.awaitAll();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("result", plain(result));
        Map<String, Object> written = new LinkedHashMap<>();
        MemoryStore.written().forEach((entity, rows) -> written.put(entity, plain(rows.values())));
        out.put("written", written);
        List<Object> after = new ArrayList<>();
        for (Object sql : run.getJSONArray("after") == null ? new JSONArray() : run.getJSONArray("after")) {
            try (DataSet rows = DB.queryDataSet("runner", route, sql.toString(), null)) {
                List<Object> list = new ArrayList<>();
                for (Row row : rows) {
                    list.add(row);
                }
                after.add(plain(list));
            }
        }
        out.put("after", after);
        return out;
    }

    /** The method of that name and argument count; among overloads, the one whose String parameters take the String arguments. */
    private static Method method(Class<?> type, String name, JSONArray args) {
        Method found = null;
        int foundScore = -1;
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.size() && !method.isBridge()) {
                    int score = 0;
                    for (int i = 0; i < args.size(); i++) {
                        score += (args.get(i) instanceof String) == (method.getParameterTypes()[i] == String.class) ? 1 : 0;
                    }
                    if (score > foundScore) {
                        found = method;
                        foundScore = score;
                    }
                }
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("no method " + name + " with " + args.size() + " arguments on " + type.getName());
        }
        found.setAccessible(true);
        return found;
    }

    /** A service whose host passes constructor arguments ("init"). */
    private static Object create(String className, JSONArray init) throws ReflectiveOperationException {
        for (Constructor<?> constructor : Class.forName(className).getConstructors()) {
            if (constructor.getParameterCount() == init.size()) {
                Object[] values = new Object[init.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(init.get(i), constructor.getGenericParameterTypes()[i]);
                }
                return constructor.newInstance(values);
            }
        }
        throw new IllegalArgumentException("no constructor with " + init.size() + " arguments on " + className);
    }

    private static Object convert(Object arg, Type type) {
        Type element = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0]
                : (type instanceof Class && ((Class<?>) type).isArray() ? ((Class<?>) type).getComponentType() : null);
        if (type == DynamicObject.class) {
            JSONObject ref = (JSONObject) arg;
            return MemoryStore.get(ref.getString("entity"), ref.get("id"));
        }
        if (element == DynamicObject.class || type == DynamicObjectCollection.class) {
            List<DynamicObject> objects = type == DynamicObjectCollection.class ? new DynamicObjectCollection() : new ArrayList<>();
            ((JSONArray) arg).forEach(ref -> objects.add((DynamicObject) convert(ref, DynamicObject.class)));
            return type == DynamicObject[].class ? objects.toArray(new DynamicObject[0]) : objects;
        }
        return JSON.parseObject(JSON.toJSONString(arg), type, Feature.OrderedField);
    }

    /** Data objects, rows and builders as plain maps, lists and strings for printing. */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return plain(((DynamicObject) value).getValues());
        }
        if (value instanceof Row) {
            return plain(((Row) value).getValues());
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), plain(v)));
            return map;
        }
        if (value instanceof Collection || value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object item : value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value)) {
                list.add(plain(item));
            }
            return list;
        }
        if (value instanceof QFilter) {
            return JSON.parseObject(value.toString(), Feature.OrderedField);
        }
        if (value instanceof CharSequence && !(value instanceof String)) {
            return value.toString();
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }
}
