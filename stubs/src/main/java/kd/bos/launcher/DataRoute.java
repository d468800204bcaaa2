/* Stand-in for the host platform's forms for its own data: saves and loads a DynamicObject of a named entity. */
package kd.bos.launcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

class DataRoute {

    static final String DATA = "kd.bos.servicehelper.BusinessDataServiceHelper";

    /** Writes the JSON fields (arrays fill entry collections) on the stored object of that id, or a new one; saves and returns it. */
    static Object save(String entity, JSONObject fields) throws Exception {
        if (fields == null) {
            throw new IllegalArgumentException("a JSON object of fields is required");
        }
        Object id = fields.get("id");
        Object obj = id == null ? null : Launcher.call(null, Launcher.need(DATA), "loadSingle", key(id.toString()), entity);
        obj = obj != null ? obj : Launcher.call(null, Launcher.need(DATA), "newDynamicObject", entity);
        fill(obj, fields);
        Object arr = java.lang.reflect.Array.newInstance(obj.getClass(), 1);
        java.lang.reflect.Array.set(arr, 0, obj);
        Launcher.call(null, Launcher.need("kd.bos.servicehelper.operation.SaveServiceHelper"), "save", arr);
        return toMap(obj);
    }

    static void fill(Object obj, Map<String, Object> fields) throws Exception {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            if (e.getValue() instanceof List) {
                Object coll = Launcher.call(obj, null, "getDynamicObjectCollection", e.getKey());
                Launcher.call(coll, null, "clear");
                for (Object row : (List<?>) e.getValue()) {
                    fill(Launcher.call(coll, null, "addNew"), (JSONObject) row);
                }
            } else {
                Launcher.call(obj, null, "set", e.getKey(), e.getValue());
            }
        }
    }

    /** A numeric id as a long; any other id (an entity whose key is text, as bos_entityobject) as it is. */
    static Object key(String id) {
        return id.matches("-?\\d+") ? (Object) Long.valueOf(id) : id;
    }

    static Object load(String entity, String id) throws Exception {
        Object obj = Launcher.call(null, Launcher.need(DATA), "loadSingle", key(id), entity);
        if (obj == null) {
            throw new IllegalArgumentException("no " + entity + " " + id);
        }
        return toMap(obj);
    }

    /** The object's properties by name; a referenced object is shown by its id, an entry collection as a list. */
    static Map<String, Object> toMap(Object obj) throws Exception {
        Map<String, Object> m = new LinkedHashMap<>();
        Object type = Launcher.call(obj, null, "getDynamicObjectType");
        for (Object p : (Collection<?>) Launcher.call(type, null, "getProperties")) {
            String name = (String) Launcher.call(p, null, "getName");
            Object v = Launcher.call(obj, null, "get", name);
            if (v != null && v.getClass().getSimpleName().equals("DynamicObject")) {
                v = Launcher.call(v, null, "getPkValue");
            } else if (v instanceof Collection) {
                List<Object> rows = new ArrayList<>();
                for (Object row : (Collection<?>) v) {
                    rows.add(row != null && row.getClass().getSimpleName().equals("DynamicObject") ? toMap(row) : row);
                }
                v = rows;
            }
            m.put(name, v);
        }
        return m;
    }
}
