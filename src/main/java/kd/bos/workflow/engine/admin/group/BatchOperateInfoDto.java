/*
 * Holds the result of splitting a batch of users by whether the current person may operate on
 * them, together with a map from user id to localized name. It only stores and returns the
 * references given to its setters, without copying or validating them.
 */
package kd.bos.workflow.engine.admin.group;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class BatchOperateInfoDto {

    /**
     * 当前人员有操作权限的人员
     */
    private List<DynamicObject> canOperateUserList;
    /**
     * 当前人员没有操作权限的人员
     */
    private List<DynamicObject> canNotOperateUserList;
    /**
     * 用户名称信息
     */
    private Map<Long, ILocaleString> userMap;

    public List<DynamicObject> getCanOperateUserList() {
        return canOperateUserList;
    }

    public void setCanOperateUserList(List<DynamicObject> canOperateUserList) {
        this.canOperateUserList = canOperateUserList;
    }

    public List<DynamicObject> getCanNotOperateUserList() {
        return canNotOperateUserList;
    }

    public void setCanNotOperateUserList(List<DynamicObject> canNotOperateUserList) {
        this.canNotOperateUserList = canNotOperateUserList;
    }

    public Map<Long, ILocaleString> getUserMap() {
        return userMap;
    }

    /**
     * Keys are user ids, the same shape getUserNameMap in this package returns.
     */
    public void setUserMap(Map<Long, ILocaleString> userMap) {
        this.userMap = userMap;
    }
}
