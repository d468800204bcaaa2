/*
 * Finds the task id of the user's most recent comment-type record on a business key. It refuses
 * with a canNotWithdraw error when that record is a shared-service approval and the system
 * disallows withdrawing such tasks.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.exception.WFErrorCode;

public class GetLatestHiTaskIdByBusinessKeyAndUserIdCmd implements Command<Long>, Serializable {
	private static final long serialVersionUID = 1L;

	protected String businessKey;
	protected Long userId;

	public GetLatestHiTaskIdByBusinessKeyAndUserIdCmd(String businessKey, Long userId) {
		this.businessKey = businessKey;
		this.userId = userId;
	}
	@Override
	public Long execute(CommandContext commandContext) {
        // An empty userId is replaced in the field itself, so the command keeps the request user's
        // id afterwards.
        if(WfUtils.isEmpty(userId)){
            // 其次取上下文中的用户id
            userId = RequestContext.get().getCurrUserId();
        }

        //默认根据评论时间倒序排序
        EntityQueryBuilder<CommentEntity> queryBuilder = commandContext.getCommentEntityManager().createQueryBuilder();
        QFilter[] qFilters = {new QFilter("userId", "=", userId), new QFilter("type", "=", "comment"), new QFilter("businessKey", "=", businessKey)};
        // Sorting by time descending with a limit of one leaves only the newest comment.
        queryBuilder.setSelectFields("taskId,time,category").addFilters(qFilters).orderBy("time desc").setLimit(1);
        List<CommentEntity> comments = commandContext.getCommentEntityManager().findByQueryBuilder(queryBuilder);
		// No matching comment yields null rather than an error.
		if(null==comments||comments.isEmpty()){
			return null;
		}
		//验证是否允许共享任务撤回
		//如果最新一条操作记录是共享任务的审批，判断是否允许共享任务撤回（系统级开关），提示信息
		CommentEntity lastComment = comments.get(0);
        // The check looks only at the newest comment's category, so older SSCApprove comments
        // never block.
        if (!WfConfigurationUtil.allowWithdrawSSCTask() && null!=lastComment
				&& "SSCApprove".equals(lastComment.getCategory())){
            throw new KDException(
                    WFErrorCode.canNotWithdraw(),
                    new Object[]{ResManager.loadKDString("共享任务不支持撤回。","GetLatestHiTaskIdByBusinessKeyAndUserIdCmd_1", "bos-wf-engine", new Object[0])}
            );		}
		// lastComment is non-null here, so this returns its task id.
		return lastComment == null ? null : lastComment.getTaskId();
	}


}
