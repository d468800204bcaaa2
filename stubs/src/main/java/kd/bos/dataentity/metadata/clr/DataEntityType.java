/* Stand-in for the host platform's type of a plain Java bean: its annotated getters are its properties. */
package kd.bos.dataentity.metadata.clr;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DataEntityType implements IDataEntityType {
    private static final Map<Class<?>, DataEntityType> TYPES = new ConcurrentHashMap<>();
    private final Class<?> beanClass;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    private DataEntityType(Class<?> beanClass) {
        this.beanClass = beanClass;
    }

    public static DataEntityType of(Class<?> beanClass) {
        DataEntityType t = TYPES.get(beanClass);
        if (t == null) {
            t = new DataEntityType(beanClass);
            try {
                for (PropertyDescriptor pd : Introspector.getBeanInfo(beanClass).getPropertyDescriptors()) {
                    Method get = pd.getReadMethod();
                    if (get == null) {
                        continue;
                    }
                    String prop = Character.toUpperCase(pd.getName().charAt(0)) + pd.getName().substring(1);
                    SimplePropertyAttribute s = get.getAnnotation(SimplePropertyAttribute.class);
                    CollectionPropertyAttribute c = get.getAnnotation(CollectionPropertyAttribute.class);
                    if (s != null) {
                        t.properties.add(new SimpleProperty(t, s.name().isEmpty() ? prop : s.name(), pd));
                    } else if (c != null) {
                        t.properties.add(new CollectionProperty(t, c.name().isEmpty() ? prop : c.name(), pd));
                    }
                }
            } catch (IntrospectionException e) {
                throw new IllegalArgumentException("cannot read bean " + beanClass.getName(), e);
            }
            TYPES.put(beanClass, t);
        }
        return t;
    }

    public Class<?> getBeanClass() {
        return beanClass;
    }

    @Override
    public String getName() {
        return beanClass.getSimpleName();
    }

    @Override
    public String getAlias() {
        return null;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public IDataEntityType getParent() {
        return null;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return null;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }

    @Override
    public Object createInstance() {
        try {
            return beanClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + beanClass.getName(), e);
        }
    }
}
