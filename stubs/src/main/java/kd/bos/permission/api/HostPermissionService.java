/* Stand-in for the host platform's permission service: the stand-in keeps no permission, data or field rules, so nothing is withheld. */
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.servicehelper.QueryServiceHelper;

public class HostPermissionService implements PermissionService {
    @Override
    public List<CheckDimObjParam> checkPermissionBatch(Long userId, String appId, String entityNumber, String permItemId,
            List<CheckDimObjParam> items, boolean checkDim) {
        return new ArrayList<>();
    }

    /** Every row the filters find matches (there are no data rules). */
    @Override
    public Map<Object, Boolean> matchDataRule(Long userId, String appId, String entityNumber, String permItemId, QFilter[] filters,
            Map<String, Object> options) {
        Map<Object, Boolean> res = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "id", filters)) {
            res.put(row.get("id"), Boolean.TRUE);
        }
        return res;
    }

    @Override
    public FieldControlRules getFieldControlRules(Long userId, String appId, String entityNumber) {
        return new FieldControlRules();
    }

    /** No check is needed for an entity of the app itself. */
    @Override
    public boolean notNeedCheckPermForEntityInApp(String appId, String entityNumber) {
        return appId != null && appId.equals(EntityMetadataCache.getDataEntityType(entityNumber).getAppId());
    }
}
