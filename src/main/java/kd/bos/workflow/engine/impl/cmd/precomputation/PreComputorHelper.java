package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.workflow.bpmn.model.AfterAuditModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfAfterAuditUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.precomputation.impl.DefaultPrecomputatorCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputorInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputorInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputorInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
 * @Description: 预计算辅助类
 */
public final class PreComputorHelper {
    protected static Log logger = LogFactory.getLog(PreComputorHelper.class.getName());
    /**
     * 通过正常流程
     */
    public final static String STRATEGY_THROUGH = "through";
    /**
     * 查看流程图
     */
    public final static String STRATEGY_VIEWFLOWCHAR = "viewflowchar";
    /**
     * 预计算类型-after auditAfterAudit触发的存储
     */
    public final static String STRATEGY_AFTERAUDIT = "afteraudit";
    /**
     * modifytime
     */
    private static final String MODIFYTIME = "modifytime";
    /**
     * Node types that the mobile and assign-person walks treat as stopping points, in the same way
     * as manual byHand nodes.
     */
    private static final List<String> ADDITIONALS = Arrays
            .asList(new String[]{"CallActivity", "SSCImageUploadNew",
                    "SSCApprove",
                    "SSCImageUpload",
            });

    public static final String MOB_SIGN_KEY = "signKey"; // 标识key
    public static final String MOB_ASSIGN_PERSON = "mobAssignPerson";
    // 是否在assignPersonLis里
    public static final String ISASSIGNPERSON = "isAssignPerson";

    /**
     * 立即计算预计算记录
     *
     * @param procInstId
     * @return
     * @Description:
     */
    public static IPreComputorRecord getPreComputorRecordByImmediateCalc(Long procInstId) {
        // Computes a record on the spot; nothing is invalidated and no version or strategy is set.
        return new DefaultPrecomputatorCmd(procInstId).execute(Context.getCommandContext());
    }

    /**
     * 通过线上或者缓存来获取预计算记录
     *
     * @param procInstId
     * @return
     * @Description:
     */
    public static IPreComputorRecord getPreComputorRecord(Long procInstId) {
        // 1、通过InstanceId获取对应的Entity
        CommandContext commandContext = Context.getCommandContext();
        // 1.1、通过procinstId来获取PreComputorInstanceEntity
        QFilter procinstFilter = new QFilter("processinstanceid", "=", procInstId);
        QFilter validityFilter = new QFilter("validity", "=", Boolean.TRUE);// 是否有效
        QFilter[] qFilter = new QFilter[]{procinstFilter, validityFilter};
        List<PreComputorInstanceEntity> dym = commandContext.getPreComputorEntityManager()
                .findByQueryFilters(qFilter);
        // A null or empty result means no valid record is stored, so one is computed and stored.
        // Otherwise the first valid row is used without any staleness check.
        if (dym == null || (dym != null && dym.isEmpty())) {
            return doPreComputor(procInstId);
        } else {
            return entity2Record(dym.get(0));
        }
    }

    /**
     * @param procInstId
     * @return
     * @Description:
     */
    public static IPreComputorRecord doPreComputor(Long procInstId) {
        return doPreComputor(procInstId, PreComputorHelper.STRATEGY_THROUGH);
    }

    /**
     * @param procInstId
     * @param strategy   预计算存储类型
     * @return
     * @Description:
     */
    public static IPreComputorRecord doPreComputor(Long procInstId, String strategy) {
        return doPreComputor(procInstId, strategy, null, null);
    }

    /**
     * 预计算记录对象的创建
     *
     * @param procInstId 流程实例id
     * @param strategy   保存策略
     * @param userTask   当前节点
     * @param task       当前节点对应的任务实体
     * @return
     * @Description:
     */
    private static IPreComputorRecord doPreComputor(Long procInstId, String strategy, UserTask userTask,
                                                    TaskEntity task) {
        // Order matters. All earlier records of the instance are made invalid before the new one
        // is computed, so at most this new record stays valid. The version is read after that
        // invalidation.
        CommandContext commandContext = Context.getCommandContext();
        // ①使原来的预计算实例无效(包括所有的版本)
        PreComputorHelper.invalidInstanceByProcinstId(procInstId);
        // ②创建预计算记录对象
        IPreComputorRecord pcRecord = new DefaultPrecomputatorCmd(procInstId).execute(commandContext);
        PreComputorInstanceEntityManager manager = commandContext.getPreComputorEntityManager();
        // ③设置预计算的记录
        pcRecord.setStrategy(strategy);
        pcRecord.setValidity(Boolean.TRUE);
        pcRecord.setVersion(manager.getMaxVersion(procInstId));
        // insertRecord fills the entry node, entry option and entry task fields and then stores
        // the record.
        return insertRecord(procInstId, pcRecord, userTask, task);
    }

    /**
     * 做afterAudit预计算
     *
     * @param procInstId
     * @return
     * @Description:
     */
    public static IPreComputorRecord doAfterAuditPreComputor(Long procInstId) {
        CommandContext commandContext = Context.getCommandContext();
        // ②创建预计算记录对象
        return new DefaultPrecomputatorCmd(procInstId, PreComputorHelper.STRATEGY_AFTERAUDIT).execute(commandContext);
    }

    /**
     * 下一个需要Audit的节点（单人手动节点）
     *
     * @param record        最新的预计算更新的值
     * @param currentNodeId 最近一个被token的节点
     * @param participant   提交者
     * @return
     * @Description:
     */
    public static IPreComputorRecordItem getNextAfterAuditNode(IPreComputorRecord record, String currentNodeId,
                                                               Long participant) {
        // Single pass in list order. Successors must appear after their predecessor, because
        // currentNodeIds only grows as reached nodes add their next ids. Example: the start node A
        // leads to flow F, which leads to AuditTask C (byHand, assignee [42]); with participant
        // 42, C is returned. Reached nodes that do not match are walked through, so the search
        // goes past other people's manual nodes.
        List<IPreComputorRecordItem> data = record.getPcrData();
        List<String> currentNodeIds = new ArrayList<>();
        currentNodeIds.add(currentNodeId);
        for (IPreComputorRecordItem node : data) {
            String nodeId = node.getNodeId();
            Boolean normal = node.getIsNormal();
            // getIsNormal must be non-null here, because the Boolean is unboxed.
            if (normal && currentNodeIds.contains(nodeId)) {
                List<Long> assigneeList = node.getAssignee();
                String status = node.getStatus();
                String nodeType = node.getNodeType();
                if ("AuditTask".equals(nodeType) && "byHand".equals(status)
                        && assigneeList.size() == 1 && assigneeList.contains(participant)
                        && !currentNodeId.equals(nodeId)) {
                    return node;
                }
                List<String> nextNodeId = node.getNextNodeId();
                currentNodeIds.addAll(nextNodeId);
            }
        }
        return null;
    }

    /**
     * 获取审批页面的选项预计算记录对象
     *
     * @param procInstId     流程实例id
     * @param option         选项
     * @param auditTask
     * @param task
     * @return
     * @Description:
     */
    public static IPreComputorRecord getPreComputorRecordFromApprovalPageForAfterAudit(Long procInstId,
			DecisionOption option, AuditTask auditTask, TaskEntity task) {
        // 1、通过InstanceId获取对应的Entity
        CommandContext commandContext = Context.getCommandContext();

        String activityId = auditTask.getId();

        // 1.1、通过procinstId来获取PreComputorInstanceEntity
        QFilter procinstFilter = new QFilter("processinstanceid", "=", procInstId);
        QFilter validityFilter = new QFilter("validity", "=", Boolean.TRUE);// 是否有效
        QFilter activityIdFilter = new QFilter("activityid", "=", activityId);
        QFilter auditFilter = new QFilter("entryauditnumber", "=", option.getNumber());

        QFilter[] qFilter = new QFilter[]{procinstFilter, validityFilter, activityIdFilter, auditFilter};
        List<PreComputorInstanceEntity> dym = commandContext.getPreComputorEntityManager()
                .findByQueryFilters(qFilter);
        IPreComputorRecord pcRecord;
        // 没有找到预计算数据，说明是一个新的选项
        if ((dym.isEmpty())) {
            // 创建预计算记录对象
            pcRecord = new DefaultPrecomputatorCmd(procInstId, PreComputorHelper.STRATEGY_AFTERAUDIT, option)
                    .execute(commandContext);
            pcRecord.setEntryAuditNumber(option.getNumber());
            String opKey = BpmnModelUtil.getDecisionNameMultiKey(activityId, option.getId());
            ILocaleString optionName = BpmnModelUtil.getMultiLangFieldValue(procInstId, opKey, option.getName());
            pcRecord.setEntryAuditName(optionName);
            // ③设置预计算的记录
            PreComputorInstanceEntityManager manager = commandContext.getPreComputorEntityManager();
            int maxVersion = manager.getMaxVersion(procInstId);
            pcRecord.setStrategy(PreComputorHelper.STRATEGY_AFTERAUDIT);
            pcRecord.setValidity(Boolean.TRUE);
            pcRecord.setVersion(maxVersion);
            pcRecord.setEntryNodeId(activityId);
            String nodeKey = BpmnModelUtil.getActivityNameMultiKey(activityId);
            ILocaleString nodeName = BpmnModelUtil.getMultiLangFieldValue(procInstId, nodeKey, auditTask.getName());
            pcRecord.setEntryNodeName(nodeName);
            pcRecord.setEntryTaskId(task.getId());
        } else {
            // An existing row is reused as it is, with no check that it is still current.
            pcRecord = entity2Record(dym.get(0));
        }
        return pcRecord;
    }

    /**
     * 将afterAudit中关键审核人提前处理
     *
     * @param record
     * @param process 流程定义
     * @Description:
     */
    public static void applyAfterAuditToRecord(IPreComputorRecord record, kd.bos.workflow.bpmn.model.Process process) {
        // Null arguments, a process without after-audit, or after-audit switched off all leave the
        // record unchanged.
        if (record == null || process == null) {
            return;
        }
        AfterAuditModel afterAuditModel = process.getAfterAudit();
        if (afterAuditModel == null || !afterAuditModel.getAfterAuditbtn()) {
            return;
        }

        Set<Long> keyAuditorSet;
        boolean isAllRange;
        // 个人
        if ("auditor".equals(afterAuditModel.getPersonRange())) {
            List<Long> keyAuditor = afterAuditModel.getKeyAuditor();
            if (keyAuditor == null || keyAuditor.isEmpty()) {
                return;
            }
            keyAuditorSet = WfAfterAuditUtil.getPersonByKeyAuditor(keyAuditor);
            // 关键审核人中用户被禁用，关键审核人的设置无效
            if (keyAuditorSet.isEmpty()) {
                return;
            }
            isAllRange = false;
        } else {
            // For any range other than "auditor", every single-assignee manual audit node is a
            // candidate.
            keyAuditorSet = Collections.emptySet();
            isAllRange = true;
        }

        List<IPreComputorRecordItem> data = record.getPcrData();
        if (data == null) {
            return;
        }
        for (IPreComputorRecordItem node : data) {
            Boolean normal = node.getIsNormal();
            // A null isNormal counts as not normal, so error nodes are never marked skip.
            if (normal == null || !normal) {
                continue;
            }
            String nodeType = node.getNodeType();
            String status = node.getStatus();
            List<Long> assigneeList = node.getAssignee();
            // Only AuditTask nodes in byHand status with exactly one assignee can be skipped;
            // multi-person nodes always stay.
            if (!("AuditTask".equals(nodeType) && "byHand".equals(status)
                    && assigneeList != null && assigneeList.size() == 1)) {
                continue;
            }
            Long participant = assigneeList.get(0);
            if (!(isAllRange || keyAuditorSet.contains(participant))) {
                continue;
            }
            IPreComputorRecordItem nextNode = getNextAfterAuditNode(record, node.getNodeId(), participant);
            if (nextNode == null) {
                continue;
            }
            // The same sole assignee audits again further down, so this earlier audit is marked
            // skip and the later node stands for it.
            node.setStatus("skip");
        }

    }

    /**
     * 更新afterAudit的预计算记录中
     *
     * @param record
     * @Description:
     */
    public static IPreComputorRecord updateAfterAuditRecord(IPreComputorRecord record) {
        // This is the same skip rule with no key-auditor filter. The record is changed in place
        // and the same object is returned.
        List<IPreComputorRecordItem> data = record.getPcrData();
        for (IPreComputorRecordItem node : data) {
            String nodeId = node.getNodeId();
            Boolean normal = node.getIsNormal();
            if (normal) {
                List<Long> assigneeList = node.getAssignee();
                String status = node.getStatus();
                String nodeType = node.getNodeType();
                if ("AuditTask".equals(nodeType) && "byHand".equals(status)
                        && assigneeList.size() == 1) {
                    IPreComputorRecordItem item = getNextAfterAuditNode(record, nodeId, assigneeList.get(0));
                    if (item != null) {
                        node.setStatus("skip");
                    }
                }
            }
        }
        return record;
    }

    /**
     * 下一个需要Audit的节点（单人，多人手动节点，自由流动确认节点）
     *
     * @param record        最新的预计算更新的值
     * @param currentNodeId 最近一个被token的节点
     * @return
     * @Description:
     */
    public static List<IPreComputorRecordItem> getNextNodeForAfterAudit(IPreComputorRecord record,
                                                                        String currentNodeId) {
        // Collects end events and manual nodes reached from currentNodeId and stops at them. An
        // end event is collected even when it is the start node itself.
        List<IPreComputorRecordItem> result = new ArrayList<>(0);

        List<IPreComputorRecordItem> data = record.getPcrData();
        List<String> currentNodeIds = new ArrayList<>();
        currentNodeIds.add(currentNodeId);
        for (IPreComputorRecordItem node : data) {
            String nodeId = node.getNodeId();
            Boolean normal = node.getIsNormal();
            if (normal && currentNodeIds.contains(nodeId)) {
                String nodeType = node.getNodeType();
                if ("EndNoneEvent".equals(nodeType)) {
                    result.add(node);
                    continue;
                }
                String status = node.getStatus();
                if ("byHand".equals(status) && !currentNodeId.equals(nodeId)) {
                    result.add(node);
                    continue;
                }
                List<String> nextNodeId = node.getNextNodeId();
                currentNodeIds.addAll(nextNodeId);
            }
        }
        return result;
    }

    /**
     * 完整的预计算的record记录
     *
     * @param procInstId 流程实例id
     * @param pcRecord   预计算记录
     * @param userTask   当前节点内部的元素
     * @param task       当前节点对应的task实体
     * @return
     * @Description:
     */
    private static IPreComputorRecord insertRecord(Long procInstId, IPreComputorRecord pcRecord, UserTask userTask,
                                                   TaskEntity task) {
        if (userTask != null) {
            pcRecord.setEntryNodeId(userTask.getId());

            String nodeKey = BpmnModelUtil.getActivityNameMultiKey(userTask.getId());
            ILocaleString nodeName = BpmnModelUtil.getMultiLangFieldValue(procInstId, nodeKey, userTask.getName());
            pcRecord.setEntryNodeName(nodeName);
            // afterAudit默认选项存储
            DecisionOption defaultDecision = BpmnModelUtil.getDefaultOption(userTask);
            // With no default option, the entry audit number and name stay unset.
            if (defaultDecision != null) {
                pcRecord.setEntryAuditNumber(defaultDecision.getNumber());

                String opKey = BpmnModelUtil.getDecisionNameMultiKey(userTask.getId(), defaultDecision.getId());
                ILocaleString optionName = BpmnModelUtil.getMultiLangFieldValue(procInstId, opKey,
                        defaultDecision.getName());
                pcRecord.setEntryAuditName(optionName);
            }
        }
        if (task != null) {
            pcRecord.setEntryTaskId(task.getId());
        }
        Context.getCommandContext().getPreComputorEntityManager().insert(record2Entity(pcRecord));
        return pcRecord;
    }

    /**
     * 将流程实例对应的预计算记录都无效
     *
     * @param procinstId 流程实例id
     */
    public static void invalidInstanceByProcinstId(Long procinstId) {
        PreComputorInstanceEntityManager manager = Context.getCommandContext().getPreComputorEntityManager();
        manager.invalidInstanceByProcInstId(procinstId);
    }

    /**
     * 判断流程实例id对应的预计算实体数据，是否存在有效数据
     *
     * @param procInstId
     * @return
     * @Description:
     */
    public static boolean existValidInstanceByProcInstId(Long procInstId) {
        PreComputorInstanceEntityManager manager = Context.getCommandContext().getPreComputorEntityManager();
        return manager.existValidInstanceByProcInstId(procInstId);
    }

    /**
     * Removes the rows, whereas invalidInstanceByProcinstId only marks them invalid.
     */
    public static void deleteInstanceByProcInstId(Long procinstId) {
        PreComputorInstanceEntityManager manager = Context.getCommandContext().getPreComputorEntityManager();
        manager.deleteInstanceByProcInstId(procinstId);
    }

    /**
     * 按审核任务的同意类选项保存afterAudit预计算记录
     *
     * @param procInstId
     * @param strategy
     * @param auditTask
     * @param task
     * @Description:
     */
    public static void doPreComputorFromAuditTaskForAfterAudit(Long procInstId, String strategy, AuditTask auditTask,
                                                               TaskEntity task) {
        CommandContext commandContext = Context.getCommandContext();
        // 根据配置开关决定是否执行
        if (!WfConfigurationUtil.enableAfterAuditPreComputorStorage()) {
            return;
        }
        if (auditTask == null) {
            return;
        }
        // Invalidation happens only after all approve-type records are built. A failure while
        // computing them therefore leaves the old valid records in place.
        try {
            List<IPreComputorRecord> recordList = new ArrayList<>(0);
            List<DecisionOption> dos = auditTask.getDecisionOptions();
            for (DecisionOption option : dos) {
                if ("approve".equals(option.getAuditType())) {
                    IPreComputorRecord pcRecord = new DefaultPrecomputatorCmd(procInstId,
                            PreComputorHelper.STRATEGY_AFTERAUDIT, option).execute(commandContext);
                    pcRecord.setEntryAuditNumber(option.getNumber());
                    String opKey = BpmnModelUtil.getDecisionNameMultiKey(auditTask.getId(), option.getId());
                    ILocaleString optionName = BpmnModelUtil.getMultiLangFieldValue(procInstId, opKey,
                            option.getName());
                    pcRecord.setEntryAuditName(optionName);
                    recordList.add(pcRecord);
                }
            }
            if (!recordList.isEmpty()) {
                PreComputorHelper.invalidInstanceByProcinstId(procInstId);
                PreComputorInstanceEntityManager manager = commandContext.getPreComputorEntityManager();
                int maxVersion = manager.getMaxVersion(procInstId);
                // All records built for this task share one version and the same entry node and
                // task fields. They differ only by decision option.
                for (IPreComputorRecord pcRecord : recordList) {
                    pcRecord.setStrategy(strategy);
                    pcRecord.setValidity(Boolean.TRUE);
                    pcRecord.setVersion(maxVersion);
                    pcRecord.setEntryNodeId(auditTask.getId());
                    String nodeKey = BpmnModelUtil.getActivityNameMultiKey(auditTask.getId());
                    ILocaleString nodeName = BpmnModelUtil.getMultiLangFieldValue(procInstId, nodeKey,
                            auditTask.getName());
                    pcRecord.setEntryNodeName(nodeName);
                    pcRecord.setEntryTaskId(task.getId());
                    manager.insert(record2Entity(pcRecord));
                }
            } else {
                // With no approve-type option, the task falls back to the normal single-record
                // precomputation, with the audit task as the current node.
                doPreComputor(procInstId, strategy, auditTask, task);
            }
        } catch (Exception e) {
        	// Errors are logged at info level and swallowed, so precomputation never makes the
        	// calling task step fail.
        	logger.info(String.format("error occur when precompute on node[%s],msg is [%s]",auditTask.getId(),WfUtils.getExceptionStacktrace(e)));
        }
    }

    /**
     * 保存预计算时间（in activitybeheviour）
     *
     * @param procInstId
     * @param strategy
     * @param userTask
     * @param task
     * @Description:
     */
    public static void doPreComputorFromActivityBehavior(Long procInstId, String strategy, UserTask userTask,
                                                         TaskEntity task) {
        CommandContext commandContext = Context.getCommandContext();
        // 根据配置开关决定是否执行
        if (!WfConfigurationUtil.enablePreComputorStorage()) {
            return;
        }
        if (userTask == null) {
            return;
        }
        Date billdate;
        try {
            // If no valid record exists, or the node type is exactly "UserTask", the record is
            // always recomputed. Other node types reuse the stored record unless one of the
            // staleness checks below finds it out of date.
            if (!existValidInstanceByProcInstId(procInstId) || "UserTask".equals(userTask.getType())) {
                doPreComputor(procInstId, strategy, userTask, task);
                return;
            }
            // 1、获取实例的保存时间
            // 根据procinstId来获取PreComputorInstanceEntity
            QFilter procinstFilter = new QFilter("processinstanceid", "=", procInstId);
            QFilter validityFilter = new QFilter("validity", "=", Boolean.TRUE);// 是否有效
            QFilter[] qFilter = new QFilter[]{procinstFilter, validityFilter};
            List<PreComputorInstanceEntity> dym = commandContext.getPreComputorEntityManager().findByQueryFilters(
                    qFilter, "schemeid,modifydate", null);

            // existValidInstanceByProcInstId returned true above, so at least one valid row is
            // expected here.
            PreComputorInstanceEntity entity = dym.get(0);
            Date entityDate = entity.getModifyDate();
            // A stored record without a modify date cannot be compared, so it is kept as is.
            if (entityDate == null) {
                return;
            }
            // 2、判断当前单据是否改变
            
            // 判断是否有 modifytime 字段
            if (MetadataServiceHelper.getDataEntityType(task.getEntityNumber()).findProperty(MODIFYTIME) != null) {
            	billdate = BusinessDataServiceHelper
				            .loadSingle(task.getBusinessKey(), task.getEntityNumber(), MODIFYTIME)
				            .getDate(MODIFYTIME);
            	// The record is stale when it was saved before the bill changed. For example, a
            	// record saved at 10:00 and a bill modified at 10:05 means recompute.
            	if (billdate != null && entityDate.before(billdate)) {
					// 单据已经被修改，且有modifytime字段，此时需要重新执行预计算
					doPreComputor(procInstId, strategy, userTask, task);
					return;
				}
			}
        
            // 3、判断期间动态数据的变化
            List<DynamicResourceEntity> drEntity = commandContext.getDynamicResourceEntityManager()
                    .findByProcessInstanceId(procInstId);
            // Any dynamic resource changed after the record was saved forces a recompute.
            // Resources without a modify date are ignored.
            for (DynamicResourceEntity e : drEntity) {
                if (e.getModifyDate() != null && entityDate.before(e.getModifyDate())) {
                    doPreComputor(procInstId, strategy, userTask, task);
                    return;
                }
            }

            // 4、判断线上的流程快照是否更新
            Long schemeid = entity.getSchemeId();
            DynamicConfigSchemeEntity dcsentity = commandContext.getDynamicConfigSchemeEntityManager()
                    .findById(schemeid, "modifyDate");
            // If there is no scheme or no scheme date, the stored record is kept.
            if (dcsentity == null) {
                return;
            }
            Date schemeDate = dcsentity.getModifyDate();
            if (schemeDate == null) {
                return;
            }
            if (entityDate.before(schemeDate)) {
                doPreComputor(procInstId, strategy, userTask, task);
                return;
            }
        } catch (Exception e) {
        	logger.info(String.format("error occur when precompute on node[%s],msg is [%s]",userTask.getId(),WfUtils.getExceptionStacktrace(e)));
        }
    }

    /**
     * 用于返回流程图
     *
     * @param procInstId 流程实例id
     * @return
     * @Description:
     */
    public static IPreComputorRecord getPreComputorRecordForFlowchar(Long procInstId) {
        // 1、通过InstanceId获取对应的Entity
        CommandContext commandContext = Context.getCommandContext();
        // 1.1、通过procinstId来获取PreComputorInstanceEntity
        QFilter procinstFilter = new QFilter("processinstanceid", "=", procInstId);
        QFilter validityFilter = new QFilter("validity", "=", Boolean.TRUE);// 是否有效
        QFilter[] qFilter = new QFilter[]{procinstFilter, validityFilter};
        List<PreComputorInstanceEntity> dym = commandContext.getPreComputorEntityManager()
                .findByQueryFilters(qFilter);
        // 1.2、如果没有找到实例数据，则直接创建
        if (dym.isEmpty()) {
            return doPreComputor(procInstId, PreComputorHelper.STRATEGY_VIEWFLOWCHAR);
        }

        // 2、判断当前的实例是否有效
        PreComputorInstanceEntity entity = dym.get(0);
        Date entityDate = entity.getModifyDate();
        // 2.1、动态数据的期间判断
        List<DynamicResourceEntity> drEntity = commandContext.getDynamicResourceEntityManager()
                .findByProcessInstanceId(procInstId);
        for (DynamicResourceEntity e : drEntity) {
            if (e.getModifyDate() != null && entityDate.before(e.getModifyDate())) {
                return doPreComputor(procInstId, PreComputorHelper.STRATEGY_VIEWFLOWCHAR);
            }
        }
        // 判断线上的流程快照是否更新
        Long schemeid = entity.getSchemeId();
        DynamicConfigSchemeEntity dcsentity = commandContext.getDynamicConfigSchemeEntityManager()
                .findById(schemeid, "modifyDate");
        Date schemeDate = dcsentity.getModifyDate();
        if (entityDate.before(schemeDate)) {
            return doPreComputor(procInstId, PreComputorHelper.STRATEGY_VIEWFLOWCHAR);
        }

        IPreComputorRecord pcRecord = entity2Record(dym.get(0));
        List<ExecutionEntity> execution = commandContext.getExecutionEntityManager()
                .findByQueryFilters(new QFilter[]{new QFilter("processInstanceId", "=", procInstId),
                        new QFilter("scope", "=", Boolean.TRUE)});
        // Only the first scope execution is read. Its activity id may hold several active ids
        // separated by commas.
        String activityId = execution.get(0).getActivityId();
        String[] activityIds = activityId.split(",");
        Set<String> actIdSet = new HashSet<String>(activityIds.length);
        for (String actId : activityIds) {
            actIdSet.add(actId);
        }
        List<IPreComputorRecordItem> items = pcRecord.getPcrData();
        List<IPreComputorRecordItem> returnItem = new ArrayList<IPreComputorRecordItem>();
        int sequenceNum = 0;
        // Sequence flows are always kept. A node is kept only when it is reachable from the
        // current activities, and then its successors become reachable too. An unreached node
        // skips the next N items, where N is its number of successors. This relies on each node's
        // outgoing flows being stored right after it, so do not reorder pcrData without changing
        // this loop.
        for (int i = 0; i < items.size(); i++) {
            IPreComputorRecordItem item = items.get(i);
            if (item.getIsNormal()) {
                if (item.getNodeType().contains("SequenceFlow")) {
                    returnItem.add(item);
                    sequenceNum++;
                } else if (actIdSet.contains(item.getNodeId())) {
                    returnItem.add(item);
                    actIdSet.addAll(item.getNextNodeId());
                } else {
                    if (item.getNextNodeId() != null) {
                        i += item.getNextNodeId().size();
                    }
                }
            } else {
                // 出错节点处理
                returnItem.add(item);
            }
        }
        /* 加一个fail safe检验机制 */
        if (returnItem.isEmpty()) {
            return doPreComputor(procInstId, PreComputorHelper.STRATEGY_VIEWFLOWCHAR);
        }
        // Consistency check. Every collected activity id and every kept flow must be matched by a
        // returned item. For example, 2 active ids plus 3 flows is 5; if only 4 items were
        // returned, the stored record no longer fits the live instance and it is recomputed.
        if (actIdSet.size() + sequenceNum > returnItem.size()) {
            return doPreComputor(procInstId, PreComputorHelper.STRATEGY_VIEWFLOWCHAR);
        }
        // Only the returned copy is trimmed; the stored row keeps the full data.
        pcRecord.setPcrData(returnItem);
        return pcRecord;
    }

    /**
     * 将entity转化成Record结构
     *
     * @param entity
     * @return
     * @Description:
     */
    public static IPreComputorRecord entity2Record(PreComputorInstanceEntity entity) {
        PreComputorRecord record = new PreComputorRecord();
        record.setProcessInstanceId(entity.getProcessInstanceId());
        record.setProcessDefinitionId(entity.getProcessDefinitionId());
        record.setSchemeId(entity.getSchemeId());
        record.setStrategy(entity.getStrategy());
        record.setValidity(entity.getValidity());
        record.setVersion(entity.getVersion());
        record.setBusinessKey(entity.getBusinessKey());
        record.setBillNo(entity.getBillNo());
        record.setActivityId(entity.getActivityId());
        record.setActivityName(entity.getActivityName());
        record.setEntryNodeId(entity.getEntryNodeId());
        record.setEntryNodeName(entity.getEntryNodeName());
        record.setEntryAuditNumber(entity.getEntryAuditNumber());
        record.setEntryAuditName(entity.getEntryAuditName());
        record.setEntryTaskId(entity.getEntryTaskId());
        record.setExecutionId(entity.getExecutionId());
        record.setCreateDate(entity.getCreateDate());
        record.setModifyDate(entity.getModifyDate());
        // record预计算的记录
        record.setPcrData(entity2Items(entity));
        return record;
    }

    /**
     * 将PCR数据结构转化集合
     *
     * @param entity
     * @return
     * @Description:
     */
    public static List<IPreComputorRecordItem> entity2Items(PreComputorInstanceEntity entity) {
        List<IPreComputorRecordItem> pcrData = new ArrayList<>();
        DynamicObjectCollection collection = entity.getPreComputorResult();
        Iterator<DynamicObject> iters = collection.iterator();
        while (iters.hasNext()) {
            DynamicObject iter = iters.next();
            IPreComputorRecordItem item = new PreComputorRecordItem();
            item.setIsNormal(iter.getBoolean("isnormal"));
            item.setNodeId(iter.getString("nodeid"));
            item.setNodeName(iter.getLocaleString("nodename"));
            // Assignees are stored as a comma-joined id list, and every part must parse as a long.
            // A null or empty value gives an empty list.
            String assigneeStr = iter.getString("assignee");
            List<Long> assignee = new ArrayList<>();
            if (WfUtils.isNotEmpty(assigneeStr)) {
                for (String ass : assigneeStr.split(",")) {
                    assignee.add(Long.parseLong(ass));
                }
            }
            item.setAssignee(assignee);
            item.setAssigneeName(iter.getLocaleString("assigneename"));
            item.setNodeType(iter.getString("nodetype"));
            item.setStatus(iter.getString("status"));
            item.setAuditNumber(iter.getString("auditnumber"));
            item.setBizIdentifyKey(iter.getString("bizidentifykey"));
            List<String> nextNodeId = new ArrayList<>();
            // Next node ids are stored comma-joined, and empty gives an empty list. The string
            // order is the order in which the walks above follow successors.
            String nextNodeStr = iter.getString("nextnodeid");
            if (WfUtils.isNotEmpty(nextNodeStr)) {
                for (String nextNode : nextNodeStr.split(",")) {
                    nextNodeId.add(nextNode);
                }
            }
            item.setNextNodeId(nextNodeId);
            item.setErrType(iter.getString("errtype"));
            item.setErrMsg(iter.getLocaleString("errmsg"));
            item.setExceptionMsg(iter.getString("exceptionmsg"));
            pcrData.add(item);
        }
        return pcrData;
    }

    /**
     * 将Record转化成实体
     *
     * @param record
     * @return
     * @Description:
     */
    public static PreComputorInstanceEntity record2Entity(IPreComputorRecord record) {
        PreComputorInstanceEntity entity = new PreComputorInstanceEntityImpl();
        entity.setProcessInstanceId(record.getProcessInstanceId());
        entity.setSchemeId(record.getSchemeId());
        entity.setProcessDefinitionId(record.getProcessDefinitionId());
        entity.setStrategy(record.getStrategy());
        entity.setValidity(record.getValidity());
        entity.setVersion(record.getVersion());
        entity.setBusinessKey(record.getBusinessKey());
        entity.setBillNo(record.getBillNo());
        entity.setActivityId(record.getActivityId());
        entity.setActivityName(record.getActivityName());
        entity.setEntryNodeId(record.getEntryNodeId());
        entity.setEntryNodeName(record.getEntryNodeName());
        entity.setEntryAuditNumber(record.getEntryAuditNumber());
        entity.setEntryAuditName(record.getEntryAuditName());
        entity.setEntryTaskId(record.getEntryTaskId());
        entity.setExecutionId(record.getExecutionId());
        entity.setCreateDate(record.getCreateDate());
        entity.setModifyDate(record.getModifyDate());

        /**
         * 将pcrData里的数据全部填充
         *
         */
        DynamicObject newDynamicObject = BusinessDataServiceHelper
                .newDynamicObject("wf_precomputorinstance");
        // The new wf_precomputorinstance object is only used to obtain a correctly typed
        // precomputorresult collection for the rows.
        Object object = newDynamicObject.get("precomputorresult");
        DynamicObjectCollection collection = (DynamicObjectCollection) object;
        DynamicObjectType type = collection.getDynamicObjectType();
        List<IPreComputorRecordItem> data = record.getPcrData();
        for (IPreComputorRecordItem item : data) {
            DynamicObject instance = (DynamicObject) type.createInstance();
            instance.set("isnormal", item.getIsNormal());
            instance.set("nodeid", item.getNodeId());
            instance.set("nodename", item.getNodeName());
            List<Long> assignee = item.getAssignee();
            StringBuilder assigneeStr = new StringBuilder();
            // Each id is written with a leading comma, which is removed below. For example, [1, 2]
            // becomes ",1,2" and then "1,2". Empty ids are left out.
            for (Long ass : assignee) {
                if (WfUtils.isNotEmpty(ass)) {
                    assigneeStr.append(",").append(ass.toString());
                }

            }
            instance.set("assignee",
                    WfUtils.isEmpty(assigneeStr.toString()) ? "" : WfUtils.subStringForMax(assigneeStr.substring(1), 1980));
            instance.set("assigneename", item.getAssigneeName());
            instance.set("nodetype", item.getNodeType());
            instance.set("status", item.getStatus());
            instance.set("auditnumber", item.getAuditNumber());
            instance.set("bizidentifykey", item.getBizIdentifyKey());
            List<String> nextNodeId = item.getNextNodeId();

            StringBuilder nextNodeStr = new StringBuilder();
            for (String nextNode : nextNodeId) {
                nextNodeStr.append(",").append(nextNode);
            }
            instance.set("nextnodeid", WfUtils.isEmpty(nextNodeStr.toString()) ? "" : nextNodeStr.substring(1));
            instance.set("errtype", item.getErrType());
            instance.set("errmsg", item.getErrMsg());
            // The stored message is capped at 2000 characters; the full text goes to
            // exceptionmsg_tag.
            instance.set("exceptionmsg", WfUtils.subStringForMax(item.getExceptionMsg(), 2000));
            instance.set("exceptionmsg_tag", item.getExceptionMsg());
            collection.add(instance);
        }
        entity.setPreComputorResult(collection);
        return entity;
    }

    public static IPreComputorRecord getPreComputorRecord(Long procInstId, Long procdefId,
                                                          DynamicObject dynamicObject,
                                                          CommandContext commandContext, String precomputatorMode) {

        // Computes with the given mode straight from the definition, instance and bill object;
        // nothing is invalidated or stored.
        DefaultPrecomputatorCmd cmd = new DefaultPrecomputatorCmd(procdefId, procInstId,
                dynamicObject, precomputatorMode);
        return cmd.execute(commandContext);
    }

    /**
     * 根据提单信息获取下一个审批节点
     */
    public static Map<String, Object> getNextPreComputorRecordItem(Long procInstId, Long procdefId,
                                                                   DynamicObject dynamicObject,
                                                                   CommandContext commandContext, String currentNodeId) {
        Map<String, Object> nextPreComputorMap = new HashMap<String, Object>();
        List<IPreComputorRecordItem> nextPreComputorRecordItem = new ArrayList<IPreComputorRecordItem>();
        // This uses the "stopWhenFirstApprove" mode; the record is computed fresh from the bill
        // and is not stored.
        IPreComputorRecord preComputorRecord = getPreComputorRecord(procInstId, procdefId,
                dynamicObject, commandContext,
                "stopWhenFirstApprove");
        Long schemeId = preComputorRecord.getSchemeId();
        nextPreComputorMap.put("schemeid", schemeId);
        if (null == preComputorRecord) {
            nextPreComputorMap.put("afternodes", nextPreComputorRecordItem);
            return nextPreComputorMap;
        }
        List<IPreComputorRecordItem> pcrData = preComputorRecord.getPcrData();
        if (pcrData == null || pcrData.size() <= 0) {
            nextPreComputorMap.put("afternodes", nextPreComputorRecordItem);
            return nextPreComputorMap;
        }
        List<String> currentNodeIds = new ArrayList<String>();
        currentNodeIds.add(currentNodeId);
        for (IPreComputorRecordItem item : pcrData) {

            String preNodeId = item.getNodeId();
            String preNodeType = item.getNodeType();
            String preStatus = item.getStatus();
            if (null == currentNodeIds || !currentNodeIds.contains(preNodeId)) {
                continue;
            }

            // Non-manual nodes extend the frontier. Manual (byHand) nodes are collected but not
            // expanded, so only the first manual node on each path is returned.
            if (!"byHand".equals(preStatus)) {
                if (("CallActivity".equals(preNodeType) || "EndNoneEvent".equals(preNodeType))
                        && nextPreComputorRecordItem.size() == 0) {
                    // A CallActivity or end event reached before any manual node makes this method
                    // return null instead of a map, so callers must handle null.
                    return null;
                }

                currentNodeIds.addAll(item.getNextNodeId());
                if (null == currentNodeIds || 0 == currentNodeIds.size()) {
                    nextPreComputorRecordItem = new ArrayList<IPreComputorRecordItem>();
                    break;
                }
                continue;
            }
            // 正常需要记录记录的信息
            if (preNodeId != null && preNodeType != null && "byHand".equals(preStatus)) {

                nextPreComputorRecordItem.add(item);
            }

        }
        nextPreComputorMap.put("afternodes", nextPreComputorRecordItem);
        return nextPreComputorMap;

    }


    public static Map<String, Object> getAfterPreComputorRecordItem(Long procInstId, Long procdefId,
                                                                    DynamicObject dynamicObject, CommandContext commandContext, String currentNodeId,
                                                                    DecisionOption decisionOption, Map<String, Object> customParams) {
        Map<String, Object> afterPreComputorMap = new HashMap<>();
        // The flag is put on the command context before the command is built, so it is there in
        // both branches, including the decision-option one, which gets no customParams.
        if (customParams != null && customParams.get(ISASSIGNPERSON) != null) {
            commandContext.addAttribute(ISASSIGNPERSON, customParams.get(ISASSIGNPERSON));
        }
        DefaultPrecomputatorCmd cmd = null;
        // Without an option, the record is computed from the bill data object and customParams.
        // With an option, it is computed from the instance and that option.
        if (null == decisionOption) {
            cmd = new DefaultPrecomputatorCmd(procdefId, procInstId, dynamicObject,
                    "default", customParams);
        } else {
            cmd = new DefaultPrecomputatorCmd(procInstId, "default", decisionOption);
        }
        IPreComputorRecord preComputorRecord = cmd.execute(commandContext);
        Long schemeId = preComputorRecord.getSchemeId();
        afterPreComputorMap.put("schemeid", schemeId);
        List<IPreComputorRecordItem> afterNodeList = new ArrayList<>();
        if (null == preComputorRecord) {
            afterPreComputorMap.put("afternodes", afterNodeList);
            return afterPreComputorMap;
        } else {
            List<String> afterNodeIds = new ArrayList<>();
            List<IPreComputorRecordItem> pcrData = preComputorRecord.getPcrData();
            if (pcrData == null || pcrData.size() == 0) {
                // With empty pcrData, the returned map holds only "schemeid" and has no
                // "afternodes" key.
                return afterPreComputorMap;
            }
            // In mobile assign-person mode, the node types in ADDITIONALS are collected as well as
            // byHand nodes.
            boolean isFromMobAssignPerson =
                    customParams != null && customParams.get(MOB_SIGN_KEY) != null && MOB_ASSIGN_PERSON
                            .equalsIgnoreCase(customParams.get(MOB_SIGN_KEY).toString());
            for (IPreComputorRecordItem iPreComputorRecordItem : pcrData) {
                String nodeId = iPreComputorRecordItem.getNodeId();
                if (!StringUtils.isNotBlank(nodeId)) {
                    continue;
                }
                List<String> nextNodeList = iPreComputorRecordItem.getNextNodeId();
                // Only the direct successors of currentNodeId seed the walk. Every reached node
                // then adds its successors, including byHand nodes. The result therefore lists all
                // manual nodes downstream, not just the first one.
                if (currentNodeId.equals(nodeId)) {
                    afterNodeIds.addAll(nextNodeList);
                }
                if (afterNodeIds.contains(nodeId)) {
                    String recordItemStatus = iPreComputorRecordItem.getStatus();
                    if (isFromMobAssignPerson) {
                        String nodeType = iPreComputorRecordItem.getNodeType();
                        if (("byAuto".equals(recordItemStatus)
                                || "byHand".equals(recordItemStatus)) || ADDITIONALS.contains(nodeType)) {
                            List<String> nextNodeIds = iPreComputorRecordItem.getNextNodeId();
                            afterNodeIds.addAll(nextNodeIds);
                            // The contains check keeps a node from being listed twice when several
                            // paths reach it.
                            if (!afterNodeList.contains(iPreComputorRecordItem) && ("byHand"
                                    .equals(recordItemStatus) || ADDITIONALS.contains(nodeType))) {
                                afterNodeList.add(iPreComputorRecordItem);
                            }
                        } else {
                            afterNodeIds.addAll(iPreComputorRecordItem.getNextNodeId());
                        }
                    } else {
                        if (("byAuto".equals(recordItemStatus)
                                || "byHand".equals(recordItemStatus))) {
                            List<String> nextNodeIds = iPreComputorRecordItem.getNextNodeId();
                            afterNodeIds.addAll(nextNodeIds);
                            if (!afterNodeList.contains(iPreComputorRecordItem) && ("byHand"
                                    .equals(recordItemStatus))) {
                                afterNodeList.add(iPreComputorRecordItem);
                            }
                        } else {
                            afterNodeIds.addAll(iPreComputorRecordItem.getNextNodeId());
                        }
                    }
                }
            }
        }
        afterPreComputorMap.put("afternodes", afterNodeList);
        return afterPreComputorMap;
    }

    public static Map<String, Object> getAfterPreComputorRecordItem(Long procInstId, Long procdefId,
                                                                    DynamicObject dynamicObject, CommandContext commandContext, String currentNodeId) {
        return getAfterPreComputorRecordItem(procInstId, procdefId, dynamicObject, commandContext, currentNodeId,
                null);
    }

    // 预计算（获取下一个节点）
    public static Map<String, Object> getAfterPreComputorRecordItem(Long procInstId, Long procdefId,
                                                                    DynamicObject dynamicObject, CommandContext commandContext, String currentNodeId,
                                                                    DecisionOption decisionOption) {
        // The empty parameter map leaves the mobile and assign-person flags off.
        return getAfterPreComputorRecordItem(procInstId, procdefId, dynamicObject, commandContext, currentNodeId,
                decisionOption, new HashMap<>(8));
    }

    /**
     * getNextPreComputorRecordItem（手机端逻辑）
     *
     * @param procInstId
     * @param procdefId
     * @param dynamicObject
     * @param commandContext
     * @param currentNodeId
     * @return
     */
    public static Map<String, Object> getMobNextPreComputorRecordItem(Long procInstId, Long procdefId,
                                                                      DynamicObject dynamicObject, CommandContext commandContext, String currentNodeId,
                                                                      Map<String, Object> customParams) {
        Map<String, Object> nextPreComputorMap = new HashMap<String, Object>();
        List<IPreComputorRecordItem> nextPreComputorRecordItem = new ArrayList<IPreComputorRecordItem>();
        if (customParams != null && customParams.get(ISASSIGNPERSON) != null) {
            commandContext.addAttribute(ISASSIGNPERSON, customParams.get(ISASSIGNPERSON));
        }
        IPreComputorRecord preComputorRecord = getPreComputorRecord(procInstId, procdefId,
                dynamicObject, commandContext,
                "stopWhenFirstApprove");
        Long schemeId = preComputorRecord.getSchemeId();
        nextPreComputorMap.put("schemeid", schemeId);
        if (null == preComputorRecord) {
            nextPreComputorMap.put("afternodes", nextPreComputorRecordItem);
            return nextPreComputorMap;
        }
        List<IPreComputorRecordItem> pcrData = preComputorRecord.getPcrData();
        if (pcrData == null || pcrData.size() <= 0) {
            nextPreComputorMap.put("afternodes", nextPreComputorRecordItem);
            return nextPreComputorMap;
        }
        List<String> currentNodeIds = new ArrayList<String>();
        currentNodeIds.add(currentNodeId);
        for (IPreComputorRecordItem item : pcrData) {

            String preNodeId = item.getNodeId();
            String preNodeType = item.getNodeType();
            String preStatus = item.getStatus();
            if (null == currentNodeIds || !currentNodeIds.contains(preNodeId)) {
                continue;
            }

            // 非当前节点的current状态人工节点按byHand处理
            String effectiveStatus = preStatus;
            // A user task in "current" status, other than the start node, is treated as still
            // waiting for a manual audit.
            if ("current".equals(preStatus) && !currentNodeId.equals(preNodeId)
                    && BpmnModelUtil.instanceofUserTask(preNodeType)) {
                effectiveStatus = "byHand";
            }

            // Nodes that are neither manual nor in ADDITIONALS are walked through. An end event is
            // collected instead, so the mobile result can contain the end node.
            if (!"byHand".equals(effectiveStatus) && !ADDITIONALS.contains(preNodeType)) {
                if ("EndNoneEvent".equals(preNodeType)) {
                    nextPreComputorRecordItem.add(item);
                    continue;
                }
                currentNodeIds.addAll(item.getNextNodeId());
                if (null == currentNodeIds || 0 == currentNodeIds.size()) {
                    nextPreComputorRecordItem = new ArrayList<IPreComputorRecordItem>();
                    break;
                }
                continue;
            }
            // 正常需要记录记录的信息
            if (preNodeId != null && preNodeType != null && ("byHand".equals(effectiveStatus)
                    || ADDITIONALS.contains(preNodeType) && !"skip".equals(effectiveStatus))) {
                nextPreComputorRecordItem.add(item);
                if (ADDITIONALS.contains(preNodeType)) {
                }
            }

        }
        nextPreComputorMap.put("afternodes", nextPreComputorRecordItem);
        return nextPreComputorMap;

    }

}
