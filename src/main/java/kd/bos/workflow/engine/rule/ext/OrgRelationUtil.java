package kd.bos.workflow.engine.rule.ext;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织关系工具: the workflow roles of a user and the superior organisations of an organisation.
 */
public class OrgRelationUtil {

    private OrgRelationUtil() {
    }

    /**
     * The ids of the enabled workflow roles (wf_role) that name the user in an entry, joined by
     * commas; "" when there is none.
     */
    public static String getWfRoleIdByUid(Long userId) {
        if (userId == null) {
            return "";
        }
        Set<String> roleIds = new LinkedHashSet<>();
        QFilter[] filters = { new QFilter("enable", "=", "1"), new QFilter("roleentry.user", "=", userId) };
        for (DynamicObject role : QueryServiceHelper.query("wf_role", "id", filters)) {
            roleIds.add(String.valueOf(role.getLong("id")));
        }
        return String.join(",", roleIds);
    }

    /** The organisation and all its superiors in the view (e.g. "01"), as id strings. */
    public static Set<String> getBSOrgIdsByOrgId(Long orgId, String orgViewType) {
        Set<String> orgIds = new LinkedHashSet<>();
        if (orgId == null) {
            return orgIds;
        }
        orgIds.add(orgId.toString());
        List<Long> superiors = OrgUnitServiceHelper.getAllSuperiorOrgs(orgViewType, orgId);
        for (Long superior : superiors) {
            if (superior != null) {
                orgIds.add(superior.toString());
            }
        }
        return orgIds;
    }
}
