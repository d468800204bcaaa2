/*
 * Stand-in for the host platform's organisation structure service: read from bos_adminorg_structure in H2 (view number
 * "01" is view id 1); without structure rows the administrative view is the parent of each bos_org.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class OrgUnitServiceHelper {
    static final String ADMIN_VIEW = "01";

    private OrgUnitServiceHelper() {
    }

    /** org id -> parent org id (0 for a root) in the view with that number. */
    static Map<Long, Long> parents(String view) {
        long viewId = view == null || view.isEmpty() ? 1L : Long.parseLong(view.trim());
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_adminorg_structure", "org,parent",
                new QFilter[] {new QFilter("view", "=", viewId)})) {
            parents.put(row.getLong("org"), row.getLong("parent"));
        }
        if (parents.isEmpty() && viewId == 1L) {
            for (DynamicObject row : QueryServiceHelper.query("bos_org", "id,parent", new QFilter[0])) {
                parents.put(row.getLong("id"), row.getLong("parent"));
            }
        }
        return parents;
    }

    /** The root of the administrative view: setting "org.root", else the lowest-id org without a parent. */
    public static long getRootOrgId() {
        String configured = System.getProperty("org.root");
        if (configured != null && !configured.isEmpty()) {
            return Long.parseLong(configured);
        }
        long root = 0L;
        for (Map.Entry<Long, Long> e : parents(ADMIN_VIEW).entrySet()) {
            if (e.getValue() == 0L && (root == 0L || e.getKey() < root)) {
                root = e.getKey();
            }
        }
        if (root == 0L) {
            DynamicObject first = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[0]);
            root = first == null ? 0L : first.getLong("id");
        }
        return root;
    }

    /** The direct parent of the org (an empty list for a root). */
    public static List<Long> getSuperiorOrgs(String view, long orgId) {
        List<Long> ret = new ArrayList<>(1);
        Long parent = parents(view).get(orgId);
        if (parent != null && parent != 0L) {
            ret.add(parent);
        }
        return ret;
    }

    private static List<Long> superiors(Map<Long, Long> parents, long orgId) {
        List<Long> ret = new ArrayList<>();
        Long p = parents.get(orgId);
        while (p != null && p != 0L && !ret.contains(p) && p != orgId) {
            ret.add(p);
            p = parents.get(p);
        }
        return ret;
    }

    /** Every superior of the org, the nearest first. */
    public static List<Long> getAllSuperiorOrgs(String view, long orgId) {
        return superiors(parents(view), orgId);
    }

    public static List<Long> getAllSuperiorOrgs(String view, Long orgId) {
        return orgId == null ? new ArrayList<>() : getAllSuperiorOrgs(view, orgId.longValue());
    }

    /** org id -> its superiors, the nearest first. */
    public static Map<Long, List<Long>> getAllSuperiorOrgs(String view, List<Long> orgIds) {
        Map<Long, Long> parents = parents(view);
        Map<Long, List<Long>> ret = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            if (orgId != null) {
                ret.put(orgId, superiors(parents, orgId));
            }
        }
        return ret;
    }

    /** Every org below the given ones, and the given ones too when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(String view, List<Long> orgIds, boolean includeSelf) {
        Map<Long, Long> parents = parents(view);
        Map<Long, List<Long>> children = new HashMap<>();
        for (Map.Entry<Long, Long> e : parents.entrySet()) {
            children.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey());
        }
        Set<Long> ret = new LinkedHashSet<>();
        Set<Long> seen = new HashSet<>();
        List<Long> todo = new ArrayList<>();
        for (Long orgId : orgIds) {
            if (orgId != null && seen.add(orgId)) {
                if (includeSelf) {
                    ret.add(orgId);
                }
                todo.addAll(children.getOrDefault(orgId, new ArrayList<>()));
            }
        }
        while (!todo.isEmpty()) {
            Long org = todo.remove(todo.size() - 1);
            if (seen.add(org)) {
                ret.add(org);
                todo.addAll(children.getOrDefault(org, new ArrayList<>()));
            }
        }
        return new ArrayList<>(ret);
    }
}
