/* Stand-in for the host platform's hook that supplies the values of filter rows. */
package kd.bos.entity.filter;

import java.util.List;

public interface IFilterValueSetter {
    List<Object> getFieldValue(SimpleFilterRow row);

    List<Object> getBaseDataFieldIds(SimpleFilterRow row);
}
