/*
 * Builds approval history records for one activity of a process instance. When the activity's
 * first historic instance is a call activity, CallActivityNodeProcessor supplies the records.
 * Otherwise each comment of the instance, filtered by activity when one is given, becomes one
 * record in creation-date order. With historic false, only the comments of the newest group are
 * kept.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.flowchart.CallActivityNodeProcessor;
import kd.bos.workflow.engine.impl.flowchart.SharedParameters;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * 流程实例在节点上的审批历史（按时间顺序）；historic 为假时只取当前处理轮次（最近一次到达节点之后）的记录。
 * 调用活动节点每个被调用的子流程一条记录（CallActivityNodeProcessor），historic 为真时取此前各轮的。
 */
public class GetApprovalHistoryRecordsCmd implements Command<List<ApprovalHistoryRecord>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long processInstanceId;
    private String activityId;
    private boolean historic;

    public GetApprovalHistoryRecordsCmd(Long processInstanceId, String activityId, boolean historic) {
        this.processInstanceId = processInstanceId;
        this.activityId = activityId;
        this.historic = historic;
    }

    @Override
    public List<ApprovalHistoryRecord> execute(CommandContext commandContext) {
        // With no activity id there is no historic instance to check, so the call-activity branch
        // is skipped and every comment of the process instance is read.
        List<HistoricActivityInstanceEntity> actInsts = WfUtils.isEmpty(activityId) ? new ArrayList<>()
            : commandContext.getHistoricActivityInstanceEntityManager().findByActivityId(processInstanceId, activityId);
        if (!actInsts.isEmpty() && BpmnModelUtil.instanceofCallActivity(actInsts.get(0).getActivityType())) {
            // Both maps start empty; from here the processor receives only the process instance id
            // and the activity id.
            CallActivityNodeProcessor processor = new CallActivityNodeProcessor(
                new SharedParameters(processInstanceId, activityId, new HashMap<>(), new HashMap<>()));
            return historic ? processor.getHistoryRecords(null) : processor.getLatestRecords(null);
        }
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("processinstanceid", "=", processInstanceId));
        if (WfUtils.isNotEmpty(activityId)) {
            filters.add(new QFilter("activityid", "=", activityId));
        }
        // Sorted by createdate, ascending by default, so the last record is the newest.
        List<CommentEntity> comments = commandContext.getCommentEntityManager()
            .findByQueryFilters(filters.toArray(new QFilter[0]), null, "createdate");
        List<ApprovalHistoryRecord> records = new ArrayList<>(comments.size());
        for (CommentEntity comment : comments) {
            ApprovalHistoryRecord record = new ApprovalHistoryRecord();
            record.setProcInstId(String.valueOf(comment.getProcessInstanceId()));
            record.setActivityId(comment.getActivityId());
            record.setActivityName(comment.getActivityName());
            record.setTaskId(String.valueOf(comment.getTaskId()));
            record.setUserId(comment.getUserId());
            record.setAssignee(comment.getAssignee() == null ? null : comment.getAssignee().getLocaleValue());
            record.setMessage(comment.getMessage());
            record.setResult(comment.getResultName());
            record.setDecisionType(comment.getDecisionType());
            record.setGroupId(comment.getGroupId());
            // The stored time is rendered as a string in the user's time zone; a missing time
            // stays null.
            record.setTime(comment.getTime() == null ? null : WfUtils.parseToUserZoneDateString(comment.getTime()));
            records.add(record);
        }
        if (!historic && !records.isEmpty()) {
            // The newest comment's group marks the current round: with groups A, A, B in date
            // order, only the B record survives. When that group id is null nothing is removed,
            // and records from the call-activity branch never reach this filter.
            String lastGroup = records.get(records.size() - 1).getGroupId();
            if (lastGroup != null) {
                records.removeIf(r -> !lastGroup.equals(r.getGroupId()));
            }
        }
        return records;
    }
}
