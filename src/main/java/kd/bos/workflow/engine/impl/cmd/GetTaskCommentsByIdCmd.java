/*
 * Reads the approval comments of one task from wf_hicomment as raw query rows rather than as
 * comment entities, selecting the FIELDS columns and sorting by createdate.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 任务的审批意见（查询结果行，按时间排序）。
 */
public class GetTaskCommentsByIdCmd implements Command<DynamicObjectCollection>, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Column list handed to the query; a caller that reads another column from the returned rows
     * must add it here.
     */
    private static final String FIELDS = "id,taskid,userid,assignee,message,decisiontype,resultname,resultnumber,"
        + "activityid,activityname,createdate";

    private Long taskId;

    public GetTaskCommentsByIdCmd(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        return QueryServiceHelper.query("wf_hicomment", FIELDS,
            new QFilter[] { new QFilter("taskid", "=", taskId) }, "createdate");
    }
}
