/*
 * Flowchart codec for YunzhijiaTask elements, built on the audit-task codec with its own type, its
 * own group and a node width of 162. getNameInFlowchart picks a label by checking, in order,
 * current or previous simulation nodes, hung-up nodes, skipped nodes, and system-made approval
 * comments, and otherwise falls back to the parent label. rebuildNodeTitle builds a title such as
 * "name handled-users already approved, waiting: pending-users". It uses the context's comment
 * list, the current node's user and task maps, and team members read through the runtime service.
 */
package kd.bos.workflow.bpmn.graph.codec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.SimpleUserInfo;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class YunzhijiaTaskCodec extends AuditTaskCodec {

    @Override
    public String getType() {
        return "YunzhijiaTask";
    }

    @Override
    protected String getGroup() {
        return "DisposeControl";
    }

    @Override
    protected YunzhijiaTask create() {
        return new YunzhijiaTask();
    }

    /**
     * 基础节点宽度
     *
     * @return
     */
    @Override
    protected int getCommonNodeWidth() {
        return 162;
    }

    @Override
    protected String getNameInFlowchart(BaseElement element, GraphCodecContext ctx) {
        // 当前节点为适配模拟流程
        if (ctx.getCurrentNodeIds().contains(element.getId()) || ctx.getPreNodeIds().contains(element.getId())) {
            return super.getNameInFlowchart(element, ctx);
        }
        // 挂起适配
        if (ctx.getHangupNodeIds().contains(element.getId())) {
            // The model type is compared ignoring case; BizFlowModel shows the abnormal-error
            // suffix and every other type shows the hung-up suffix.
            if ("BizFlowModel".equalsIgnoreCase(ctx.getModelType())) {
                // 业务流程设计器
                return String.format("%s %s", element.getName(),
                        WFMultiLangConstants.getAbnormalErrorStateName());
            } else {
                return String.format("%s %s", element.getName(),
                        WFMultiLangConstants.getAbnormalHangUpStateName());// 已挂起
            }

        }
        // 跳过的节点
        if (ctx.getSkipNodeIds().contains(element.getId())) {
            return element.getName();
        }

        // 查找流程审批记录
        CommentEntity comment = ctx.getCommentMap().get(element.getId());
        // A comment with an empty user id counts as a system decision. The decision type "approve"
        // appends 通过 and any other type appends 未通过, so "Check" becomes "Check 通过".
        if (comment != null && WfUtils.isEmpty(comment.getUserId())) {
            // 系统自动审批
            return String.format("%s %s", element.getName(),
                    "approve".equals(comment.getDecisionType())
                            ? ResManager.loadKDString("通过", "YunzhijiaTaskCodec_1", "bos-wf-engine", new Object[0])
                            : ResManager.loadKDString("未通过", "YunzhijiaTaskCodec_2", "bos-wf-engine", new Object[0])
            );
        }
        return super.getNameInFlowchart(element, ctx);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected String rebuildNodeTitle(BaseElement element, GraphCodecContext ctx) {
        String currentNodeId = element.getId();
        // A node with no user list gets an empty list, so the pending-user loop simply adds
        // nothing.
        List<SimpleUserInfo> users = ctx.getCurrentNodeUsersMap().get(currentNodeId);
        if (users == null) {
            users = new ArrayList<SimpleUserInfo>();
        }
        // When the node has no task entry, groupId is null and String.valueOf gives "null", so
        // only comments whose group id is "null" in any case match.
        Long groupId = ctx.getCurrentNodeTaskMap().get(currentNodeId);

        ILocaleString assignee = null;
        List<String> handingUserNames = new ArrayList<>();
        List<String> handedUserNames = new ArrayList<>();
        // 计算已办理人员
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        List<CommentEntity> comments = ctx.getCommentList();
        boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
        for (CommentEntity comment : comments) {
            if (currentNodeId == null||!currentNodeId.equals(comment.getActivityId())
            ||!String.valueOf(groupId).equalsIgnoreCase(comment.getGroupId())) {
            	continue;
            }
            DynamicObject dynamicObject = comment.getDynamicObject();
            String type = dynamicObject.getString("type");
            // Only records of type "comment" count as handled approvals.
            if ("comment".equals(type)) {
            	// The formatted user name is used unless the global display setting is off and the
            	// audit node has no participant display info; in that case the raw task assignee
            	// is used.
            	assignee = comment.getUserNameFormatter();
                String diplayInfo = null;
                if (WfUtils.isAuditTypeNode(element.getType())) {
                    UserTask userTask = (UserTask) element;
                    ParticipatantModel participantModel = userTask.getParticipant();
                    diplayInfo = participantModel != null ? participantModel.getDisplayInfo() : null;
                }
                // 判断是否全局设置了显示办理人
                if (!isDisplaySetting && WfUtils.isEmpty(diplayInfo)) {
                    assignee =comment.getTaskAssignee();
                }
                Long ownerId = comment.getOwnerId();
                ILocaleString assignorName = comment.getAssignorName();
                if (null != assignee) {
                    // A comment with both an owner id and an assignor name is shown through the
                    // delegate name format in "replace" mode.
                    if (!WfUtils.isEmpty(ownerId) && WfUtils.isNotEmpty(assignorName)) {
                    	handedUserNames.add(TaskDelegateUtil.getDelegateAssigneeName(assignorName.toString(), assignee.toString(), "replace"));
                    } else {
                    	handedUserNames.add(assignee.toString());
                    }
                }
            }
        }
        // 获取当前用户剩余待办理人员
        for (SimpleUserInfo userInfo : users) {
            // Pending users are matched against handled users by display name only.
            if (!handedUserNames.contains(userInfo.getName())) {
                handingUserNames.add(userInfo.getName());
            }
        }
        StringBuilder result = new StringBuilder();
        // For example, with Alice handled and Bob pending, the title reads "Review Alice
        // 已经审批，等待审批：Bob".
        result.append(element.getName()).append(' ');

        String userNameForFinal = null;
        if (!handedUserNames.isEmpty()) {
        	userNameForFinal = GraphCodecUtils.getUserNames(handedUserNames);
            result.append(userNameForFinal);
            result.append(ResManager.loadKDString(" 已经审批", "GraphCellCodec_1", "bos-wf-engine", new Object[0]));
        }
        if (!handingUserNames.isEmpty()) {
            String userNames = null;
            if (!handedUserNames.isEmpty()) {
                // A full-width comma separates the approved part from the waiting part only when
                // both are present.
                result.append('，');
            }
            // A manually hung-up node shows the hang-up state label in place of "waiting for
            // approval".
            if (ctx.getManualHangUpNodeIds().get(currentNodeId) != null) {
                result.append(WFMultiLangConstants.getManualHangUpStateName());
            } else {
                result.append(ResManager.loadKDString("等待审批：", "GraphCellCodec_4", "bos-wf-engine", new Object[0]));
            }
            // For serial sign-off, the team members are always read from the variable, with the
            // extra true flag. Otherwise the variable is read only while no one has handled the
            // node yet, and the pending names are used when that read yields null.
            if (element instanceof YunzhijiaTask && "serialAudit".equalsIgnoreCase(((YunzhijiaTask) element).getSignType())) {
            	userNames = ViewFlowchartUtil.getYzjTeamMemberNamesFromVariable(
                        ctx.getCurrentNodeTaskMap().get(currentNodeId),
                        service.getRuntimeService(),
                        element, true);
			} else {
				// 尚无已办理人员时，才从变量中获取团队成员
				if (handedUserNames.isEmpty()) {
				userNames = ViewFlowchartUtil.getYzjTeamMemberNamesFromVariable(
						ctx.getCurrentNodeTaskMap().get(currentNodeId),
						service.getRuntimeService(),
						element);
				}
				if (userNames == null) {
					userNames = GraphCodecUtils.getUserNames(handingUserNames);
				}
			}
            result.append(userNames);
        }
        return result.toString();
    }
}
