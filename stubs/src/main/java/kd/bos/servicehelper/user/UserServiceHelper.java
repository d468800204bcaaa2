/* Stand-in for the host platform's user service: users, their jobs and contacts read from bos_user, bos_userposition, bos_usercontact and bos_bizpartneruser in H2. */
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PersonQueryParam;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public final class UserServiceHelper {
    private static final String USER = "bos_user";
    private static final String POSITION = "bos_userposition";
    private static final String POSITION_FIELDS = "id,user,org,post,position,ispartjob,isincharge,superior";

    private UserServiceHelper() {
    }

    /** The id of a reference value, whether it is the referenced object or its id. */
    static long idOf(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    private static String text(Object v) {
        return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v == null ? null : v.toString();
    }

    private static DynamicObject[] users(List<Long> userIds, String fields) {
        return BusinessDataServiceHelper.load(USER, fields, new QFilter[] {new QFilter("id", "in", userIds)});
    }

    private static DynamicObject[] jobs(QFilter filter) {
        return BusinessDataServiceHelper.load(POSITION, POSITION_FIELDS, new QFilter[] {filter});
    }

    private static DynamicObject mainJob(long userId) {
        for (DynamicObject job : jobs(new QFilter("user", "=", userId))) {
            if (!job.getBoolean("ispartjob")) {
                return job;
            }
        }
        return null;
    }

    private static Map<String, Object> info(DynamicObject user) {
        Map<String, Object> m = new HashMap<>();
        m.put("id", user.getLong("id"));
        m.put("number", user.getString("number"));
        m.put("name", text(user.get("name")));
        m.put("enable", user.getBoolean("enable"));
        return m;
    }

    /** id, number, name (current language) and enable of each user found. */
    public static List<Map<String, Object>> getUserInfoByID(List<Long> userIds) {
        List<Map<String, Object>> ret = new ArrayList<>();
        if (userIds != null && !userIds.isEmpty()) {
            for (DynamicObject user : users(userIds, "id,number,name,enable")) {
                ret.add(info(user));
            }
        }
        return ret;
    }

    /** The user's info; an empty map for an unknown user. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        List<Map<String, Object>> list = getUserInfoByID(Arrays.asList(userId));
        return list.isEmpty() ? new HashMap<>() : list.get(0);
    }

    public static Map<Long, Boolean> isUserEnable(List<Long> userIds) {
        Map<Long, Boolean> ret = new HashMap<>();
        if (userIds != null && !userIds.isEmpty()) {
            for (DynamicObject user : users(userIds, "id,enable")) {
                ret.put(user.getLong("id"), user.getBoolean("enable"));
            }
        }
        return ret;
    }

    /** The user type of each user: 100 internal, 200 external, 300 partner. */
    public static Map<Long, Integer> getUserBaseTypeByIds(List<Long> userIds) {
        Map<Long, Integer> ret = new HashMap<>();
        if (userIds != null && !userIds.isEmpty()) {
            for (DynamicObject user : users(userIds, "id,usertype")) {
                ret.put(user.getLong("id"), user.getInt("usertype"));
            }
        }
        return ret;
    }

    /** The org of the user's main (not part-time) job; 0 when there is none. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject job = mainJob(userId);
        return job == null ? 0L : idOf(job.get("org"));
    }

    /** One map user id -> main org id for each user that has a main job. */
    public static List<Map<Long, Long>> getUserMainOrgId(List<Long> userIds) {
        List<Map<Long, Long>> ret = new ArrayList<>();
        if (userIds == null || userIds.isEmpty()) {
            return ret;
        }
        Set<Long> done = new HashSet<>();
        for (DynamicObject job : jobs(new QFilter("user", "in", userIds))) {
            long userId = idOf(job.get("user"));
            if (!job.getBoolean("ispartjob") && done.add(userId)) {
                Map<Long, Long> m = new HashMap<>(1);
                m.put(userId, idOf(job.get("org")));
                ret.add(m);
            }
        }
        return ret;
    }

    /** The position text of the user's main job. */
    public static String getUserMainJob(Long userId) {
        DynamicObject job = userId == null ? null : mainJob(userId);
        return job == null ? null : text(job.get("position"));
    }

    public static Map<Long, String> getUserMainJob(List<Long> userIds) {
        Map<Long, String> ret = new HashMap<>();
        if (userIds != null && !userIds.isEmpty()) {
            for (DynamicObject job : jobs(new QFilter("user", "in", userIds))) {
                if (!job.getBoolean("ispartjob")) {
                    ret.putIfAbsent(idOf(job.get("user")), text(job.get("position")));
                }
            }
        }
        return ret;
    }

    private static Map<String, Object> entry(DynamicObject job, Set<String> fields) {
        Map<String, Object> e = new HashMap<>();
        String[][] keys = {{"dpt", "org"}, {"post", "post"}, {"position", "position"}, {"ispartjob", "ispartjob"},
            {"isincharge", "isincharge"}, {"superior", "superior"}};
        for (String[] k : keys) {
            if (fields == null || fields.contains(k[0])) {
                e.put(k[0], job.get(k[1]));
            }
        }
        return e;
    }

    private static List<Map<String, Object>> withJobs(List<Long> userIds, Set<String> entryFields) {
        Map<Long, Map<String, Object>> byUser = new LinkedHashMap<>();
        if (userIds == null || userIds.isEmpty()) {
            return new ArrayList<>();
        }
        for (DynamicObject user : users(userIds, "id,number,name")) {
            Map<String, Object> m = info(user);
            byUser.put(user.getLong("id"), m);
        }
        for (DynamicObject job : jobs(new QFilter("user", "in", userIds))) {
            Map<String, Object> m = byUser.get(idOf(job.get("user")));
            if (m != null) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> entries = (List<Map<String, Object>>) m.computeIfAbsent("entryentity",
                        k -> new ArrayList<Map<String, Object>>());
                entries.add(entry(job, entryFields));
            }
        }
        return new ArrayList<>(byUser.values());
    }

    /**
     * Each user with "entryentity": its jobs, each with dpt (the org), post, position (text),
     * ispartjob, isincharge and superior; no "entryentity" for a user without jobs.
     */
    public static List<Map<String, Object>> getPosition(List<Long> userIds) {
        return withJobs(userIds, null);
    }

    /** Like getPosition, with only the named job fields. */
    public static List<Map<String, Object>> get(List<Long> userIds, List<String> userFields, String[] entryFields) {
        // In this stub userFields is ignored, so each user map always holds id, number, name and
        // enable from info; the platform returns the user fields that are asked for.
        return withJobs(userIds, entryFields == null ? null : new HashSet<>(Arrays.asList(entryFields)));
    }

    /** post id -> the users holding it. */
    public static Map<Long, Set<DynamicObject>> getPeopleUnderPosition(Set<Long> postIds) {
        Map<Long, Set<DynamicObject>> ret = new HashMap<>();
        if (postIds == null || postIds.isEmpty()) {
            return ret;
        }
        Map<Long, Set<Long>> usersByPost = new HashMap<>();
        Set<Long> all = new HashSet<>();
        for (DynamicObject job : jobs(new QFilter("post", "in", postIds))) {
            long userId = idOf(job.get("user"));
            usersByPost.computeIfAbsent(idOf(job.get("post")), k -> new LinkedHashSet<>()).add(userId);
            all.add(userId);
        }
        Map<Long, DynamicObject> users = new HashMap<>();
        if (!all.isEmpty()) {
            for (DynamicObject user : users(new ArrayList<>(all), "id,number,name")) {
                users.put(user.getLong("id"), user);
            }
        }
        for (Map.Entry<Long, Set<Long>> e : usersByPost.entrySet()) {
            Set<DynamicObject> set = new LinkedHashSet<>();
            for (Long userId : e.getValue()) {
                if (users.containsKey(userId)) {
                    set.add(users.get(userId));
                }
            }
            ret.put(e.getKey(), set);
        }
        return ret;
    }

    /** The users in charge of the org. */
    public static List<Long> getManagersOfOrg(long orgId) {
        Set<Long> ret = new LinkedHashSet<>();
        for (DynamicObject job : jobs(new QFilter("org", "=", orgId))) {
            if (job.getBoolean("isincharge")) {
                ret.add(idOf(job.get("user")));
            }
        }
        return new ArrayList<>(ret);
    }

    /** The superiors named on the user's main job. */
    public static List<Long> getUsersBySuperior(Long userId) {
        List<Long> ret = new ArrayList<>();
        DynamicObject job = userId == null ? null : mainJob(userId);
        long superior = job == null ? 0L : idOf(job.get("superior"));
        if (superior != 0L) {
            ret.add(superior);
        }
        return ret;
    }

    /** True when the user has a job in the org or in an org below it. */
    public static boolean isUserBelongTo(Long userId, Long orgId) {
        if (userId == null || orgId == null) {
            return false;
        }
        List<Long> orgs = OrgUnitServiceHelper.getAllSubordinateOrgs("01", Arrays.asList(orgId), true);
        for (DynamicObject job : jobs(new QFilter("user", "=", userId))) {
            if (orgs.contains(idOf(job.get("org")))) {
                return true;
            }
        }
        return false;
    }

    public static List<Long> getBizPartnerByUserId(long userId) {
        List<Long> ret = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_bizpartneruser", "bizpartner",
                new QFilter[] {new QFilter("user", "=", userId)})) {
            ret.add(row.getLong("bizpartner"));
        }
        return ret;
    }

    /** user id -> "phone"/"email" -> every phone or email of the user (main one first). */
    public static Map<Long, Map<String, List<String>>> getUserContact(List<Long> userIds) {
        Map<Long, Map<String, List<String>>> ret = new HashMap<>();
        if (userIds == null || userIds.isEmpty()) {
            return ret;
        }
        for (DynamicObject user : QueryServiceHelper.query(USER, "id,phone,email",
                new QFilter[] {new QFilter("id", "in", userIds)})) {
            add(ret, user.getLong("id"), "phone", user.getString("phone"));
            add(ret, user.getLong("id"), "email", user.getString("email"));
        }
        for (DynamicObject c : QueryServiceHelper.query("bos_usercontact", "user,type,value",
                new QFilter[] {new QFilter("user", "in", userIds)})) {
            add(ret, c.getLong("user"), c.getString("type"), c.getString("value"));
        }
        return ret;
    }

    private static Set<Long> usersOf(List<Long> orgIds) {
        Set<Long> ret = new LinkedHashSet<>();
        if (!orgIds.isEmpty()) {
            for (DynamicObject job : jobs(new QFilter("org", "in", orgIds))) {
                ret.add(idOf(job.get("user")));
            }
        }
        return ret;
    }

    private static Set<Long> subordinates(Set<Long> superiors) {
        Set<Long> ret = new LinkedHashSet<>();
        if (!superiors.isEmpty()) {
            for (DynamicObject job : jobs(new QFilter("superior", "in", superiors))) {
                ret.add(idOf(job.get("user")));
            }
        }
        return ret;
    }

    /**
     * The users in the relation the query type names, seen from the user in the org (the user's main org when
     * none is given): managers of the org (of its parent when the user manages it and querySuperior is set), of
     * the parent or grandparent org, everyone of the org (with the orgs below it), the user's peers, or the users
     * whose superior is the user (directly or one level further).
     */
    public static List<Long> getPerson(PersonQueryParam param) {
        long userId = param.getUserId() == null ? 0L : param.getUserId();
        long orgId = param.getOrgId() == null || param.getOrgId() == 0L ? getUserMainOrgId(userId) : param.getOrgId();
        PersonQueryType type = param.getQueryType();
        Set<Long> ret = new LinkedHashSet<>();
        if (type == null || orgId == 0L && type.getValue() <= PersonQueryType.ALL_OF_EQUATIVE.getValue()) {
            param.setErrorMsg(type == null ? "no query type" : "no organisation");
            return new ArrayList<>();
        }
        List<Long> superiors = OrgUnitServiceHelper.getAllSuperiorOrgs("01", orgId);
        switch (type) {
            case MANAGER_OF_ORG:
                ret.addAll(getManagersOfOrg(orgId));
                if (param.isQuerySuperior() && ret.contains(userId) && !superiors.isEmpty()) {
                    ret = new LinkedHashSet<>(getManagersOfOrg(superiors.get(0)));
                }
                break;
            case MANAGER_OF_SUPERIOR:
                if (!superiors.isEmpty()) {
                    ret.addAll(getManagersOfOrg(superiors.get(0)));
                }
                break;
            case MANAGER_OF_INDIRECT_SUPERIOR:
                if (superiors.size() > 1) {
                    ret.addAll(getManagersOfOrg(superiors.get(1)));
                }
                break;
            case ALL_OF_ORG:
                ret.addAll(usersOf(Arrays.asList(orgId)));
                break;
            case ALL_OF_ORG_INCLUDE_SUB:
                ret.addAll(usersOf(OrgUnitServiceHelper.getAllSubordinateOrgs("01", Arrays.asList(orgId), true)));
                break;
            case ALL_OF_EQUATIVE:
                ret.addAll(usersOf(Arrays.asList(orgId)));
                ret.remove(userId);
                break;
            case ALL_OF_SUBORDINATE:
                ret.addAll(subordinates(new HashSet<>(Arrays.asList(userId))));
                break;
            default:
                ret.addAll(subordinates(subordinates(new HashSet<>(Arrays.asList(userId)))));
                break;
        }
        ret.removeAll(param.getBreakUserIds());
        if (ret.isEmpty()) {
            param.setErrorMsg("no user found");
        }
        return new ArrayList<>(ret);
    }

    private static void add(Map<Long, Map<String, List<String>>> ret, long userId, String type, String value) {
        if (value != null && !value.isEmpty()) {
            List<String> list = ret.computeIfAbsent(userId, k -> new HashMap<>()).computeIfAbsent(type,
                    k -> new ArrayList<>());
            if (!list.contains(value)) {
                list.add(value);
            }
        }
    }
}
