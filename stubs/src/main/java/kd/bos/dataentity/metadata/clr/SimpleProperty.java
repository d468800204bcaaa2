/* Stand-in for the host platform's simple property of a Java bean, read and written through its getter and setter. */
package kd.bos.dataentity.metadata.clr;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class SimpleProperty implements ISimpleProperty {
    protected final IDataEntityType parent;
    protected final String name;
    protected final PropertyDescriptor descriptor;

    SimpleProperty(IDataEntityType parent, String name, PropertyDescriptor descriptor) {
        this.parent = parent;
        this.name = name;
        this.descriptor = descriptor;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return null;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public Class<?> getPropertyType() {
        return descriptor.getPropertyType();
    }

    @Override
    public boolean isDbIgnore() {
        return true;
    }

    @Override
    public int getOrdinal() {
        return parent.getProperties().indexOf(this);
    }

    /** The declared default value (as text), or null. */
    public String getDefaultValue() {
        DefaultValueAttribute d = descriptor.getReadMethod().getAnnotation(DefaultValueAttribute.class);
        return d == null ? null : d.value();
    }

    @Override
    public Object getValue(Object entity) {
        try {
            return descriptor.getReadMethod().invoke(entity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot read " + name, e);
        }
    }

    @Override
    public void setValue(Object entity, Object value) {
        Method set = descriptor.getWriteMethod();
        if (set == null) {
            return;
        }
        Class<?> t = descriptor.getPropertyType();
        Object v = value;
        if (value instanceof String && t != String.class) {
            String s = (String) value;
            if (t == int.class || t == Integer.class) {
                v = s.isEmpty() ? 0 : Integer.valueOf(s);
            } else if (t == boolean.class || t == Boolean.class) {
                v = Boolean.valueOf(s);
            } else if (t.isEnum()) {
                v = Enum.valueOf(t.asSubclass(Enum.class), s);
            } else {
                v = DynamicObject.convert(s, t, null);
            }
        }
        try {
            set.invoke(entity, v);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot set " + name, e);
        }
    }

    @Override
    public int getDbType() {
        return java.sql.Types.OTHER;
    }
}
