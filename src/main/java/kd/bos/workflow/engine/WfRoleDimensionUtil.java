package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.impl.calculator.RoleDimension;

/**
 * Reads a role's dimension settings and the core object (user or approval position) of its entries.
 */
public class WfRoleDimensionUtil {

    private static final Log logger = LogFactory.getLog(WfRoleDimensionUtil.class);

    private static final String APPROVALPOSITION = "approvalposition";
    private static final String USER = "user";
    private static final String DIMENSIONS = "dimensions";
    private static final String ISORGFIELDENABLE = "isOrgFieldEnable";

    /**
     * The settings stand either as an object whose "dimensions" holds the array (with the switch
     * "isOrgFieldEnable" beside it) or as the bare array. The result always holds "dimensions";
     * "isOrgFieldEnable" only where the settings name it.
     */
    public static Map<String, Object> getDimensionInfos(String roleDimension) {
        Map<String, Object> infos = new HashMap<>(2);
        String dimensions = null;
        if (WfUtils.isNotEmpty(roleDimension) && roleDimension.startsWith("{")) {
            JSONObject config = JSON.parseObject(roleDimension);
            dimensions = config.getString(DIMENSIONS);
            if (config.containsKey(ISORGFIELDENABLE)) {
                infos.put(ISORGFIELDENABLE, config.getBoolean(ISORGFIELDENABLE));
            }
        } else if (WfUtils.isNotEmpty(roleDimension) && roleDimension.startsWith("[")) {
            dimensions = roleDimension;
        }
        List<RoleDimension> rdList = WfUtils.isNotEmpty(dimensions) ? JSON.parseArray(dimensions, RoleDimension.class) : new ArrayList<>();
        infos.put(DIMENSIONS, rdList);
        return infos;
    }

    /**
     * An empty object of the dimension's entity, which carries its type; null when no such entity is
     * described.
     */
    public static DynamicObject getObjectType(String entityNumber) {
        try {
            return BusinessDataServiceHelper.newDynamicObject(entityNumber);
        } catch (Exception e) {
            logger.warn(String.format("getObjectType: no metadata for [%s]: %s", entityNumber, e.getMessage()));
            return null;
        }
    }

    /**
     * The entry's approval position for a position role, its user for any other.
     */
    public static DynamicObject getRoleEntryRoleEntryCoreObjByRoleType(DynamicObject roleEntry, String roleType) {
        return roleEntry.getDynamicObject(APPROVALPOSITION.equals(roleType) ? APPROVALPOSITION : USER);
    }

    /**
     * The people under the entry's position for a position role, the entry's user for any other; a
     * missing reference gives none.
     */
    public static List<DynamicObject> getUserFromRoleEntryCoreFieldByRoleType(DynamicObject roleEntry, String roleType) {
        DynamicObject coreObj = getRoleEntryRoleEntryCoreObjByRoleType(roleEntry, roleType);
        if (coreObj == null) {
            return Collections.emptyList();
        }
        if (!APPROVALPOSITION.equals(roleType)) {
            return Collections.singletonList(coreObj);
        }
        Set<Long> ids = new HashSet<>(1);
        ids.add(coreObj.getLong("id"));
        List<DynamicObject> users = new ArrayList<>();
        UserServiceHelper.getPeopleUnderPosition(ids).values().forEach(users::addAll);
        return users;
    }
}
