/*
 * Hands all of one user's work to the receivers in three steps, run in the caller's command. The
 * steps cover the tasks the user participates in, the participant models whose value contains the
 * user's id, and the workflow roles that list the user. Each step runs only when its query finds
 * something, and the step results are folded into one status, title and details.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.AdminTransferTaskCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 一键移交用户的全部工作：待办任务、参与的流程场景（参与人模型）与流程角色，移交给接收人。
 * The result merges the results of the three transfers; status is "success" only when all succeed.
 */
public class WorksBatchTransferCmd implements Command<Map<String, String>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long transferId;
    private String receiverIds;

    public WorksBatchTransferCmd(Long transferId, String receiverIds) {
        this.transferId = transferId;
        this.receiverIds = receiverIds;
    }

    @Override
    public Map<String, String> execute(CommandContext commandContext) {
        // The id as text, used to match model values and passed to each step as the transfer
        // argument.
        String transfer = String.valueOf(transferId);
        List<Map<String, String>> results = new ArrayList<>(3);

        // A set, so a task listed more than once for the user is transferred once, in query order.
        Set<String> taskIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("wf_participant", "taskid",
            new QFilter[] { new QFilter("userid", "=", transferId) })) {
            taskIds.add(row.getString("taskid"));
        }
        if (!taskIds.isEmpty()) {
            // Called directly with this command context rather than through an executor, so all
            // three steps share one command context.
            results.add(new AdminTransferTaskCmd(String.join(",", taskIds), transfer, receiverIds, null, false, true)
                .execute(commandContext));
        }

        List<String> modelIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("wf_participantmodel", "id",
            new QFilter[] { new QFilter("value", "like", "%" + transfer + "%") })) {
            modelIds.add(row.getString("id"));
        }
        if (!modelIds.isEmpty()) {
            results.add(new TransferProcessModelAndDefinitionCmd(String.join(",", modelIds), transfer, receiverIds)
                .execute(commandContext));
        }

        // Read by plain SQL on the workflow database; distinct returns each role id once, even
        // when the user appears in several of its entries.
        List<String> roleIds = DB.query(DBRoute.workflow, "select distinct fid from t_wf_roleentry where fuser = ?",
            new Object[] { transferId }, rs -> {
                List<String> ids = new ArrayList<>();
                while (rs.next()) {
                    ids.add(String.valueOf(rs.getLong(1)));
                }
                return ids;
            });
        if (!roleIds.isEmpty()) {
            results.add(new TransferWorkflowRolesCmd(String.join(",", roleIds), transfer, receiverIds)
                .execute(commandContext));
        }

        Map<String, String> merged = new HashMap<>(4);
        boolean success = true;
        StringBuilder titles = new StringBuilder();
        StringBuilder details = new StringBuilder();
        // The &= below evaluates every result, so one failed step makes the whole status "false",
        // while the titles and details of all steps are still merged.
        for (Map<String, String> r : results) {
            // AdminTransferTaskCmd answers no status: its part succeeds when no task is in its failMsgList
            success &= r.containsKey("status") ? "success".equals(r.get("status")) : WfUtils.isEmpty(r.get("failMsgList"));
            if (r.get("title") != null) {
                // Titles are joined with spaces and trimmed at the end; details are concatenated
                // with no separator.
                titles.append(r.get("title")).append(' ');
            }
            if (r.get("details") != null) {
                details.append(r.get("details"));
            }
        }
        // When there is nothing to transfer no step runs, so the status is "success" and the title
        // and details are empty.
        merged.put("status", success ? "success" : "false");
        merged.put("title", titles.toString().trim());
        merged.put("details", details.toString());
        return merged;
    }
}
