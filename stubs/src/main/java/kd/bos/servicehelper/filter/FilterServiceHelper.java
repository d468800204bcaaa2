/* Stand-in for the host platform's filter scheme service: schemes read from bos_filterscheme in H2. */
package kd.bos.servicehelper.filter;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class FilterServiceHelper {
    private FilterServiceHelper() {
    }

    public static FilterScheme getFilterSchemeById(Object schemeId) {
        if (schemeId == null) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("bos_filterscheme", "formid,filter",
                new QFilter[] {new QFilter("id", "=", String.valueOf(schemeId))});
        return row == null ? null : new FilterScheme(row.getString("formid"), row.getString("filter"));
    }

    /** The QFilter of the scheme's condition; null when it has none. */
    public static QFilter getQFilterByFilterScheme(FilterScheme scheme, String formId, Object customParam) {
        if (scheme == null || scheme.getFilter() == null || scheme.getFilter().isEmpty()) {
            return null;
        }
        FilterBuilder builder = new FilterBuilder(null, JSON.parseObject(scheme.getFilter(), FilterCondition.class));
        builder.buildFilter();
        return builder.getQFilter();
    }
}
