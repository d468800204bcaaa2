/*
 * Stores one variable in a wf_variableinstance record, with typeName saying which column holds the
 * value. setValue first clears every value column, then writes by Java type: text for strings,
 * longValue for whole numbers, booleans and dates, doubleValue for floating and decimal numbers,
 * and JSON text plus the class name for anything else. getValue reverses this by switching on
 * typeName. A DynamicObject goes to no column; it is kept in a transient field under the null
 * type, so only this same object returns it.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.math.BigDecimal;
import java.util.Date;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.variable.ValueFields;

/**
 * Keeps a variable in the wrapped wf_variableinstance record. Strings, numbers, booleans and
 * dates go to their own columns; other values are kept as JSON with their class in textValue2.
 */
public class VariableInstanceEntityImpl extends AbstractEntity implements VariableInstanceEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Type names that setValue writes to typeName and getValue switches on; a null typeName is
     * read like NULL.
     */
    static final String NULL = "null";
    static final String STRING = "string";
    static final String LONG = "long";
    static final String INTEGER = "integer";
    static final String DOUBLE = "double";
    static final String BOOLEAN = "boolean";
    static final String DATE = "date";
    static final String LOCALESTRING = "localestring";
    static final String JSONTYPE = "json";

    /** A value that cannot be stored, such as a loaded bill, kept for the command only. */
    protected transient Object transientValue;

    public VariableInstanceEntityImpl() {
    }

    public VariableInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_variableinstance";
    }

    @Override
    public String getName() {
        return dynamicObject.getString("name");
    }

    @Override
    public String getName_2() {
        return getName();
    }

    @Override
    public void setName(String name) {
        dynamicObject.set("name", name);
    }

    @Override
    public String getTypeName() {
        return dynamicObject.getString("typeName");
    }

    @Override
    public void setTypeName(String typeName) {
        dynamicObject.set("typeName", typeName);
    }

    @Override
    public String getTextValue() {
        return dynamicObject.getString("textValue");
    }

    @Override
    public void setTextValue(String textValue) {
        dynamicObject.set("textValue", textValue);
    }

    @Override
    public Object getValue() {
        String type = getTypeName();
        // A record with no type or the null type yields transientValue, which setValue fills only
        // for a DynamicObject.
        if (type == null || NULL.equals(type)) {
            return transientValue;
        }
        switch (type) {
            case STRING:
                return getTextValue();
            case LONG:
                return dynamicObject.getLong("longValue");
            case INTEGER:
                // Integer and Short share longValue and come back as Integer, e.g. a Short 7 is
                // stored as 7 and read back as Integer 7.
                return (int) dynamicObject.getLong("longValue");
            case BOOLEAN:
                // True is stored as 1 and false as 0; any value other than 1 reads as false.
                return dynamicObject.getLong("longValue") == 1L;
            case DATE:
                return new Date(dynamicObject.getLong("longValue"));
            case DOUBLE:
                // Float and BigDecimal are stored here too, so all three come back as Double; an
                // empty column gives null.
                BigDecimal d = dynamicObject.getBigDecimal("doubleValue");
                return d == null ? null : d.doubleValue();
            case LOCALESTRING:
                return LocaleString.fromMap(JSON.parseObject(getTextValue()));
            default:
                return parseJson();
        }
    }

    private Object parseJson() {
        String className = dynamicObject.getString("textValue2");
        try {
            // textValue2 holds the class name that setValue wrote; if that class cannot be found,
            // the text is parsed with no target type instead.
            return JSON.parseObject(getTextValue(), Class.forName(className));
        } catch (ClassNotFoundException e) {
            return JSON.parse(getTextValue());
        }
    }

    @Override
    public void setValue(Object value) {
        // Every column is reset before writing so a change of type leaves no stale value, e.g. a
        // string later set to a long leaves textValue null.
        transientValue = null;
        dynamicObject.set("textValue", null);
        dynamicObject.set("textValue2", null);
        dynamicObject.set("longValue", 0L);
        dynamicObject.set("doubleValue", null);
        if (value == null) {
            setTypeName(NULL);
        } else if (value instanceof String) {
            setTypeName(STRING);
            setTextValue((String) value);
        } else if (value instanceof Long) {
            setTypeName(LONG);
            dynamicObject.set("longValue", value);
        } else if (value instanceof Integer || value instanceof Short) {
            setTypeName(INTEGER);
            dynamicObject.set("longValue", ((Number) value).longValue());
        } else if (value instanceof Boolean) {
            setTypeName(BOOLEAN);
            dynamicObject.set("longValue", (Boolean) value ? 1L : 0L);
        } else if (value instanceof Date) {
            setTypeName(DATE);
            dynamicObject.set("longValue", ((Date) value).getTime());
        } else if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            setTypeName(DOUBLE);
            // The value's string form is used so the stored decimal matches the printed number:
            // 0.1f becomes 0.1, not the binary expansion of the float.
            dynamicObject.set("doubleValue", new BigDecimal(value.toString()));
        } else if (value instanceof ILocaleString) {
            setTypeName(LOCALESTRING);
            setTextValue(JSON.toJSONString(value));
        } else if (value instanceof DynamicObject) {
            // Held only in the transient field under the null type, so nothing of it is written to
            // the record.
            setTypeName(NULL);
            transientValue = value;
        } else {
            setTypeName(JSONTYPE);
            setTextValue(JSON.toJSONString(value));
            dynamicObject.set("textValue2", value.getClass().getName());
        }
    }

    @Override
    public Long getExecutionId() {
        return normalizeId(dynamicObject.getLong("executionId"));
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionId", executionId);
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskId"));
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskId", taskId);
    }

    @Override
    public ValueFields toValueFields() {
        // Builds the plain form from the name, process instance id, task id and the value decoded
        // by getValue; the execution id is not copied.
        ValueFields fields = new ValueFields();
        fields.setName_2(getName());
        fields.setProcessInstanceId(getProcessInstanceId());
        fields.setTaskId(getTaskId());
        fields.setValue(getValue());
        return fields;
    }
}
