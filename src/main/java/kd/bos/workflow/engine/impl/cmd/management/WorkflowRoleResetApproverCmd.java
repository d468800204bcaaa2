/*
 * Replaces one user by another in the workflow role member table with a single SQL update, and
 * returns a localized message instead of throwing. Matching rows get the new user, and their user
 * position is reset to 0. In selected-rows mode, only the listed entry ids among those rows
 * change.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 流程角色重置审批人：角色成员中的原审批人换为新审批人；isSelectedRows 为真时只换所选成员行。返回处理说明。
 */
public class WorkflowRoleResetApproverCmd implements Command<String>, Serializable {
    private static final long serialVersionUID = 1L;

    private transient DynamicObject originalApprover;
    private transient DynamicObject approver;
    private List<Long> rowIds;
    /**
     * Boxed so it may be null, which counts as false and updates every matching member row.
     */
    private Boolean isSelectedRows;

    public WorkflowRoleResetApproverCmd(DynamicObject originalApprover, DynamicObject approver, List<Long> rowIds,
        Boolean isSelectedRows) {
        this.originalApprover = originalApprover;
        this.approver = approver;
        this.rowIds = rowIds;
        this.isSelectedRows = isSelectedRows;
    }

    @Override
    public String execute(CommandContext commandContext) {
        // Missing users end the command with a message and no update.
        if (originalApprover == null || approver == null) {
            return ResManager.loadKDString("原审批人与新审批人不能为空。", "WorkflowRoleResetApproverCmd_1", "bos-wf-engine");
        }
        // Parameters follow the placeholder order: new user, original user, then the selected
        // entry ids.
        List<Object> params = new ArrayList<>();
        params.add(approver.getPkValue());
        params.add(originalApprover.getPkValue());
        StringBuilder sql = new StringBuilder("update t_wf_roleentry set fuser = ?, fuserposition = 0 where fuser = ?");
        if (Boolean.TRUE.equals(isSelectedRows)) {
            // Selected-rows mode with no ids returns a message rather than widening the update to
            // every matching row.
            if (rowIds == null || rowIds.isEmpty()) {
                return ResManager.loadKDString("请选择要重置审批人的角色成员。", "WorkflowRoleResetApproverCmd_2", "bos-wf-engine");
            }
            // One placeholder per id keeps values out of the SQL text: three ids give " and
            // fentryid in (?,?,?)".
            sql.append(" and fentryid in (").append(String.join(",", Collections.nCopies(rowIds.size(), "?"))).append(')');
            params.addAll(rowIds);
        }
        DB.execute(DBRoute.workflow, sql.toString(), params.toArray());
        // The message names both users by their name field. It does not depend on how many rows
        // the update changed, including none.
        return String.format(ResManager.loadKDString("已将审批人“%1$s”重置为“%2$s”。", "WorkflowRoleResetApproverCmd_3",
            "bos-wf-engine"), originalApprover.getString("name"), approver.getString("name"));
    }
}
