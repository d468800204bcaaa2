/*
 * Replaces the participants of a batch of up to ten workflow tasks, then runs the approverModify
 * listeners of their nodes. execute checks the parameter list and opens a new transaction. Inside
 * it, execute rewrites the participant name on running and historic task rows and deletes and
 * re-inserts participant and historic participant rows. It also refreshes team-member variables
 * for Yunzhijia nodes, swaps old to-dos for new ones and optionally queues event jobs. After the
 * transaction closes it rebuilds executions and their variables, then runs the collected
 * operations, class plugins and scripts. The helpers share the fields batchUpdateParams,
 * taskIdUserTaskMap and entityNumber, so they depend on execute filling these first.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.impl.jobexecutor.EvtJobUtil;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ProjectInitializerManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.engine.impl.AgentExecutionImpl;
import kd.bos.workflow.engine.impl.history.HistoryLevel;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.MessageService;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.task.TaskAndParticipantBatchUpdateParams;
import kd.bos.workflow.engine.task.TaskAndParticipantBatchUpdateResult;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;
import kd.bos.workflow.util.WfCommonUtil;
import kd.sdk.kingscript.mixture.MixtureFactory;
import kd.sdk.kingscript.mixture.PluginMixtureProxy;

import org.apache.commons.beanutils.MethodUtils;

/**
 * Engine command whose fields act as working state for one run: execute fills batchUpdateParams,
 * entityNumber and taskIdUserTaskMap, and the private helpers read them instead of taking them as
 * arguments.
 */
public class BatchUpdateTaskAndParticipantCmd implements Command<TaskAndParticipantBatchUpdateResult>, Serializable {
   private static final long serialVersionUID = 5897924957260789552L;
   /**
    * Task id to its parameters, built from batchUpdateParamList in execute; a later entry with the
    * same task id replaces an earlier one, so this map can hold fewer entries than the list.
    */
   private Map<Long, TaskAndParticipantBatchUpdateParams> batchUpdateParams;
   private Log logger = LogFactory.getLog(this.getClass());
   /**
    * Optional formatted user names supplied by the caller; getParticipantNameFormatter prefers
    * them over bos_user names per user, and createParticipantList uses this map alone whenever it
    * is non-null.
    */
   private Map<Long, ILocaleString> userNameFormatterMap;
   /**
    * Filled inside the transaction only for tasks whose flow element is a UserTask; after commit
    * it decides which tasks get their variables loaded and whose listeners are collected.
    */
   private Map<Long, UserTask> taskIdUserTaskMap;
   /**
    * Upper bound on the raw list size, so eleven entries are rejected before any data is read.
    */
   private int maxCount = 10;
   /**
    * Upper bound on user ids per task; a task with eleven ids fails with its list index in the
    * message.
    */
   private int maxUserCount = 10;
   private static final String LISTENERPARAM = "listenerParam";
   /**
    * Entity number shared by all tasks of the batch, taken from the first non-empty value and
    * compared with each later one; later used for operations, the plugin app id and the primary
    * key type.
    */
   private String entityNumber = "";
   private List<TaskAndParticipantBatchUpdateParams> batchUpdateParamList;

   /**
    * Only stores the arguments; all checks on the list happen when execute runs.
    */
   public BatchUpdateTaskAndParticipantCmd(List<TaskAndParticipantBatchUpdateParams> batchUpdateParamList, Map<Long, ILocaleString> userNameFormatterMap) {
      this.batchUpdateParamList = batchUpdateParamList;
      this.userNameFormatterMap = userNameFormatterMap;
   }

   /**
    * Runs in two phases. The first, inside TX.requiresNew, does all table writes, to-do changes
    * and event jobs; any Throwable marks the transaction for rollback, is logged and rethrown. The
    * second runs after the transaction is closed: it loads executions and variables and invokes
    * the listeners, and its failures are only logged and appended to the message. updateSuccess is
    * set to true once the first phase finishes without throwing.
    */
   @Override
   public TaskAndParticipantBatchUpdateResult execute(CommandContext commandContext) {
      this.logger.info("start execute BatchUpdateTaskAndParticipantCmd");
      if (this.batchUpdateParamList != null && this.batchUpdateParamList.size() != 0) {
         // The count is taken on the raw list, before repeated task ids collapse in
         // batchUpdateParams.
         if (this.batchUpdateParamList.size() > this.maxCount) {
            throw new KDException(WFErrorCode.illegAlargumentException(), new Object[]{String.format(ResManager.loadKDString("批量处理的任务数量不能超过%s。", "BatchUpdateTaskAndParticipantCmd_1", "bos-wf-engine", new Object[0]), this.maxCount)});
         } else {
            // The map is created only when absent, so it keeps any entries already in it.
            if (this.batchUpdateParams == null) {
               this.batchUpdateParams = new HashMap<>(16);
            }

            // Zero-based list position, reported in the error messages so a caller can find the
            // bad entry.
            int index = 0;

            for(Iterator<TaskAndParticipantBatchUpdateParams> paramIterator = this.batchUpdateParamList.iterator(); paramIterator.hasNext(); ++index) {
               TaskAndParticipantBatchUpdateParams param = paramIterator.next();
               // A null entry, a null TaskInfo or a TaskInfo without an id fails the whole batch;
               // nothing has been written at this point.
               if (param == null || param.getTaskInfo() == null || param.getTaskInfo().getId() == null) {
                  throw new KDException(WFErrorCode.illegAlargumentException(), new Object[]{String.format(ResManager.loadKDString("传入参数错误，TaskInfo为空或没有ID, index:%s", "BatchUpdateTaskAndParticipantCmd_2", "bos-wf-engine", new Object[0]), index)});
               }

               // A null or empty user list goes to the else branch and fails, so this command
               // cannot leave a task without participants.
               if (param.getUserIds() != null && param.getUserIds().size() != 0) {
                  if (param.getUserIds().size() > this.maxUserCount) {
                     throw new KDException(WFErrorCode.illegAlargumentException(), new Object[]{String.format(ResManager.loadKDString("传入参数错误，userId个数不能超过%1$s, index:%2$s", "BatchUpdateTaskAndParticipantCmd_5", "bos-wf-engine", new Object[0]), this.maxUserCount, index)});
                  }

                  // The first non-empty entity number becomes the batch's entity; each later task
                  // must match it. With tasks of entities A, A, B the third entry fails. An empty
                  // value keeps entityNumber empty, so the next task's value is adopted instead.
                  if (StringUtils.isEmpty(this.entityNumber)) {
                     this.entityNumber = param.getTaskInfo().getEntityNumber();
                  } else if (!StringUtils.equals(this.entityNumber, param.getTaskInfo().getEntityNumber())) {
                     throw new KDException(WFErrorCode.illegAlargumentException(), new Object[]{ResManager.loadKDString("传入参数错误，存在不同的业务单据，请保证更新的任务属于相同的单据", "BatchUpdateTaskAndParticipantCmd_4", "bos-wf-engine", new Object[0])});
                  }

                  this.logger.debug(String.format("taskId:%s, userId:%s", param.getTaskInfo().getId(), param.getUserIds()));
                  // Keyed by task id, so a repeated id overwrites the earlier parameters.
                  this.batchUpdateParams.put(param.getTaskInfo().getId(), param);
               } else {
                  throw new KDException(WFErrorCode.illegAlargumentException(), new Object[]{String.format(ResManager.loadKDString("传入参数错误，userId为空, index:%s", "BatchUpdateTaskAndParticipantCmd_3", "bos-wf-engine", new Object[0]), index)});
               }
            }

            // Reached only when every task carried an empty entity number.
            if (StringUtils.isEmpty(this.entityNumber)) {
               throw new KDException(WFErrorCode.illegAlargumentException(), new Object[]{ResManager.loadKDString("传入参数错误，请检查任务上的实体编码是否设置正确", "BatchUpdateTaskAndParticipantCmd_6", "bos-wf-engine", new Object[0])});
            } else {
               StringBuilder resMsg = new StringBuilder();
               TaskAndParticipantBatchUpdateResult result = new TaskAndParticipantBatchUpdateResult();
               // A new transaction, independent of any caller transaction, wraps all writes until
               // the finally block closes it.
               TXHandle txHandle = TX.requiresNew();
               // Filled here with bos_user names and later extended with sibling users in
               // batchUpdateYZJVariableInstance, so both steps share one name cache.
               Map<Long, ILocaleString> userNameMap = new HashMap<>(this.batchUpdateParamList.size());

               try {
                  Map<Long, BpmnModel> procDefBpmnModelMap = new HashMap<>(this.batchUpdateParams.size());
                  List<DynamicObject> taskDynObjList = new ArrayList<>(this.batchUpdateParams.size());
                  Set<Long> allUserId = new HashSet<>(this.batchUpdateParams.size());
                  Iterator<TaskAndParticipantBatchUpdateParams> valueIterator = this.batchUpdateParams.values().iterator();

                  while(valueIterator.hasNext()) {
                     TaskAndParticipantBatchUpdateParams value = valueIterator.next();
                     // The cast requires every TaskInfo to be a TaskEntity; its DynamicObject is
                     // the running task row saved below.
                     if (value != null && value.getTaskInfo() != null) {
                        TaskEntity taskEntity = (TaskEntity)value.getTaskInfo();
                        taskDynObjList.add(taskEntity.getDynamicObject());
                        // One model per process definition id; a later task with the same
                        // definition replaces the entry with a model fetched for its own process
                        // instance.
                        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(taskEntity.getProcessDefinitionId(), taskEntity.getProcessInstanceId());
                        procDefBpmnModelMap.put(taskEntity.getProcessDefinitionId(), bpmnModel);
                        // Union of all requested user ids, so bos_user is queried once for the
                        // whole batch.
                        allUserId.addAll(value.getUserIds());
                     }
                  }

                  this.debugLog("finish collect data");
                  ORM orm = ORM.create();
                  // Loading all languages lets each user's name carry every translation into the
                  // merged participant name.
                  orm.hint().setLoadMultiLang(true);
                  DynamicObjectCollection addUserList = orm.query("bos_user", "id,name", new QFilter[]{new QFilter("id", "in", allUserId.toArray())});
                  Iterator<DynamicObject> userIterator = addUserList.iterator();

                  while(userIterator.hasNext()) {
                     DynamicObject object = userIterator.next();
                     // Users absent from bos_user get no entry and are then left out of
                     // participant names without an error.
                     userNameMap.put(object.getLong("id"), object.getLocaleString("name"));
                  }

                  this.debugLog("finish query user");
                  Map<Long, ILocaleString> taskIdParticipantNameMap = new HashMap<>(16);
                  Iterator<DynamicObject> taskDynObjIterator = taskDynObjList.iterator();

                  while(taskDynObjIterator.hasNext()) {
                     DynamicObject taskDynObj = taskDynObjIterator.next();
                     // The row id is the task id, which maps back to the requested users for this
                     // task.
                     TaskAndParticipantBatchUpdateParams taskParam = this.batchUpdateParams.get(taskDynObj.getLong("id"));
                     // Names are merged in the order of the requested list; for users [5, 9] the
                     // value combines the names of 5 and 9 as WfMultiLangUtils formats them.
                     ILocaleString participantName = this.getParticipantName(userNameMap, taskParam.getUserIds());
                     // Kept by task id so the historic task rows below reuse the same value.
                     taskIdParticipantNameMap.put(taskParam.getTaskInfo().getId(), participantName);
                     taskDynObj.set("participantname", participantName);
                  }

                  SaveServiceHelper.update(taskDynObjList.toArray(new DynamicObject[0]));
                  // Historic task rows are matched by the same ids as the running tasks; only the
                  // participantname field is loaded and written back.
                  DynamicObject[] hiTaskDynObjList = BusinessDataServiceHelper.load("wf_hitaskinst", "participantname", new QFilter[]{new QFilter("id", "in", this.batchUpdateParams.keySet())});

                  for(DynamicObject object : hiTaskDynObjList) {
                     TaskAndParticipantBatchUpdateParams taskParam = this.batchUpdateParams.get(object.getLong("id"));
                     ILocaleString participantName = taskIdParticipantNameMap.get(taskParam.getTaskInfo().getId());
                     // Fallback when no name was kept for this id in the loop above; the name is
                     // computed again from the same users.
                     if (participantName == null) {
                        participantName = this.getParticipantName(userNameMap, taskParam.getUserIds());
                     }

                     object.set("participantname", participantName);
                  }

                  SaveServiceHelper.update(hiTaskDynObjList);
                  this.debugLog("finish update task");
                  String selectParticipantField = "id,userid,taskid";
                  String selectHiParticipantField = "id,userid,taskid";
                  // Old participant rows are read before they are deleted; their user ids drive
                  // to-do deletion, the team-member merge and the event payload.
                  DynamicObjectCollection participant = QueryServiceHelper.query("wf_participant", selectParticipantField, new QFilter[]{new QFilter("taskid", "in", this.batchUpdateParams.keySet())});
                  DynamicObjectCollection hiParticipant = QueryServiceHelper.query("wf_hiparticipant", selectHiParticipantField, new QFilter[]{new QFilter("taskid", "in", this.batchUpdateParams.keySet())});
                  // Task id to the set of user ids that were participants before this command.
                  Map<Long, Set<Long>> taskIdOldParticipantIds = new HashMap<>(this.batchUpdateParams.size());
                  Iterator<DynamicObject> participantIterator = participant.iterator();

                  while(participantIterator.hasNext()) {
                     DynamicObject object = participantIterator.next();
                     long taskId = object.getLong("taskid");
                     long userId = object.getLong("userid");
                     taskIdOldParticipantIds.computeIfAbsent(taskId, (k) -> {
                        return new HashSet<>();
                     }).add(userId);
                  }

                  // Primary keys of every old row; all are deleted, including users who also
                  // appear in the new list, and fresh rows are inserted after.
                  Long[] participantPks = participant.stream().map((it) -> {
                     return it.getLong("id");
                  }).toArray(Long[]::new);
                  Long[] hiParticipantPks = hiParticipant.stream().map((it) -> {
                     return it.getLong("id");
                  }).toArray(Long[]::new);
                  DynamicObjectType participantDt = EntityMetadataCache.getDataEntityType("wf_participant");
                  DynamicObjectType hiParticipantDt = EntityMetadataCache.getDataEntityType("wf_hiparticipant");
                  DeleteServiceHelper.delete(participantDt, participantPks);
                  DeleteServiceHelper.delete(hiParticipantDt, hiParticipantPks);
                  this.debugLog("finish delete old");
                  // One new row per task and requested user, built from the parameters rather than
                  // from the old rows.
                  List<DynamicObject> insertParticipantList = this.createParticipantList(userNameMap);
                  SaveServiceHelper.save(insertParticipantList.toArray(new DynamicObject[0]));
                  // Historic rows are copied from the new participant rows and reuse their ids;
                  // the list is empty when the history level is below AUDIT, and then nothing is
                  // saved to wf_hiparticipant here.
                  List<DynamicObject> hiparticipantList = this.caretHiParticipantList(insertParticipantList, commandContext);
                  SaveServiceHelper.save(hiparticipantList.toArray(new DynamicObject[0]));
                  this.debugLog("finish insert new");
                  // Parameters of tasks whose node type is YunzhijiaTask, handled by
                  // batchUpdateYZJVariableInstance.
                  Map<Long, TaskAndParticipantBatchUpdateParams> yzjTask = new HashMap<>(this.batchUpdateParams.size());
                  // Recreated on each run; initVariableInstance and getApproverModifyListeners
                  // read it after the transaction.
                  this.taskIdUserTaskMap = new HashMap<>(this.batchUpdateParams.size());
                  List<TaskAndParticipantBatchUpdateParams> needCreateTransferToDo = new ArrayList<>(10);
                  Iterator<Map.Entry<Long, TaskAndParticipantBatchUpdateParams>> entryIterator = this.batchUpdateParams.entrySet().iterator();

                  while(entryIterator.hasNext()) {
                     Map.Entry<Long, TaskAndParticipantBatchUpdateParams> entry = entryIterator.next();
                     // Entries whose parameters report hasEmpty get no team-member update, no new
                     // to-do and no listeners, although their participants were already replaced
                     // above.
                     if (entry != null && !entry.getValue().hasEmpty()) {
                        TaskAndParticipantBatchUpdateParams value = entry.getValue();
                        TaskInfo taskInfo = value.getTaskInfo();
                        Long processDefinitionId = taskInfo.getProcessDefinitionId();
                        // The model comes from the map built while collecting task rows.
                        BpmnModel bpmnModel = procDefBpmnModelMap.get(processDefinitionId);
                        if (bpmnModel != null && bpmnModel.getMainProcess() != null) {
                           // The node is looked up in the main process by the task definition key;
                           // a null result skips the task.
                           FlowElement element = bpmnModel.getMainProcess().getFlowElement(taskInfo.getTaskDefinitionKey());
                           if (element != null) {
                              String elementType = element.getType();
                              // A Yunzhijia node also has its parent task's team-member variables
                              // rewritten.
                              if ("YunzhijiaTask".equals(elementType)) {
                                 yzjTask.put(taskInfo.getId(), value);
                              }

                              // Only UserTask nodes take part in listener execution and new
                              // to-dos.
                              if (element instanceof UserTask) {
                                 this.taskIdUserTaskMap.put(taskInfo.getId(), (UserTask)element);
                                 // A new to-do is created only when the node allows sending to-dos
                                 // and does not hide the task in the task center.
                                 if (CollectionUtils.isNotEmpty(value.getUserIds()) && ((UserTask)element).isAllowSendTodo() && !((UserTask)element).isHideTaskInCenter()) {
                                    needCreateTransferToDo.add(value);
                                 }
                              }
                           }
                        }
                     }
                  }

                  if (yzjTask.size() != 0) {
                     this.batchUpdateYZJVariableInstance(yzjTask, taskIdOldParticipantIds, commandContext, userNameMap);
                  }

                  this.debugLog("finish update table");
                  MessageService messageService = MessageServiceUtil.getMessageService();
                  this.debugLog("start delete olg todo");
                  // To-dos are deleted for every previous participant of each task, including
                  // users who stay; the next loop recreates to-dos only for tasks picked above.
                  Iterator<Long> taskIdIterator = this.batchUpdateParams.keySet().iterator();

                  while(taskIdIterator.hasNext()) {
                     Long taskId = taskIdIterator.next();
                     Set<Long> userIds = taskIdOldParticipantIds.get(taskId);
                     if (userIds != null && userIds.size() != 0) {
                        this.debugLog("deleteToDo,taskId:" + taskId + " userId:" + userIds);
                        // Copied into a list because deleteToDo takes a list rather than the set.
                        List userIdList = new ArrayList(userIds);
                        messageService.deleteToDo(taskId, userIdList);
                     }
                  }

                  this.debugLog("finish delete olg todo");
                  this.debugLog("start create new todo");
                  Iterator<TaskAndParticipantBatchUpdateParams> taskParamIterator = needCreateTransferToDo.iterator();

                  while(taskParamIterator.hasNext()) {
                     TaskAndParticipantBatchUpdateParams taskParam = taskParamIterator.next();
                     if (taskParam.getTaskInfo().getId() != null && taskParam.getUserIds() != null) {
                        this.debugLog("createTransferTodo,taskId:" + taskParam.getTaskInfo().getId() + " userId:" + taskParam.getUserIds());
                        // The new to-do goes to the full requested user list of the task.
                        messageService.createTransferToDo(taskParam.getTaskInfo().getId(), taskParam.getUserIds());
                     }
                  }

                  this.debugLog("finish create new todo");
                  // Event jobs are created only when the engine's event dispatcher is enabled, and
                  // inside the transaction.
                  if (commandContext.getProcessEngineConfiguration().isEnableEventDispatcher()) {
                     this.batchTriggerEvent(this.batchUpdateParams, taskIdOldParticipantIds, commandContext);
                  }
               } catch (Throwable e) {
                  txHandle.markRollback();
                  this.logger.error("batchUpdateTaskInfoAndParticipant error", e);
                  throw e;
               } finally {
                  // Closing the handle commits unless markRollback was called.
                  txHandle.close();
               }

               this.logger.info("finish update taskAndParticipant, prepare execute extinterface");
               // Reached only after the transaction block completed without throwing.
               result.setUpdateSuccess(true);
               resMsg.append(ResManager.loadKDString("修改任务信息、参与人完成;", "BatchUpdateTaskAndParticipantCmd_7", "bos-wf-engine", new Object[0]));
               this.debugLog("record log");
               Set<Long> procInstIds = new HashSet<>(16);
               // Process instance ids of all tasks, used to load every execution of those
               // instances in one query.
               Collection<TaskAndParticipantBatchUpdateParams> tasks = this.batchUpdateParams.values();
               tasks.forEach((task) -> {
                  procInstIds.add(task.getTaskInfo().getProcessInstanceId());
               });
               // All executions of the touched instances are loaded, not just the tasks' own, so
               // parent links can be resolved in memory.
               List<ExecutionEntity> executionList = commandContext.getExecutionEntityManager().findByQueryFilters(new QFilter[]{new QFilter("processinstanceid", "in", procInstIds)});
               Map<Long, ExecutionEntity> executionIdMap = new HashMap<>(16);
               Iterator<ExecutionEntity> executionIterator = executionList.iterator();

               ExecutionEntity executionEntity;
               while(executionIterator.hasNext()) {
                  executionEntity = executionIterator.next();
                  executionIdMap.put(executionEntity.getId(), executionEntity);
               }

               // Second pass over the complete map, since a parent may appear later in the query
               // result than its child.
               Iterator<Map.Entry<Long, ExecutionEntity>> executionEntryIterator = executionIdMap.entrySet().iterator();

               while(executionEntryIterator.hasNext()) {
                  Map.Entry<Long, ExecutionEntity> executionEntry = executionEntryIterator.next();
                  executionEntity = executionEntry.getValue();
                  // A parent outside the loaded executions resolves to null.
                  executionEntity.setParent(executionIdMap.get(executionEntity.getParentId()));
               }

               // Must run before listener collection so the executions and task entities handed to
               // listeners carry their variables.
               this.initVariableInstance(executionIdMap, commandContext);
               resMsg.append(ResManager.loadKDString("流程变量初始化完成;", "BatchUpdateTaskAndParticipantCmd_12", "bos-wf-engine", new Object[0]));
               this.debugLog("finish get variable, start execute extinterface");

               // Errors from collecting or running listeners are caught here, leaving
               // updateSuccess true and adding the error text to the message.
               try {
                  // The returned map always has the keys class, script and operation, each holding
                  // an inner map that may be empty.
                  Map<String, Map<String, List<Object>>> approverModifyListeners = this.getApproverModifyListeners(this.taskIdUserTaskMap, commandContext, executionIdMap);
                  // Operations run first, then class plugins, then scripts; an exception thrown
                  // out of one step skips the later ones.
                  List<OperationResult> operationResults = this.batchExecuteOperation(approverModifyListeners.get("operation"));
                  result.setOperationResults(operationResults);
                  resMsg.append(ResManager.loadKDString("执行操作完成;", "BatchUpdateTaskAndParticipantCmd_8", "bos-wf-engine", new Object[0]));
                  Map<String, Object> pluginResult = this.batchExecutePlugin(approverModifyListeners.get("class"));
                  result.setPluginResults(pluginResult);
                  resMsg.append(ResManager.loadKDString("执行插件完成;", "BatchUpdateTaskAndParticipantCmd_9", "bos-wf-engine", new Object[0]));
                  Map<String, Object> scriptResult = this.batchExecuteScript(approverModifyListeners.get("script"));
                  result.setScriptResults(scriptResult);
                  resMsg.append(ResManager.loadKDString("执行脚本完成;", "BatchUpdateTaskAndParticipantCmd_10", "bos-wf-engine", new Object[0]));
               } catch (Exception e) {
                  this.logger.error("get or execute listener error:", e);
                  resMsg.append(ResManager.loadKDString("执行外部接口发生异常:", "BatchUpdateTaskAndParticipantCmd_11", "bos-wf-engine", new Object[0])).append(e.getMessage());
               }

               this.debugLog("finish all");
               result.setMessage(resMsg.toString());
               return result;
            }
         }
      } else {
         // A null or empty parameter list fails before any field is set.
         throw new KDException(WFErrorCode.illegAlargumentException(), new Object[]{ResManager.loadKDString("传入参数错误，参数为空", "", "bos-wf-engine", new Object[0])});
      }
   }

   /**
    * Loads the variables of all given executions in one query, then hands each execution the
    * variables with its execution id and each batch task that is in taskIdUserTaskMap the
    * variables with its task id. Does nothing when the map or the query result is empty.
    */
   private void initVariableInstance(Map<Long, ExecutionEntity> executionIdMap, CommandContext commandContext) {
      if (executionIdMap != null && executionIdMap.size() != 0) {
         List<VariableInstanceEntity> variableInstByExecutionId = commandContext.getVariableInstanceEntityManager().findByQueryFilters(new QFilter[]{new QFilter("executionId", "in", executionIdMap.keySet())});
         if (variableInstByExecutionId != null && variableInstByExecutionId.size() != 0) {
            Map<Long, List<VariableInstanceEntity>> executionIdVariableInstListMap = new HashMap<>(16);
            Map<Long, List<VariableInstanceEntity>> taskIdVariableInstListMap = new HashMap<>(16);
            Iterator<VariableInstanceEntity> variableIterator = variableInstByExecutionId.iterator();

            while(variableIterator.hasNext()) {
               VariableInstanceEntity variableInstance = variableIterator.next();
               // Each variable is grouped twice, by execution and by task, so both owners can be
               // initialised from one query.
               executionIdVariableInstListMap.computeIfAbsent(variableInstance.getExecutionId(), (k) -> {
                  return new ArrayList<>();
               }).add(variableInstance);
               taskIdVariableInstListMap.computeIfAbsent(variableInstance.getTaskId(), (k) -> {
                  return new ArrayList<>();
               }).add(variableInstance);
            }

            Iterator<Long> idIterator = executionIdMap.keySet().iterator();

            while(idIterator.hasNext()) {
               Long subExecutionId = idIterator.next();
               ExecutionEntity executionEntity = executionIdMap.get(subExecutionId);
               if (executionEntity != null) {
                  // An execution without variables receives null from the map.
                  executionEntity.initVariableInstances(executionIdVariableInstListMap.get(subExecutionId));
               }
            }

            // Only tasks in taskIdUserTaskMap get their variables, so execute must have filled
            // that map first.
            idIterator = this.taskIdUserTaskMap.keySet().iterator();

            while(idIterator.hasNext()) {
               Long taskId = idIterator.next();
               TaskAndParticipantBatchUpdateParams taskParams = this.batchUpdateParams.get(taskId);
               if (taskParams != null) {
                  ((TaskEntity)taskParams.getTaskInfo()).initVariableInstances(taskIdVariableInstListMap.get(taskId));
               }
            }

         }
      }
   }

   /**
    * Runs each collected operation once on the batch entity with the distinct business keys
    * gathered for it. For example, two tasks of bill 1001 that both list operation X run X once
    * with keys [1001]. Returns one OperationResult per operation, or an empty list when none were
    * collected.
    */
   private List<OperationResult> batchExecuteOperation(Map<String, List<Object>> operationMap) {
      List<OperationResult> res = new ArrayList<>(10);
      if (operationMap != null && operationMap.size() != 0) {
         // One option set, with the workflow flags set to true, is shared by every operation of
         // the batch.
         OperateOption options = OperateOption.create();
         options.setVariableValue("WF", "TRUE");
         options.setVariableValue("needlog", String.valueOf(true));
         options.setVariableValue("ishasright", String.valueOf(true));
         options.setVariableValue("skipCheckDataPermission", String.valueOf(true));
         options.setVariableValue("mutex_ignoremodify", "true");
         options.setVariableValue("ignoreinteraction", String.valueOf(true));
         options.setVariableValue("ignorewarn", String.valueOf(true));
         options.setVariableValue("cancle_standard_caSign", String.valueOf(true));
         options.setVariableValue("cancle_standard_caVerify", String.valueOf(true));
         Iterator<Map.Entry<String, List<Object>>> operationIterator = operationMap.entrySet().iterator();

         while(operationIterator.hasNext()) {
            Map.Entry<String, List<Object>> operationEntry = operationIterator.next();
            String operationNumber = operationEntry.getKey();
            List<Object> businesskeyList = operationEntry.getValue();
            // Duplicate keys collapse here, so a bill with several tasks in the batch is passed
            // once.
            Set<Object> businesskeySet = new HashSet<>(businesskeyList);
            OperationResult operationResult = WfCommonUtil.executeOperate(operationNumber, this.entityNumber, businesskeySet.toArray(), options);
            res.add(operationResult);
         }

         return res;
      } else {
         return res;
      }
   }

   /**
    * Calls notifys once per plugin class with all executions collected for it. With microservices
    * enabled the call goes through the app that owns the entity; otherwise the class is
    * instantiated locally and called by reflection. Each plugin maps to "success" or to its
    * failure, which is the exception in the remote branch and its message in the local one.
    */
   private Map<String, Object> batchExecutePlugin(Map<String, List<Object>> pluginMap) {
      if (pluginMap != null && pluginMap.size() != 0) {
         Map<String, Object> pluginExecuteResult = new HashMap<>(pluginMap.size());
         Iterator<Map.Entry<String, List<Object>>> pluginIterator;
         if (WfConfigurationUtil.isEnableMicroservice()) {
            // Default app id used when no entity number is set; otherwise the entity's own app id
            // replaces it.
            String appId = "wf";
            if (WfUtils.isNotEmpty(this.entityNumber)) {
               MainEntityType dt = EntityMetadataCache.getDataEntityType(this.entityNumber);
               appId = dt.getAppId();
            } else {
               this.debugLog("entityNumber is null.");
            }

            pluginIterator = pluginMap.entrySet().iterator();

            while(pluginIterator.hasNext()) {
               Map.Entry<String, List<Object>> pluginEntry = pluginIterator.next();
               String plugin = pluginEntry.getKey();
               // Passing true copies each listener's configured parameters onto its execution
               // before the call.
               List<AgentExecution> pluginParamList = this.createParamList(pluginEntry.getValue(), true);
               // A plugin whose entries produce no agent executions is not called and gets no
               // result entry.
               if (pluginParamList != null && pluginParamList.size() != 0) {
                  try {
                     WfCommonUtil.invokeBOSServiceByAppId(appId, IWorkflowService.class.getSimpleName(), "invokeBizPlugin", new Object[]{plugin, "notifys", new Object[]{pluginParamList}});
                     pluginExecuteResult.put(plugin, "success");
                  } catch (Exception e) {
                     this.logger.error("execute plugin error:", e);
                     pluginExecuteResult.put(plugin, e);
                  } finally {
                     // Cleared in finally so one plugin's parameters do not remain on an execution
                     // that a later plugin also receives.
                     this.removeExtParamToExecution(pluginEntry.getValue());
                  }
               }
            }
         } else {
            pluginIterator = pluginMap.entrySet().iterator();

            while(pluginIterator.hasNext()) {
               Map.Entry<String, List<Object>> pluginEntry = pluginIterator.next();
               String plugin = pluginEntry.getKey();
               List<AgentExecution> pluginParamList = this.createParamList(pluginEntry.getValue(), true);
               if (pluginParamList != null && pluginParamList.size() != 0) {
                  // Instantiation sits outside the try, so an error here leaves this method and is
                  // caught in execute's listener block.
                  Object obj = TypesContainer.createInstance(plugin);

                  try {
                     MethodUtils.invokeMethod(obj, "notifys", new Object[]{pluginParamList});
                     pluginExecuteResult.put(plugin, "success");
                  } catch (Exception e) {
                     this.logger.error("execute plugin error:", e);
                     pluginExecuteResult.put(plugin, e.getMessage());
                  } finally {
                     this.removeExtParamToExecution(pluginEntry.getValue());
                  }
               }
            }
         }

         return pluginExecuteResult;
      } else {
         return new HashMap<>(0);
      }
   }

   /**
    * Turns collected listener entries into AgentExecution objects. Map entries, from class
    * listeners, carry the execution and its parameters; bare ExecutionEntity entries come from
    * script listeners. Entries of any other type are skipped. Returns an empty list for null or
    * empty input.
    */
   private List<AgentExecution> createParamList(List<Object> paramList, boolean setExtParam) {
      if (paramList != null && paramList.size() != 0) {
         List<AgentExecution> agentExecutionList = new ArrayList<>(paramList.size());
         Iterator<Object> paramIterator = paramList.iterator();

         ExecutionEntity execution;
         while(paramIterator.hasNext()) {
            Object param = paramIterator.next();
            if (param instanceof Map) {
               execution = (ExecutionEntity)((Map)param).get("execution");
               if (setExtParam) {
                  // Only the plugin path sets parameters; scripts pass false and leave the
                  // execution's plugin parameters untouched.
                  this.setExtParamToExecution(execution, (List)((Map)param).get("param"));
               }

               // When the execution's current task is in the batch, its TaskEntity, which
               // initVariableInstance gave variables, is passed along with the execution.
               if (this.batchUpdateParams.get(execution.getCurrentTaskId()) != null) {
                  agentExecutionList.add(new AgentExecutionImpl(execution, (TaskEntity)this.batchUpdateParams.get(execution.getCurrentTaskId()).getTaskInfo()));
               } else {
                  agentExecutionList.add(new AgentExecutionImpl(execution));
               }
            } else if (param instanceof ExecutionEntity) {
               execution = (ExecutionEntity)param;
               if (this.batchUpdateParams.get(execution.getCurrentTaskId()) != null) {
                  agentExecutionList.add(new AgentExecutionImpl(execution, (TaskEntity)this.batchUpdateParams.get(execution.getCurrentTaskId()).getTaskInfo()));
               } else {
                  agentExecutionList.add(new AgentExecutionImpl(execution));
               }
            }
         }

         return agentExecutionList;
      } else {
         return new ArrayList<>(0);
      }
   }

   /**
    * Undoes setExtParamToExecution for Map entries by resetting each execution's plugin parameters
    * to null; bare executions are left as they are.
    */
   private void removeExtParamToExecution(List<Object> params) {
      Iterator<Object> paramIterator = params.iterator();

      while(paramIterator.hasNext()) {
         Object param = paramIterator.next();
         if (param instanceof Map) {
            ExecutionEntity execution = (ExecutionEntity)((Map)param).get("execution");
            execution.setCurrentWFPluginParams(null);
         }
      }

   }

   /**
    * Builds ordered name-to-value pairs from parameter definitions with keys number, type and
    * value, and sets them on the execution. For example {number: amount, type: BigDecimal, value:
    * "12.50"} becomes amount -> 12.50. A repeated number keeps the last value; a null execution or
    * list changes nothing.
    */
   private void setExtParamToExecution(ExecutionEntity execution, List<Map<String, Object>> pluginParams) {
      if (execution != null && pluginParams != null) {
         Map<String, Object> wfPluginParams = new LinkedHashMap<>(pluginParams.size());
         Iterator<Map<String, Object>> paramIterator = pluginParams.iterator();

         while(paramIterator.hasNext()) {
            Map<String, Object> map = paramIterator.next();
            String parameterNumber = (String)map.get("number");
            String parameterType = (String)map.get("type");
            Object parameterValue = getParameterValue(parameterType, map.get("value"));
            wfPluginParams.put(parameterNumber, parameterValue);
         }

         execution.setCurrentWFPluginParams(wfPluginParams);
      }

   }

   /**
    * Converts the value's string form by type name; a blank type, a null value or an unknown type
    * gives null. ("Long", "42") gives 42L, and ("Boolean", "yes") gives false because only "true"
    * in any case parses as true. A malformed number throws NumberFormatException.
    */
   private static Object getParameterValue(String type, Object value) {
      Object returnValue = null;
      if (org.apache.commons.lang.StringUtils.isNotBlank(type) && value != null) {
         String valueStr = String.valueOf(value);
         switch(type) {
         case "String":
            returnValue = valueStr;
            break;
         case "Long":
            returnValue = Long.parseLong(valueStr);
            break;
         case "BigDecimal":
            returnValue = new BigDecimal(valueStr);
            break;
         case "Boolean":
            returnValue = Boolean.parseBoolean(valueStr);
            break;
         default:
            break;
         }
      }

      return returnValue;
   }

   /**
    * For each script number, builds a script plugin proxy and calls notifys with all executions
    * collected for that number. No plugin parameters are set on executions here. Results map each
    * script number to "success" or the exception; a null proxy or an empty execution list adds no
    * entry.
    */
   private Map<String, Object> batchExecuteScript(Map<String, List<Object>> scriptMap) {
      if (scriptMap != null && scriptMap.size() != 0) {
         Map<String, Object> scriptResult = new HashMap<>(scriptMap.size());
         Iterator<Map.Entry<String, List<Object>>> scriptIterator = scriptMap.entrySet().iterator();

         while(scriptIterator.hasNext()) {
            Map.Entry<String, List<Object>> entry = scriptIterator.next();
            String scriptNumber = entry.getKey();
            // The proxy resolves the script by number, using the engine's auto-debug setting for
            // the script path.
            IWorkflowPlugin workflowPluginImpl = (IWorkflowPlugin)MixtureFactory.createMixtureProxy(new PluginMixtureProxy(scriptNumber, (scriptPath) -> {
               return ProjectInitializerManager.getEngineAutoDebug(scriptPath);
            }));
            if (workflowPluginImpl != null) {
               List<AgentExecution> pluginParamList = this.createParamList(entry.getValue(), false);
               if (pluginParamList != null && pluginParamList.size() != 0) {
                  try {
                     MethodUtils.invokeMethod(workflowPluginImpl, "notifys", new Object[]{pluginParamList});
                     scriptResult.put(scriptNumber, "success");
                  } catch (Exception e) {
                     this.logger.error("execute srcipt error:", e);
                     scriptResult.put(scriptNumber, e);
                  }
               }
            }
         }

         return scriptResult;
      } else {
         return new HashMap<>(0);
      }
   }

   /**
    * Merges one name per user in list order, preferring the caller-supplied formatted name and
    * falling back to the bos_user name; users in neither map are dropped. Null or empty ids give
    * an empty LocaleString.
    */
   private ILocaleString getParticipantNameFormatter(Map<Long, ILocaleString> userNameFormatterMap, Map<Long, ILocaleString> userNameMap, List<Long> userIds) {
      if (userIds != null && userIds.size() != 0) {
         List<ILocaleString> userNameFormatterList = new ArrayList<>(10);
         Iterator<Long> userIdIterator = userIds.iterator();

         while(userIdIterator.hasNext()) {
            Long userId = userIdIterator.next();
            if (userNameFormatterMap != null && userNameFormatterMap.containsKey(userId)) {
               userNameFormatterList.add(userNameFormatterMap.get(userId));
            } else if (userNameMap != null && userNameMap.containsKey(userId)) {
               userNameFormatterList.add(userNameMap.get(userId));
            }
         }

         return WfMultiLangUtils.getFormatMergeValue(userNameFormatterList);
      } else {
         return new LocaleString("");
      }
   }

   /**
    * Merges bos_user names in list order, skipping users with no loaded name; for ids [1, 2, 3]
    * where only 1 and 3 were found, two names are merged. Null or empty ids give an empty
    * LocaleString.
    */
   private ILocaleString getParticipantName(Map<Long, ILocaleString> userNameMap, List<Long> userIds) {
      if (userIds != null && userIds.size() != 0) {
         List<ILocaleString> userNameList = new ArrayList<>(10);
         Iterator<Long> userIdIterator = userIds.iterator();

         while(userIdIterator.hasNext()) {
            Long userId = userIdIterator.next();
            if (userNameMap != null && userNameMap.containsKey(userId)) {
               userNameList.add(userNameMap.get(userId));
            }
         }

         return WfMultiLangUtils.getFormatMergeValue(userNameList);
      } else {
         return new LocaleString("");
      }
   }

   /**
    * Parses model JSON into a Jackson tree and converts it with BpmnJsonConverter; malformed JSON
    * throws.
    */
   private BpmnModel getBpmnModel(String modelJson) throws JsonProcessingException, IOException {
      ObjectMapper objectMapper = new ObjectMapper();
      JsonNode jsonNode = objectMapper.readTree(modelJson);
      BpmnJsonConverter bpmnJsonConverter = new BpmnJsonConverter();
      return bpmnJsonConverter.convertToBpmnModel(jsonNode);
   }

   /**
    * Builds one participant row per task and requested user, filling ids, names, dates and copied
    * task fields. User ids are not deduplicated, so a user listed twice for one task yields two
    * rows. Returns an empty list when there are no parameters.
    */
   private List<DynamicObject> createParticipantList(Map<Long, ILocaleString> userNameMap) {
      List<DynamicObject> res = new ArrayList<>(10);
      if (this.batchUpdateParams != null && !this.batchUpdateParams.isEmpty()) {
         Iterator<Map.Entry<Long, TaskAndParticipantBatchUpdateParams>> entryIterator = this.batchUpdateParams.entrySet().iterator();

         while(entryIterator.hasNext()) {
            Map.Entry<Long, TaskAndParticipantBatchUpdateParams> entry = entryIterator.next();
            List<Long> userIdList = entry.getValue().getUserIds();
            if (userIdList != null) {
               Iterator<Long> userIdIterator = userIdList.iterator();

               while(userIdIterator.hasNext()) {
                  Long userId = userIdIterator.next();
                  TaskEntity taskEntity = (TaskEntity)entry.getValue().getTaskInfo();
                  IdentityLinkEntity identityLinkEntity = new IdentityLinkEntityImpl();
                  identityLinkEntity.setTask(taskEntity);
                  identityLinkEntity.setUserId(userId);
                  // The plain user name comes from a separate lookup per user, not from
                  // userNameMap.
                  identityLinkEntity.setUserName(WfUtils.findUserName(userId));
                  // When a formatter map was supplied it is the only source, and a user missing
                  // from it gets a null formatter; otherwise the bos_user name is used.
                  identityLinkEntity.setUserNameFormatter(this.userNameFormatterMap == null ? userNameMap.get(userId) : this.userNameFormatterMap.get(userId));
                  identityLinkEntity.setType("participant");
                  identityLinkEntity.setProcessInstanceId(taskEntity.getProcessInstanceId());
                  identityLinkEntity.setProcessDefId(taskEntity.getProcessDefinitionId());
                  identityLinkEntity.setTaskId(taskEntity.getId());
                  identityLinkEntity.setParenttaskid(taskEntity.getParentTaskId());
                  identityLinkEntity.setCurrentSubject(taskEntity.getSubject());
                  identityLinkEntity.setCreateDate(new Date());
                  identityLinkEntity.setModifyDate(new Date());
                  // Copies the task's display and business fields onto the row after the identity
                  // fields are set.
                  this.setTaskPropertiesToParticipant(taskEntity, identityLinkEntity);
                  res.add(identityLinkEntity.getDynamicObject());
               }
            }
         }

         return res;
      } else {
         return res;
      }
   }

   /**
    * Copies the task's name, keys, pages, sender and starter data, state and business fields onto
    * the participant row. A null task leaves only the fields createParticipantList set.
    */
   private void setTaskPropertiesToParticipant(TaskEntity taskEntity, IdentityLinkEntity entity) {
      if (taskEntity != null) {
         entity.setName(taskEntity.getName());
         entity.setExecutionId(taskEntity.getExecutionId());
         entity.setTaskDefinitionKey(taskEntity.getTaskDefinitionKey());
         entity.setMobileFormKey(taskEntity.getMobileFormKey());
         entity.setCategory(taskEntity.getCategory());
         entity.setEntityNumber(taskEntity.getEntityNumber());
         entity.setEntityName(taskEntity.getEntityName());
         entity.setBusinessKey(taskEntity.getBusinessKey());
         entity.setProcessingMobilePage(taskEntity.getProcessingMobilePage());
         entity.setProcessingPage(taskEntity.getProcessingPage());
         entity.setSenderId(taskEntity.getSenderId());
         entity.setSenderName(taskEntity.getSenderName());
         entity.setStartName(taskEntity.getStartName());
         entity.setSenderNameFormat(taskEntity.getSenderNameFormat());
         entity.setStartNameFormat(taskEntity.getStartNameFormat());
         entity.setTaskState(taskEntity.getTaskState());
         entity.setBillNo(taskEntity.getBillNo());
         entity.setStarterId(taskEntity.getStarterId());
         entity.setEndType(taskEntity.getEndType());
         entity.setParticipantName(taskEntity.getParticipantName());
         entity.setGroupNumber(taskEntity.getGroupNumber());
         entity.setBillType(taskEntity.getBillType());
         entity.setBizTraceNo(taskEntity.getBizTraceNo());
         entity.setProcessType(taskEntity.getProcessType());
         entity.setBusinessDate(taskEntity.getBusinessDate());
         entity.setBusinessNumber(taskEntity.getBusinessNumber());
         entity.setBusinessFormat(taskEntity.getBusinessFormat());
         entity.setBusinessStr1(taskEntity.getBusinessStr1());
         entity.setBusinessStr2(taskEntity.getBusinessStr2());
         entity.setBusinessDate2(taskEntity.getBusinessDate2());
         entity.setBusinessNumber2(taskEntity.getBusinessNumber2());
         entity.setBusinessMulStr1(taskEntity.getBusinessMulStr1());
         entity.setBusinessMulStr2(taskEntity.getBusinessMulStr2());
         // Extended business fields are copied between the two DynamicObjects by
         // TaskExtendFieldUtil rather than through setters.
         TaskExtendFieldUtil.setExtendTaskBusinessField(entity.getDynamicObject(), taskEntity.getDynamicObject());
         entity.setSource(taskEntity.getSource());
         entity.setSourceName(taskEntity.getSourceName());
         // The participant's biz type receives the task's Yunzhijia group id.
         entity.setBizType(taskEntity.getYzjGroupId());
         entity.setTaskDisplay(taskEntity.isDisplay());
      }
   }

   /**
    * Maps each new participant row to a historic identity link with the same id, reading values by
    * property name from the row. Returns an empty list for empty input or when the history level
    * is below AUDIT.
    */
   private List<DynamicObject> caretHiParticipantList(List<DynamicObject> participantList, CommandContext commandContext) {
      List<DynamicObject> res = new ArrayList<>(10);
      if (participantList != null && !participantList.isEmpty()) {
         HistoricIdentityLinkEntity historicIdentity = null;
         boolean isHistoryLevelAtLeast = commandContext.getProcessEngineConfiguration().getHistoryManager().isHistoryLevelAtLeast(HistoryLevel.AUDIT);
         if (!isHistoryLevelAtLeast) {
            return res;
         } else {
            Iterator<DynamicObject> participantIterator = participantList.iterator();

            while(participantIterator.hasNext()) {
               DynamicObject participant = participantIterator.next();
               historicIdentity = new HistoricIdentityLinkEntityImpl();
               historicIdentity.setId(participant.getLong("id"));
               historicIdentity.setProcessInstanceId(participant.getLong("processinstanceid"));
               historicIdentity.setTaskId(participant.getLong("taskid"));
               historicIdentity.setType(participant.getString("type"));
               historicIdentity.setProcessDefId(participant.getLong("processdefid"));
               historicIdentity.setParenttaskid(participant.getLong("parenttaskid"));
               historicIdentity.setProcessDefId(participant.getLong("processdefid"));
               Long userId = participant.getLong("userid");
               historicIdentity.setUserId(userId);
               historicIdentity.setUserNameFormatter(participant.getLocaleString("usernameformatter"));
               historicIdentity.setUserName(participant.getLocaleString("username"));
               historicIdentity.setDelegateId(participant.getLong("delegateid"));
               historicIdentity.setDisplay(participant.getBoolean("display"));
               historicIdentity.setTrustName(participant.getLocaleString("trustname"));
               historicIdentity.setCurrenSubject(participant.getLocaleString("currentsubject"));
               historicIdentity.setOwnerId(participant.getLong("ownerid"));
               historicIdentity.setTransferOpinion(participant.getLocaleString("transferopinion"));
               historicIdentity.setCreateDate(participant.getDate("createdate"));
               historicIdentity.setModifyDate(participant.getDate("modifydate"));
               res.add(historicIdentity.getDynamicObject());
            }

            return res;
         }
      } else {
         return res;
      }
   }

   /**
    * Recomputes the team-member variables on the parent tasks of Yunzhijia tasks in the batch. The
    * member set is the participants of sibling sub tasks outside the batch plus the requested
    * users of the batch's own sub tasks. For example, parent P with sub tasks T1 (users 1, 2) and
    * T2 (user 3): updating T1 to user 4 gives members {3, 4}.
    */
   private void batchUpdateYZJVariableInstance(Map<Long, TaskAndParticipantBatchUpdateParams> yzjTaskParam, Map<Long, Set<Long>> oldParticipants, CommandContext commandContext, Map<Long, ILocaleString> userNameMap) {
      Map<Long, Set<Long>> parentTaskIdToTaskIdMap = new HashMap<>(16);
      Iterator<TaskAndParticipantBatchUpdateParams> valueIterator = yzjTaskParam.values().iterator();

      while(valueIterator.hasNext()) {
         TaskAndParticipantBatchUpdateParams value = valueIterator.next();
         if (value != null && value.getTaskInfo() != null) {
            // Groups batch task ids under their parent task id, so one parent's variables are
            // computed once for all its updated sub tasks.
            parentTaskIdToTaskIdMap.computeIfAbsent(value.getTaskInfo().getParentTaskId(), (k) -> {
               return new HashSet<>();
            }).add(value.getTaskInfo().getId());
         }
      }

      String variableField = "id,typename,name,executionid,processinstanceid,taskid,doublevalue,longvalue,textvalue,textvalue2,description,actinstid,createdate,modifydate";
      // Only the three team-member variables stored on the parent tasks are loaded.
      DynamicObject[] variableInstances = BusinessDataServiceHelper.load("wf_variableinstance", variableField, new QFilter[]{(new QFilter("taskid", "in", parentTaskIdToTaskIdMap.keySet().toArray())).and(new QFilter("name", "in", new String[]{"teamMembers", "teamMemberNamesFormat", "teamMemberNames"}))});
      Map<Long, List<DynamicObject>> parentTaskVariableInstMap = new HashMap<>(16);

      for(DynamicObject dynObj : variableInstances) {
         parentTaskVariableInstMap.computeIfAbsent(dynObj.getLong("taskid"), (k) -> {
            return new ArrayList<>();
         }).add(dynObj);
      }

      // participants of all sibling sub tasks, grouped by parent task and task
      Map<Long, Map<Long, Set<Long>>> parentTaskIdToTaskIdToUserIdMap = new HashMap<>(16);
      SqlBuilder sqlBuilder = new SqlBuilder();
      // The left join keeps sub tasks that have no participant row; the query runs inside the
      // transaction, so batch tasks already show their new rows.
      sqlBuilder.append("select t.fid as taskid,t.fparenttaskid as parenttaskid ,p.fuserid as userid  from t_wf_task t left join t_wf_participant p on t.fid = p.ftaskid where", new Object[0]);
      sqlBuilder.appendIn("t.fparenttaskid", parentTaskIdToTaskIdMap.keySet().toArray());
      DB.query(DBRoute.workflow, sqlBuilder, (ResultSet rs) -> {
         while(rs.next()) {
            long taskid = rs.getLong("taskid");
            long userid = rs.getLong("userid");
            long parenttaskid = rs.getLong("parenttaskid");
            Map<Long, Set<Long>> taskIdToUserIdMap = parentTaskIdToTaskIdToUserIdMap.computeIfAbsent(parenttaskid, (k) -> {
               return new HashMap<>();
            });
            taskIdToUserIdMap.computeIfAbsent(taskid, (k) -> {
               return new HashSet<>();
            }).add(userid);
         }

         return parentTaskIdToTaskIdToUserIdMap;
      });
      Set<Long> allSubTaskUserId = new HashSet<>(16);
      Iterator<Map<Long, Set<Long>>> taskUserMapIterator = parentTaskIdToTaskIdToUserIdMap.values().iterator();

      while(taskUserMapIterator.hasNext()) {
         Map<Long, Set<Long>> value = taskUserMapIterator.next();
         Iterator<Set<Long>> idsIterator = value.values().iterator();

         while(idsIterator.hasNext()) {
            Set<Long> ids = idsIterator.next();
            allSubTaskUserId.addAll(ids);
         }
      }

      // Names of sibling users are added to the shared userNameMap so the name variables also
      // cover users outside the batch.
      ORM orm = ORM.create();
      orm.hint().setLoadMultiLang(true);
      DynamicObjectCollection addUserList = orm.query("bos_user", "id,name", new QFilter[]{new QFilter("id", "in", allSubTaskUserId.toArray())});
      Iterator<DynamicObject> userIterator = addUserList.iterator();

      while(userIterator.hasNext()) {
         DynamicObject object = userIterator.next();
         userNameMap.put(object.getLong("id"), object.getLocaleString("name"));
      }

      Iterator<Map.Entry<Long, Set<Long>>> parentEntryIterator = parentTaskIdToTaskIdMap.entrySet().iterator();

      while(parentEntryIterator.hasNext()) {
         Map.Entry<Long, Set<Long>> entry = parentEntryIterator.next();
         Long parentTaskId = entry.getKey();
         Set<Long> needUpdateTaskId = entry.getValue();
         Map<Long, Set<Long>> allTaskIdToUserIdMap = parentTaskIdToTaskIdToUserIdMap.get(parentTaskId);
         Set<Long> newUserIdSet = new HashSet<>(16);
         if (allTaskIdToUserIdMap != null) {
            Iterator<Map.Entry<Long, Set<Long>>> subEntryIterator = allTaskIdToUserIdMap.entrySet().iterator();

            while(subEntryIterator.hasNext()) {
               Map.Entry<Long, Set<Long>> subEntry = subEntryIterator.next();
               // Batch tasks are skipped here; their users are added from the parameters just
               // below.
               if (!needUpdateTaskId.contains(subEntry.getKey())) {
                  newUserIdSet.addAll(subEntry.getValue());
               }
            }
         }

         Iterator<Long> needTaskIdIterator = needUpdateTaskId.iterator();

         while(needTaskIdIterator.hasNext()) {
            Long oneNeedTaskId = needTaskIdIterator.next();
            TaskAndParticipantBatchUpdateParams oneParam = yzjTaskParam.get(oneNeedTaskId);
            if (oneParam != null) {
               newUserIdSet.addAll(oneParam.getUserIds());
            }
         }

         List<DynamicObject> variableInstanceList = parentTaskVariableInstMap.get(parentTaskId);
         if (variableInstanceList != null && !variableInstanceList.isEmpty()) {
            Iterator<DynamicObject> variableIterator = variableInstanceList.iterator();

            while(variableIterator.hasNext()) {
               DynamicObject variableInstance = variableIterator.next();
               String name = variableInstance.getString("name");
               // teamMembers stores the ids comma-joined in HashSet order; the two name variables
               // store the merged LocaleString serialised to JSON.
               switch(name) {
               case "teamMembers":
                  variableInstance.set("textvalue", WfUtils.listToString(newUserIdSet, ","));
                  break;
               case "teamMemberNamesFormat": {
                  ILocaleString participantNameFormatter = this.getParticipantNameFormatter(this.userNameFormatterMap, userNameMap, new ArrayList<>(newUserIdSet));
                  variableInstance.set("textvalue", SerializationUtils.toJsonString(participantNameFormatter));
                  break;
               }
               case "teamMemberNames": {
                  ILocaleString participantName = this.getParticipantName(userNameMap, new ArrayList<>(newUserIdSet));
                  variableInstance.set("textvalue", SerializationUtils.toJsonString(participantName));
                  break;
               }
               default:
                  break;
               }
            }
         }
      }

      // All loaded variables are saved in one call after every parent has been processed.
      SaveServiceHelper.update(variableInstances);
   }

   /**
    * Queues one event dispatch job per task, with task id, business key, entity, bill number, old
    * and new participants serialised as JSON. All job rows are saved, then sent to the queue
    * directly. Nothing is queued when EvtCacheHelper returns no parameters for the event code or
    * either map is null.
    */
   private void batchTriggerEvent(Map<Long, TaskAndParticipantBatchUpdateParams> batchUpdateParams, Map<Long, Set<Long>> oldParticipants, CommandContext commandContext) {
      if (batchUpdateParams != null && oldParticipants != null) {
         EvtJobManager jobManager = commandContext.getEvtJobManager();
         String eventNumber = TaskEventTypeEnum.UPDATE_TASK_PARTICIPANT_EVENT.getCode();
         Map<String, String> eventParams = EvtCacheHelper.getEvent(eventNumber);
         if (eventParams == null) {
            return;
         }

         List<EvtJobEntity> jobs = new ArrayList<>(10);
         List<DynamicObject> jobDynObjs = new ArrayList<>(10);

         for(Iterator<Map.Entry<Long, TaskAndParticipantBatchUpdateParams>> entryIterator = batchUpdateParams.entrySet().iterator(); entryIterator.hasNext(); ) {
            Map.Entry<Long, TaskAndParticipantBatchUpdateParams> entry = entryIterator.next();
            Map<String, Object> eventMap = new HashMap<>(6);
            eventMap.put("taskId", entry.getKey());
            eventMap.put("busKey", entry.getValue().getTaskInfo().getBusinessKey());
            eventMap.put("entityNum", entry.getValue().getTaskInfo().getEntityNumber());
            eventMap.put("billNo", ((TaskEntity)entry.getValue().getTaskInfo()).getBillNo());
            // Null for a task that had no participant rows before this command.
            eventMap.put("oldParticipants", oldParticipants.get(entry.getKey()));
            eventMap.put("userIds", entry.getValue().getUserIds());
            Map<String, Object> params = new HashMap<>(4);
            params.put("eventParamsId", eventParams.get("id"));
            params.put("eventType", "jsonEvent");
            params.put("eventNumber", eventNumber);
            params.put("json", SerializationUtils.toJsonString(eventMap));
            EvtJobEntity job = jobManager.createEventDispatchJob(params, null);
            jobs.add(job);
            jobDynObjs.add(job.getDynamicObject());
         }

         SaveServiceHelper.save(jobDynObjs.toArray(new DynamicObject[0]));
         EvtJobUtil.sendMqDirect(jobs);
      }
   }

   /**
    * Walks each UserTask's listeners and keeps those for the approverModify event, grouped by
    * type: class name to execution-and-parameter maps, script number to executions, operation name
    * to business keys. The three inner maps exist even when empty. Any exception stops collection,
    * is logged, and what was gathered so far is returned.
    */
   private Map<String, Map<String, List<Object>>> getApproverModifyListeners(Map<Long, UserTask> taskIdUserTaskMap, CommandContext commandContext, Map<Long, ExecutionEntity> executionMap) {
      Map<String, Map<String, List<Object>>> listenerParamsMap = new HashMap<>(3);
      listenerParamsMap.put("class", new HashMap<>(16));
      listenerParamsMap.put("script", new HashMap<>(16));
      listenerParamsMap.put("operation", new HashMap<>(16));
      if (taskIdUserTaskMap != null && !taskIdUserTaskMap.isEmpty()) {
         try {
            Iterator<Map.Entry<Long, UserTask>> entryIterator = taskIdUserTaskMap.entrySet().iterator();

            while(entryIterator.hasNext()) {
               Map.Entry<Long, UserTask> entry = entryIterator.next();
               Long taskId = entry.getKey();
               String entityNumber = this.entityNumber;
               UserTask userTask = entry.getValue();
               if (userTask == null) {
                  continue;
               }

               List<ActivitiListener> taskListeners = userTask.getTaskListeners();
               if (taskListeners != null && !taskListeners.isEmpty()) {
                  Iterator<ActivitiListener> listenerIterator = taskListeners.iterator();

                  while(listenerIterator.hasNext()) {
                     ActivitiListener taskListener = listenerIterator.next();
                     if (taskListener != null && StringUtils.equals("approverModify", taskListener.getEvent())) {
                        String implementationType = taskListener.getImplementationType();
                        // The listener implementation is stored as JSON; its value entry is a
                        // class name for class listeners and a map for script and operation
                        // listeners.
                        HashMap<String, Object> implementationMap = ExternalInterfaceUtil.castJSONToMap(taskListener.getImplementation());
                        Object value = implementationMap.get("value");
                        switch(implementationType) {
                        case "class":
                           if (value instanceof String) {
                              TaskInfo taskInfo = this.batchUpdateParams.get(taskId).getTaskInfo();
                              // The execution comes from the map loaded after the transaction; a
                              // task whose execution was not loaded adds a null execution.
                              ExecutionEntity execution = executionMap.get(taskInfo.getExecutionId());
                              List<Object> pluginParams = listenerParamsMap.get("class").computeIfAbsent((String)value, (k) -> {
                                 return new ArrayList<>();
                              });
                              Map<String, Object> pluginParam = new HashMap<>(2);
                              pluginParam.put("execution", execution);
                              pluginParam.put("param", implementationMap.get("params"));
                              pluginParam.put("microservice", implementationMap.get("microservice"));
                              pluginParams.add(pluginParam);
                           }
                           break;
                        case "script":
                           if (value instanceof Map) {
                              // Only KingScript scripts with a non-empty number are collected.
                              boolean isKingScript = ExternalInterfaceUtil.isKingScript(new HashMap<>(implementationMap));
                              if (isKingScript) {
                                 String scriptNumber = ExternalInterfaceUtil.getValueByExtParams(implementationMap, "number");
                                 if (StringUtils.isNotEmpty(scriptNumber)) {
                                    TaskInfo taskInfo = this.batchUpdateParams.get(taskId).getTaskInfo();
                                    ExecutionEntity execution = executionMap.get(taskInfo.getExecutionId());
                                    List<Object> scriptParams = listenerParamsMap.get("script").computeIfAbsent(scriptNumber, (k) -> {
                                       return new ArrayList<>();
                                    });
                                    scriptParams.add(execution);
                                 }
                              }
                           }
                           break;
                        case "operation":
                           if (value instanceof Map) {
                              String methodName = ExternalInterfaceUtil.getMethodName(ExtItfCallerType.OPERATION);
                              // The operation name is read from the value map under the key used
                              // for operation callers.
                              String operationName = (String)((Map)value).get(methodName);
                              if (StringUtils.isNotEmpty(operationName)) {
                                 List<Object> businessKeys = listenerParamsMap.get("operation").computeIfAbsent(operationName, (k) -> {
                                    return new ArrayList<>();
                                 });
                                 String businessKey = this.batchUpdateParams.get(taskId).getTaskInfo().getBusinessKey();
                                 MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
                                 // Business keys become Long when the entity's primary key is a
                                 // LongProp; "1001" becomes 1001L, and a non-numeric key throws
                                 // and ends collection through the catch below.
                                 if (entity.getPrimaryKey() instanceof LongProp) {
                                    businessKeys.add(Long.valueOf(businessKey));
                                 } else {
                                    businessKeys.add(businessKey);
                                 }
                              }
                           }
                           break;
                        default:
                           break;
                        }
                     }
                  }
               }
            }
         } catch (Exception e) {
            this.logger.error("get taskListener error:", e);
         }

         return listenerParamsMap;
      } else {
         return listenerParamsMap;
      }
   }

   private void debugLog(String msg) {
      this.logger.debug(msg);
   }
}
