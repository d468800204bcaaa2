package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer.WorksTransferLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;

public class TaskEntityManagerImpl extends AbstractEntityManager<TaskEntity> implements TaskEntityManager
{
  @Override
  public List<TaskEntity> findTasksByProcessInstanceId(Long processInstanceId) {

    EntityQueryBuilder<TaskEntity> eb = createQueryBuilder().addFilter("processInstanceId",
      processInstanceId);
    return findByQueryBuilder(eb);
  }

  @Override
  public List<TaskEntity> findTasksByParentTaskId(Long parentTaskId) {
    EntityQueryBuilder<TaskEntity> eb = createQueryBuilder().addFilter("parentTaskId", parentTaskId);
    return findByQueryBuilder(eb);
  }

  @Override
  public void deleteTask(Long taskId, String deleteReason, boolean cascade) {
    // Defaults sub to true.
    deleteTask(taskId, deleteReason, cascade, true);
  }

  @Override
  public void deleteTask(Long taskId, String deleteReason, boolean cascade, boolean sub) {
    TaskEntity task = findById(taskId);
    // If no runtime task exists and cascade is set, only the historic task row is deleted. Without
    // cascade a missing task is a no-op.
    if (task != null)
      deleteTask(task, deleteReason, cascade, false, sub);
    else if (cascade)
      getHistoricTaskInstanceEntityManager().delete(taskId);
  }

  @Override
  public List<TaskEntity> findTasksByBusinessKey(String businessKey)
  {
    // Only tasks with executionType "byHand" are returned.
    EntityQueryBuilder eb = createQueryBuilder()
      .addFilter("businessKey", businessKey)
      .addFilter("executionType", "byHand");
    List<TaskEntity> subList = findByQueryBuilder(eb);
    return subList;
  }

  @Override
  public List<TaskEntity> findTasksByEntityNumberAndBusinessKey(String entityNumber, String businessKey) {
    List<TaskEntity> subList = null;
    EntityQueryBuilder eb = createQueryBuilder().addFilter("businessKey", businessKey).
      addFilter("executionType", "byHand");
    // An empty entityNumber adds no filter, so matching tasks of any entity are returned.
    if (WfUtils.isNotEmpty(entityNumber))
      eb.addFilter("entityNumber", entityNumber);
    subList = findByQueryBuilder(eb);
    return subList;
  }

  @Override
  public List<TaskEntity> findTasksByBusinessKeyOrderBySuperExec(String businessKey)
  {
    String fields = "a.fid,a.fname,a.fparentTaskId,a.fdescription,a.fbillNo,a.fpriority,a.fowner,a.fassignee,a.FDELEGATION,a.fexecutionId,a.FPROCINSTID,a.FPROCDEFID,a.FTASKDEFID,a.fdueDate,a.fcategory,a.fsuspensionState,a.fformKey,a.fmobileFormKey,a.fclaimTime,a.FISDISPLAY,a.fstarterId,a.fstartName,a.fsenderId,a.fsenderName,a.fentityName,a.fsubject,a.fassigneeId,a.fownerId,a.fexecutionType,a.fentityNumber,a.fbusinessKey,a.fyzjgroupid,a.fprocessingPage,a.fprocessingMobilePage,a.fhandleState,a.FISACTIVE,a.fcreateDate,a.fmodifyDate,a.fsubactivityname,a.fendtype,a.fsource,a.fparticipantName,a.fvalidateoperation,a.fgroupnumber,a.fbatchOp,a.fbilltype,a.forgunitid,a.forgviewid,a.fbiztraceno,a.fsendernameformat,a.fstartnameformat,a.fprocesstype,a.fcontrol,a.fextendnumber,a.fextendformat,a.fextendstr1,a.fextendstr2";

    // The left join keeps tasks that have no execution row. Their fsuperexec is null, and where
    // nulls sort depends on the database.
    String sql = "select " + fields + " from t_wf_task a left join t_wf_execution b on a.fexecutionid = b.fid where  a.fbusinesskey =? and a.fexecutionType ='byHand' order by b.fsuperexec";

    return findEntityBySQLFilter(sql, new Object[] { businessKey });
  }

  @Override
  public void changeTaskExecutionType(TaskEntity taskEntity, String executionType)
  {
    taskEntity.setExecutionType(executionType);
    if ((taskEntity != null) && (taskEntity.getId() != null)) {
      getHistoryManager().recordTaskExecutionTypeChange(taskEntity.getId(), executionType);

      update(taskEntity);
    }
  }

  /**
   * Rebuilds a runtime task from its history: sets the handle state by category, inserts the task,
   * then recreates its participant links from the historic ones.
   */
  @Override
  public TaskEntity recoverTask(HistoricTaskInstanceEntity historicTask) {
    TaskEntity task = new TaskEntityImpl(historicTask);
    if (BpmnModelUtil.instanceofAuditTask(task.getCategory())) {
      task.setHandleState("willApproval");
      resetTaskHandleState(historicTask, task);
    }else if (BpmnModelUtil.instanceofBillTask(task.getCategory())) {
      historicTask.setHandleState("unConverted");
      resetTaskHandleState(historicTask, task);
    }else if (BpmnModelUtil.instanceofUserTask(task.getCategory())) {
      task.setHandleState("willHandled");
      resetTaskHandleState(historicTask, task);
    }
    // The group number is set before insert so that it is stored with the new row.
    Long groupNumber=TaskHelper.addGroupInfo(task,task.getExecution());
    task.setGroupNumber(groupNumber);
    insert(task, true);
    // Runs after insert, so the history records the stored task.
    getHistoryManager().recordTaskId(task);
    historicTask.setDeleteReason(null);
    QFilter  qFilter1=new QFilter("taskid", "=", historicTask.getId());
    QFilter  qFilter3=new QFilter("type", "=", "participant");
    QFilter[] filters={qFilter1,qFilter3};
    List<HistoricIdentityLinkEntity> list =getHistoricIdentityLinkEntityManager().findByQueryFilters(filters);

    // Cleared here because the participant links are rebuilt below.
    task.setParticipantName(null);
    boolean isDelegate=false;
    Long assigneeId = historicTask.getAssigneeId();
    // Delegation counts only when the assignee's own participant link carries a delegate id.
    if(WfUtils.isNotEmptyForCollection(list)){
      for(HistoricIdentityLinkEntity hisParticipant:list){
        if (assigneeId != null && assigneeId.equals(hisParticipant.getUserId()) && WfUtils.isNotEmpty(hisParticipant.getDelegateId())) {
          isDelegate =true;
          break;
        }
      }
    }

    // In the delegated case every historic link is restored, including delegated ones. The
    // execution gets a transient isDelegate flag.
    if (isDelegate) {
      for (HistoricIdentityLinkEntity hisParticipant : list) {
        getHistoricIdentityLinkEntityManager().delete(hisParticipant);
        addUserIdentityLink(hisParticipant, task);
      }
      task.getExecution().setTransientVariable("isDelegate", Boolean.valueOf(true));
    } else {
      // Otherwise only links with delegate id 0 are restored. Those also lacking a composite task
      // id are made visible, and their trust names are cleared.
      for (HistoricIdentityLinkEntity hisParticipant : list) {
        getHistoricIdentityLinkEntityManager().delete(hisParticipant);
        if (hisParticipant.getDelegateId().longValue() == 0L)
        {
          if (hisParticipant.getCompositeTaskId().longValue() == 0L)
          {
            hisParticipant.setDisplay( Boolean.TRUE);
            hisParticipant.setTrustName(null);
            hisParticipant.setTrustNameFormat(null);
          }
          addUserIdentityLink(hisParticipant, task);
        }
      }
    }
    // Page parameters are planned only after the participant links exist.
    UserTask userTask = ParticipantRangeUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getTaskDefinitionKey(), null);
    TaskHelper.planSavePageParameter(userTask, task);
    return task;
  }

  /**
   * Applies only when the historic task has a current activity instance. It then overrides the
   * state set by the caller with "dismissed" if the task is a reject task.
   */
  private void resetTaskHandleState(HistoricTaskInstanceEntity historicTask, TaskEntity task)
  {
    Long curActInst = ((HistoricTaskInstanceEntityImpl)historicTask).getCurrentActInst();
    if (WfUtils.isNotEmpty(curActInst)) {
      TaskHelper helper = Context.getProcessEngineConfiguration().getTaskHelper();
      boolean isReject = helper.isRejectTask(task.getProcessInstanceId(), curActInst, task.getTaskDefinitionKey());
      if (isReject)
        task.setHandleState("dismissed");
    }
  }

  /**
   * Recreates a participant link for the possibly transferred user. Trust names are copied only
   * when non-empty, so empty values never overwrite. The historic link with the same id is then
   * brought in line.
   */
  private void addUserIdentityLink(HistoricIdentityLinkEntity hiIdentityLink, TaskEntity task)
  {
    Long userId = judgeTransferUser(hiIdentityLink.getUserId(), task);
    IdentityLinkEntity identityLink = null;
    if (task != null) {
      identityLink = task.addUserIdentityLink(userId, "participant");
    }
    if (identityLink != null) {
      identityLink.setOwnerId(hiIdentityLink.getOwnerId());
      identityLink.setDelegateId(hiIdentityLink.getDelegateId());
      identityLink.setDisplay( hiIdentityLink.isDisplay());
      ILocaleString trustName = hiIdentityLink.getTrustName();
      if (!WfUtils.isEmpty(trustName)) {
        identityLink.setTrustName(trustName);
      }

      ILocaleString trustNameFormat = hiIdentityLink.getTrustNameFormat();
      if (!WfUtils.isEmpty(trustNameFormat)) {
        identityLink.setTrustNameFormat(trustNameFormat);
      }

      getIdentityLinkEntityManager().update(identityLink);

      // If no historic row shares the new link's id, only the runtime link is updated.
      HistoricIdentityLinkEntity hiIdentityLinkEntity = getHistoricIdentityLinkEntityManager().findById(identityLink.getId());
      if (hiIdentityLinkEntity != null) {
        hiIdentityLinkEntity.setOwnerId(identityLink.getOwnerId());
        hiIdentityLinkEntity.setDelegateId(identityLink.getDelegateId());
        hiIdentityLinkEntity.setDisplay( identityLink.isDisplay());
        ILocaleString hiTrustName = identityLink.getTrustName();
        if (!WfUtils.isEmpty(hiTrustName)) {
          hiIdentityLinkEntity.setTrustName(hiTrustName);
        }

        ILocaleString hiTrustNameFormat = identityLink.getTrustNameFormat();
        if (!WfUtils.isEmpty(hiTrustNameFormat)) {
          hiIdentityLinkEntity.setTrustNameFormat(hiTrustNameFormat);
        }

        getHistoricIdentityLinkEntityManager().update(hiIdentityLinkEntity);
      }
    }
  }

  /**
   * Returns userId unchanged unless a command context exists and the task's current element is the
   * first node and a UserTask. In that case the works transfer log of the root process instance
   * may remap the user.
   */
  private Long judgeTransferUser(Long userId, TaskEntity task) {
    CommandContext commandContext = Context.getCommandContext();
    if ((commandContext != null) && (task != null)) {
      ExecutionEntity execution = task.getExecution();
      if(execution == null){
        return userId;
      }
      FlowElement flowElement = execution.getCurrentFlowElement();
      if(flowElement == null){
        return userId;
      }
      // The current element must be a FlowNode, or this cast throws.
      if ((BpmnModelUtil.isFirstNodeByModel((FlowNode)flowElement)) && ("UserTask".equalsIgnoreCase(flowElement.getType())))
      {
        ExecutionEntity executionEntity = task.getExecution();
        if(executionEntity == null){
          return userId;
        }
        List<WorksTransferLogEntity> entities = commandContext.getWorksTransferLogEntityManager().getWorksTransferLog(executionEntity.getRootProcessInstanceId());
        if(WfUtils.isEmptyForCollection(entities)){
          return userId;
        }
        for(WorksTransferLogEntity entity:entities){
          if (userId.equals(entity.getOrigAuditorId())) {
            // Long.parseLong throws NumberFormatException if the stored auditor id is not numeric.
            userId = Long.parseLong(entities.get(0).getNewAuditorId());
            break;
          }
        }
      }
    }
    return userId;
  }

}
