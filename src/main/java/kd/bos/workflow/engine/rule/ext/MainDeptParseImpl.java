/*
 * Looks up users' main departments and loads them as bos_org objects. A single user given as a
 * Long, a DynamicObject or a comma-free String yields one DynamicObject or null. A Collection of
 * users yields a List of department objects, or null when any stage produces nothing.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;

/**
 * @Description 人员主部门的参与人解析
 */
public class MainDeptParseImpl implements IExtExpressionParse {


    @Override
    public Object parseExpression(final AgentExecution execution, final Object param) {
        // uid stays 0 for null, a comma-separated String or an unhandled type. getMainDept(0) then
        // returns null, because 0 fails the > 0 check.
        Long uid = 0L;
        if (param instanceof Long) {
            uid = (Long)param;
        } else if (param instanceof DynamicObject) {
            DynamicObject dynObj = (DynamicObject)param;
            uid = dynObj.getLong("id");
        } else if (param instanceof String && !param.toString().contains(",")) {
            // A non-numeric String throws NumberFormatException here, uncaught.
            uid = Long.parseLong(param.toString());
        } else if (param instanceof Collection) {
            Collection userCollection = (Collection)param;
            return getMainDepts(userCollection);
        }
        return getMainDept(uid);
    }
    private List<DynamicObject> getMainDepts(final Collection userCollection){
        // Every early exit below returns this null, never an empty list.
        List<DynamicObject> mainDeptList = null;
        if (WfUtils.isEmptyForCollection(userCollection)) {
           return mainDeptList;
        }
        List<Long> userIdList = new ArrayList<>();
        userCollection.forEach(user->{
            // DynamicObject elements and plain Long ids count; anything else is skipped without error.
            if (user instanceof Long) {
                userIdList.add((Long)user);
                return;
            }
            if (null == user || !(user instanceof DynamicObject)) {
                return;
            }
            DynamicObject userDynObj = (DynamicObject)user;
            Object userIdObject = userDynObj.get("id");
            if (userIdObject == null) {
                return;
            }
            Long userId = null;
            try {
                // The id is parsed from its toString form, so a Long, an Integer or a numeric
                // String id all work. An unparsable id is skipped silently.
                userId = Long.parseLong(userIdObject.toString());
            } catch (Exception e) {
                return;
            }
            if (userId != null) {
                userIdList.add(userId);
            }
        });
        if (WfUtils.isEmptyForCollection(userIdList)) {
            return mainDeptList;
        }
        // Only the values of each returned map are used, and they are taken as department ids.
        List<Map<Long, Long>> userMainOrgId = UserServiceHelper.getUserMainOrgId(userIdList);
        if (WfUtils.isEmptyForCollection(userMainOrgId)) {
            return mainDeptList;
        }
        // Duplicates collapse: two users whose main department is 100 produce one entry and one
        // loaded object.
        Set<Long> deptIdSet = new HashSet<>();
        userMainOrgId.forEach(depatMap->{
            if (WfUtils.isEmptyForMap(depatMap)) {
                return;
            }
            Collection<Long> values = depatMap.values();
            if (WfUtils.isNotEmptyForCollection(values)) {
                deptIdSet.addAll(values);
            }
        });
        if (WfUtils.isEmptyForCollection(deptIdSet)) {
            return mainDeptList;
        }
        QFilter idQfilter = new QFilter("id", "in", deptIdSet);
        Map<Object, DynamicObject> mainDeptMap = BusinessDataServiceHelper.loadFromCache(
            "bos_org", new QFilter[] {idQfilter});
        if (WfUtils.isEmptyForMap(mainDeptMap)) {
            return mainDeptList;
        }
        // The list follows the cache map's value order, not the order of the input users.
        List<DynamicObject> values = new ArrayList<>(mainDeptMap.values());
        if (WfUtils.isEmptyForCollection(values)) {
            return mainDeptList;
        }
        return values;

    }
    private DynamicObject getMainDept(final Long userId) {
        DynamicObject ret = null;
        // 获取人员主部门
        Long mainOrgId = UserServiceHelper.getUserMainOrgId(userId.longValue());
        // A zero or negative main org id means no department, so nothing is loaded and null is
        // returned.
        if (mainOrgId > 0) {
            ret =
                BusinessDataServiceHelper.loadSingle(mainOrgId, "bos_org");
        }
        return ret;
    }
}
