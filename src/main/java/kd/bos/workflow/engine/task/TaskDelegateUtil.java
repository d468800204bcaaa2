/*
 * Static helpers for task delegation. They query participant rows in wf_hiparticipant,
 * wf_participant and t_wf_participant to tell whether a user handles a task for someone else and
 * whose task it is. They also build delegate display names, report disabled assignor or trustee
 * users, and detect duplicate active delegate settings. recoverTaskDelegate is the main write
 * path: it loads the task and its model node, collects the node's participants, asks
 * TaskDelegateCalculateUtil for matching settings, and applies them. It then can dispatch an event
 * through dispatchTaskDelegateListener and creates to-dos for the trustees. recoverTaskDelegate
 * needs a live CommandContext; dispatchListener reads the engine configuration from Context.
 */
package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateTaskEventProperties;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.delegatesetting.TaskDelegateCalculateResult;
import kd.bos.workflow.service.WorkflowService;

public class TaskDelegateUtil {
	
	/**
	 * getDelegateAssigneeName accepts ENTRUST and REPLACE as show types; any other value,
	 * including null, yields an empty string.
	 */
	public static final String ENTRUST = "entrust";
	public static final String REPLACE = "replace";
	
	/**
	 * Scene values that make dispatchListener raise TASK_DELEGATE instead of TASK_DELEGATERESUME.
	 */
	public static final String RECOVERTASK = "recoverTask";
	public static final String RECOVERTRANSFERTASK = "recoverTransferTask";

    /**
     * The class holds only static members, so it is never instantiated.
     */
    private TaskDelegateUtil() {
    }

    /**
     * 根据taskid判断待办是否为代理待办
     * 
     * @return 是否为代理待办
     */
    public static boolean isContainDelegateTask(Long taskId) {
        // There is no user filter, so this is true when any participant row of the task in the
        // history table carries a non-zero delegateid, whoever the trustee is.
        QFilter filterTaskId = new QFilter("taskId", "=", taskId);
        QFilter filterType = new QFilter("type", "=", "participant");
        QFilter filterDelegateid = new QFilter("delegateid", "!=", 0L);
        QFilter[] qFilters = new QFilter[] { filterTaskId, filterType, filterDelegateid };
        return QueryServiceHelper.exists("wf_hiparticipant", qFilters);
    }

    /**
     * 根据 taskId 和userId，判断此待办是否存在代理信息
     * 
     * @return true 当前操作人是代理人，存在代理信息
     * @return false 当前操作人不是代理人
     */
    public static boolean isContainDelegateTask(List<Long> taskIds, Long userId) {
        // The task id set is matched with "in", so this is true when the user is the trustee of a
        // delegated participant row on at least one of the tasks.
        QFilter filterTaskId = new QFilter("taskId", "in", taskIds);
        QFilter filterType = new QFilter("type", "=", "participant");
        QFilter filterUserId = new QFilter("userId", "=", userId);
        QFilter filterDelegateid = new QFilter("delegateid", "!=", 0L);
        QFilter[] qFilters = new QFilter[] { filterTaskId, filterType, filterUserId, filterDelegateid };
        return QueryServiceHelper.exists("wf_hiparticipant", qFilters);
    }

    /**
     * 判断此待办用户是否为代理人
     * 
     * @return true:当前登录人是被委托人，操作代理待办
     * @return false:当前登录人直接操作待办
     */
    public static boolean isDelegateTask(Long taskId, Long userId) {
        // Empty ids short-circuit to false without a database query.
        if (WfUtils.isEmpty(taskId) || WfUtils.isEmpty(userId)) {
            return false;
        }
        QFilter[] qFilters = getDelegateTaskQFilters(taskId, userId);
        return QueryServiceHelper.exists("wf_hiparticipant", qFilters);
    }

    /**
     * Returns the owner whose task the user handles. If a delegated participant row matches, its
     * ownerid is returned; for example, trustee 200 acting for owner 100 gives 100. A user who is
     * not a trustee gets their own id back, so user 100 also gives 100. Null comes back for empty
     * input, or when the row found by the exists check is gone before queryOne reads it.
     */
    public static Long getDelegateTaskOwnerId(Long taskId, Long userId) {
        if (WfUtils.isEmpty(taskId) || WfUtils.isEmpty(userId)) {
            return null;
        }
        if (isDelegateTask(taskId, userId)) {
            QFilter[] qFilters = getDelegateTaskQFilters(taskId, userId);
            // Uses the same filters as the exists check, so a row is expected; only ownerid is
            // read from it.
            DynamicObject delegateIdentity = QueryServiceHelper.queryOne("wf_hiparticipant", "id,ownerid", qFilters);
            if (delegateIdentity != null) {
                return delegateIdentity.getLong("ownerid");
            }
        } else {
            return userId;
        }
        return null;
    }

    /**
     * These filters are shared by isDelegateTask and getDelegateTaskOwnerId. A row counts as
     * delegated only when its type is participant and its delegateid is not 0.
     */
    private static QFilter[] getDelegateTaskQFilters(Long taskId, Long userId) {
        QFilter filterTaskId = new QFilter("taskId", "=", taskId);
        QFilter filterType = new QFilter("type", "=", "participant");
        QFilter filterUserId = new QFilter("userId", "=", userId);
        QFilter filterDelegateid = new QFilter("delegateid", "!=", 0L);
        return new QFilter[] { filterTaskId, filterType, filterUserId, filterDelegateid };
    }

    /**
     * 获取代办人名称，A的代办名称显示为 A 委托 B ， B 代 A , 委托关系 A-->B 根据show_type的类型不同名称的顺序也会不同
     *
     * @param assignorName
     *            委托人的名称
     * @param trusteeName
     *            受托人的名称
     * @param showType
     *            委托显示类型
     * @return 代办人显示名称，类型不匹配时为空串
     */
    public static String getDelegateAssigneeName(String assignorName, String trusteeName, String showType) {
        // The entrust text puts the assignor first and the replace text puts the trustee first.
        // With assignor "A" and trustee "B", the default texts give "A 委托 B" and "B 代 A". The
        // pattern is loaded through ResManager, so the final wording follows the resource.
        String delegateAssigneeName = "";
        if (ENTRUST.equals(showType)) {
            // %1$s代表委托人名称, %2$s表示受托人名称， 委托类型
            delegateAssigneeName = String.format(ResManager.loadKDString("%1$s 委托 %2$s", "TaskDelegateUtil_0", "bos-wf-engine", new Object[0]), assignorName, trusteeName);
        } else if (REPLACE.equals(showType)) {
            // %1$s代表受托人名称, %2$s表示委托人名称， 代理类型
            delegateAssigneeName = String.format(ResManager.loadKDString("%1$s 代 %2$s", "TaskDelegateUtil_1", "bos-wf-engine", new Object[0]), trusteeName, assignorName);
        }
        return delegateAssigneeName;
    }

    /**
     * Joins the delegate setting table to the runtime participant table on the participant's
     * delegateid. It returns the status of the setting behind the user's delegated row on this
     * task, or null when the ids are empty or no row matches.
     */
    public static String getDelegateSettingStatusByTaskIdAndUserId(Long taskId, Long userId) {
        if (WfUtils.isEmpty(taskId) || WfUtils.isEmpty(userId)) {
            return null;
        }
        StringBuilder sql = new StringBuilder();
        sql.append(
            "select a.fstatus status from t_wf_delegatesetting a inner join t_wf_participant b on a.fid = b.fdelegateid ");
        sql.append(
            "where b.ftaskid = ? and b.ftype = 'participant' and b.fuserid = ? and b.fdelegateid != 0 ");
        Object[] params = { taskId, userId };
        // try-with-resources closes the DataSet even when the conversion below throws.
        try (DataSet ds = DB.queryDataSet("TaskDelegateUtil.getDelegateSettingStatusByTaskIdAndUserId", DBRoute.workflow, sql.toString(), params);) {
            DynamicObjectCollection dynamicObjectCollection = ORM.create().toPlainDynamicObjectCollection(ds);
            // Only the first joined row is read; with several matches the status of whichever row
            // comes first is returned.
            if (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()) {
                return null;
            }
            DynamicObject dynamicObject = dynamicObjectCollection.get(0);
            return dynamicObject.getString("status");
        }
    }

    /**
     * 获取委托/代理受托人、委托人无效的信息，委托设置不存在时返回 null
     *
     * @param delegateId
     *            委托设置id
     * @return 无效的委托、受托人信息，用“、”分隔
     */
    public static String isEnableOfPersons(Long delegateId) {
        // 获取实例
        WorkflowService wfService = WfUtils.getWfService();
        // 获取实体
        DelegateSettingEntity delegate = (DelegateSettingEntity) wfService.getRepositoryService().findEntityById(delegateId, "wf_delegatesetting");

        // Null means the setting was not found; otherwise the result is the string built by the
        // two-id overload. An empty string there means neither user is reported.
        if (delegate != null) {
            Long assignorId = null;
            Long trusteeId = null;
            if (delegate.getTrusteeId() != null) {
                trusteeId = delegate.getTrusteeId();
            }
            if (delegate.getAssignorId() != null) {
                assignorId = delegate.getAssignorId();
            }
            return isEnableOfPersons(assignorId, trusteeId);

        }

        return null;
    }

    /**
     * 获取委托/代理受托人、委托人无效（禁用或停用）的信息
     *
     * @param assignorId
     *            委托人ID
     * @param trusteeId
     *            受托人ID
     * @return 无效的委托、受托人信息，用“、”分隔
     */
    public static String isEnableOfPersons(Long assignorId, Long trusteeId) {
        // The set removes a repeated id, so one query row serves both roles. If assignor and
        // trustee are the same invalid user 5, that single row matches both checks below and
        // produces both the assignor label and the trustee label.
        HashSet<Long> userIds = new HashSet<Long>();

        // 查询用户的启用、禁用状态及名称、编码
        String selectFields = "id,enable,name,number,isforbidden";

        if (assignorId != null) {
            userIds.add(assignorId);
        }

        if (trusteeId != null) {
            userIds.add(trusteeId);
        }

        StringBuilder details = new StringBuilder();
        String userInfo = "";
        final QFilter idFilter = new QFilter("id", "in", userIds);
        final QFilter[] filters = new QFilter[] { idFilter };
        final DynamicObjectCollection userObjects = QueryServiceHelper.query("bos_user", selectFields, filters);
        if (userObjects != null && userObjects.size() > 0) {
            for (final DynamicObject user : userObjects) {
                // A user counts as valid only when enable is true and isforbidden is false. Any
                // other combination is reported, and ids with no user row are never reported.
                final boolean enable = user.getBoolean("enable");
                boolean userenable = user.getBoolean("isforbidden");
                if (enable && !userenable) {
                    continue;
                }
                // Builds name plus number in full-width parentheses. That string is the %s in the
                // assignor or trustee text.
                userInfo = user.get("name") + "（" + user.get("number") + "）";

                if (assignorId != null && assignorId.equals(user.getLong("id"))) {
                    // The "、" separator goes only between entries, never before the first one.
                    if (details.length() > 0) {
                        details.append("、");
                    }

                    details.append(String.format(ResManager.loadKDString("委托人“%s”", "TaskDelegateUtil_4", "bos-wf-engine", new Object[0]), userInfo));
                }

                if (trusteeId != null && trusteeId.equals(user.getLong("id"))) {
                    if (details.length() > 0) {
                        details.append("、");
                    }
                    details.append(String.format(ResManager.loadKDString("受托人“%s”", "TaskDelegateUtil_5", "bos-wf-engine", new Object[0]), userInfo));
                }
            }
        }

        // Empty when both users are valid or not found, so callers must test for an empty result,
        // not for null.
        return details.toString();
    }

    // 判断是否已存在相同的委托代理人、委托人、开始时间和结束时间
    public static boolean existSameDelegateSetting(Long delegateId) {
        // With no variables, the values to compare come from the stored setting itself.
        return existSameDelegateSetting(delegateId, null);
    }

    /**
     * With variables, assignorId, trusteeId, startTime and endTime come from the map, and
     * delegateSettingEquals reads the scop, entrabillId, procDefId and delegatenodeId keys. The
     * map keys must match these names exactly. Without variables, delegateId must name an existing
     * setting, because its getters are read directly.
     */
    @SuppressWarnings("all")
    public static boolean existSameDelegateSetting(Long delegateId, Map<String, Object> variables) {

        // 1:获取实例
        WorkflowService wfService = WfUtils.getWfService();

        // 2:获取实体
        DelegateSettingEntity delegate = (DelegateSettingEntity) wfService.getRepositoryService().findEntityById(delegateId, "wf_delegatesetting");

        // 3:创建委托人Id，受托人Id
        Long assignorId;
        Long trusteeId;
        // 4:创建委托开始、结束时间
        Date startTime;
        Date endTime;

        // 5:把已知的委托设置实体相关属性 进行一些操作 赋值给委托人Id，受托人Id，开始、结束时间
        if (variables == null) {
            assignorId = delegate.getAssignorId();
            trusteeId = delegate.getTrusteeId();
            startTime = delegate.getStartTime();
            endTime = delegate.getEndTime();
        } else {
            assignorId = (Long) variables.get("assignorId");
            trusteeId = (Long) variables.get("trusteeId");
            startTime = (Date) variables.get("startTime");
            endTime = (Date) variables.get("endTime");
        }

        // 6：在t_wf_delegatesetting 委托设置表中按照条件查询
        QFilter filterDelegateId = new QFilter("id", "!=", delegateId);
        QFilter filterStatus = new QFilter("status", "=", Character.valueOf('1'));
        QFilter filterAssignorId = new QFilter("assignorid", "=", assignorId);
        QFilter filterTrusteeId = new QFilter("trusteeid", "=", trusteeId);
        QFilter filterStartTime = new QFilter("starttime", "=", startTime);
        QFilter filterEndTime = new QFilter("endtime", "=", endTime);

        // 过滤条件数组
        QFilter[] filters = new QFilter[] { filterDelegateId, filterStatus, filterAssignorId, filterTrusteeId, filterStartTime, filterEndTime };

        // 按照委托设置实体 开始、结束时间， 范围及代理范围单据ID、 流程ID 委托规则、委托节点 从 委托设置表中 通过查询过滤条件数组进行过滤查询
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
            "wf_delegatesetting",
            "starttime,endtime,scope,entrabillid,processdefinitionid,delegaterule,delegatenodeid",
            filters);

        // 7：把符合委托设置实体进行过滤后的结果 添加在 一个数组里面
        List<DelegateSettingEntity> enableDelegates = new ArrayList<DelegateSettingEntity>();
        // Each row is wrapped in an entity so that delegateSettingEquals can use getters. Only the
        // selected columns are loaded into it.
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            for (DynamicObject dynamic : dynamicObjects) {
                enableDelegates.add(new DelegateSettingEntityImpl(dynamic));
            }
        }

        // 8:对符合委托设置实体进行过滤后的【结果数组】的所有元素 通过一些方法 判断重复的委托信息
        if (enableDelegates.size() > 0) {
            for (DelegateSettingEntity enableDelegate : enableDelegates) {
                // The first candidate with equal scope fields ends the search with true.
                if (delegateSettingEquals(delegate, enableDelegate, variables)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares scope, bill range id, process definition id and node id. On both sides, null or
     * empty strings become "" and empty ids become 0L, so a missing value equals an empty one. For
     * example, a candidate scope null and a stored scope "" compare as equal.
     */
    @SuppressWarnings("all")
    private static boolean delegateSettingEquals(final DelegateSettingEntity delegate, final DelegateSettingEntity enableDelegate, Map<String, Object> variables) {
        String scop;
        String entraBillId;
        Long procDefId;
        String delegatenodeId;

        // 1：把已知的委托设置实体相关属性 进行一些操作 赋值给代理单据范围， 代理单据Id， 流程定义Id ， 委托节点id
        if (variables == null) {
            // Without variables there is nothing to compare, so a null setting is never a
            // duplicate.
            if (delegate == null) {
                return false;
            }
            scop = delegate.getScope();
            entraBillId = delegate.getEntraBillId();
            procDefId = delegate.getProcessDefinitionId();
            delegatenodeId = delegate.getDelegateNodeId();
        } else {
            scop = (String) variables.get("scop");
            entraBillId = (String) variables.get("entrabillId");
            procDefId = (Long) variables.get("procDefId");
            delegatenodeId = (String) variables.get("delegatenodeId");
        }
        if (WfUtils.isEmpty(scop)) {
            scop = "";
        }
        String enableScope = enableDelegate.getScope();
        if (WfUtils.isEmpty(enableScope)) {
            enableScope = "";
        }
        if (WfUtils.isEmpty(entraBillId)) {
            entraBillId = "";
        }
        String enableEntraBillId = enableDelegate.getEntraBillId();
        if (WfUtils.isEmpty(enableEntraBillId)) {
            enableEntraBillId = "";
        }
        if (WfUtils.isEmpty(procDefId)) {
            procDefId = 0L;
        }
        Long enableProcDefId = enableDelegate.getProcessDefinitionId();
        if (WfUtils.isEmpty(enableProcDefId)) {
            enableProcDefId = 0L;
        }
        if (WfUtils.isEmpty(delegatenodeId)) {
            delegatenodeId = "";
        }
        String enableDelegateNodeId = enableDelegate.getDelegateNodeId();
        if (WfUtils.isEmpty(enableDelegateNodeId)) {
            enableDelegateNodeId = "";
        }

        // 2：然后根据时间查询出来的结果数组 进行属性依次比对：范围，单据范围id，流程定义id，委托节点id
        return scop.equals(enableScope) && entraBillId.equals(enableEntraBillId) && procDefId.equals(enableProcDefId)
            && delegatenodeId.equals(enableDelegateNodeId);
    }
    
    /**
     * 还原委托关系
     * 
     * @param commandContext
     *            commandContext
     * @param taskId
     *            任务id
     * @param fireEvent
     *            是否抛出事件
     * @param scene
     *            场景
     */
    public static void recoverTaskDelegate(final CommandContext commandContext, final Long taskId, final Boolean fireEvent, final String scene) {
        // An unknown task id is a silent no-op.
        final TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            return;
        }
        // Delegation is re-applied only when the task's node is found in the model and is not the
        // first node. A task on the first node is left unchanged. The cast assumes the found
        // element is a FlowNode.
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId());
        FlowElement flowElement = null;
        if (bpmnModel != null) {
            flowElement = bpmnModel.getFlowElement(task.getTaskDefinitionKey());
        }
        if (flowElement != null && !BpmnModelUtil.isFirstNodeByModel((FlowNode) flowElement)) {
            List<Long> nodeParticipantIds = new ArrayList<Long>();
            // For elements of this type, participants come from the parent task's teamMembers
            // variable, a comma-separated id string. Without a parent or that variable, the list
            // stays empty and is still passed on.
            if ("YunzhijiaTask".equalsIgnoreCase(flowElement.getType())) {
                // 云之家任务实例增补的情况，以自身任务实例团队成员作为可委托人
                TaskEntity parentTask = task.getParentTaskInstance();
                if (parentTask != null) {
                    Object teamMemberIdsObj = parentTask.getVariable("teamMembers");
                    if (teamMemberIdsObj != null) {
                        nodeParticipantIds = (List<Long>) WfUtils.stringToCollection((String) teamMemberIdsObj, ",");
                    }
                }
            } else {
                // Other node types take their participants from the task's identity links. When
                // there are none, the method returns before any delegation is computed.
                List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
                if (identityLinks == null || identityLinks.isEmpty()) {
                    return;
                }
                for (IdentityLinkEntity identityLink : identityLinks) {
                    nodeParticipantIds.add(identityLink.getUserId());
                }
            }
            // Auto coordinators are calculated only for UserTask nodes; any other node passes an
            // empty list to getTrusteeIds.
            List<Long> autoCoordinatorIds = new ArrayList<Long>();
            if (flowElement instanceof UserTask) {
                // 自动协调员
                autoCoordinatorIds = TaskBehaviorUtil.calcAutoCoordinatorIds(commandContext, task.getExecution(), task, (UserTask) flowElement);
            }
            // The result maps each assignor to the delegate settings that apply to this task. That
            // same map is later handed to taskDelegate.
            TaskDelegateCalculateResult taskDelegateCalculateResult = TaskDelegateCalculateUtil.getTrusteeIds(task, nodeParticipantIds, autoCoordinatorIds);
            // (被代理人：委托设置列表)
            Map<Long, List<DelegateSettingEntity>> assignorIdAndDelegateSetting = taskDelegateCalculateResult.getAssignorIdAndDelegateSettingEntitys();
            // No applicable setting means nothing to recover.
            if (assignorIdAndDelegateSetting == null || assignorIdAndDelegateSetting.isEmpty()) {
                return;
            }
            //记录受托人，用于重新创建其待办
            List <Long> trustees = new ArrayList<>(10);
            // 委托关系（委托人：委托设置集合）
            Set<Map.Entry<Long, List<DelegateSettingEntity>>> assignorIdAndDelegateEntrySet = assignorIdAndDelegateSetting.entrySet();

            for (Map.Entry<Long, List<DelegateSettingEntity>> assignorIdAndDelegateEntry : assignorIdAndDelegateEntrySet) {
                //委托设置列表
                List<DelegateSettingEntity> delegateSettingEntityList = assignorIdAndDelegateEntry.getValue();
                if (delegateSettingEntityList == null || delegateSettingEntityList.isEmpty()) {
                    continue;
                }
                //委托关系
                for (DelegateSettingEntity delegateSettingEntity : delegateSettingEntityList) {
                    if (null != delegateSettingEntity) {
                        trustees.add(delegateSettingEntity.getTrusteeId());
                    }
                }
            }
            // If every settings list was empty or held only nulls, the method stops before
            // taskDelegate runs.
            if(trustees.isEmpty()) {
                return;
            }
            // 委托
            TaskDelegateCalculateUtil.taskDelegate(task, nodeParticipantIds, taskDelegateCalculateResult.getAssignorIdAndDelegateSettingEntitys());
            //抛出委托事件
            if (fireEvent) {
                // Identity links are read again after taskDelegate, so the event lists the links
                // in their new state. A link counts as delegated when both its ownerId and its
                // delegateId are non-empty. fireEvent is unboxed in the check above, so it must
                // not be null.
                List<IdentityLinkEntity> delegateIdentitys = new ArrayList<>();
                List<IdentityLinkEntity> identityLinksAfterRecover = task.getIdentityLinks();
                for (IdentityLinkEntity identityLinkEntity : identityLinksAfterRecover) {
                    Long ownerId = identityLinkEntity.getOwnerId();
                    Long delegateId = identityLinkEntity.getDelegateId();
                    if (WfUtils.isNotEmpty(ownerId) && WfUtils.isNotEmpty(delegateId)) {
                        delegateIdentitys.add(identityLinkEntity);
                    }
                }
                dispatchTaskDelegateListener(task, delegateIdentitys, scene);
            }

            //为受托人创建待办
            commandContext.getMessageService().createWithdrawTransferToDo(taskId, trustees);
        }
    }

    /**
     * 触发重建动态委托代办
     * @param taskEntity    任务实体
     * @param delegateIdentitys    委托身份
     * @param scene    场景
     */
    public static void dispatchTaskDelegateResumeListener(TaskEntity taskEntity,
                                                          List<IdentityLinkEntity> delegateIdentitys,
                                                          String scene,
                                                          Map <String, Object> params) {
        // Follows the same dispatch path as dispatchTaskDelegateListener; the event type is chosen
        // from scene alone.
        dispatchListener(taskEntity, delegateIdentitys, scene, params);
    }


    /**
     * 抛出重建委托事件
     *
     * @param taskEntity          任务实体
     * @param delegateIdentitys 委托身份集合
     * @param scene 场景
     */
    public static void dispatchTaskDelegateListener(TaskEntity taskEntity,
                                                    List<IdentityLinkEntity> delegateIdentitys,
                                                    String scene) {
        // Passes null params to the shared dispatch.
        dispatchListener(taskEntity, delegateIdentitys, scene, null);
    }

    /**
     * Does nothing for the scene "task complete" (case-insensitive) or when the engine's event
     * dispatcher is disabled. Otherwise it sends one event carrying one property set per identity
     * link. For example, scene RECOVERTASK gives TASK_DELEGATE, while a null or other scene gives
     * TASK_DELEGATERESUME.
     */
    private static void dispatchListener(TaskEntity taskEntity,
                                        List<IdentityLinkEntity> delegateIdentitys,
                                        String scene,
                                        Map <String, Object> params) {
        if("task complete".equalsIgnoreCase(scene)) {
            return;
        }
        List<DelegateTaskEventProperties> eventProerpties = new ArrayList<>();
        if (Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
            // 每个委托身份一条委托信息：委托人、受托人与委托设置
            for (IdentityLinkEntity delegateIdentity : delegateIdentitys) {
                DelegateTaskEventProperties eventProperty = new DelegateTaskEventProperties();
                // On a delegated link, the owner is the assignor and the link's user is the
                // trustee; delegateId points to the delegate setting.
                eventProperty.setAssignorId(delegateIdentity.getOwnerId());
                eventProperty.setTrusteeId(delegateIdentity.getUserId());
                eventProperty.setDelegateSettingId(delegateIdentity.getDelegateId());
                eventProerpties.add(eventProperty);
            }
            ActivitiEventType type = ActivitiEventType.TASK_DELEGATERESUME;
            if(RECOVERTASK.equals(scene) || RECOVERTRANSFERTASK.equals(scene)){
                type = ActivitiEventType.TASK_DELEGATE;
            }
            Context.getProcessEngineConfiguration().getEventDispatcher()
                    .dispatchEvent(ActivitiEventBuilder.createDelegateTaskEvent(
                            type, taskEntity,
                            eventProerpties,scene));
        }
    }

    /**
     * Queries the runtime participant table with ownerid equal to the user. It is true when the
     * user is the owner of a delegated participant row on this task. Here a delegated row is one
     * with delegateid > 0, rather than != 0 as used elsewhere.
     */
    public static boolean isContainDeleTaskAndNotTrustee(final Long taskId,final Long userId) {
        final QFilter filterTaskId = new QFilter("taskid", "=", taskId);
        final QFilter filterUserId = new QFilter("ownerid", "=", userId);
        final QFilter filterType = new QFilter("type", "=", "participant");
        final QFilter filterDelegateId = new QFilter("delegateid", ">", 0L);
        final QFilter[] qFilters = new QFilter[] { filterTaskId, filterUserId, filterType, filterDelegateId };
        return QueryServiceHelper.exists("wf_participant", qFilters);
    }

}
