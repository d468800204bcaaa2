/* Stand-in for the host platform's ORM helpers: the data entity type of a Java bean class. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

public class OrmUtils {
    private OrmUtils() {
    }

    public static IDataEntityType getDataEntityType(Class<?> beanClass) {
        return DataEntityType.of(beanClass);
    }
}
