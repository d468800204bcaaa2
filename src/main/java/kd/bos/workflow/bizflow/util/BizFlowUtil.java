/*
 * Static helpers for the business flow engine. Most take the CommandContext and work on its entity
 * managers, history manager, agenda or message service. ifSkipWhenBootThenRecordExecutionType uses
 * Context.getCommandContext instead, so it must also run inside a command.
 * createBillExecutionAndContinue builds a two-level execution tree, process instance to bill
 * execution to a working execution, and plans the working one on the agenda. recordConversion
 * links a target bill to the source bill's execution. The remaining helpers close activity
 * instances, test process types, parse batch numbers, resolve entity names and convert keys.
 */
package kd.bos.workflow.bizflow.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.history.SkipReasonEnum;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;

/**
 * 业务流工具：单据执行实例、业务关系数据、启动跳过节点及单据信息
 */
public class BizFlowUtil {

    private static final Log log = LogFactory.getLog(BizFlowUtil.class);

    /**
     * These strings are compared with ExecutionEntity.getProcessType.
     */
    private static final String PROCTYPE_BIZFLOW = "BizFlow";
    private static final String PROCTYPE_AUDITFLOW = "AuditFlow";
    /**
     * This is the execution type written to the history for a skipped node.
     */
    private static final String EXECUTIONTYPE_SKIP = "skip";

    private BizFlowUtil() {
    }

    /**
     * 业务流实例中为单据建单据执行实例（不活动，单据的操作由它下面的执行实例接手），并在其下建执行实例从目标节点继续执行
     *
     * @return 目标节点上的执行实例，其父实例为单据执行实例
     */
    public static ExecutionEntity createBillExecutionAndContinue(CommandContext commandContext,
            ExecutionEntity processInstance, FlowElement target, String entityNumber, String businessKey) {
        ExecutionEntity billExecution = commandContext.getProcessEngineConfiguration().getProcessInstanceHelper()
                .createChildExecution(processInstance);
        billExecution.setBillExecution(true);
        // The bill execution is inactive, so the agenda never moves it; only its child below goes
        // on.
        billExecution.setActive(false);
        billExecution.setEntityNumber(entityNumber);
        billExecution.setBusinessKey(businessKey);
        // The bill execution also points at the target node, so it shows where the bill is in the
        // flow.
        billExecution.setCurrentFlowElement(target);

        ExecutionEntity execution = commandContext.getProcessEngineConfiguration().getProcessInstanceHelper()
                .createChildExecution(billExecution);
        execution.setCurrentFlowElement(target);
        log.debug(String.format("业务流[%s]单据%s-%s从节点%s继续，单据执行实例%s，执行实例%s",
                processInstance.getProcessInstanceId(), entityNumber, businessKey, target.getId(),
                billExecution.getId(), execution.getId()));
        // The continuation is only planned; the returned execution is moved when the agenda runs
        // after this method returns.
        commandContext.getAgenda().planContinueProcessOperation(execution);
        return execution;
    }

    /**
     * 记录单据转换关系：源单的单据执行实例在节点上转出目标单（单据例外据它找回源单并退回源单的节点）
     */
    public static void recordConversion(CommandContext commandContext, ExecutionEntity srcBillExecution,
            String activityId, String entityNumber, String businessKey) {
        ExeConversionEntity conversion = commandContext.getExeConversionEntityManager().create();
        DynamicObject obj = conversion.getDynamicObject();
        obj.set("srcbusinesskey", srcBillExecution.getBusinessKey());
        obj.set("srcentitynumber", srcBillExecution.getEntityNumber());
        obj.set("srcexecutionid", srcBillExecution.getId());
        obj.set("tagbusinesskey", businessKey);
        obj.set("tagentitynumber", entityNumber);
        obj.set("activityid", activityId);
        // The conversion takes the source bill's process instance, so it belongs to the same flow
        // instance.
        conversion.setProcessInstanceId(srcBillExecution.getProcessInstanceId());
        commandContext.getExeConversionEntityManager().insert(conversion);
    }

    /**
     * 删除任务的全部待办消息
     */
    public static void deleteToDoMsg(CommandContext commandContext, Long taskId) {
        commandContext.getMessageService().deleteToDo(taskId, null);
    }

    /**
     * 删除单据的业务流转关系数据
     */
    public static void deleteBizRelationData(CommandContext commandContext, String businessKey) {
        // An empty key returns early, so no delete runs with an empty-key filter.
        if (WfUtils.isEmpty(businessKey)) {
            return;
        }
        log.debug(String.format("删除单据%s的流转关系数据", businessKey));
        // Every relation row with this businesskey is deleted, whatever its entity.
        commandContext.getCirculateRelationEntityManager()
                .deleteByFilters(new QFilter[] {new QFilter("businesskey", "=", businessKey)});
    }

    /**
     * 结束执行实例当前的节点实例（记结束时间与耗时），返回该节点实例；无节点实例时为 null
     */
    public static HistoricActivityInstanceEntity makeEndActInst(CommandContext commandContext,
            ExecutionEntity execution) {
        Long actInstId = execution.getCurrentActInstId();
        // An execution with no current activity instance id yields null without a query.
        if (WfUtils.isEmpty(actInstId)) {
            return null;
        }
        HistoricActivityInstanceEntity actInst = commandContext.getHistoricActivityInstanceEntityManager()
                .findById(actInstId);
        // An instance not found, or one that already has an end time, is returned as it is without
        // an update. So a second call never moves the end time.
        if (actInst != null && actInst.getEndTime() == null) {
            // The time comes from the engine clock, not the system time.
            Date now = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
            actInst.setEndTime(now);
            if (actInst.getCreateDate() != null) {
                // Without a create date only the end time is set. Otherwise, created at
                // 10:00:00.000 and ended at 10:00:02.500 gives 2500 ms for both durations.
                long duration = now.getTime() - actInst.getCreateDate().getTime();
                actInst.setDurationInMillis(duration);
                actInst.setRealDurationInMillis(duration);
            }
            commandContext.getHistoricActivityInstanceEntityManager().update(actInst);
        }
        return actInst;
    }

    public static boolean isBizFlowExecution(ExecutionEntity execution) {
        // Null-safe: a null execution is neither a business flow nor an audit flow.
        return execution != null && PROCTYPE_BIZFLOW.equals(execution.getProcessType());
    }

    public static boolean isAuditFlowExecution(ExecutionEntity execution) {
        return execution != null && PROCTYPE_AUDITFLOW.equals(execution.getProcessType());
    }

    /**
     * 从中间节点启动流程时，启动节点之前的节点跳过：记执行方式为跳过（原因：启动节点）并返回 true
     */
    public static boolean ifSkipWhenBootThenRecordExecutionType(DelegateExecution execution, FlowElement node) {
        Object prevNodeIds = execution.getVariable(VariableConstants.BOOTNODEPREVNODEIDS);
        // No node, or no list of nodes before the boot node, means no skip and nothing recorded.
        if (node == null || prevNodeIds == null) {
            return false;
        }
        // The variable may be a Collection or a string. A string drops brackets, quotes and
        // whitespace and splits on commas; for example, ["a", "b"] becomes a,b and then the ids a
        // and b.
        Collection<?> ids = prevNodeIds instanceof Collection ? (Collection<?>) prevNodeIds
                : Arrays.asList(String.valueOf(prevNodeIds).replaceAll("[\\[\\]\"\\s]", "").split(","));
        boolean skip = false;
        for (Object id : ids) {
            // Each entry is trimmed as a string before it is compared, so the number 7 matches
            // node id "7".
            if (node.getId().equals(String.valueOf(id).trim())) {
                skip = true;
                break;
            }
        }
        if (skip) {
            log.debug(String.format("节点[%s]在启动节点之前，跳过", node.getId()));
            // The skip is recorded through the history manager of the current command, with the
            // boot node as its reason.
            Context.getCommandContext().getHistoryManager().recordActivityExecutionType((ExecutionEntity) execution,
                    EXECUTIONTYPE_SKIP, SkipReasonEnum.BOOTNODE.getNumber());
        }
        return skip;
    }

    /**
     * 批次号表达式在单据上的值：含 ${...} 时按文本替换，否则按字段或变量取值；表达式为空时为 null
     */
    public static String parseBatchNumberValue(BusinessModelVariableScope bizScope, String batchNumber) {
        if (WfUtils.isEmpty(batchNumber)) {
            return null;
        }
        // Text containing ${ has its placeholders replaced within the text. Otherwise the whole
        // string is one field or variable expression, and its value is turned into a string.
        if (batchNumber.contains("${")) {
            return ExpressionCalculatorUtil.contentParser(batchNumber, bizScope.getModel(), bizScope, false);
        }
        Object value = ExpressionCalculatorUtil.parseValue(bizScope.getModel(), bizScope, batchNumber, null);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * 实体名称，按实体标识缓存在 entityMap 中；取不到元数据时为实体标识
     */
    public static String getEntityName(Map<String, String> entityMap, String entityNumber) {
        if (WfUtils.isEmpty(entityNumber)) {
            // An empty entity number returns an empty string, not null.
            return "";
        }
        // entityMap is the caller's cache and is filled here. A number whose metadata fails to
        // load is cached as its own name, so it is not looked up again.
        String name = entityMap.get(entityNumber);
        if (name == null) {
            name = entityNumber;
            try {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
                if (entityType != null && entityType.getDisplayName() != null) {
                    name = entityType.getDisplayName().getLocaleValue();
                }
            } catch (Exception e) {
                // A lookup error is only logged, and the name stays the entity number.
                log.warn(String.format("getEntityName %s: %s", entityNumber, e.getMessage()));
            }
            entityMap.put(entityNumber, name);
        }
        return name;
    }

    /**
     * 数字形式的单据主键转为 Long，其余（空或非数字）略过
     */
    public static List<Long> getLongBusinessKeys(Collection<String> businessKeys) {
        // A null collection returns an empty list.
        List<Long> ids = new ArrayList<>(businessKeys == null ? 0 : businessKeys.size());
        if (businessKeys == null) {
            return ids;
        }
        for (String key : businessKeys) {
            // After trimming, keys with an optional minus and digits are kept. For example, " 42 "
            // gives 42, "-7" gives -7, and "abc" or null is logged and skipped. A numeral beyond
            // the long range still matches, so Long.valueOf throws NumberFormatException.
            if (key != null && key.trim().matches("^-?\\d+$")) {
                ids.add(Long.valueOf(key.trim()));
            } else {
                log.debug(String.format("businessKey %s is not a number.", key));
            }
        }
        return ids;
    }
}
