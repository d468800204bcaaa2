/*
 * Builds, for a workflow bill, a list of map rows describing process nodes: rows for nodes already
 * executed, read from the activity history, followed by rows for nodes the precomputation predicts
 * will run next. execute picks the source from whichever constructor fields are set: a process
 * instance id, the business key of an existing instance, a process definition with bill data, or
 * an operation key with a bill, which process addressing resolves to a definition. getHisRecord
 * and getPreRecord build rows with the same key constants and share getNodeName for next-node
 * labels. An executed flag in each row tells the two kinds apart.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.GetProcInstIdByBusinessKeyCMD;
import kd.bos.workflow.engine.impl.cmd.history.GetHistoricActivityInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.precomputation.impl.DefaultPrecomputatorCmd;
import kd.bos.workflow.engine.impl.cmd.startup.AddressProcessCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

public class GetPrecomputatorWithHistoryCmd implements Command<List<Map<String, Object>>> {

    protected static final Log logger = LogFactory.getLog(GetPrecomputatorWithHistoryCmd.class);

    /**
     * Business key of the bill; used alone to find an existing process instance, or with opKey and
     * entityNumber to reload the bill before it has been submitted.
     */
    protected String businessKey;
    protected Long procDefId;
    protected DynamicObject billObj;
    protected String entityNumber;
    /**
     * Operation key passed to process addressing to choose a process definition for a bill that
     * has no instance yet.
     */
    protected String opKey;
    /**
     * When set, execute returns on it before looking at any other field.
     */
    protected Long procInstIdByParam;

    /**
     * Keys of each row map; executed and predicted rows use the same keys, so callers can read
     * both alike.
     */
    private static final String NODEID = "nodeId";
    private static final String NODENAME = "nodeName";
    private static final String ASSIGNEE = "assignee";
    private static final String ASSIGNEENAME = "assigneeName";
    private static final String NODETYPE = "nodeType";
    private static final String STATUS = "status";
    private static final String EXECUTED = "executed";
    private static final String NEXTNODE = "nextNode";
    private static final String NEXTNODENAME = "nextNodeName";
    /**
     * Context attribute name, present only while process addressing runs in getProcDefIdByAddress.
     */
    private static final String ADDRESSSCENSE = "ADDRESSSCENSE";


    public GetPrecomputatorWithHistoryCmd(String businessKey) {
        this.businessKey = businessKey;
    }

    public GetPrecomputatorWithHistoryCmd(Long procInstId) {
        this.procInstIdByParam = procInstId;
    }

    /**
     * A definition id with a bill gives prediction only, with no history rows, and is checked
     * before the business key in execute.
     */
    public GetPrecomputatorWithHistoryCmd(Long procDefId, DynamicObject billObj) {
        this.procDefId = procDefId;
        this.billObj = billObj;
    }

    /**
     * Used by the last branch of execute, which needs both billObj and a non-empty opKey.
     */
    public GetPrecomputatorWithHistoryCmd(String opKey, DynamicObject billObj) {
        this.opKey = opKey;
        this.billObj = billObj;
    }

    /**
     * execute reloads the bill only when opKey and entityNumber are both non-empty; if only one of
     * them is set, the business key branch adds nothing and the result is empty.
     */
    public GetPrecomputatorWithHistoryCmd(String opKey, String entityNumber, String businessKey) {
        this.opKey = opKey;
        this.entityNumber = entityNumber;
        this.businessKey = businessKey;
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        List<Map<String, Object>> result = new ArrayList<>();
        // 通过流程实例id获取预估参与人
        if (null != this.procInstIdByParam) {
            return this.preComputator(commandContext, this.procInstIdByParam);
        }

        // A definition plus a bill means nothing has run yet, so only predicted rows are produced.
        if (WfUtils.isNotEmpty(this.procDefId) && this.billObj != null) {
            kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcDefId(this.procDefId);
            IPreComputorRecord preResult = new DefaultPrecomputatorCmd(this.procDefId, this.billObj).execute(commandContext);
            result.addAll(getPreRecord(process, preResult));
        } else if (WfUtils.isNotEmpty(this.businessKey)) {
            // 通过业务id查找已有的流程实例
            if (WfUtils.isEmpty(this.opKey) && WfUtils.isEmpty(this.entityNumber)) {
                // Taken only when neither opKey nor entityNumber is set; an empty id means no
                // instance was found and the result stays empty.
                Long procInstId = new GetProcInstIdByBusinessKeyCMD(this.businessKey).execute(commandContext);
                if (WfUtils.isNotEmpty(procInstId)) {
                    kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcInstId(procInstId);
                    IPreComputorRecord preResult = new DefaultPrecomputatorCmd(procInstId).execute(commandContext);
                    // History rows go first, so the list reads executed nodes and then predicted
                    // ones.
                    result.addAll(getHisRecord(procInstId, process, commandContext));
                    result.addAll(getPreRecord(process, preResult));
                }
            }
            // 单据未提交
            if (WfUtils.isNotEmpty(this.opKey) && WfUtils.isNotEmpty(this.entityNumber)) {
                // A bill that cannot be found leaves the result empty.
                DynamicObject dynamicObject = WfUtils.findBusinessObject(this.businessKey, this.entityNumber);
                if (dynamicObject != null) {
                    Long procDefId = this.getProcDefIdByAddress(commandContext, this.opKey, dynamicObject);
                    // Both null and zero are treated as no matching process.
                    if (procDefId != null && procDefId != 0L) {
                        kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcDefId(procDefId);
                        IPreComputorRecord preResult = new DefaultPrecomputatorCmd(procDefId, dynamicObject).execute(commandContext);
                        result.addAll(getPreRecord(process, preResult));
                    }
                }
            }
        } else if (null != this.billObj && WfUtils.isNotEmpty(this.opKey)) {
            // Replaces the empty list; reached only when no instance id, no definition with bill
            // and no business key was given.
            result = this.preComputator(commandContext, this.opKey, this.billObj);
        }
        return result;
    }

    /**
     * 通过流程实例id获取已执行和未执行的结果数据
     */
    private List<Map<String, Object>> preComputator(CommandContext commandContext, Long procInstId) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (null == procInstId) {
            return result;
        }
        // A missing history record means the instance id is unknown, so the empty list is returned
        // before any model lookup.
        HistoricProcessInstanceEntity hiProcInst = commandContext.getHistoricProcessInstanceEntityManager().findById(procInstId);
        if (null == hiProcInst) {
            return result;
        }
        kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcInstId(procInstId);
        IPreComputorRecord preResult = new DefaultPrecomputatorCmd(procInstId).execute(commandContext);
        result.addAll(getHisRecord(procInstId, process, commandContext));
        result.addAll(getPreRecord(process, preResult));
        return result;
    }

    /**
     * 单据未提交仅获取未执行的结果数据
     */
    private List<Map<String, Object>> preComputator(CommandContext commandContext, String opKey, DynamicObject billObj) {
        List<Map<String, Object>> result = new ArrayList<>();
        // Same null or zero check as in execute; on no match only the empty list comes back.
        Long procDefId = this.getProcDefIdByAddress(commandContext, opKey, billObj);
        if (procDefId != null && procDefId != 0L) {
            kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcDefId(procDefId);
            IPreComputorRecord preResult = new DefaultPrecomputatorCmd(procDefId, billObj).execute(commandContext);
            result.addAll(getPreRecord(process, preResult));
        }
        return result;
    }

    /**
     * 获取已执行的结果数据
     */
    private List<Map<String, Object>> getHisRecord(Long procInstId, kd.bos.workflow.bpmn.model.Process process,
        CommandContext commandContext) {
        List<Map<String, Object>> result = new ArrayList<>();
        List<HistoricActivityInstanceEntity> entities =
            new GetHistoricActivityInstanceCmd(procInstId).execute(commandContext);
        // <历史活动id,任务id>
        Map<Long, Long> idTaskMap = new HashMap<>(entities.size());
        // <任务id,结果>
        Map<Long, Map<String, Object>> taskResultMap = new HashMap<>();
        // <历史活动id,来源活动的任务id>
        Map<Long, Long> targetSourceMap = new HashMap<>(entities.size());
        // Entities are read in the order GetHistoricActivityInstanceCmd returns them. A link
        // resolves only when its source entity came earlier, because both maps are filled as the
        // loop goes.
        for (HistoricActivityInstanceEntity entity : entities) {
            Long id = entity.getId();
            Long taskId = entity.getTaskId();
            // Subtasks fold into their parent task id, so all participants of one task land in one
            // row; activities without a task use their own id as the group key. Example: subtasks
            // 11 and 12 with parent 10 both group under 10.
            if (WfUtils.isNotEmpty(taskId)) {
                Long parentTaskId = entity.getParentTaskId();
                if (WfUtils.isNotEmpty(parentTaskId)) {
                    taskId = parentTaskId;
                }
            } else {
                taskId = id;
            }
            idTaskMap.put(id, taskId);
            // Records the group of the element this activity came from; for a sequence flow that
            // is the group of the node before it, which the following node looks up.
            targetSourceMap.put(id, idTaskMap.get(entity.getSourceElementId()));
            String activityType = entity.getActivityType();
            // Flows make no row and add no link, but they stay in both maps above so a node
            // entered through a flow reaches the node before it in two hops: node A, then flow F
            // from A, then node B from F gives targetSourceMap[F] = group of A, so B is added to
            // A's next nodes.
            if ("SequenceFlow".equals(activityType)) {
                continue;
            }
            // 有结束时间说明为已执行,按任务合并为一条数据
            if (entity.getEndTime() != null) {
                // For a finished activity, the first entity of a group creates the row, taking the
                // node name from the model and the execution type as status; later entities only
                // append their assignee, and the names are rebuilt from the whole list each time.
                Map<String, Object> resultItem = new HashMap<>();
                List<Long> assignee = new ArrayList<>();
                if (taskResultMap.containsKey(taskId)) {
                    resultItem = taskResultMap.get(taskId);
                    assignee = (List<Long>)resultItem.get(ASSIGNEE);
                } else {
                    String actId = entity.getActivityId();
                    String nodeName = process.getFlowElement(actId).getName();
                    String status = entity.getExecutionType();
                    resultItem.put(NODEID, actId);
                    resultItem.put(NODENAME, nodeName);
                    resultItem.put(NODETYPE, "node");
                    resultItem.put(STATUS, status);
                    resultItem.put(EXECUTED, Boolean.TRUE);
                    result.add(resultItem);
                }
                assignee.add(entity.getAssigneeId());
                resultItem.put(ASSIGNEE, assignee);
                resultItem.put(ASSIGNEENAME, WfUtils.getUsersName(assignee));
                taskResultMap.put(taskId, resultItem);
            }
            // 根据来源连接找到上一节点,记录其下一节点
            Long sid = entity.getSourceElementId();
            // Also runs for unfinished activities, so the last executed node can list the node
            // still waiting as its next node. If the source group has no finished row yet, no link
            // is stored.
            if (WfUtils.isNotEmpty(sid)) {
                Long sTaskId = targetSourceMap.get(sid);
                Map<String, Object> sResultItem = taskResultMap.get(sTaskId);
                if (sResultItem != null) {
                    @SuppressWarnings("unchecked")
                    List<String> targetEdges = (List<String>)sResultItem.get(NEXTNODE);
                    if (targetEdges == null) {
                        targetEdges = new ArrayList<>();
                    }
                    // Duplicates are skipped, as when several subtasks of one next node arrive;
                    // the name text is then rebuilt from the full list.
                    if (!targetEdges.contains(entity.getActivityId())) {
                        targetEdges.add(entity.getActivityId());
                        sResultItem.put(NEXTNODE, targetEdges);
                        sResultItem.put(NEXTNODENAME, this.getNodeName(process, targetEdges));
                    }
                }
            }
        }
        return result;
    }

    /**
     * 获取未执行的结果数据
     */
    private List<Map<String, Object>> getPreRecord(kd.bos.workflow.bpmn.model.Process process,
        IPreComputorRecord record) {
        List<Map<String, Object>> result = new ArrayList<>();
        List<IPreComputorRecordItem> data = record.getPcrData();
        // Each item becomes a row unless it is flagged not normal or is a sequence flow; such
        // items are dropped with no trace in the result.
        for (IPreComputorRecordItem pre : data) {
            Boolean isnormal = pre.getIsNormal();
            String nodeId = pre.getNodeId();
            String nodeType = pre.getNodeType();
            String status = pre.getStatus();
            // 计算结果正常且不为连接线
            if (isnormal && !"SequenceFlow".equals(nodeType)) {
                Map<String, Object> resultItem = new HashMap<>();
                resultItem.put(NODEID, nodeId);
                FlowElement flowNode = process.getFlowElement(nodeId);
                resultItem.put(NODENAME, flowNode.getName());
                List<Long> assignee = pre.getAssignee();
                resultItem.put(ASSIGNEE, assignee);
                String assigneeName = WfUtils.getUsersName(assignee);
                // Empty name text gets a fixed localized notice; otherwise the names are wrapped
                // in a localized message, so here assigneeName is display text, unlike the bare
                // names in history rows.
                if (WfUtils.isEmpty(assigneeName)) {
                    resultItem.put(ASSIGNEENAME, ResManager.loadKDString("未计算到预估的参与人。", "GetPrecomputatorWithHistoryCmd_0", "bos-wf-engine"));
                } else {
                    resultItem.put(ASSIGNEENAME, String.format(ResManager.loadKDString("预估的参与人:%s", "GetPrecomputatorWithHistoryCmd_1", "bos-wf-engine"), assigneeName));
                }
                // Next node ids come straight from the precomputation; getNodeName turns a null or
                // empty list into the not-computed notice.
                List<String> targetList = pre.getNextNodeId();
                resultItem.put(NEXTNODE, targetList);
                resultItem.put(NEXTNODENAME, this.getNodeName(process, targetList));
                resultItem.put(NODETYPE, "node");
                resultItem.put(STATUS, status);
                resultItem.put(EXECUTED, Boolean.FALSE);
                // 节点为用户任务时,添加扩展属性组
                if (flowNode instanceof UserTask) {
                    resultItem.put("extAttrGroup", BpmnModelUtil.extendAttributeGroupConverterToWF(flowNode));
                }
                result.add(resultItem);
            }
        }
        return result;
    }

    /**
     * 根据所有下一节点的id获取对应名称,如果列表为空则返回未计算到提示
     */
    private String getNodeName(kd.bos.workflow.bpmn.model.Process process, List<String> nodeIds) {
        StringBuilder builder = new StringBuilder();
        if (nodeIds != null) {
            // Each name gets a leading comma and the first one is cut afterwards: ids a and b
            // named A and B give ",A,B" and then "A,B".
            for (String id : nodeIds) {
                FlowElement flowNode = process.getFlowElement(id);
                builder.append(",").append(flowNode.getName());
            }
            if (builder.length() > 0) {
                return builder.substring(1);
            }
        }
        // Reached for a null or empty list.
        return ResManager.loadKDString("未计算到下一节点", "GetPrecomputatorWithHistoryCmd_2", "bos-wf-engine");
    }

    /**
     * 单据未提交通过数据与操作获取流程id
     */
    private Long getProcDefIdByAddress(CommandContext commandContext, String opKey, DynamicObject billObj) {
        Long procDefId = 0L;
        logger.debug("GetPrecomputatorWithHistoryCmd.getProcDefIdByAddress opKey is " + opKey);
        String businessKey = null;
        try {
            // The key is used only for logging; the bill itself goes to addressing whether or not
            // it has a primary key.
            if (null != billObj && null != billObj.getPkValue()) {
                businessKey = String.valueOf(billObj.getPkValue());
                logger.debug(String.format(
                    "GetPrecomputatorWithHistoryCmd.getProcDefIdByAddress businessKey is [%s],entityNumber is [%s]",
                    businessKey, billObj.getDataEntityType().getName()));
            }
            // Marks the context as an addressing run while AddressProcessCmd executes; the stored
            // value is the upper-case text TRUE.
            commandContext.addAttribute(ADDRESSSCENSE, String.valueOf(Boolean.TRUE).toUpperCase());
            AddressProcessCmd addressProcessCmd = new AddressProcessCmd(opKey, billObj);
            procDefId = addressProcessCmd.execute(commandContext);
        } finally {
            // Removed in finally so the flag never outlives this call, even when addressing
            // throws, and later commands on the same context do not see it.
            commandContext.removeAttribute(ADDRESSSCENSE);
        }
        return procDefId;
    }

}
