/*
 * Converts a CollectionSerialize to a JSON array and back. Each array item holds the entity type
 * name under "entity" and a map of property names to values under "values". Collection properties
 * are left out, referenced DynamicObjects shrink to their primary key, and Dates become epoch
 * milliseconds. Reading builds a new DynamicObject for each item from its entity name and sets
 * only the properties that entity has. Locale strings are refilled language by language, and date
 * properties are rebuilt from their numbers.
 */
package kd.bos.workflow.engine.history.serialization;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Writes a {@link CollectionSerialize} as JSON and reads it back: each record as its entity and
 * the values of its simple properties.
 */
public class CollectionBinder {

    private static final String ENTITY = "entity";

    private static final String VALUES = "values";

    /**
     * Each call returns a new serializer; it keeps no state between calls.
     */
    public JsonSerializer getDcJsonSerializer() {
        return new JsonSerializer();
    }

    /** The JSON form of the records; the option argument is not used. */
    public static class JsonSerializer {

        public String serializeToString(Object collection, Object option) {
            JSONArray array = new JSONArray();
            // The argument must be a CollectionSerialize, or the cast throws ClassCastException.
            for (DynamicObject obj : ((CollectionSerialize) collection).getDynamicObjects()) {
                // LinkedHashMap keeps the values in the order the entity type lists its
                // properties.
                Map<String, Object> values = new LinkedHashMap<>();
                for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
                    if (property instanceof ICollectionProperty) {
                        continue;
                    }
                    Object value = obj.get(property.getName());
                    if (value instanceof DynamicObject) {
                        // Only the key of a referenced object is written, not its fields.
                        value = ((DynamicObject) value).getPkValue();
                    } else if (value instanceof Date) {
                        // A Date is stored as milliseconds since the epoch. deserializeFromString
                        // turns the number back into a Date with new Date(long), so 1000 becomes
                        // the instant 1000 ms after the epoch.
                        value = ((Date) value).getTime();
                    }
                    values.put(property.getName(), value);
                }
                JSONObject item = new JSONObject();
                item.put(ENTITY, obj.getDataEntityType().getName());
                item.put(VALUES, values);
                array.add(item);
            }
            return array.toJSONString();
        }

        public Object deserializeFromString(String json, Object option) {
            CollectionSerialize collection = new CollectionSerialize();
            java.util.List<DynamicObject> objects = new java.util.ArrayList<>();
            // Every array element must be a JSON object, or the cast throws.
            for (Object o : JSON.parseArray(json)) {
                JSONObject item = (JSONObject) o;
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(item.getString(ENTITY));
                JSONObject values = item.getJSONObject(VALUES);
                for (String name : values.keySet()) {
                    // Names the entity does not have are skipped, so extra keys in the JSON do
                    // nothing.
                    if (!obj.containsProperty(name)) {
                        continue;
                    }
                    Object value = values.get(name);
                    Object current = obj.get(name);
                    // Each language key of the map is written into the object's existing locale
                    // string. A null text stays null rather than becoming the text "null".
                    if (current instanceof ILocaleString && value instanceof Map) {
                        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                            Object text = entry.getValue();
                            ((ILocaleString) current).setItem(String.valueOf(entry.getKey()),
                                    text == null ? null : String.valueOf(text));
                        }
                    } else if (current instanceof ILocaleString || value instanceof Map) {
                        obj.set(name, value);
                    } else if (current instanceof Date || isDate(obj, name)) {
                        obj.set(name, value == null ? null : new Date(((Number) value).longValue()));
                    } else {
                        obj.set(name, value);
                    }
                }
                objects.add(obj);
            }
            collection.addDynamicObjects(objects);
            return collection;
        }

        private static boolean isDate(DynamicObject obj, String name) {
            // The property type is read from the entity metadata, so the check works even when no
            // value is set.
            IDataEntityProperty property = obj.getDataEntityType().getProperties().get(name);
            return property != null && Date.class.equals(property.getPropertyType());
        }
    }
}
