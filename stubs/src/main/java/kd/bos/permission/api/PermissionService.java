/* Stand-in for the host platform's permission service. */
package kd.bos.permission.api;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.CheckDimObjParam;

public interface PermissionService {
    /** The items the user may not use; empty when all are allowed. */
    List<CheckDimObjParam> checkPermissionBatch(Long userId, String appId, String entityNumber, String permItemId,
            List<CheckDimObjParam> items, boolean checkDim);

    Map<Object, Boolean> matchDataRule(Long userId, String appId, String entityNumber, String permItemId, QFilter[] filters,
            Map<String, Object> options);

    FieldControlRules getFieldControlRules(Long userId, String appId, String entityNumber);

    boolean notNeedCheckPermForEntityInApp(String appId, String entityNumber);
}
