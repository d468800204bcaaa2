/*
 * Works out the user ids that handle a workflow approval node, and decides when a Yunzhijia joint
 * audit ends and whether it passed. Participants come from the first source that applies: the
 * node's previous handlers after a rejection back to it, a dynParticipant variable, previous
 * handlers when history-first is configured, or the node's participant models resolved by
 * type-specific parsers. The list then passes an optional calculate_participant plugin,
 * work-transfer substitution and an enabled-user filter. getNextTaskUsers applies the same model
 * rules to preview a later node. Extension-type parsers are cached in a static map shared by all
 * instances.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.dynprocess.CustomizedAuditResult;
import kd.bos.workflow.engine.dynprocess.JointAuditInfo;
import kd.bos.workflow.engine.dynprocess.JointResultInfo;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.ParticipantParseProcess;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer.WorksTransferLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionType;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.rule.ProcInstStrartUserFilterRuleService;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFJointAuditResultException;
import kd.bos.workflow.exception.WFNullParticipantException;

public class ParticipantCalculatorImpl implements ParticipantCalculator {
   private Log logger = LogFactory.getLog(this.getClass());
   private static final String ALGOKEY = "kd.bos.workflow.engine.impl.calculator.ParticipantCalculatorImpl";
   private static final String PERSON = "person";
   private static final String ROLE = "role";
   private static final String RELATION = "relation";
   private static final String PLUGIN = "plugin";
   private static final String POSITION = "position";
   /**
    * Names of the multi-instance counters kept in execution variables; hasCompleted and
    * isYunzhjiaTaskAgree read them as string literals through getLoopVariable, where a missing
    * counter counts as 0.
    */
   protected static final String NUMBER_OF_INSTANCES = "nrOfInstances";
   protected static final String NUMBER_OF_ACTIVE_INSTANCES = "nrOfActiveInstances";
   protected static final String NUMBER_OF_COMPLETED_INSTANCES = "nrOfCompletedInstances";
   /**
    * Cache of parser instances keyed by participant type code, shared by all calculator instances
    * and threads. The constructor adds the person entry and getUsersForOtherParser fills extension
    * types on first use; each put replaces any parser already stored under that key.
    */
   protected static Map<String, IWorkflowPlugin> parsers = Collections.synchronizedMap(new HashMap());
   /**
    * Singleton parsers for the five built-in participant types, reached directly by type string
    * and never through the parsers map.
    */
   protected static RelationParticipantParser relationParser = RelationParticipantParser.getInstance();
   protected static RoleParticipantParser roleParser = RoleParticipantParser.getInstance();
   protected static PluginParticipantParser pluginParser = PluginParticipantParser.getInstance();
   protected static PersonParticipantParser personParser = PersonParticipantParser.getInstance();
   protected static PositionParticipantParser positionParser = PositionParticipantParser.getInstance();
   protected ProcessEngineConfigurationImpl processEngineConfiguration;

   public ParticipantCalculatorImpl() {
   }

   /**
    * Besides keeping the configuration, puts a fresh PersonParticipantParser into the shared map,
    * so constructing another calculator replaces that entry.
    */
   public ParticipantCalculatorImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
      this.processEngineConfiguration = processEngineConfiguration;
      parsers.put("person", new PersonParticipantParser());
   }

   /**
    * Dispatches one participant model to the parser for its type; the built-in parsers take their
    * arguments in different orders. Any type other than plugin, relation, role, person or
    * position, including a null type, goes to getUsersForOtherParser, which returns an empty list
    * for null or empty types. Callers treat a null result as no users.
    */
   private List<Long> getUserIds(ParticipantModelEntity participantModelEntity, String businessKey, VariableScope variableScope) {
      String type = participantModelEntity.getType();
      if ("plugin".equals(type)) {
         return pluginParser.getUsers(variableScope, participantModelEntity);
      } else if ("relation".equals(type)) {
         return relationParser.getUsers(variableScope, participantModelEntity, businessKey);
      } else if ("role".equals(type)) {
         return roleParser.getUsers(participantModelEntity, variableScope, businessKey);
      } else if ("person".equals(type)) {
         return personParser.calcUserIds(variableScope, participantModelEntity.getDynamicObject(), WfUtils.getEntityNumberFromVariableScope(variableScope), businessKey);
      } else {
         return "position".equals(type) ? positionParser.calcUserIds(variableScope, participantModelEntity.getDynamicObject(), WfUtils.getEntityNumberFromVariableScope(variableScope), businessKey) : this.getUsersForOtherParser(participantModelEntity, businessKey, variableScope, WfUtils.getEntityNumberFromVariableScope(variableScope));
      }
   }

   private void putUserPositionToCache(DynamicObject pme) {
      CommandContext commandContext = Context.getCommandContext();
      String userPosition = (String)pme.get("userPosition");
      ILocaleString positionName;
      DynamicObject positionDynamicObject;
      if (userPosition != null) {
         Map<String, Long> userPositionMap = SerializationUtils.fromJsonString(userPosition, Map.class);
         Set<Map.Entry<String, Long>> userPositionEntry = userPositionMap.entrySet();

         for (Map.Entry<String, Long> userPositionOne : userPositionEntry) {
            Long userId = Long.valueOf(userPositionOne.getKey());
            Long userPositionId = userPositionOne.getValue();
            QFilter[] qFilter = new QFilter[]{new QFilter("id", "=", userPositionId)};
            positionDynamicObject = BusinessDataServiceHelper.loadSingle("bos_userposition", "position", qFilter);
            positionName = new LocaleString();
            if (positionDynamicObject != null) {
               positionName = positionDynamicObject.getLocaleString("position");
            }
         }
      }

   }

   /**
    * Resolves the node's participants with record set to false, then maps them to open ids; the
    * full participant pipeline runs, so a node whose users are all disabled throws from
    * validateUserIds before any open id lookup.
    */
   public List<String> getOpenIds(Long procInstId, String taskActivityId, String businessKey, VariableScope variableScope) {
      List<Long> userIdList = this.getUserIds(procInstId, taskActivityId, businessKey, variableScope, false);
      return this.getOpenIds(userIdList);
   }

   /**
    * Empty input returns an empty list without a query. Otherwise one query fetches enabled users
    * among the ids; users that are disabled, missing or without an open id drop out, so the result
    * can be shorter than the input and follows query order. Example: ids 1, 2, 3 with 2 disabled
    * and 3 lacking an open id give one open id.
    */
   public List<String> getOpenIds(List<Long> userIdList) {
      List<String> openidList = new ArrayList();
      if (userIdList.isEmpty()) {
         return openidList;
      } else {
         QFilter[] filters = new QFilter[]{new QFilter("id", "in", userIdList), new QFilter("enable", "=", '1')};
         DynamicObjectCollection dc = QueryServiceHelper.query("kd.bos.workflow.engine.impl.calculator.ParticipantCalculatorImpl", "bos_user", "id, useropenid", filters, (String)null);

         for (DynamicObject obj : dc) {
            String openid = obj.getString("useropenid");
            if (WfUtils.isNotEmpty(openid)) {
               openidList.add(openid);
            }
         }

         return openidList;
      }
   }

   /**
    * Logs the rule's operator description, then evaluates it against the variables; the key passed
    * to ConditionUtil is built from the rule's element id and the literal participant.
    */
   private boolean match(ConditionalRuleEntity conditionalRule, VariableScope variableScope) {
      ConditionType.logOpDesc(conditionalRule);
      String key = ConditionUtil.getConInstKey(conditionalRule.getElementid(), "participant");
      return ConditionUtil.hasTrueCondition(conditionalRule, variableScope, key);
   }

   /**
    * Builds a parser class name by convention: the type with its first letter upper-cased plus
    * ParticipantParser in this package, e.g. custom gives
    * kd.bos.workflow.engine.impl.calculator.CustomParticipantParser. charAt(0) fails on an empty
    * type, which getUsersForOtherParser rules out before calling.
    */
   private String getParserClass(ParticipantModelEntity pme) {
      String type = pme.getType();
      type = String.valueOf(type.charAt(0)).toUpperCase() + type.substring(1);
      return "kd.bos.workflow.engine.impl.calculator." + type + "ParticipantParser";
   }

   /**
    * Main entry for a running or pre-computed process. It loads the BPMN model and flow element,
    * takes users from the first applicable source, runs the calculate_participant plugin unless
    * the current task was dismissed, and finally validates. Because validateUserIds throws when
    * every user is disabled, the returned list holds only users that pass the enabled filter, and
    * it is empty only when the list before filtering was empty.
    */
   public List<Long> getUserIds(Long procInstId, String taskActivityId, String businessKey, VariableScope variableScope, boolean record) {
      List<Long> userIds = new ArrayList();
      FlowElement elem = null;
      TaskEntity task = null;
      BpmnModel bpmnModel = null;
      // A pre-computation scope with no process instance id reads the model by definition, scheme
      // and instance id and supplies a current task; otherwise an ExecutionEntityImpl does the
      // same, and any other scope is treated as a DelegateExecution, which yields the model from
      // definition and instance only and no task.
      if (!WfUtils.isEmpty(procInstId) || !(variableScope instanceof PreComputatorExecutionEntityImpl)) {
         if (variableScope instanceof ExecutionEntityImpl) {
            bpmnModel = ProcessDefinitionUtil.getBpmnModel(((ExecutionEntityImpl)variableScope).getProcessDefinitionId(), ((ExecutionEntityImpl)variableScope).getSchemeId(), ((ExecutionEntityImpl)variableScope).getProcessInstanceId());
            elem = bpmnModel.getFlowElement(taskActivityId);
            task = ((ExecutionEntityImpl)variableScope).getCurrentTask();
         } else {
            bpmnModel = ProcessDefinitionUtil.getBpmnModel(((DelegateExecution)variableScope).getProcessDefinitionId(), ((DelegateExecution)variableScope).getProcessInstanceId());
            elem = bpmnModel.getFlowElement(taskActivityId);
         }
      } else {
         bpmnModel = ProcessDefinitionUtil.getBpmnModel(((PreComputatorExecutionEntityImpl)variableScope).getProcessDefinitionId(), ((PreComputatorExecutionEntityImpl)variableScope).getSchemeId(), ((PreComputatorExecutionEntityImpl)variableScope).getProcessInstanceId());
         elem = bpmnModel.getFlowElement(taskActivityId);
         task = ((PreComputatorExecutionEntityImpl)variableScope).getCurrentTask();
      }

      // Opens the outer log block for the whole calculation; it is closed by the endBlock after
      // validation, so every path in between must leave nested blocks balanced.
      RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.STARTPARSE.getDesc(), elem.getName()));
      // When the flow was rejected back to this node and must reuse the former handlers, the
      // node's last activity supplies them; an empty or null result falls through to the other
      // sources.
      boolean isNeedAgainCalculator = DynamicFlowUtil.rejectBackNeedAgainCalculatorPartcipant((ExecutionEntity)variableScope, taskActivityId);
      List<Long> user = null;
      if (isNeedAgainCalculator) {
         user = this.getUserFromHistoryActivityForBackToNode(procInstId, taskActivityId, variableScope);
      }

      List calculatedUserIds;
      // Precedence: former handlers after rejection win; otherwise a dynamic participant list for
      // this node; otherwise history-first handlers; otherwise the node's configured models.
      if (!CollectionUtils.isEmpty(user)) {
         userIds.addAll(user);
      } else {
         // getDynParticipant returns null when no dynamic entry exists for this node, but an empty
         // list when an entry exists with no users; the empty list is kept as is, so the node
         // configuration is not consulted.
         calculatedUserIds = this.getDynParticipant(procInstId, taskActivityId, businessKey, elem, variableScope);
         if (calculatedUserIds != null) {
            if (WfUtils.isNotEmptyForCollection(calculatedUserIds)) {
               RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.DUNGETPARTICIPANTUNENABLE.getDesc(), RunTimeLog.get().collectAndSubstitution(calculatedUserIds, "user")));
               userIds.addAll(calculatedUserIds);
               RunTimeLog.get().endBlock();
            } else {
               this.logger.debug(String.format("节点[%s]存在动态参与人配置但参与人列表为空，保持空参与人。", taskActivityId));
            }
         } else {
            // History-first is not tried when the reject-back branch already ran, even if it found
            // nobody; user is then still null or empty here and the node configuration is used.
            if (!isNeedAgainCalculator && WfConfigurationUtil.isFirstUseHisApprovalUser()) {
               user = this.getUserFromHistoryActivityForHistFirst(procInstId, taskActivityId, variableScope);
            }

            if (!CollectionUtils.isEmpty(user)) {
               userIds.addAll(user);
            } else {
               // The node's participant models are evaluated inside their own log block, closed
               // with the resulting users or a null marker.
               RunTimeLog.get().createBlock(ParticipantParseProcess.GETNODEPARTICIPANT.getDesc());
               List<Long> originalUsers = this.getOriginalUsers(procInstId, taskActivityId, businessKey, variableScope, record);
               userIds.addAll(originalUsers);
               RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.GETNODEPARTICIPANTEND.getDesc(), originalUsers.size() == 0 ? ParticipantParseProcess.NULL.getDesc() : RunTimeLog.get().collectAndSubstitution(originalUsers, "user")));
            }
         }
      }

      // A task whose handle state is dismissed skips the participant plugin, so the list is used
      // exactly as computed; task is only known for ExecutionEntityImpl and pre-computation
      // scopes.
      boolean isReject = false;
      if (task != null) {
         isReject = "dismissed".equals(task.getHandleState());
      }

      if (elem != null && !isReject) {
         calculatedUserIds = this.executeParticipantCalculatePlugin(userIds, variableScope, elem, bpmnModel);
         userIds = calculatedUserIds;
      }

      // Work-transfer substitution and the enabled filter come last, so they also apply to users
      // returned by the plugin or by the dynamic variable.
      userIds = this.validateUserIds(variableScope, userIds);
      RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.PARTICIPANRCALCULTOREND.getDesc(), elem.getName(), userIds.size() == 0 ? ParticipantParseProcess.NULL.getDesc() : RunTimeLog.get().collectAndSubstitution(userIds, "user")));
      RunTimeLog.get().addlnFirstLog(" ");
      RunTimeLog.get().addlnFirstLog(String.format(ParticipantParseProcess.RESULT.getDesc(), elem.getName(), userIds.size() == 0 ? ParticipantParseProcess.NULL.getDesc() : RunTimeLog.get().collectAndSubstitution(userIds, "user")));
      return userIds;
   }

   /**
    * Reads the dynParticipant variable, a JSON array of objects with a nodeId and a
    * comma-separated userIds string. Only entries whose nodeId equals the node id count, and every
    * entry must carry a nodeId for the equals call. Returns null when the variable is absent, the
    * node is an SSC approval, or no entry matches. Example: an entry with nodeId n1 and userIds
    * 10,,20 gives 10 and 20 for node n1, the empty piece skipped.
    */
   private List<Long> getDynParticipant(Long procInstId, String taskActivityId, String businessKey, FlowElement elem, VariableScope variableScope) {
      // SSC approval nodes ignore dynamic participants; the type match is case-insensitive.
      boolean isSSCApproval = elem != null && "SSCApprove".equalsIgnoreCase(elem.getType());
      if (!isSSCApproval && variableScope.hasVariableIgnoreCase("dynParticipant")) {
         List<Long> userIds = new ArrayList();
         Object dynParticipant = variableScope.getVariableIgnoreCase("dynParticipant");
         String dynParticipantStr = dynParticipant == null ? "" : dynParticipant.toString();
         this.logger.debug(String.format("calcParticipantWithDynamic[%s-%s-%s-%s]", procInstId, taskActivityId, businessKey, dynParticipantStr));
         List<Map<String, String>> list = SerializationUtils.fromJsonStringToList(dynParticipantStr, Map.class);
         List<Map<String, String>> matchedList = list.stream().filter((map1) -> {
            return map1.get("nodeId").equals(taskActivityId);
         }).collect(Collectors.toList());
         if (CollectionUtil.isNotEmpty(matchedList)) {
            // Several matching entries are appended in order, so one user can appear more than
            // once in this list; a userIds piece that is not numeric makes parseLong throw.
            for (Map<String, String> map : matchedList) {
               String strUserIds = map.get("userIds");
               if (strUserIds != null) {
                  String[] sUserIds = strUserIds.split(",");

                  for (String userId : sUserIds) {
                     if (WfUtils.isNotEmpty(userId)) {
                        userIds.add(Long.parseLong(userId));
                     }
                  }
               }
            }

            // An empty block is opened only to carry the end message listing the dynamic users.
            RunTimeLog.get().createBlock();
            RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.DYNPARTICIPANT.getDesc(), userIds.size() == 0 ? ParticipantParseProcess.NULL.getDesc() : RunTimeLog.get().collectAndSubstitution(userIds, "user")));
            Map<String, Object> paramMap = new HashMap();
            paramMap.put("processInstanceId", procInstId);
            // The start-user filter receives a copy together with the process instance id, and its
            // result is returned even when it is empty.
            return ProcInstStrartUserFilterRuleService.filterProcessInstStartUser(paramMap, variableScope, businessKey, new ArrayList(userIds));
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Former handlers of the node for the reject-back case, logged under the reject-back messages;
    * null means the node has no historic activity.
    */
   private List<Long> getUserFromHistoryActivityForBackToNode(Long procInstId, String taskActivityId, VariableScope variableScope) {
      RunTimeLog.get().createBlock(ParticipantParseProcess.REJECTBACKCALCULAYOR_1.getDesc());
      List<Long> userIds = this.queryUserFromHistoryActivity(procInstId, taskActivityId, variableScope);
      RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.REJECTBACKCALCULAYOR_4.getDesc(), CollectionUtil.isEmpty(userIds) ? ParticipantParseProcess.NULL.getDesc() : RunTimeLog.get().collectAndSubstitution(userIds, "user")));
      return userIds;
   }

   /**
    * Same lookup as the reject-back case but logged as history-first; getNextTaskUsers uses it too
    * after pointing the scope at the target node.
    */
   private List<Long> getUserFromHistoryActivityForHistFirst(Long procInstId, String taskActivityId, VariableScope variableScope) {
      RunTimeLog.get().createBlock(ParticipantParseProcess.FIRSTUSEHISAPPROVALUSER_1.getDesc());
      List<Long> userIds = this.queryUserFromHistoryActivity(procInstId, taskActivityId, variableScope);
      RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.FIRSTUSEHISAPPROVALUSER_2.getDesc(), CollectionUtil.isEmpty(userIds) ? ParticipantParseProcess.NULL.getDesc() : RunTimeLog.get().collectAndSubstitution(userIds, "user")));
      return userIds;
   }

   /**
    * Finds the node's most recent historic activity; no activity gives null. The handler kind
    * follows the scope's current flow element, not the node id: Yunzhijia tasks use stored team
    * members, audit tasks the task assignee, and any other element an empty list. The scope must
    * be an ExecutionEntity.
    */
   private List<Long> queryUserFromHistoryActivity(Long procInstId, String taskActivityId, VariableScope variableScope) {
      List<Long> userIds = new ArrayList();
      HistoricActivityInstanceEntityManager hisActivityManager = Context.getCommandContext().getHistoricActivityInstanceEntityManager();
      HistoricActivityInstanceEntity historicAct = hisActivityManager.findNodeLastActiveByProcInstIdAndActivityId(procInstId, taskActivityId);
      if (historicAct == null) {
         return null;
      } else {
         if (((ExecutionEntity)variableScope).getCurrentFlowElement() instanceof YunzhijiaTask) {
            userIds = this.getYunzhijiaTaskHandlerId(historicAct);
         } else if (((ExecutionEntity)variableScope).getCurrentFlowElement() instanceof AuditTask) {
            userIds = this.getAuditTaskHandlerId(historicAct);
         }

         return userIds;
      }
   }

   /**
    * Reads the single assignee of the activity's task; a missing or zero task id, a missing task,
    * or a missing or zero assignee yields an empty list, so at most one id comes back.
    */
   private List<Long> getAuditTaskHandlerId(HistoricActivityInstanceEntity historicActs) {
      List<Long> userIds = new ArrayList();
      HistoricTaskInstanceEntityManager historicTaskManager = Context.getProcessEngineConfiguration().getHistoricTaskInstanceEntityManager();
      if (historicActs.getTaskId() != null && historicActs.getTaskId().longValue() != 0L) {
         HistoricTaskInstanceEntity hiTaskInstanceEntity = historicTaskManager.findById(historicActs.getTaskId());
         if (hiTaskInstanceEntity != null) {
            Long assigneeId = hiTaskInstanceEntity.getAssigneeId();
            if (assigneeId != null && assigneeId != 0L) {
               userIds.add(assigneeId);
            }
         }
      }

      RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.REJECTBACKCALCULAYOR_2.getDesc(), RunTimeLog.get().collectAndSubstitution(userIds, "user")));
      RunTimeLog.get().endBlock();
      return userIds;
   }

   /**
    * Reads the teamMembers variable stored on the activity's parent task and splits its
    * comma-separated string value into ids; when the variable is absent the result is null, which
    * callers treat as no users.
    */
   private List<Long> getYunzhijiaTaskHandlerId(HistoricActivityInstanceEntity historicActs) {
      Long parentTaskId = historicActs.getParentTaskId();
      Map<String, HistoricVariableInstanceEntity> variableInstanceEntitys = Context.getCommandContext().getHistoricVariableInstanceEntityManager().findHistoricVariableInstancesByTaskIdAndVarNames(parentTaskId, new String[]{"teamMembers"});
      if (variableInstanceEntitys != null && variableInstanceEntitys.size() != 0) {
         RunTimeLog.get().createBlock();
         HistoricVariableInstanceEntity variableInstanceEntity = variableInstanceEntitys.get("teamMembers");
         List<Long> originalUsers = (List)WfUtils.stringToCollection((String)variableInstanceEntity.getValue(), ",");
         RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.REJECTBACKCALCULAYOR_3.getDesc(), RunTimeLog.get().collectAndSubstitution(originalUsers, "user")));
         return originalUsers;
      } else {
         return null;
      }
   }

   @Deprecated
   public List<Long> getRejectToBackUser(FlowElement flowNode, HistoricActivityInstanceEntity historicAct, Long procInstId, String taskActivityId, String businessKey, VariableScope variableScope) {
      return new ArrayList();
   }

   /**
    * Former handlers for a given node type and historic activity: Yunzhijia tasks give team
    * members, audit tasks the assignee, other elements an empty list; the result is a new list and
    * never null.
    */
   public List<Long> getRejectToBackUser(FlowElement flowNode, HistoricActivityInstanceEntity historicAct) {
      List<Long> user = new ArrayList();
      if (flowNode instanceof YunzhijiaTask) {
         List<Long> handlers = this.getYunzhijiaTaskHandlerId(historicAct);
         if (handlers != null) {
            user.addAll(handlers);
         }
      } else if (flowNode instanceof AuditTask) {
         user.addAll(this.getAuditTaskHandlerId(historicAct));
      }

      return user;
   }

   /**
    * Only user-task types other than SSC approve are handed to a plugin; for others the list
    * passes through unchanged. Node listeners are matched on their operation, process listeners on
    * their event, and only the first match runs, so at most one plugin changes the list. With no
    * matching listener, or a null model at process level, the input list is returned.
    */
   public List<Long> executeParticipantCalculatePlugin(List<Long> userIds, VariableScope variableScope, FlowElement elem, BpmnModel bpmnModel) {
      String type = elem.getType();
      if (!BpmnModelUtil.instanceofUserTaskExcludeSSCApprove(type)) {
         return userIds;
      } else {
         // node-level listener takes precedence over the process-level one
         List<ActivitiListener> nodeExecutionListeners = elem.getExecutionListeners();
         if (CollectionUtils.isNotEmpty(nodeExecutionListeners)) {
            for (ActivitiListener activitiListener : nodeExecutionListeners) {
               if ("calculate_participant".equals(activitiListener.getOperation())) {
                  return this.executeListeners(activitiListener, userIds, variableScope);
               }
            }
         }

         if (bpmnModel != null) {
            kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
            List<ActivitiListener> processExecutionListeners = process.getExecutionListeners();
            if (CollectionUtils.isNotEmpty(processExecutionListeners)) {
               for (ActivitiListener activitiListener : processExecutionListeners) {
                  if ("calculate_participant".equals(activitiListener.getEvent())) {
                     return this.executeListeners(activitiListener, userIds, variableScope);
                  }
               }
            }
         }

         return userIds;
      }
   }

   /**
    * Converts a plugin result into ids. A List is returned as is without checking its elements. An
    * array keeps numbers via longValue and parses strings, dropping other elements, e.g. 5, "7"
    * and true give 5 and 7. Null or any other type gives an empty list, so a plugin returning
    * nothing clears the participants.
    */
   private List<Long> getIdsFromResult(Object result) {
      List<Long> ids = new ArrayList();
      if (result instanceof List) {
         return (List)result;
      } else if (result instanceof Object[]) {
         Object[] idArr = (Object[])result;

         for (Object obj : idArr) {
            if (obj instanceof Number) {
               ids.add(((Number)obj).longValue());
            } else if (obj instanceof String) {
               ids.add(Long.valueOf(obj.toString()));
            }
         }

         return ids;
      } else {
         return ids;
      }
   }

   /**
    * Runs one calculate_participant listener. Its implementation JSON is rebuilt with type, value,
    * optional params and microservice forced to true, then executed as an external interface
    * receiving the scope and current ids. An empty implementation leaves the list unchanged. Any
    * failure, including a bad result conversion, becomes a KDException with the participant parse
    * error code and the cause's message.
    */
   private List<Long> executeListeners(ActivitiListener executionListener, List<Long> userIds, VariableScope variableScope) {
      String implementation = executionListener.getImplementation();
      if (WfUtils.isEmpty(implementation)) {
         return userIds;
      } else {
         try {
            Map<String, Object> implementationMap = SerializationUtils.fromJsonString(implementation, HashMap.class);
            Map<String, Object> newImplementationMap = new LinkedHashMap();
            RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.PLUGINCALCULATOR_6.getDesc(), implementationMap.get("type")));
            newImplementationMap.put("type", implementationMap.get("type"));
            newImplementationMap.put("microservice", Boolean.TRUE);
            newImplementationMap.put("value", implementationMap.get("value"));
            // params is copied only when present and non-null, so the rebuilt JSON omits the key
            // otherwise.
            if (implementationMap.containsKey("params") && implementationMap.get("params") != null) {
               newImplementationMap.put("params", implementationMap.get("params"));
            }

            implementation = SerializationUtils.toJsonString(newImplementationMap);
            RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.PLUGINCALCULATOR_2.getDesc(), newImplementationMap.get("type"), newImplementationMap.get("value")));
            RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.PLUGINCALCULATOR_3.getDesc(), newImplementationMap.get("params")));
            Object result = ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.CALCULATEPARTICIPANT, implementation, variableScope, userIds);
            userIds = this.getIdsFromResult(result);
            RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.PLUGINCALCULATOR_5.getDesc(), RunTimeLog.get().collectAndSubstitution(userIds, "user")));
            return userIds;
         } catch (Exception e) {
            throw new KDException(WFErrorCode.participantParseError(), new Object[]{e.getMessage()});
         }
      }
   }

   /**
    * Applies work-transfer substitution in place, then keeps enabled users. Empty input returns
    * empty; if users existed but none remain, it throws a null-participant exception naming them.
    * The copy dest keeps the original ids for that message because judgeTransferUser may change
    * userIds. Example: input 1 and 2, both disabled, yield a message with A(001),B(002); without
    * user info the ids are listed as 1,2.
    */
   public List<Long> validateUserIds(VariableScope variableScope, List<Long> userIds) {
      int size = userIds.size();
      List<Long> dest = new ArrayList(userIds);
      this.judgeTransferUser(variableScope, userIds);
      userIds = WfUtils.filterEnableUsers(userIds);
      if (userIds.size() == 0 && size > 0) {
         StringBuilder msg = new StringBuilder();
         List<Map<String, Object>> ubs = UserServiceHelper.getUserInfoByID(dest);
         if (ubs != null && !ubs.isEmpty()) {
            for (Map<String, Object> user : ubs) {
               // Each user appends name(number) followed by a comma; the trailing comma is cut
               // with substring below.
               msg.append(user.get("name")).append('(').append(user.get("number")).append(')').append(',');
            }
         }

         WFNullParticipantException exp;
         if (msg.length() > 0) {
            exp = new WFNullParticipantException((Throwable)null, WFErrorCode.participantEnabled(), new Object[]{msg.substring(0, msg.length() - 1)});
            throw ExceptionUtil.createWFNullParticipantException(exp, variableScope);
         } else {
            exp = new WFNullParticipantException((Throwable)null, WFErrorCode.participantEnabled(), new Object[]{WfUtils.listToString(dest, ",")});
            throw ExceptionUtil.createWFNullParticipantException(exp, variableScope);
         }
      } else {
         return userIds;
      }
   }

   /**
    * Loads the node definition and evaluates its participant models with the process instance id
    * as filter parameter. A pre-computation scope without a historic instance takes the model from
    * its definition and scheme. The element is cast to UserTask, so the node must be one; a
    * missing element is logged and, like a missing participant setup, gives an empty list.
    */
   private List<Long> getOriginalUsers(Long procInstId, String taskActivityId, String businessKey, VariableScope variableScope, boolean record) {
      HistoricProcessInstanceEntityManager hisProcessInstanceMgr = Context.getProcessEngineConfiguration().getHistoricProcessInstanceEntityManager();
      HistoricProcessInstanceEntity proinstance = hisProcessInstanceMgr.findById(procInstId);
      UserTask element;
      if (proinstance != null || !(variableScope instanceof PreComputatorExecutionEntityImpl)) {
         element = (UserTask)ProcessDefinitionUtil.getBpmnModel((Long)null, procInstId).getFlowElement(taskActivityId);
      } else {
         Long procDstId = ((ExecutionEntity)variableScope).getProcessDefinitionId();
         element = (UserTask)ProcessDefinitionUtil.getBpmnModel(procDstId, ((ExecutionEntity)variableScope).getSchemeId(), (Long)null).getFlowElement(taskActivityId);
      }

      if (null != element) {
         ParticipatantModel participant = element.getParticipant();
         if (null != participant) {
            List<ParticipantModelEntityImpl> pmes = participant.getParticipant();
            if (null != pmes) {
               HashMap<String, Object> paramMap = new HashMap();
               paramMap.put("processInstanceId", procInstId);
               return this.getUserIds(businessKey, variableScope, record, pmes, paramMap);
            }
         }
      } else {
         RunTimeLog.get().addlnLog(ParticipantParseProcess.GETNODEPARTICIPANTISNULL.getDesc());
      }

      return new ArrayList();
   }

   /**
    * Evaluates participant models. Models without a condition always contribute; conditional ones
    * contribute when their rule matches. A model flagged default is set aside only when there are
    * several models, and is used only if at least one condition existed and none matched; with
    * several defaults the last wins. Matched or default users come first, then unconditional ones,
    * duplicates kept at first position. Example: A unconditional giving 1 and 2, B with a false
    * condition, C default giving 3 yields 3, 1, 2 before the start-user filter.
    */
   private List<Long> getUserIds(String businessKey, VariableScope variableScope, boolean record, List<? extends ParticipantModelEntity> pmes, Map<String, Object> paramsMap) {
      Set<Long> userSet = new LinkedHashSet(16);
      ParticipantModelEntity defaultParticipantModelEntity = null;
      Set<Long> userSetWithNoCondition = new LinkedHashSet(16);
      // -1: no conditional participant, 0: conditions present but none matched, 1: a condition matched
      int conType = -1;
      int pmesSize = null == pmes ? 0 : pmes.size();
      if (null != pmes && pmesSize > 0) {
         RunTimeLog.get().createBlock(ParticipantParseProcess.PARTICIPANTCONDITION.getDesc());

         for (ParticipantModelEntity pme : pmes) {
            if (pme == null) {
               continue;
            }

            // With a single model the default flag is ignored and that model is evaluated like any
            // other.
            if (pme.getDefaultCondition() != null && pme.getDefaultCondition() && pmesSize > 1) {
               defaultParticipantModelEntity = pme;
               continue;
            }

            // participantDesc only feeds log text; person and position values are split on commas
            // so each id is shown by name.
            String participantDesc = pme.getValue();
            if (pme.getType().equals("person")) {
               String[] participant = pme.getValue().split(",");
               participantDesc = RunTimeLog.get().collectAndSubstitution(Arrays.asList(participant), "user");
            } else if (pme.getType().equals("position")) {
               String[] participant = pme.getValue().split(",");
               participantDesc = RunTimeLog.get().collectAndSubstitution(Arrays.asList(participant), "position");
            }

            ConditionalRuleEntity conditionRule = pme.getCondrule();
            if (conditionRule == null) {
               RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.PARTICIPANTCONDIYIONISNULL.getDesc(), participantDesc));
               List<Long> rt = this.getUserIds(pme, businessKey, variableScope);
               RunTimeLog.get().endBlock();
               if (rt != null) {
                  userSetWithNoCondition.addAll(rt);
               }
               continue;
            }

            // The first conditional model moves conType from -1 to 0; a match sets it to 1 and it
            // never drops back.
            if (conType == -1) {
               conType = 0;
            }

            RunTimeLog.get().createBlock(ParticipantParseProcess.PARTICIPANTCONDIYIONISTRUE_1.getDesc());
            if (this.match(conditionRule, variableScope)) {
               RunTimeLog.get().appendLog(String.format(ParticipantParseProcess.PARTICIPANTCONDIYIONISTRUE.getDesc(), participantDesc));
               List<Long> rt = this.getUserIds(pme, businessKey, variableScope);
               RunTimeLog.get().endBlock();
               if (rt != null) {
                  userSet.addAll(rt);
               }

               conType = 1;
               continue;
            }

            RunTimeLog.get().appendLog(String.format(ParticipantParseProcess.PARTICIPANTCONDIYIONISFALSE.getDesc(), participantDesc));
            RunTimeLog.get().endBlock();
         }

         // The default model runs only when conditions existed and none matched; with no
         // conditional models at all it is ignored.
         if (conType == 0 && defaultParticipantModelEntity != null) {
            // Only the person type is shown by name, and its whole value is passed as one entry.
            String defaultparticipantDesc = defaultParticipantModelEntity.getType().equals("person") ? RunTimeLog.get().collectAndSubstitution(Collections.singletonList(defaultParticipantModelEntity.getValue()), "user") : defaultParticipantModelEntity.getValue();
            RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.PARTICIPANTCONDIYIONISDEFAULT.getDesc(), defaultparticipantDesc));
            List<Long> t = this.getUserIds(defaultParticipantModelEntity, businessKey, variableScope);
            RunTimeLog.get().endBlock();
            if (t != null) {
               userSet.addAll(t);
            }
         }

         RunTimeLog.get().endBlock(ParticipantParseProcess.CONDITIONCIRCULATOREND.getDesc());
      }

      userSet.addAll(userSetWithNoCondition);
      this.logger.debug("ParticipantCalculatorImpl.getUserIds：" + userSet);
      // The start-user filter gets the merged users as a list plus the caller's parameters, which
      // carry the process instance id when called from getOriginalUsers.
      List<Long> userIdList = ProcInstStrartUserFilterRuleService.filterProcessInstStartUser(paramsMap, variableScope, businessKey, new ArrayList(userSet));
      return userIdList;
   }

   private void participantLimitCheck(List<Long> userIdList, VariableScope variableScope, Map<String, Object> paramMap, String businessKey) {
      if (!WfUtils.isEmptyForCollection(userIdList)) {
         int personMaxSize = WfConfigurationUtil.getConfigChoosePersonSize();
         if (userIdList.size() > personMaxSize) {
            List<Long> participantLimitWhiteList = WfConfigurationUtil.getParticipantLimitWhiteList();
            if (WfUtils.isEmptyForCollection(participantLimitWhiteList)) {
               throw new WFEngineException(WFErrorCode.getParticipantLimitError(), new String[]{String.valueOf(personMaxSize)});
            } else {
               Long processInstId = ProcInstStrartUserFilterRuleService.getProcessInstId(variableScope, paramMap, businessKey);
               if (null != processInstId && processInstId != 0L) {
                  QFilter[] filters = new QFilter[]{new QFilter("id", "=", processInstId)};
                  DynamicObject dynamicObject = QueryServiceHelper.queryOne("wf_hiprocinst", "id,processDefinitionId", filters);
                  if (null == dynamicObject) {
                     return;
                  }

                  Long processDefId = dynamicObject.getLong("processDefinitionId");
                  if (!WfUtils.isNotEmpty(processDefId) || participantLimitWhiteList.contains(processDefId)) {
                     return;
                  }

                  throw new WFEngineException(WFErrorCode.getParticipantLimitError(), new String[]{String.valueOf(personMaxSize)});
               }
            }
         }
      }
   }

   /**
    * Public form with an empty parameter map for the start-user filter.
    */
   public List<Long> getUserIds(String businessKey, VariableScope variableScope, List<? extends ParticipantModelEntity> pmes) {
      return this.getUserIds(businessKey, variableScope, true, pmes, new HashMap());
   }

   /**
    * Same, but forwards the caller's parameters to the start-user filter.
    */
   public List<Long> getUserIds(String businessKey, VariableScope variableScope, List<? extends ParticipantModelEntity> pmes, Map<String, Object> paramsMap) {
      return this.getUserIds(businessKey, variableScope, true, pmes, paramsMap);
   }

   /**
    * Model evaluation followed by the calculate_participant plugin; unlike the process-based
    * getUserIds, no history, dynamic variable, transfer or enabled filtering is applied.
    */
   public List<Long> getUserIdsWithPlugin(String businessKey, VariableScope variableScope, UserTask userTask, BpmnModel bpmnModel, List<? extends ParticipantModelEntity> pmes) {
      List<Long> userIds = this.getUserIds(businessKey, variableScope, pmes, new HashMap());
      return this.executeParticipantCalculatePlugin(userIds, variableScope, userTask, bpmnModel);
   }

   /**
    * As above, but the caller's parameters reach the start-user filter.
    */
   public List<Long> getUserIdsWithPluginNew(String businessKey, VariableScope variableScope, UserTask userTask, BpmnModel bpmnModel, List<? extends ParticipantModelEntity> pmes, Map<String, Object> paramsMap) {
      List<Long> userIds = this.getUserIds(businessKey, variableScope, pmes, paramsMap);
      return this.executeParticipantCalculatePlugin(userIds, variableScope, userTask, bpmnModel);
   }

   /**
    * Counts via the full node calculation, so it throws the same exceptions as getParticpants.
    */
   public int getParticpantCount(VariableScope variableScope) {
      return this.getParticpants(variableScope).size();
   }

   /**
    * The current element must be a UserTask; the full node calculation then runs with record
    * false. Any other element raises an illegal-argument KDException carrying the element id. The
    * scope must be both a DelegateExecution and an ExecutionEntity.
    */
   public List<Long> getParticpants(VariableScope variableScope) {
      List<Long> participants = new ArrayList();
      DelegateExecution execution = (DelegateExecution)variableScope;
      if (execution.getCurrentFlowElement() instanceof UserTask) {
         Long procInstId = execution.getProcessInstanceId();
         String taskActivityId = ((UserTask)execution.getCurrentFlowElement()).getId();
         String businessKey = ((ExecutionEntity)execution).getBusinessKey();
         participants.addAll(this.getUserIds(procInstId, taskActivityId, businessKey, execution, false));
         return participants;
      } else {
         String currentFlowElementId = execution.getCurrentFlowElement().getId();
         throw new KDException(WFErrorCode.illegAlargumentException(), new Object[]{ResManager.loadKDString("当前节点：%s，非人工节点类型，无法获取参与人。", "ParticipantCalculatorImpl_1", "bos-wf-engine", new Object[0]), currentFlowElementId});
      }
   }

   /**
    * Completion check for a child execution of a Yunzhijia multi-instance node. When it returns
    * true it has written yzjParentApprovl on the parent as the overall verdict; false means keep
    * waiting. The current task's auditType drives early exits, and the node's business model picks
    * the rule. A parent that is missing or not on a Yunzhijia task gives false.
    */
   public boolean hasCompleted(DelegateExecution execution) {
      DelegateExecution parent = execution.getParent();
      if (parent != null && parent.getCurrentFlowElement() instanceof YunzhijiaTask) {
         YunzhijiaTask task = (YunzhijiaTask)parent.getCurrentFlowElement();
         Map<String, Object> variables = ((ExecutionEntity)execution).getCurrentTask().getVariablesLocal();
         String auditType = (String)variables.get("auditType");
         // A forced reject ends the joint audit as rejected whatever the business model.
         if ("forceReject".equals(auditType)) {
            parent.setTransientVariable("yzjParentApprovl", false);
            return true;
         } else {
            switch(task.getBusinessModel()) {
            // One veto: a reject or terminate ends it as rejected at once; otherwise it ends
            // approved only when no active instances remain.
            case "oneVoteVeto": {
               int nrOfActiveInstances = this.getLoopVariable(parent, "nrOfActiveInstances");
               if (!"reject".equals(auditType) && !"terminate".equals(auditType)) {
                  if (nrOfActiveInstances <= 0) {
                     parent.setTransientVariable("yzjParentApprovl", true);
                     return true;
                  }

                  return false;
               }

               parent.setTransientVariable("yzjParentApprovl", false);
               return true;
            }
            // Pass by one: an approval ends it as approved at once; otherwise it ends rejected
            // when no active instances remain.
            case "passByOne": {
               int nrOfActiveInstances = this.getLoopVariable(parent, "nrOfActiveInstances");
               if ("approve".equals(auditType)) {
                  parent.setTransientVariable("yzjParentApprovl", true);
                  return true;
               }

               if (nrOfActiveInstances <= 0) {
                  parent.setTransientVariable("yzjParentApprovl", false);
                  return true;
               }

               return false;
            }
            // Vote on proportion: once completed over total as a percentage reaches the vote
            // percentage, the approve count decides. Example: 3 of 5 completed is 60, so with vote
            // percentage 60 the verdict is taken over 3 completed votes; with 2 completed (40) it
            // keeps waiting. Zero counters mean no decision yet.
            case "voteOnProportion": {
               int nrOfInstances = this.getLoopVariable(parent, "nrOfInstances");
               int nrOfCompletedInstances = this.getLoopVariable(parent, "nrOfCompletedInstances");
               if (nrOfInstances > 0 && nrOfCompletedInstances > 0) {
                  double vp = (double)(nrOfCompletedInstances * 100) / Double.parseDouble(String.valueOf(nrOfInstances));
                  if (vp >= task.getVotePercentage()) {
                     int approveResult = this.getApproveCount(parent);
                     boolean pass = WfUtils.isPassForVote(task.getPasstype(), task.getPassPercentage(), task.getPassfraction(), approveResult, nrOfCompletedInstances);
                     parent.setTransientVariable("yzjParentApprovl", pass);
                     return true;
                  }

                  return false;
               }

               return false;
            }
            // Vote by pass proportion: WfUtils reports both ispass and isover; the verdict is
            // written only once isover is true, which is also the return value. Both keys must be
            // present since they are unboxed.
            case "voteByPassProportion": {
               int nrOfInstances = this.getLoopVariable(parent, "nrOfInstances");
               int nrOfCompletedInstances = this.getLoopVariable(parent, "nrOfCompletedInstances");
               if (nrOfInstances > 0 && nrOfCompletedInstances > 0) {
                  int approveResult = this.getApproveCount(parent);
                  Map<String, Boolean> result = WfUtils.isPassByPassProportion(task.getPasstype(), task.getPassPercentage(), task.getPassfraction(), approveResult, nrOfCompletedInstances, nrOfInstances);
                  boolean pass = result.get("ispass");
                  boolean over = result.get("isover");
                  if (over) {
                     parent.setTransientVariable("yzjParentApprovl", pass);
                  }

                  return over;
               }

               return false;
            }
            // All vote: waits until no active instance remains, then judges the approve count
            // against the completed count.
            case "allVote": {
               int nrOfActiveInstances = this.getLoopVariable(parent, "nrOfActiveInstances");
               if (nrOfActiveInstances <= 0) {
                  int nrOfCompletedInstances = this.getLoopVariable(parent, "nrOfCompletedInstances");
                  int approveResult = this.getApproveCount(parent);
                  boolean pass = WfUtils.isPassForVote(task.getPasstype(), task.getPassPercentage(), task.getPassfraction(), approveResult, nrOfCompletedInstances);
                  parent.setTransientVariable("yzjParentApprovl", pass);
                  return true;
               }

               return false;
            }
            // Custom: a plugin class named on the node receives the three counters and all audit
            // comments, and returns pass, over and a result number. The audit ends when the plugin
            // says over or no active instances remain, storing the verdict and the result number
            // on the parent.
            case "custom": {
               boolean result = false;
               int nrOfInstances = this.getLoopVariable(parent, "nrOfInstances");
               int nrOfCompletedInstances = this.getLoopVariable(parent, "nrOfCompletedInstances");
               int nrOfActiveInstances = this.getLoopVariable(parent, "nrOfActiveInstances");
               List<JointAuditInfo> auditInfo = this.getAuditInfo(parent, execution, variables);
               JointResultInfo jointResultInfo = new JointResultInfo(nrOfInstances, nrOfCompletedInstances, nrOfActiveInstances, auditInfo);
               CustomizedAuditResult customizedAuditResult = (CustomizedAuditResult)ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.CUSTOMBUSINESS, task.getCustomClassName(), execution, jointResultInfo);
               result = customizedAuditResult.isPass();
               if (customizedAuditResult.isOver() || nrOfActiveInstances <= 0) {
                  parent.setTransientVariable("yzjParentApprovl", result);
                  parent.setTransientVariable("yunzhijiaResultNumber", customizedAuditResult.getResultNumber());
                  return true;
               }

               if (nrOfActiveInstances <= 0 && !customizedAuditResult.isOver()) {
                  throw new WFJointAuditResultException(ResManager.loadKDString("自定义会审业务模式插件处理有误，请检查插件逻辑", "ParticipantCalculatorImpl_34", "bos-wf-engine", new Object[0]));
               }

               return false;
            }
            // An unknown business model never completes the audit here.
            default:
               return false;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Collects audit comments of every child task of the parent's current task: historic tasks are
    * found by parent task id, then their comment-type records give user, result number, decision
    * and message. No comments give an empty list.
    */
   private List<JointAuditInfo> getAuditInfo(DelegateExecution parent, DelegateExecution execution, Map<String, Object> variables) {
      List<JointAuditInfo> jointAuditInfos = new ArrayList();
      ORM orm = ORM.create();
      Long parentTask = ((ExecutionEntity)parent).getCurrentTask().getId();
      DynamicObjectCollection childTasks = orm.query("wf_hitaskinst", "id", new QFilter[]{new QFilter("parenttaskid", "=", parentTask)});
      List<Long> taskIds = new ArrayList();

      for (DynamicObject task : childTasks) {
         taskIds.add(task.getLong("id"));
      }

      QFilter qf1 = new QFilter("taskid", "in", taskIds);
      QFilter qf2 = new QFilter("type", "=", "comment");
      DynamicObjectCollection doc = QueryServiceHelper.query("wf_hicomment", "message,resultnumber,decisiontype,userid", new QFilter[]{qf1, qf2});
      if (doc != null && doc.size() > 0) {
         for (DynamicObject dynamicObject : doc) {
            JointAuditInfo jointAuditInfo = new JointAuditInfo(dynamicObject.getLong("userid"), dynamicObject.getString("resultnumber"), dynamicObject.getString("decisiontype"), dynamicObject.getString("message"));
            jointAuditInfos.add(jointAuditInfo);
         }
      }

      return jointAuditInfos;
   }

   // looks the variable up on this execution and then on its ancestors; 0 when not found
   private Integer getLoopVariable(DelegateExecution execution, String variableName) {
      Object value = execution.getVariableLocal(variableName);

      for(DelegateExecution parent = execution.getParent(); value == null && parent != null; parent = parent.getParent()) {
         value = parent.getVariableLocal(variableName);
      }

      return (Integer)(value != null ? (Integer)value : 0);
   }

   /**
    * Counts approve decisions among comment records of the child tasks of the execution's current
    * task; each approving comment counts once, and a null query result counts as 0.
    */
   private Integer getApproveCount(DelegateExecution execution) {
      ORM orm = ORM.create();
      Long parentTask = ((ExecutionEntity)execution).getCurrentTask().getId();
      DynamicObjectCollection childTasks = orm.query("wf_hitaskinst", "id", new QFilter[]{new QFilter("parenttaskid", "=", parentTask)});
      List<Long> taskIds = new ArrayList();

      for (DynamicObject task : childTasks) {
         taskIds.add(task.getLong("id"));
      }

      QFilter qf1 = new QFilter("taskid", "in", taskIds);
      QFilter qf2 = new QFilter("decisiontype", "=", "approve");
      QFilter qf3 = new QFilter("type", "=", "comment");
      DynamicObjectCollection doc = orm.query("wf_hicomment", "id", new QFilter[]{qf1, qf2, qf3});
      return doc == null ? 0 : doc.size();
   }

   /**
    * Predicts the users of a given node, with condition macros resolved from the supplied node
    * maps and last assignee. Dynamic entries for the node win; otherwise history-first handlers,
    * returned directly; otherwise the node's models. The result passes the plugin and the enabled
    * filter, but unlike getUserIds no transfer substitution, reject-back lookup, log blocks or
    * empty-result exception apply, and dynamic ids skip the start-user filter.
    */
   public List<Long> getNextTaskUsers(Long processDefId, Long procInstId, String taskActivityId, String businessKey, VariableScope variableScope, Map<String, String> nodeIdMapItAuditNumber, Map<String, String> nodeIdMapAgreePersonId, String lastAssign, Map<String, String> nodeIdMapExecutionType) {
      BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefId, procInstId);
      UserTask elem = (UserTask)bpmnModel.getFlowElement(taskActivityId);
      List<Long> enableUserList = new ArrayList();
      Set<Long> userSet = new LinkedHashSet();

      try {
         boolean isSSCApproval = elem != null && BpmnModelUtil.instanceofSSCApprover(elem.getType());
         // SSC approvers are detected through BpmnModelUtil here, not by the SSCApprove type
         // string used in getDynParticipant.
         if (!isSSCApproval && variableScope.hasVariableIgnoreCase("dynParticipant")) {
            Object dynParticipant = variableScope.getVariableIgnoreCase("dynParticipant");
            String dynParticipantStr = dynParticipant == null ? "" : dynParticipant.toString();
            this.logger.debug(String.format("calcPreParticipantWithDynamic[%s-%s-%s-%s]", procInstId, taskActivityId, businessKey, dynParticipantStr));
            List<Map<String, String>> list = SerializationUtils.fromJsonStringToList(dynParticipantStr, Map.class);
            List<Map<String, String>> matchedList = list.stream().filter((map1) -> {
               return map1.get("nodeId").equals(taskActivityId);
            }).collect(Collectors.toList());
            // The variable exists but names other nodes only, so the node's own configuration is
            // used, preceded by history-first when enabled.
            if (matchedList.isEmpty()) {
               this.logger.debug(String.format("变量中未找到节点[%s]设置的动态参与人，从节点配置中获取参与人.", taskActivityId));
               Map<String, Object> paramMap = new HashMap();
               paramMap.put("processInstanceId", procInstId);
               // History-first needs a real process instance id and node id.
               // queryUserFromHistoryActivity picks the handler kind from the scope's current
               // element, so the target node is set on the scope for the lookup and the original
               // element restored after it.
               if (WfConfigurationUtil.isFirstUseHisApprovalUser() && procInstId != null && procInstId != 0L && StringUtils.isNotEmpty(taskActivityId)) {
                  FlowElement originalFlowElement = ((ExecutionEntity)variableScope).getCurrentFlowElement();
                  ((ExecutionEntity)variableScope).setCurrentFlowElement(elem);
                  List<Long> user = this.getUserFromHistoryActivityForHistFirst(procInstId, taskActivityId, variableScope);
                  ((ExecutionEntity)variableScope).setCurrentFlowElement(originalFlowElement);
                  if (CollectionUtil.isNotEmpty(user)) {
                     // Former handlers are returned as they are, bypassing the plugin and the
                     // enabled filter.
                     return user;
                  }
               }

               userSet = this.getNormalNextUser(businessKey, variableScope, nodeIdMapItAuditNumber, nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType, elem, paramMap);
            } else {
               // Ids from all matching entries go into a LinkedHashSet, so duplicates collapse
               // while first order is kept; Long.valueOf throws on a non-numeric piece.
               for (Map<String, String> map : matchedList) {
                  String strUserIds = map.get("userIds");
                  if (strUserIds != null) {
                     String[] sUserIds = strUserIds.split(",");

                     for (String userId : sUserIds) {
                        if (WfUtils.isNotEmpty(userId)) {
                           userSet.add(Long.valueOf(userId));
                        }
                     }
                  }
               }

               this.logger.debug(String.format("获取到动态参与人[%s]，", WfUtils.listToString(userSet, ",")));
            }
         } else {
            this.logger.debug(String.format("节点[%1$s-%2$s]无动态参与人设置，从节点配置中获取参与人.", taskActivityId, elem.getName()));
            // Same history-first step as above, here for a node with no dynamic variable at all.
            if (WfConfigurationUtil.isFirstUseHisApprovalUser() && procInstId != null && procInstId != 0L && StringUtils.isNotEmpty(taskActivityId)) {
               FlowElement originalFlowElement = ((ExecutionEntity)variableScope).getCurrentFlowElement();
               ((ExecutionEntity)variableScope).setCurrentFlowElement(elem);
               List<Long> user = this.getUserFromHistoryActivityForHistFirst(procInstId, taskActivityId, variableScope);
               ((ExecutionEntity)variableScope).setCurrentFlowElement(originalFlowElement);
               if (CollectionUtil.isNotEmpty(user)) {
                  return user;
               }
            }

            Map<String, Object> paramMap = new HashMap();
            paramMap.put("processInstanceId", procInstId);
            userSet = this.getNormalNextUser(businessKey, variableScope, nodeIdMapItAuditNumber, nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType, elem, paramMap);
            this.logger.debug(String.format("calcParticipant[%s-%s-%s-%s]", procInstId, taskActivityId, businessKey, WfUtils.listToString(userSet, ",")));
         }

         // The plugin runs whenever the element exists, without the dismissed-task check used in
         // getUserIds.
         List<Long> userList = new ArrayList(userSet);
         if (elem != null) {
            userList = this.executeParticipantCalculatePlugin(userList, variableScope, elem, bpmnModel);
         }

         // Disabled users are dropped silently; an empty result is returned rather than thrown.
         enableUserList = WfUtils.filterEnableUsers(userList);
         return enableUserList;
      } catch (Exception e) {
         throw e;
      }
   }

   /**
    * Model evaluation for a node not yet reached: the same default, condition and ordering rules
    * as the private getUserIds, but each condition expression is first rewritten with next-node
    * macros, users come from getUserIdsForCalculatorNextNode, and nothing is logged. The node must
    * have a participant setup; null models give an empty set without the start-user filter.
    */
   private Set<Long> getNormalNextUser(String businessKey, VariableScope variableScope, Map<String, String> nodeIdMapItAuditNumber, Map<String, String> nodeIdMapAgreePersonId, String lastAssign, Map<String, String> nodeIdMapExecutionType, UserTask elem, Map<String, Object> paramsMap) {
      List<ParticipantModelEntityImpl> pmes = elem.getParticipant().getParticipant();
      Set<Long> userSet = new LinkedHashSet();
      if (pmes == null) {
         return userSet;
      } else {
         int conType = -1;
         ParticipantModelEntity defaultParticipantModelEntity = null;
         Set<Long> userSetWithNoCondition = new LinkedHashSet();
         int pmesSize = null == pmes ? 0 : pmes.size();
         Long processDefId = null;

         for (ParticipantModelEntity pme : pmes) {
            if (null == processDefId) {
               processDefId = pme.getProcdefId();
            }

            if (pme == null) {
               continue;
            }

            if (pme.getDefaultCondition() != null && pme.getDefaultCondition() && pmesSize > 1) {
               defaultParticipantModelEntity = pme;
               continue;
            }

            String condition = pme.getConditionExpression();
            ConditionalRuleEntity conditionRule = pme.getCondrule();
            if (conditionRule == null) {
               List<Long> rt = this.getUserIdsForCalculatorNextNode(pme, businessKey, variableScope, nodeIdMapAgreePersonId, lastAssign);
               if (rt != null) {
                  userSetWithNoCondition.addAll(rt);
               }
               continue;
            }

            // The resolved expression is stored on the model's own rule object before matching, so
            // that rule keeps the rewritten text afterwards.
            pme.getCondrule().setExpression(ConditionUtil.handleMacroForCalculateNextNode(condition, nodeIdMapItAuditNumber, nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType, variableScope));
            if (conType == -1) {
               conType = 0;
            }

            if (this.match(pme.getCondrule(), variableScope)) {
               List<Long> rt = this.getUserIdsForCalculatorNextNode(pme, businessKey, variableScope, nodeIdMapAgreePersonId, lastAssign);
               if (rt != null) {
                  userSet.addAll(rt);
               }

               conType = 1;
            }
         }

         if (conType == 0 && defaultParticipantModelEntity != null) {
            List<Long> rt = this.getUserIdsForCalculatorNextNode(defaultParticipantModelEntity, businessKey, variableScope, nodeIdMapAgreePersonId, lastAssign);
            if (rt != null) {
               userSet.addAll(rt);
            }
         }

         userSet.addAll(userSetWithNoCondition);
         List<Long> userIdList = ProcInstStrartUserFilterRuleService.filterProcessInstStartUser(paramsMap, variableScope, businessKey, new ArrayList(userSet));
         // The filtered list is rewrapped as an insertion-ordered set for the caller.
         return new LinkedHashSet(userIdList);
      }
   }

   /**
    * Same type dispatch as getUserIds(ParticipantModelEntity, ...), except relation models use the
    * next-node variant that sees agreeing persons and the last assignee, and extension types take
    * the entity number from the scope as an ExecutionEntity.
    */
   private List<Long> getUserIdsForCalculatorNextNode(ParticipantModelEntity participantModelEntity, String businessKey, VariableScope variableScope, Map<String, String> nodeIdMapAgreePersonId, String lastAssign) {
      String type = participantModelEntity.getType();
      if ("plugin".equals(type)) {
         return pluginParser.getUsers(variableScope, participantModelEntity);
      } else if ("relation".equals(type)) {
         return relationParser.getUsersForCaculatorNextNode(variableScope, participantModelEntity, businessKey, nodeIdMapAgreePersonId, lastAssign);
      } else if ("role".equals(type)) {
         return roleParser.getUsers(participantModelEntity, variableScope, businessKey);
      } else if ("person".equals(type)) {
         return personParser.calcUserIds(variableScope, participantModelEntity.getDynamicObject(), WfUtils.getEntityNumberFromVariableScope(variableScope), businessKey);
      } else {
         return "position".equals(type) ? positionParser.calcUserIds(variableScope, participantModelEntity.getDynamicObject(), WfUtils.getEntityNumberFromVariableScope(variableScope), businessKey) : this.getUsersForOtherParser(participantModelEntity, businessKey, variableScope, ((ExecutionEntity)variableScope).getEntityNumber());
      }
   }

   /**
    * Tells whether the joint audit counts as approved given the current child task. One veto and
    * pass by one just check that this task's auditType is approve; proportion models recompute the
    * verdict from counters and approve counts; all vote answers true only once no instance is
    * active. A parent without a current task is replaced by the child execution itself, which must
    * then also be on a Yunzhijia task.
    */
   public boolean isYunzhjiaTaskAgree(DelegateExecution execution) {
      DelegateExecution parent = execution.getParent();
      if (parent != null && parent.getCurrentFlowElement() instanceof YunzhijiaTask) {
         if (null == parent.getCurrentTask()) {
            parent = execution;
         }

         YunzhijiaTask yunzhijiaTask = (YunzhijiaTask)parent.getCurrentFlowElement();
         TaskEntity currentTask = ((ExecutionEntity)execution).getCurrentTask();
         Map<String, Object> variables = currentTask.getVariablesLocal();
         String auditType = (String)variables.get("auditType");
         String passType = yunzhijiaTask.getPasstype();
         double passPercentage = yunzhijiaTask.getPassPercentage();
         String passfraction = yunzhijiaTask.getPassfraction();
         switch(yunzhijiaTask.getBusinessModel()) {
         case "oneVoteVeto":
            if ("approve".equals(auditType)) {
               return true;
            }

            return false;
         case "passByOne":
            if ("approve".equals(auditType)) {
               return true;
            }

            return false;
         // Same threshold as in hasCompleted, but below the vote percentage the answer is false
         // rather than pending.
         case "voteOnProportion": {
            int nrOfInstances = this.getLoopVariable(parent, "nrOfInstances");
            int nrOfCompletedInstances = this.getLoopVariable(parent, "nrOfCompletedInstances");
            if (nrOfInstances > 0 && nrOfCompletedInstances > 0) {
               double vp = (double)(nrOfCompletedInstances * 100) / Double.parseDouble(String.valueOf(nrOfInstances));
               if (vp >= yunzhijiaTask.getVotePercentage()) {
                  int approveResult = this.getApproveCount(parent);
                  return WfUtils.isPassForVote(passType, passPercentage, passfraction, approveResult, nrOfCompletedInstances);
               }

               return false;
            }

            return false;
         }
         // Only ispass is used; isover is not consulted, so an unfinished vote can already report
         // approval.
         case "voteByPassProportion": {
            int nrOfInsts = this.getLoopVariable(parent, "nrOfInstances");
            int nrOfCompletedInsts = this.getLoopVariable(parent, "nrOfCompletedInstances");
            if (nrOfInsts > 0 && nrOfCompletedInsts > 0) {
               int approveResult = this.getApproveCount(parent);
               Map<String, Boolean> result = WfUtils.isPassByPassProportion(passType, passPercentage, passfraction, approveResult, nrOfCompletedInsts, nrOfInsts);
               boolean pass = result.get("ispass");
               return pass;
            }

            return false;
         }
         case "allVote": {
            int nrOfActiveInsts = this.getLoopVariable(parent, "nrOfActiveInstances");
            if (nrOfActiveInsts <= 0) {
               int nrOfCompleteInsts = this.getLoopVariable(parent, "nrOfCompletedInstances");
               int apprResult = this.getApproveCount(parent);
               return WfUtils.isPassForVote(passType, passPercentage, passfraction, apprResult, nrOfCompleteInsts);
            }

            return false;
         }
         default:
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Resolves users for an extension participant type. The parser comes from the shared cache; on
    * a miss, every configured extension parser is instantiated and registered under its number,
    * and if no config names the type a class name is derived by convention. With a parser
    * instance, its scope-based calcUserIds runs first and an empty result falls back to the
    * entity-number form. Without one, the matching or derived class is called as a microservice. A
    * null model, empty type or missing model data return an empty list.
    */
   private List<Long> getUsersForOtherParser(ParticipantModelEntity participantModelEntity, String businessKey, VariableScope variableScope, String entityNumber) {
      RunTimeLog.get().createBlock(ParticipantParseProcess.EXTENDMODLEPARTICIPANT_1.getDesc());
      if (null == participantModelEntity) {
         RunTimeLog.get().endBlock(ParticipantParseProcess.PARTICIPANTMODELISNULL.getDesc());
         return Collections.EMPTY_LIST;
      } else {
         String type = participantModelEntity.getType();
         if (null != type && !WfUtils.isEmpty(type)) {
            DynamicObject pme = participantModelEntity.getDynamicObject();
            if (null == pme) {
               RunTimeLog.get().endBlock(ParticipantParseProcess.PARTICIPANTMODELDATAISNULL.getDesc());
               return Collections.EMPTY_LIST;
            } else {
               IWorkflowPlugin parser = parsers.get(type);
               // Stays null when the parser came from the cache; otherwise holds the configured or
               // derived class name for the external call below.
               String parserClassMatch = null;
               if (parser == null) {
                  // register all configured extension parsers, remembering the one for this type
                  List<ParticipantModelCfgEntity> cfgs = Context.getCommandContext().getParticipantModelCfgEntityManager().getExtendParticipantModelCfgs();
                  if (null != cfgs && !cfgs.isEmpty()) {
                     String parserClassTemp = null;

                     for (ParticipantModelCfgEntity cfg : cfgs) {
                        if (null == cfg) {
                           continue;
                        }

                        // Configs without a parser class are skipped; a class that fails to load
                        // or is not an IWorkflowPlugin is only logged, so one bad entry does not
                        // stop the others.
                        parserClassTemp = cfg.getParser();
                        if (null != parserClassTemp && !WfUtils.isEmpty(parserClassTemp)) {
                           if (type.equals(cfg.getNumber())) {
                              parserClassMatch = cfg.getParser();
                           }

                           try {
                              Object obj = TypesContainer.createInstance(parserClassTemp);
                              if (obj instanceof IWorkflowPlugin) {
                                 parsers.put(cfg.getNumber(), (IWorkflowPlugin)obj);
                              } else {
                                 this.logger.warn("kd.bos.workflow.engine.impl.calculator.ParticipantCalculatorImpl.getUserIds(ParticipantModelEntity, String, VariableScope) createInstance error: " + parserClassTemp);
                              }
                           } catch (Exception e) {
                              this.logger.warn("kd.bos.workflow.engine.impl.calculator.ParticipantCalculatorImpl.getUserIds(ParticipantModelEntity, String, VariableScope) createInstance error: " + parserClassTemp);
                           }
                        }
                     }
                  }

                  // The derived name is tried only when no config named this type; if a config
                  // named it but instantiation failed, parser stays null and that configured class
                  // is called remotely instead.
                  parser = parsers.get(type);
                  if (null == parser && null == parserClassMatch) {
                     parserClassMatch = this.getParserClass(participantModelEntity);

                     try {
                        Object obj = TypesContainer.createInstance(parserClassMatch);
                        if (obj instanceof IWorkflowPlugin) {
                           parser = (IWorkflowPlugin)obj;
                           parsers.put(type, parser);
                        } else {
                           this.logger.warn("kd.bos.workflow.engine.impl.calculator.ParticipantCalculatorImpl.getUserIds(ParticipantModelEntity, String, VariableScope) createInstance error: " + parserClassMatch);
                        }
                     } catch (Exception e) {
                        this.logger.warn("kd.bos.workflow.engine.impl.calculator.ParticipantCalculatorImpl.getUserIds(ParticipantModelEntity, String, VariableScope) createInstance error: " + parserClassMatch);
                     }
                  }
               }

               // A business-model scope supplies its bill and a pre-computation scope its
               // transient bill; other scopes leave model null here.
               DynamicObject model = null;
               if (variableScope instanceof BusinessModelVariableScope) {
                  model = ((BusinessModelVariableScope)variableScope).getModel();
               } else if (variableScope instanceof PreComputatorExecutionEntityImpl) {
                  model = ((PreComputatorExecutionEntityImpl)variableScope).getTransientBill();
               }

               if (null == parser) {
                  // The scope must implement AgentExecution here. Without a bill, one is loaded by
                  // business key and entity number, and failing that an empty object of the given
                  // entity's type is created, so the external parser receives a model.
                  if (null == variableScope) {
                     RunTimeLog.get().endBlock(ParticipantParseProcess.CLASSISNULL.getDesc());
                     return Collections.EMPTY_LIST;
                  } else {
                     AgentExecution agentExecution = (AgentExecution)variableScope;
                     if (null == model) {
                        model = WfUtils.findBusinessObject(agentExecution.getBusinessKey(), agentExecution.getEntityNumber());
                        if (null == model) {
                           MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                           model = new DynamicObject(mainEntityType);
                        }
                     }

                     // the parser class is not available locally, so it is invoked as an external interface
                     RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.EXTENDMODLEPARTICIPANT_2.getDesc(), parserClassMatch, participantModelEntity.getValue()));
                     HashMap<String, Object> map = new HashMap(3);
                     map.put("type", "class");
                     map.put("value", parserClassMatch);
                     map.put("microservice", true);
                     String str = ExternalInterfaceUtil.castObjectToJSON(map);
                     Object[] args = new Object[]{(AgentExecution)variableScope, pme, model};
                     List<Long> re = (List)ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.PARTICIPANT, str, args);
                     RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.EXTENDMODLEPARTICIPANT_3.getDesc(), RunTimeLog.get().collectAndSubstitution(re, "user")));
                     return re;
                  }
               } else {
                  RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.EXTENDMODLEPARTICIPANT_4.getDesc(), parser.getClass().getName(), participantModelEntity.getValue()));
                  // The scope-based call runs first; an empty or null answer triggers the
                  // entity-number overloads, with the bill when known and the business key
                  // otherwise. The fallback's result is returned even when empty.
                  List<Long> ret = parser.calcUserIds((AgentExecution)variableScope, pme, model);
                  if (null != ret && !ret.isEmpty()) {
                     RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.EXTENDMODLEPARTICIPANT_3.getDesc(), RunTimeLog.get().collectAndSubstitution(ret, "user")));
                     this.logger.debug(String.format("[%s-%s]计算的参与人是[%s]", type, businessKey, WfUtils.listToString(ret, ",")));
                     return ret;
                  } else {
                     if (null != model) {
                        ret = parser.calcUserIds(pme, entityNumber, model);
                     } else {
                        ret = parser.calcUserIds(pme, entityNumber, businessKey);
                     }

                     RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.EXTENDMODLEPARTICIPANT_3.getDesc(), RunTimeLog.get().collectAndSubstitution(ret, "user")));
                     this.logger.debug(String.format("[%s-%s]计算的参与人是[%s]", type, businessKey, WfUtils.listToString(ret, ",")));
                     return ret;
                  }
               }
            }
         } else {
            RunTimeLog.get().endBlock(ParticipantParseProcess.PARTICIPANTTYPEISNULL.getDesc());
            return Collections.EMPTY_LIST;
         }
      }
   }

   /**
    * Applies recorded work transfers on the first node. It acts only inside a command context, for
    * an ExecutionEntityImpl whose current element is the first node and of type UserTask, and only
    * when the root process has transfer logs and none of the users is enabled. Each user found as
    * an original auditor is removed and the new auditor appended, using the first matching log.
    * Example: 1 and 2 with a log from 1 to 5 become 2 and 5. Errors are logged and swallowed,
    * leaving the list as it stands.
    */
   public void judgeTransferUser(VariableScope variableScope, List<Long> userIds) {
      try {
         CommandContext commandContext = Context.getCommandContext();
         this.logger.debug("judgeTransferUser no transfer");
         if (commandContext == null) {
            return;
         }

         if (!(variableScope instanceof ExecutionEntityImpl)) {
            return;
         }

         ExecutionEntityImpl execution = (ExecutionEntityImpl)variableScope;
         FlowElement flowElement = execution.getCurrentFlowElement();
         if (flowElement == null) {
            return;
         }

         // isFirstNodeByModel needs a FlowNode; the UserTask type test is case-insensitive.
         if (!BpmnModelUtil.isFirstNodeByModel((FlowNode)flowElement) || !"UserTask".equalsIgnoreCase(flowElement.getType())) {
            return;
         }

         List<WorksTransferLogEntity> entities = commandContext.getWorksTransferLogEntityManager().getWorksTransferLog(execution.getRootProcessInstanceId());
         if (!WfUtils.isEmptyForCollection(entities)) {
            Map<Long, Boolean> ret = UserServiceHelper.isUserEnable(userIds);
            // If any user is still enabled nothing is replaced; an empty or null status map counts
            // as none enabled.
            if (!WfUtils.isEmptyForMap(ret) && ret.containsValue(true)) {
               return;
            }

            // replace disabled original auditors with the auditors their work was transferred to
            List<Long> userIdsClone = new ArrayList(userIds.size());
            // The loop runs over a copy because userIds itself is changed inside it.
            userIdsClone.addAll(userIds);

            for (Long userId : userIdsClone) {
               for (WorksTransferLogEntity entity : entities) {
                  if (userId.equals(entity.getOrigAuditorId())) {
                     // remove takes the Long as an object, deleting its first occurrence rather
                     // than an index; the new auditor id is parsed from its string form.
                     userIds.remove(userId);
                     userIds.add(Long.parseLong(entity.getNewAuditorId()));
                     break;
                  }
               }
            }

            return;
         }

         this.logger.debug("judgeTransferUser no transfer");
      } catch (Exception e) {
         this.logger.error("jump judgeTransferUser is error,errorInfo is :" + WfUtils.getExceptionStacktrace(e));
      }

   }
}
