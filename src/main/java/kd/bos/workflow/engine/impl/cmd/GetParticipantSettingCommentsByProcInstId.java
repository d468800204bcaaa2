/*
 * Fetches the approval comments of one process instance whose display flag is true. The caller's
 * field list and sort are passed unchanged to the comment entity manager.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

/**
 * 流程实例中按参与人设置可显示的审批意见，可指定字段与排序。
 */
public class GetParticipantSettingCommentsByProcInstId implements Command<List<CommentEntity>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long processInstanceId;
    private String fields;
    private String sort;

    public GetParticipantSettingCommentsByProcInstId(Long processInstanceId, String fields, String sort) {
        this.processInstanceId = processInstanceId;
        this.fields = fields;
        this.sort = sort;
    }

    @Override
    public List<CommentEntity> execute(CommandContext commandContext) {
        // Both filters apply together, so only this instance's comments marked for display come
        // back, shaped by whatever fields and sort findByQueryFilters accepts.
        return commandContext.getCommentEntityManager().findByQueryFilters(new QFilter[] {
            new QFilter("processinstanceid", "=", processInstanceId), new QFilter("display", "=", Boolean.TRUE) },
            fields, sort);
    }
}
