/*
 * Supplies a fallback workflow-admin lookup whose two queries ignore their arguments and return a
 * fresh empty mutable list on each call, so callers never get null.
 */
package kd.bos.workflow.engine.admin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.relservice.user.WorkflowAdminQuery;

/**
 * 流程管理员默认实现
 */
public class DefaultWorkflowAdminQuery implements WorkflowAdminQuery {

    private static final Log logger = LogFactory.getLog(DefaultWorkflowAdminQuery.class);

    private static final String STATUS = "status";
    private static final String USERID = "userid";
    private static final String ID = "id";

    /**
     * Any userId, null included, yields an empty list, so no user is treated as an admin.
     */
    @Override
    public List<DynamicObject> getWFAdminByUserId(Long userId) {
        return new ArrayList<DynamicObject>(1);
    }

    /**
     * Empty, null or populated ids all map to no user ids.
     */
    @Override
    public List<Long> getUserIdsByAdminPk(List<Long> ids) {
        return new ArrayList<Long>(1);
    }
}
