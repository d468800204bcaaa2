/* Stand-in for the host platform's DynamicObject: a typed property bag whose type comes from entity metadata. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pkValue) {
        this(type);
        if (type.getPrimaryKey() != null) {
            set(type.getPrimaryKey().getName(), pkValue);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getRawValue(String name) {
        return values.get(name);
    }

    public boolean hasRawValue(String name) {
        return values.containsKey(name);
    }

    public void putRawValue(String name, Object value) {
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        ISimpleProperty pk = type.getPrimaryKey();
        return pk == null ? values.get("id") : pk.getValue(this);
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return p.getValue(this);
        }
        int dot = name == null ? -1 : name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        throw new ORMDesignException("BOS_ORM", String.format("实体 %s 没有属性 %s", type.getName(), name));
    }

    public Object get(int index) {
        return type.getProperties().get(index).getValue(this);
    }

    public Object get(IDataEntityProperty property) {
        return property.getValue(this);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new ORMDesignException("BOS_ORM", String.format("实体 %s 没有属性 %s", type.getName(), name));
        }
        set(p, value);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index), value);
    }

    public void set(IDataEntityProperty property, Object value) {
        ((DynamicProperty) property).setValue(this, value);
        String n = property.getName();
        if (n.endsWith("_id") && type.getProperty(n.substring(0, n.length() - 3)) instanceof DynamicComplexProperty) {
            values.remove(n.substring(0, n.length() - 3));
        }
        state.setDirty(true);
    }

    /** Brings a value to the property's type where it plainly converts; keeps it as it is otherwise. */
    public static Object convert(Object v, Class<?> t, Object old) {
        if (v == null || t == null || t == Object.class || t.isInstance(v)) {
            return v;
        }
        if (ILocaleString.class.isAssignableFrom(t)) {
            if (v instanceof Map) {
                return LocaleString.fromMap((Map<?, ?>) v);
            }
            LocaleString ls = old instanceof LocaleString ? (LocaleString) old : new LocaleString();
            ls.setLocaleValue(v.toString());
            return ls;
        }
        if (t == String.class) {
            return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
        }
        if (t == Long.class || t == long.class) {
            return toLong(v);
        }
        if (t == Integer.class || t == int.class) {
            return (int) toLong(v);
        }
        if (t == Boolean.class || t == boolean.class) {
            return toBoolean(v);
        }
        if (t == BigDecimal.class) {
            return toBigDecimal(v);
        }
        if (t == Date.class && v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return v;
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        return s.indexOf('.') >= 0 ? new BigDecimal(s).longValue() : Long.parseLong(s);
    }

    static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public String getString(String name) {
        return asString(get(name));
    }

    public String getString(IDataEntityProperty property) {
        return asString(get(property));
    }

    private static String asString(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            // a reference reads as the id it was set with, as getLong reads it
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public long getLong(IDataEntityProperty property) {
        return toLong(get(property));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public int getInt(IDataEntityProperty property) {
        return (int) toLong(get(property));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public boolean getBoolean(IDataEntityProperty property) {
        return toBoolean(get(property));
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Number ? new Date(((Number) v).longValue()) : (Date) v;
    }

    public Date getDate(IDataEntityProperty property) {
        return (Date) get(property);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return (DynamicObject) get(property);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return (DynamicObjectCollection) get(property);
    }

    /** The values held, by property name (what JSON serialization writes); references not loaded are left out. */
    @com.fasterxml.jackson.annotation.JsonValue
    public Map<String, Object> toValueMap() {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (values.containsKey(p.getName())) {
                map.put(p.getName(), values.get(p.getName()));
            }
        }
        return map;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
