/*
 * Stand-in for the host platform's permission service: a user's roles (per organisation, org 0 = all) in perm_userrole,
 * the items each role may use in perm_roleperm, both in H2.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.model.perm.req.user.GetUidByPermItemReq;
import kd.bos.servicehelper.QueryServiceHelper;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static Set<String> getRolesByUser(Long userId) {
        Set<String> ret = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "role",
                new QFilter[] {new QFilter("user", "=", userId)})) {
            ret.add(row.getString("role"));
        }
        return ret;
    }

    /** The roles that may use the item on the entity (in the app, when one is named). */
    private static Set<String> rolesWith(String appId, String entityNumber, String permItemId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("permitem", "=", permItemId));
        if (entityNumber != null && !entityNumber.isEmpty()) {
            filters.add(new QFilter("entitynumber", "=", entityNumber));
        }
        if (appId != null && !appId.isEmpty()) {
            filters.add(new QFilter("appid", "=", appId));
        }
        Set<String> ret = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_roleperm", "role", filters.toArray(new QFilter[0]))) {
            ret.add(row.getString("role"));
        }
        return ret;
    }

    public static boolean checkPermission(Long userId, String appId, String entityNumber, String permItemId) {
        Set<String> roles = rolesWith(appId, entityNumber, permItemId);
        for (String role : getRolesByUser(userId)) {
            if (roles.contains(role)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasSpecificPerm(Long userId, String appId, String entityNumber, String permItemId) {
        return checkPermission(userId, appId, entityNumber, permItemId);
    }

    /** The orgs in which the user may use the item; all orgs when a granting role is held for org 0. */
    public static HasPermOrgResult getAllPermOrgs(Long userId, String view, String appId, String entityNumber,
            String permItemId) {
        Set<String> roles = rolesWith(appId, entityNumber, permItemId);
        Set<Long> orgs = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "role,org",
                new QFilter[] {new QFilter("user", "=", userId)})) {
            if (roles.contains(row.getString("role"))) {
                if (row.getLong("org") == 0L) {
                    return new HasPermOrgResult(true, new ArrayList<>());
                }
                orgs.add(row.getLong("org"));
            }
        }
        return new HasPermOrgResult(false, new ArrayList<>(orgs));
    }

    /** The users holding a role that may use any item of the apps (and of the items, when named). */
    public static Set<Long> getUidByPermItem(GetUidByPermItemReq req) {
        List<QFilter> filters = new ArrayList<>();
        if (req.getAppIdSet() != null && !req.getAppIdSet().isEmpty()) {
            filters.add(new QFilter("appid", "in", req.getAppIdSet()));
        }
        if (req.getPermItemIdSet() != null && !req.getPermItemIdSet().isEmpty()) {
            filters.add(new QFilter("permitem", "in", req.getPermItemIdSet()));
        }
        Set<String> roles = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_roleperm", "role", filters.toArray(new QFilter[0]))) {
            roles.add(row.getString("role"));
        }
        Set<Long> ret = new LinkedHashSet<>();
        if (!roles.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "user",
                    new QFilter[] {new QFilter("role", "in", roles)})) {
                ret.add(row.getLong("user"));
            }
        }
        return ret;
    }
}
