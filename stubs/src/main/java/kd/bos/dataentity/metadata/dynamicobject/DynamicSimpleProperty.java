/* Stand-in for the host platform's simple dynamic property (one value in one column). */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    private boolean primaryKey;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType, defaultValue);
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue, boolean primaryKey) {
        super(name, propertyType, defaultValue);
        this.primaryKey = primaryKey;
    }

    @Override
    public int getDbType() {
        Class<?> t = getPropertyType();
        if (t == Long.class || t == long.class) {
            return java.sql.Types.BIGINT;
        }
        if (t == Integer.class || t == int.class) {
            return java.sql.Types.INTEGER;
        }
        if (t == java.math.BigDecimal.class) {
            return java.sql.Types.DECIMAL;
        }
        if (t == java.util.Date.class) {
            return java.sql.Types.TIMESTAMP;
        }
        if (t == Boolean.class || t == boolean.class) {
            return java.sql.Types.CHAR;
        }
        return java.sql.Types.VARCHAR;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }
}
