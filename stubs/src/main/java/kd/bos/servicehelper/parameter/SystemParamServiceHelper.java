/* Stand-in for the host platform's parameter service: parameters read from bos_sysparam in H2 (values kept as JSON text). */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    private static DynamicObject[] rows(String scope, String group, QFilter extra) {
        QFilter f = new QFilter("scope", "=", scope).and(new QFilter("group", "=", group));
        if (extra != null) {
            f.and(extra);
        }
        return QueryServiceHelper.query("bos_sysparam", "key,value,org", new QFilter[] {f}).toArray(new DynamicObject[0]);
    }

    private static Object value(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return JSON.parse(json);
        } catch (RuntimeException e) {
            return json;
        }
    }

    /** The app parameter for the org (else the one set for no org); null when it is not set. */
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        QFilter f = new QFilter("key", "=", key);
        if (param.getViewType() != null) {
            f.and(new QFilter("viewtype", "=", param.getViewType()));
        }
        long orgId = param.getOrgId() == null ? 0L : param.getOrgId();
        String fallback = null;
        for (DynamicObject row : rows("app", param.getAppId(), f)) {
            if (row.getLong("org") == orgId) {
                return value(row.getString("value"));
            }
            if (row.getLong("org") == 0L) {
                fallback = row.getString("value");
            }
        }
        return value(fallback);
    }

    /** key -> text of the custom parameters of the group (only the keys asked for, when given). */
    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        Map<String, String> ret = new HashMap<>();
        for (DynamicObject row : rows("custom", param.getGroupNumber(), null)) {
            String key = row.getString("key");
            if (param.getSearchKeySet() == null || param.getSearchKeySet().contains(key)) {
                ret.put(key, row.getString("value"));
            }
        }
        return ret;
    }

    /** key -> value of the public parameters of the form. */
    public static Map<String, Object> loadPublicParametersFromCache(String formId) {
        Map<String, Object> ret = new HashMap<>();
        for (DynamicObject row : rows("public", formId, null)) {
            ret.put(row.getString("key"), value(row.getString("value")));
        }
        return ret;
    }
}
