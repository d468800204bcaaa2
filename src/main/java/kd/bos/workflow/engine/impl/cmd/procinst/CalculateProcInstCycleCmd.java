/*
 * Rebuilds the execution graph of one process instance from its historic node and sequence-flow
 * instances, then returns one of three results: the newest instance of every node, every
 * predecessor of a given node, or only its nearest real predecessors. execute loads the instances
 * and indexes them in idActInsts and sourceActInsts, caches reject comments, and runs buildCycle,
 * which walks breadth-first from the start-signal node. For each reached node, calculate links a
 * new Node, replacing older instances after rejects, jumps and fork/join re-entry.
 * collectNewestInst then keeps the first Node per activity id, and branches cut by rejects are
 * restored from replacedNodeAndForkRemoveBranch. The maps and head are instance fields that
 * nothing clears, so each command object is built for a single execute call.
 */
package kd.bos.workflow.engine.impl.cmd.procinst;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 流程实例最新线条计算命令
 * 
 * <pre>
 * 从开始信号事件出发，按线条实例的源/目标元素重建节点前后关系，
 * 驳回、拆合分支等情况下以最新的节点实例替换旧实例，
 * 最后汇集各节点的最新实例，或当前节点的前序节点实例。
 * </pre>
 *
 */
public class CalculateProcInstCycleCmd implements Command<List<HistoricActivityInstanceEntity>> {
    /**
     * Mode values compared in execute; adjacent mode also loads flow targets missing from the
     * instance list and returns only the nearest real predecessors of currentNodeId.
     */
    private static final String MODEL_ADJACENT = "adjacent";
    private static final String MODEL_DEFAULT = "default";
    private Log logger = LogFactory.getLog(getClass());

    private Long procInstId;//流程实例ID
    /**
     * An activity id from the process definition, looked up in newestNodeMap, not an instance id.
     */
    private String currentNodeId;//当前节点Id
    //default、adjacent
    private String model = MODEL_DEFAULT;
    /**
     * Keyed by the task id as a string; each value holds taskId, decisionType and actId. It is
     * filled before buildCycle because isReject reads it while the graph is built.
     */
    protected Map<String, Map<String, Object>> comments;//缓存所有任务审批意见
    /**
     * Definition model used for fork/join structures and auto-audit settings; it stays null until
     * execute loads it.
     */
    protected kd.bos.workflow.bpmn.model.Process process;//流程定义模型

    // 查询各节点的最新实例
    public CalculateProcInstCycleCmd(Long procInstId) {
        // Default mode with no current node, so execute returns the newest instance of every node.
        super();
        this.procInstId = procInstId;
    }

    // 查询当前节点的前序路径
    public CalculateProcInstCycleCmd(Long procInstId, String currentNodeId) {
        // Default mode with a current node: execute returns that node's newest instance plus all
        // of its predecessors.
        super();
        this.procInstId = procInstId;
        this.currentNodeId = currentNodeId;
    }

    // 查询当前节点的相邻前序节点
    public CalculateProcInstCycleCmd(Long procInstId, String currentNodeId, String model) {
        super();
        this.procInstId = procInstId;
        this.currentNodeId = currentNodeId;
        // Whatever string is passed, this constructor selects the adjacent mode.
        this.model = MODEL_ADJACENT;
    }

    /**
     * Maps an instance id to the instances whose sourceElementId is that id. A node's set holds
     * its outgoing flow instances, and a flow's set holds the node instance it led to, so the
     * graph is walked by alternating the two lookups.
     */
    protected Map<Long, Set<HistoricActivityInstanceEntity>> sourceActInsts = new HashMap<>();//以父元素为key
    /**
     * All loaded node and flow instances by id, used to follow targetElementId links.
     */
    protected Map<Long, HistoricActivityInstanceEntity> idActInsts = new HashMap<>();//活动/线条实例id缓存
    /**
     * Root of the rebuilt graph, filled from the StartSignalEvent instance; if several exist, the
     * last one in the list wins.
     */
    protected final Node head = new Node();//通过开始信号开始(即sourceElement为开始信号id)

    /**
     * Key is a fork node's activity id; value is a copy of the graph taken before a reject cut
     * that fork's branch. While it is non-empty, addQueue pushes new nodes to the front of the
     * queue, and execute later collects from these copies.
     */
    protected Map<String, Node> replacedNodeAndForkRemoveBranch = new LinkedHashMap<>();//驳回导致丢掉的其他分支节点缓存记录，便于恢复
    /**
     * Instance ids of join nodes that collectNewestInst must skip, together with everything below
     * them, after a jump back inside a nested fork.
     */
    protected Set<Long> rejectToInnerJoinNodes = new HashSet<>();//驳回到内部时需要去掉的汇聚节点实例

    /**
     * Runs the whole calculation: load and index, build the graph, collect the newest nodes,
     * restore cut branches, then narrow the result by mode and optionally add add-sign nodes for
     * printing.
     */
    @Override
    public List<HistoricActivityInstanceEntity> execute(CommandContext commandContext) {
        try {
            logger.debug(String.format(
                    "start execute CalculateProcInstCycle, args procinstid=%s,currentNodeId=%s ",
                    procInstId, currentNodeId));
            // No instance id means nothing to look up, so an empty list is returned without any
            // query.
            if (procInstId == null) {
                return Collections.emptyList();
            }
            // Without a definition model, fork paths and auto-audit settings cannot be read, so
            // the result is empty.
            process = ProcessDefinitionUtil.getProcessByProcInstId(procInstId);
            if (process == null) {
                return Collections.emptyList();
            }
            // 获取所有活动
            List<HistoricActivityInstanceEntity> allSortedActInsts =
                    commandContext.getHistoricActivityInstanceEntityManager()
                    .findByProcessInstanceId(procInstId);
            // 初始化Map
            Set<Long> idSet = new HashSet<>(allSortedActInsts.size());
            // A first pass collects all loaded ids so the second pass can tell which flow targets
            // were not loaded.
            for (HistoricActivityInstanceEntity i : allSortedActInsts) {
                Long key = i.getId();
                idSet.add(key);
            }
            // Collects target ids missing from the loaded list; only adjacent mode fetches them.
            Set<Long> curIdSet = new HashSet<>(1);
            for (HistoricActivityInstanceEntity i : allSortedActInsts) {
                // 以开始信号事件为头节点
                if ("StartSignalEvent".equals(i.getActivityType())) {
                    head.setActId(i.getActivityId());
                    head.setActInstId(i.getId());
                    head.setActInst(i);
                }
                // Every loaded id gets at least an empty set, so buildCycle finds a set for any
                // loaded node it polls.
                Long key = i.getId();
                idActInsts.put(key, i);
                Set<HistoricActivityInstanceEntity> vals = sourceActInsts.get(key);
                if (vals == null) {
                    sourceActInsts.put(key, new HashSet<HistoricActivityInstanceEntity>());
                }
                // key is reused for the source id. Example: flow F with source N1 and node N2 with
                // source F give sourceActInsts[N1] = {F} and sourceActInsts[F] = {N2}. An instance
                // with no source is filed under the null key, which HashMap allows.
                Set<HistoricActivityInstanceEntity> sourceVals =
                        sourceActInsts.get(key = i.getSourceElementId());
                if (sourceVals == null) {
                    sourceVals = new HashSet<>();
                    sourceActInsts.put(key, sourceVals);
                }
                sourceVals.add(i);
                Long targetElementId = i.getTargetElementId();
                if (WfUtils.isNotEmpty(targetElementId)
                        && !idSet.contains(i.getTargetElementId())) {
                    curIdSet.add(i.getTargetElementId());
                }
            }
            // 相邻模式下，目标元素不在已查询的活动中时，单独查询补充
            if (MODEL_ADJACENT.equals(model) && !curIdSet.isEmpty()) {
                // Each missing target is fetched by id and indexed the same way, so buildCycle can
                // reach the node a flow points to.
                for (Long targetElementId : curIdSet) {
                    prepareCurNode(commandContext, targetElementId);
                }
            }
            // Must run before buildCycle, since calculate checks every polled node for a reject
            // decision.
            comments = getComments();// 获取意见缓存
            // 构造节点
            buildCycle(head);
            // 汇集最新节点
            List<HistoricActivityInstanceEntity> newestActInsts = new ArrayList<>();
            Map<String, Node> newestNodeMap = new HashMap<>();
            // Depth-first from head; the first Node met per activity id becomes that activity's
            // newest entry.
            collectNewestInst(head, newestActInsts, newestNodeMap);
            logger.debug(String.format("head data - %s",
                    WfUtils.listToString(newestNodeMap.keySet(), "->")));
            // 驳回时会去掉的拆合分支， 最下一级优先
            if (!replacedNodeAndForkRemoveBranch.isEmpty()) {
                // Sorts so keys with more "$"-separated segments come first; for example "a$b$c"
                // (3) comes before "a" (1). List.sort is stable, so equal counts keep insertion
                // order.
                List<String> forkIds = new LinkedList<>(replacedNodeAndForkRemoveBranch.keySet());
                logger.debug(String.format("replacedNodeAndForkRemoveBranch result is %s",
                        WfUtils.listToString(forkIds, ",")));
                forkIds.sort(new Comparator<String>() {
                    @Override
                    public int compare(String j, String k) {
                        //$需转义
                        return k.split("\\$").length - j.split("\\$").length;
                    }
                });
                // preNode advances to the last copy whose head was found, so later searches start
                // from that point instead of from the live head.
                Node preNode = head;
                for (String forkId : forkIds) {
                    Node cnode = replacedNodeAndForkRemoveBranch.get(forkId);
                    // If the replaced activity is still reachable below preNode, the copy is
                    // collected directly. Otherwise the copy is climbed to its start-signal node
                    // and collected from there. Either way, activities already in newestNodeMap
                    // are not added again.
                    Node splitNode = getTargetNodeFromHead(preNode, cnode.getActId());
                    if (splitNode == null) {
                        cnode = getTargetNode(cnode, head.getActId());
                        if (cnode != null) {
                            preNode = cnode;
                            collectNewestInst(cnode, newestActInsts, newestNodeMap);
                        }
                    } else {
                        collectNewestInst(cnode, newestActInsts, newestNodeMap);
                    }
                }
            }

            if (MODEL_DEFAULT.equals(model)) {
                // With a current node, the newest-node list is replaced by that node and all its
                // predecessors; an unknown activity id gives an empty list.
                if (WfUtils.isNotEmpty(currentNodeId)) {// 默认取当前节点的所有前序节点
                    newestActInsts = new ArrayList<>();
                    Node targetNode = newestNodeMap.get(currentNodeId);
                    if (targetNode != null) {
                        getPreInst(targetNode, newestActInsts, newestNodeMap);
                    }
                }
            } else if (MODEL_ADJACENT.equals(model)) {
                // Adjacent mode always starts from an empty list, so a missing or unknown current
                // node gives an empty result.
                newestActInsts = new ArrayList<>();
                if (WfUtils.isNotEmpty(currentNodeId)) {// 只取当前节点的上一批节点
                    Node targetNode = newestNodeMap.get(currentNodeId);
                    if (targetNode != null) {
                        getAdjacentPreInst(targetNode, newestActInsts, newestNodeMap);
                    }
                }
            }
            
            // Any non-null forPrint attribute triggers the add-sign supplement.
            Object forPrint = commandContext.getAttribute("forPrint");
            if (null != forPrint) {
                calcAddSignActs(newestActInsts);
            }
            return newestActInsts;
        } catch (Exception e) {
            throw e;
        }
    }
    //打印时补充前加签的节点到结果集中
    private void calcAddSignActs(List<HistoricActivityInstanceEntity> newestActInsts) {
        // For each add-sign-before instance, this follows its outgoing flow to the next node and
        // appends up to 5 node instances along that path that are not yet in the result. It stops
        // at the first one already present or when the flow chain ends.
        if(WfUtils.isEmptyForCollection(newestActInsts)) {
            return;
        }
        List<Long> newestActIds = new ArrayList<>(newestActInsts.size());
        for(HistoricActivityInstanceEntity newestActInst : newestActInsts) {
            newestActIds.add(newestActInst.getId());
        }
        
        for (Map.Entry<Long, HistoricActivityInstanceEntity> entry : idActInsts.entrySet()) {
            HistoricActivityInstanceEntity actInst = entry.getValue();
            // 1.判断出前加签的节点
            if (!"addSignBefore".equals(actInst.getExecutionType())) {
                continue;
            }
            // 2.出线条实例需存在
            Long targetFlowInstId = actInst.getTargetElementId();
            // The add-sign instance is skipped when it has no outgoing flow or that flow was not
            // loaded.
            if (!WfUtils.isNotEmpty(targetFlowInstId) || null == idActInsts.get(targetFlowInstId)) {
                continue;// 不需要特殊处理
            }
            // 2.1线条指向的节点仍为前加签时结束
            HistoricActivityInstanceEntity targetFlowInst = idActInsts.get(targetFlowInstId);
            HistoricActivityInstanceEntity addSignBeforeInst = idActInsts.get(targetFlowInst.getTargetElementId());
            if(addSignBeforeInst != null && "addSignBefore".equals(addSignBeforeInst.getExecutionType())) {
                // This continue skips only the current add-sign instance; the scan goes on with
                // the remaining ones.
                continue;
            }
            // 3.沿线条向后，最多找5个不在结果中的节点
            List<HistoricActivityInstanceEntity> needAddInsts = new ArrayList<>(4);
            HistoricActivityInstanceEntity nextNodeActInst = addSignBeforeInst;
            // Example: if the result holds nodes D and E and the path runs B, C, D, then B and C
            // are added and the walk stops at D. A path of 7 missing nodes adds only the first 5.
            for (int c = 0; c < 5 && nextNodeActInst != null; c++) {
                if (!newestActIds.contains(nextNodeActInst.getId())) {
                    needAddInsts.add(nextNodeActInst);
                } else {
                    break;
                }
                Long flowActInstId = nextNodeActInst.getTargetElementId();// 该线条id
                // A node with no loaded outgoing flow ends the walk.
                if (!WfUtils.isNotEmpty(flowActInstId) || idActInsts.get(flowActInstId) == null) {
                    nextNodeActInst = null;
                    break;// 不需要特殊处理
                }

                HistoricActivityInstanceEntity nextFlowActInst = idActInsts.get(flowActInstId);// 该线条id对应的线条
                if (WfUtils.isNotEmpty(nextFlowActInst.getTargetElementId())) {// 线条有下一个节点id
                    nextNodeActInst = idActInsts.get(nextFlowActInst.getTargetElementId());// 下一个节点对应的的节点实例
                } else {
                    nextNodeActInst = null;
                }
            }
            if (!needAddInsts.isEmpty()) {
                newestActInsts.addAll(needAddInsts);
            }
        }
    }

    /**
     * Fetches one instance by id and indexes it exactly as the loop in execute does, without
     * checking for a start signal or recording further targets.
     */
    private void prepareCurNode(CommandContext commandContext, Long targetElementId) {
        HistoricActivityInstanceEntity targetActInst =
                commandContext.getHistoricActivityInstanceEntityManager().findById(targetElementId);
        Long key = targetActInst.getId();
        idActInsts.put(key, targetActInst);
        Set<HistoricActivityInstanceEntity> vals = sourceActInsts.get(key);
        if (vals == null) {
            sourceActInsts.put(key, new HashSet<HistoricActivityInstanceEntity>());
        }
        Set<HistoricActivityInstanceEntity> sourceVals =
                sourceActInsts.get(key = targetActInst.getSourceElementId());
        if (sourceVals == null) {
            sourceVals = new HashSet<>();
            sourceActInsts.put(key, sourceVals);
        }
        sourceVals.add(targetActInst);
    }

    private void collectNewestInst(Node node, List<HistoricActivityInstanceEntity> newestActInsts,
            Map<String, Node> newestNodeMap) {
        // A skipped join instance hides its whole subtree, since its children are never visited.
        // Children of a node whose activity was already collected are still visited, so newer
        // descendants reached by another path can be added.
        if (!rejectToInnerJoinNodes.contains(node.getActInstId())) {
            if (!newestNodeMap.containsKey(node.getActId())) {
                newestNodeMap.put(node.getActId(), node);
                newestActInsts.add(node.getActInst());
            }
            for (Node n : node.getNextNodes()) {
                collectNewestInst(n, newestActInsts, newestNodeMap);
            }
        }
    }

    /**
     * Adds the node first, then recurses into each predecessor whose instance is not yet listed;
     * the list doubles as the visited set, so shared ancestors are added once.
     */
    private void getPreInst(Node node, List<HistoricActivityInstanceEntity> newestActInsts,
            Map<String, Node> newestNodeMap) {
        newestActInsts.add(node.getActInst());
        for (Node p : node.getPreNodes()) {
            if (!newestActInsts.contains(p.getActInst())) {
                getPreInst(p, newestActInsts, newestNodeMap);
            }
        }
    }

    /**
     * Walks up from the node: a predecessor that did no real approval work is passed through by
     * recursing past it; any other predecessor is added to the result.
     */
    private void getAdjacentPreInst(Node node, List<HistoricActivityInstanceEntity> newestActInsts,
            Map<String, Node> newestNodeMap) {
        for (Node p : node.getPreNodes()) {
            boolean loop = false;
            HistoricActivityInstanceEntity activity = p.getActInst();
            String activityType = p.getActInst().getActivityType();
            // For an auto-approved audit task with no assignee, the node is passed through unless
            // its auto-audit decision on match is a reject type and participants act as auto
            // auditors; in that case it counts as a real predecessor.
            if ("byAuto".equals(p.getActInst().getExecutionType())
                    && BpmnModelUtil.instanceofAuditTask(activityType)) {
            	if(WfUtils.isEmpty(activity.getAssigneeId())){
            		//自动审批没有审批人时，继续向前查找
            		AuditTask element = (AuditTask)process.getFlowElement(p.getActId());
            		
            		loop = element.getAutoAudit() != null
            				&& "reject".equalsIgnoreCase(BpmnModelUtil.getDecisionType(element, element.getAutoAudit().getAutoDecisionWhenMatch()))
            				&& element.getAutoAudit().getParticipantAsAutoAuditor() ? loop: true;
            	}else{
            		// With an assignee present, an assignee id of -1 also makes the node
            		// pass-through.
            		loop = activity.getAssigneeId() == -1;
            	}
            } else {
                // Skipped and jumped nodes, automatic, notify, wait and call-activity nodes,
                // inclusive gateways, and the SSC approver and image-upload types are never
                // returned; the walk continues above them.
                loop =
                        "skip".equals(activity.getExecutionType())
                                || BpmnModelUtil.instanceofAutoTask(activity.getActivityType())
                                || BpmnModelUtil.instanceofNotifyTask(activity.getActivityType())
                                ||BpmnModelUtil.isInstanceof(activity.getActivityType(),"WaitTask")
                                || "InclusiveGateway".equals(activity.getActivityType())
                                ||BpmnModelUtil.isInstanceof(activity.getActivityType(), "CallActivity")
                                || BpmnModelUtil.instanceofSSCApprover(activity.getActivityType())
                                || BpmnModelUtil.instanceofSSCImageUpload(activity.getActivityType())
                                || "jump".equals(activity.getExecutionType());
            }
            if (loop) {
                getAdjacentPreInst(p, newestActInsts, newestNodeMap);
            } else {
                newestActInsts.add(activity);
            }
        }
    }

    private Map<String, Map<String, Object>> getComments() {
        // Reads only rows of type comment for this process instance. The decision type drives
        // isReject, and actId is stored alongside it.
        String sql = "select  a.FDECISIONTYPE decisionType, a.FTASKID taskId, a.FACTIVITYID actId"
                + " from t_wf_hicomment a" + " where a.FPROCINSTID = ? and a.FTYPE = 'comment'  ";
        Object[] params = {procInstId};
        Map<String, Map<String, Object>> cs = new HashMap<>();
        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet ds = DB.queryDataSet("wfs.calculateCycle", DBRoute.workflow, sql, params);) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row r = iter.next();
                Long taskId = r.getLong("taskId");
                // Rows without a task id are dropped. If several comments share a task id, the
                // last row read replaces the earlier ones.
                if (WfUtils.isNotEmpty(taskId)) {
                    Map<String, Object> comment = new HashMap<>();
                    comment.put("taskId", taskId);
                    comment.put("decisionType", r.getString("decisionType"));
                    comment.put("actId", r.getString("actId"));
                    cs.put(String.valueOf(taskId), comment);
                }
            }
        }
        return cs;
    }

    /**
     * 从开始信号开始，以targetElementId重组流程逻辑(即前后网)
     */
    public void buildCycle(Node head) {
        // Breadth-first walk: each polled node's outgoing flows are followed to the next node
        // instance, calculate links it into the graph and queues it, and the queue is re-sorted
        // after every step.
        LinkedList<Node> queue = new LinkedList<>();
        queue.add(head);
        while (!queue.isEmpty()) {
            Node node = queue.poll();
            Long id = node.getActInstId();
            Set<HistoricActivityInstanceEntity> targets = sourceActInsts.get(id);
            for (HistoricActivityInstanceEntity i : targets) {
                // 向下遍历节点，必然有线条，如果不是则报错
                if (!"SequenceFlow".equals(i.getActivityType())) {
                    logger.warn(String.format("流程数据有错误，【%s】的souceElement为【%s】！", i.getId(),
                            node.getActId()));
                    throw new KDException(WFErrorCode.engineError());
                }
                // 下一真实节点
                HistoricActivityInstanceEntity actInst = idActInsts.get(i.getTargetElementId());
                // Flows whose target was not loaded are ignored, so that branch ends there.
                if (actInst == null) {
                    continue;
                }
                // 判断是否云之家节点，是则取有出线的实例
                if ("YunzhijiaTask".equals(actInst.getActivityType())) {
                    actInst = getSourcedYzjActInst(actInst, i);
                }
                Node targetNode = warpActInst(actInst);
                // 分析计算下一节点
                calculate(queue, node, targetNode);
                // 根据完结时间排序
                queue.sort(new Comparator<Node>() {
                    @Override
                    public int compare(Node n1, Node n2) {
                        Date dn1;
                        if ((dn1 = n1.getActInst().getEndTime()) == null) {
                            return 1;
                        }
                        Date dn2;
                        if ((dn2 = n2.getActInst().getEndTime()) == null) {
                            return -1;
                        }
                        return dn1.compareTo(dn2);
                    }
                });
            }
        }
    }

    /**
     * 获取云之家节点中有出线的实例
     */
    private HistoricActivityInstanceEntity getSourcedYzjActInst(HistoricActivityInstanceEntity yzjActInst,
            HistoricActivityInstanceEntity iFlowActInst) {
        // Among the instances the flow led to, returns the first that has an outgoing flow;
        // HashSet order decides which one if several qualify. Otherwise the given instance is
        // kept.
        if (sourceActInsts.get(iFlowActInst.getId()) != null) {
            for (HistoricActivityInstanceEntity i : sourceActInsts.get(iFlowActInst.getId())) {
                Set<HistoricActivityInstanceEntity> yzjOutFlow = sourceActInsts.get(i.getId());
                if (yzjOutFlow != null && !yzjOutFlow.isEmpty()) {
                    return i;
                }
            }
        }
        return yzjActInst;
    }

    /**
     * Links targetNode after curNode under one of three cases: a reject that crosses a fork
     * branch, a reject whose target must send the flow back to the rejecting node, or the default
     * case (normal submit or a reject inside one branch). It also chooses whether and where the
     * target is queued.
     */
    private void calculate(LinkedList<Node> queue, Node curNode, Node targetNode) {
        logger.debug(String.format("execting calculate: curNode=%s, targetNode=%s, queue=%s ;",
                curNode.getActId(), targetNode.getActId(), WfUtils.listToString(queue, ",")));

        // 出现驳回
        boolean reject = isReject(curNode, comments);
        // 分叉合聚分支节点
        Node forkBranchNode = getForkBranchNode(curNode, targetNode);
        if (reject && forkBranchNode != null) {// (驳回并且驳回跨越了拆合节点)
            // 1.最近这次驳回策略
            String rejectStrategy = getForkNodeRejectStrategy(forkBranchNode);
            // 2.目标节点在前序路径中的已有实例
            Node replacedNode = getTargetNode(curNode, targetNode.getActId());
            // Only the branch returns to the fork. The branch is detached, and a copy of the graph
            // around the replaced node is saved under the fork's activity id so execute can
            // restore the cut branch later.
            if ("reject".equals(rejectStrategy)) {// 本次驳回只会回到拆合节点
                Node forkNode = forkBranchNode.getPreNodes().get(0);
                if (replacedNode != null) {
                    forkNode.removeNextNode(forkBranchNode);
                    forkBranchNode.removePreNode(forkNode);
                    // The copy is taken before replaceNode rewires predecessors, so it keeps the
                    // pre-reject links; nodeCopy also swaps queued originals for their copies.
                    Node copyedReplaceNode = nodeCopy(replacedNode, queue);
                    replaceNode(replacedNode, targetNode);
                    replacedNodeAndForkRemoveBranch.put(forkNode.getActId(), copyedReplaceNode);
                } else {
                    curNode.addNextNode(targetNode);
                    targetNode.addPreNode(curNode);
                }
            } else {// reject All , 之后恢复
                // A reject of all branches drops saved copies whose fork path contains the
                // target's path, because the target lies at or above that fork level and those
                // branches will be rerun.
                Iterator<Map.Entry<String, Node>> iter = replacedNodeAndForkRemoveBranch.entrySet()
                        .iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Node> entry = iter.next();
                    Node forkNode = getTargetNodeFromHead(entry.getValue(), entry.getKey());
                    if (forkNode != null
                            && getForkPath(forkNode).contains(getForkPath(targetNode))) {
                        iter.remove();
                    }
                }
                if (replacedNode != null) {
                    replaceNode(replacedNode, targetNode);
                } else {// 跨越拆合节点
                    curNode.addNextNode(targetNode);
                    targetNode.addPreNode(curNode);
                }
            }
            addQueue(queue, targetNode);
        } else if (reject && hasPropertyOfBackRejectedActivity(curNode, targetNode)) {// 驳回后需退回驳回节点
            // Checks whether the target's single outgoing flow leads straight back to the
            // rejecting activity. If it does, that return instance replaces curNode, and walking
            // continues from it instead of from the target.
            Set<HistoricActivityInstanceEntity> flows = sourceActInsts.get(targetNode.getActInstId());
            Node nnextNode = null;
            if (flows != null && flows.size() == 1) {
                HistoricActivityInstanceEntity nnextActInst =
                        idActInsts.get(flows.iterator().next().getTargetElementId());
                if (nnextActInst != null && nnextActInst.getActivityId().equals(curNode.getActId())) {
                    if ("YunzhijiaTask".equals(nnextActInst.getActivityType())) {
                        nnextActInst = getSourcedYzjActInst(nnextActInst, flows.iterator().next());
                    }
                    nnextNode = warpActInst(nnextActInst);
                    replaceNode(curNode, nnextNode);
                }
            }
            Node replacedNode = getTargetNode(curNode, targetNode.getActId());
            if (nnextNode != null) {
                // The older node of the target activity takes on the new target instance, and
                // becomes the sole predecessor of the return node, so the rejected node is linked
                // directly after it.
                if (replacedNode != null) {
                    replacedNode.setActInst(targetNode.getActInst());
                    replacedNode.setActInstId(targetNode.getActInstId());
                    nnextNode.getPreNodes().clear();
                    nnextNode.getPreNodes().add(replacedNode);
                    addQueue(queue, nnextNode);
                } else {
                    logger.debug("reject Node is never deal");
                }
            } else {
                defaultContinue(curNode, targetNode);
                addQueue(queue, targetNode);
            }
        } else {// 驳回并且未跨越拆合节点，或者正常提交
            // 汇聚节点已由其他分支处理时，只补充当前节点的连接
            if (WfUtils.isNotEmpty(targetNode.getActInst().getJoinFlag())) {
                String joinFlag = targetNode.getActInst().getJoinFlag();
                // The text before the first "$" of the join flag is used as the fork node's
                // activity id.
                String forkNodeId = joinFlag.split("\\$")[0];
                Node forkNode = getTargetNode(curNode, forkNodeId);
                if (forkNode != null) {
                    Node beforeNode = getTargetNodeFromHead(forkNode, targetNode.getActId());
                    if (beforeNode != null && joinFlag.equals(beforeNode.getActInst().getJoinFlag())) {
                        logger.debug("is joinNode and others is deal .");
                        beforeNode.addPreNode(curNode);
                        curNode.addNextNode(beforeNode);
                        return;// Others is dealed.
                    }
                }
            }
            String actId = curNode.getActId();
            // curNode is a fork whose branch was cut by an earlier reject. When the target sits
            // one level inside curNode's fork path and already appears above curNode, the saved
            // pre-reject successors are moved back under curNode.
            if (replacedNodeAndForkRemoveBranch.containsKey(actId)) {
                String nodePath = getForkPath(curNode);
                String nextNodePath = getForkPath(targetNode);
                // Example: nodePath "f1" and nextNodePath "f1$f2" match because the latter
                // contains "f1$".
                if (nextNodePath.contains(String.format("%s$", nodePath))
                        && getTargetNode(curNode, targetNode.getActId()) != null) {
                    Node copyHead = replacedNodeAndForkRemoveBranch.get(actId);
                    Node beforeForkNode = getTargetNodeFromHead(copyHead, actId);// 驳回前的节点
                    // 恢复
                    targetNode.addPreNode(curNode);
                    curNode.addNextNode(targetNode);
                    if (beforeForkNode != null) {
                        for (Node n : new ArrayList<>(beforeForkNode.getNextNodes())) {
                            curNode.addNextNode(n);
                            n.removePreNode(beforeForkNode);
                            beforeForkNode.removeNextNode(n);
                            n.addPreNode(curNode);
                        }
                        replacedNodeAndForkRemoveBranch.remove(actId);// 恢复目标路径，移除
                    } else {
                        defaultContinue(curNode, targetNode);
                    }
                } else {
                    defaultContinue(curNode, targetNode);
                }
                addQueue(queue, targetNode);
            } else {
                defaultContinue(curNode, targetNode);
                addQueue(queue, targetNode);
            }
        }
    }
    /**
     * 判断驳回后是否需要退回到驳回节点
     * @param curNode 驳回的节点
     * @param targetNode 驳回到的节点
     */
    private boolean hasPropertyOfBackRejectedActivity(Node curNode, Node targetNode) {
    	// Missing nodes or instances mean no return-to-rejecter handling.
    	if(null==curNode||null==curNode.getActInst()){
    		return false;
    	}
    	if(null==targetNode||null==targetNode.getActInst()){
    		return false;
    	}
    	String activityType = targetNode.getActInst().getActivityType();
    	// These target types always send the flow back to the rejecting node. For other types, the
    	// historic variable rejectBackToNode of the rejecting instance must read exactly "true".
    	if("UserTask".equals(activityType)||"SSCImageUploadNew".equals(activityType)||"SSCImageUpload".equals(activityType))
        {
    		return true;
        }
    	
    	HistoricActivityInstanceEntity actInst = curNode.getActInst();
    	Long processInstanceId = actInst.getProcessInstanceId();
    	Long actInstId = actInst.getId();
        QFilter qFilter = new QFilter("processinstanceid", "=", processInstanceId);
        QFilter qFilter1 = new QFilter("actinstid", "=", actInstId);
        QFilter qFilter2 = new QFilter("name", "=", "rejectBackToNode");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("wf_hivarinst", "textvalue",
                new QFilter[] {qFilter, qFilter1, qFilter2});
        if (dynamicObject != null && "true".equals(dynamicObject.getString("textvalue"))) {
            return true;
        } else {
            return false;
        }
    }

    // 默认用当前节点的实例信息继续追踪
    private void defaultContinue(Node node, Node nextNode) {
        // If the target activity already appears above the node, this is a jump or reject back,
        // and the new instance takes over that older node's predecessors. Otherwise the new node
        // is linked after the current one, with join nodes repaired first.
        Node beforeNextNode = getTargetNode(node, nextNode.getActId());//将要驳回/跳转的跨越节点
        if (beforeNextNode != null) {
            Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
            NodeForkJoinModel cmodel = models.get(node.getActId());
            NodeForkJoinModel nmodel = models.get(nextNode.getActId());
            if (cmodel != null && nmodel != null) {
                // 跳回到下一级拆合分支内部时，去掉该分支的汇聚节点
                String cStructure = cmodel.getForkStructure();
                String nStructure = nmodel.getForkStructure();
                // Example: current structure "f1" and target "f1$f2" pass, since the target
                // contains "f1$", has 2 - 1 = 1 more segment and its latest fork is not the
                // current node. The inner join instance is then hidden from collection.
                if (nStructure.contains(cStructure + "$")
                        && nStructure.split("\\$").length - 1 == cStructure.split("\\$").length
                        && !nmodel.getLatestForkNode().equals(cmodel.getNodeId())) {
                    Node joinNode = getTargetNode(node, nmodel.getLatestJoinNode());//汇聚节点实例（拆合）
                    if (joinNode != null) {
                        rejectToInnerJoinNodes.add(joinNode.getActInstId());
                    }
                }
            }
            replaceNode(beforeNextNode, nextNode);
        } else {
            //如果是汇聚节点，自动修复当前节点和汇聚节点的联系
            if (!repairJoinNode(node, nextNode)) {
                nextNode.addPreNode(node);
                node.addNextNode(nextNode);
            }
        }
    }

    /**
     * Applies only when the target activity is the latest join of the current node's fork
     * structure. The join instance already built below that fork hands all its predecessors to the
     * new join node, and the current node is linked in its own place. It returns false otherwise,
     * so the caller links the two nodes directly.
     */
    private boolean repairJoinNode(Node node, Node nextNode) {
        boolean isJoinNode = false;
        NodeForkJoinModel model = process.getForkJoinModels().get(node.getActId());
        if (model != null && nextNode.getActId().equals(model.getLatestJoinNode())) {
            Node startNode = getTargetNode(node, model.getLatestForkNode());
            if (startNode != null) {
                Node joinNode = getTargetNodeFromHead(startNode, nextNode.getActId());
                if (joinNode != null) {
                    replaceNode(joinNode, nextNode);
                    for (Node pre : joinNode.getPreNodes()) {// joinNode'preNodes contain Node
                        if (pre.getActId().equals(node.getActId())) {
                            nextNode.addPreNode(node);
                            node.addNextNode(nextNode);
                        } else {
                            nextNode.addPreNode(pre);
                            pre.removeNextNode(joinNode);
                            pre.addNextNode(nextNode);
                        }
                    }
                    isJoinNode = true;
                }
            }
        }
        return isJoinNode;
    }

    // 存在被驳回去掉的分支时，优先处理后续节点
    private void addQueue(LinkedList<Node> queue, Node nextNode) {
        // While cut branches are pending, new nodes go to the front of the queue so the path that
        // may restore them is handled first. Otherwise they go to the back.
        if (replacedNodeAndForkRemoveBranch.isEmpty()) {
            queue.add(nextNode);
        } else {
            queue.addFirst(nextNode);
        }
    }

    // 用新节点替换旧节点的前序连接
    private void replaceNode(Node oldNode, Node newNode) {
        // Only predecessor links move. The old node keeps its own lists but is no longer reachable
        // from those predecessors, because addNextNode drops any successor with the same activity
        // id.
        for (Node pre : oldNode.getPreNodes()) {
            newNode.addPreNode(pre);
            pre.removeNextNode(oldNode);
            pre.addNextNode(newNode);
        }
    }

    // 判断当前节点是否为驳回节点
    private boolean isReject(Node node, Map<String, Map<String, Object>> comments) {
        // 查找意见，判断类型只有驳回类，才认为是驳回操作，包括驳回与强制驳回
        Long taskId = node.getActInst().getParentTaskId();
        // The parent task id is preferred, so a sub-task's reject is matched by its parent's
        // comment. Only reject and forceReject decisions count.
        taskId = WfUtils.isEmpty(taskId) ? node.getActInst().getTaskId() : taskId;
        if (WfUtils.isEmpty(taskId)) {
            return false;
        }
        Map<String, Object> c = comments.get(String.valueOf(taskId));
        if (c == null) {
            return false;
        }
        return "reject".equals(c.get("decisionType"))
                || "forceReject".equals(c.get("decisionType"));
    }

    // 返回分叉合聚分支节点
    private Node getForkBranchNode(Node node, Node nextNode) {
        // Returns the branch node the reject leaves, or null when either path is empty or the next
        // path contains the current one.
        String forkPath = getForkPath(node);// 当前节点所处的拆合分支路径
        String nextForkPath = getForkPath(nextNode);// 下一节点所处的拆合分支路径
        if (!WfUtils.isEmpty(forkPath) && !WfUtils.isEmpty(nextForkPath)
                && !nextForkPath.contains(forkPath)) {
            String forkBranchNodeId = "";
            try {
                // Example: forkPath "f1$f2" and nextForkPath "f1" give substring(3) = "f2", which
                // is then searched above the node as an activity id. A next path longer than the
                // current one raises the index error that is turned into a modelling message.
                forkBranchNodeId = forkPath.substring(nextForkPath.length() + 1);
            } catch (StringIndexOutOfBoundsException e) {
                // 该异常一般由流程设计器建模问题导致
                throw new WFEngineException(
                        String.format(ResManager.loadKDString(
                                "节点拆分汇聚路径计算异常，请前往对应流程设计器，点击“校验”获取详细信息。当前节点:%1$s；下一步节点：%2$s；当前拆分路径：%3$s；下一步拆分路径：%4$s。",
                                "CalculateProcInstCycleCmd_1", "bos-wf-engine", new Object[0]),
                                node.getActId(), nextNode.getActId(), forkPath, nextForkPath));
            }
            return getTargetNode(node, forkBranchNodeId);
        }
        return null;
    }

    // 判断当前节点所处的拆合分支路径
    private String getForkPath(Node node) {
        // Nodes with no fork/join model return an empty path, never null.
        String forkPath = null;
        NodeForkJoinModel model = process.getForkJoinModels().get(node.getActId());
        if (model != null) {
            forkPath = model.getForkStructure();
        }
        return forkPath == null ? "" : forkPath;
    }

    // 判断拆分节点某个支线驳回时，是否会终止所有支线
    private String getForkNodeRejectStrategy(Node branchNode) {
        // The fork is the branch node's first predecessor. With fewer than two branches, every
        // branch is stopped. Otherwise another branch is followed down its first successors: a
        // cancelled instance means "all", and a join flag naming the fork means "reject".
        Node forkNode = branchNode.getPreNodes().get(0);
        List<Node> nextNodes = forkNode.getNextNodes();
        if (nextNodes.size() < 2) {
            return "all";
        }
        Node otherBranchNode = nextNodes.get(0);
        if (otherBranchNode.getActId().equals(branchNode.getActId())) {
            otherBranchNode = nextNodes.get(1);
        }
        HistoricActivityInstanceEntity actInst = otherBranchNode.getActInst();

        while (!"cancel".equals(actInst.getExecutionType())) {
            if (actInst.getJoinFlag().contains(forkNode.getActId())) {
                return "reject";
            } else if (otherBranchNode.getNextNodes().isEmpty()) {// 需要追到最下一级活动实例
                return snifferInActInsts(actInst, forkNode.getActId());
            } else {
                otherBranchNode = otherBranchNode.getNextNodes().get(0);
                actInst = otherBranchNode.getActInst();// 下一个真实活动实例
            }
        }
        return "all";
    }

    private String snifferInActInsts(HistoricActivityInstanceEntity actInst, String forkNodeId) {
        // Follows the first outgoing instance at each step, alternating flows and nodes; the
        // choice is arbitrary when a HashSet holds several. Running out of links means "reject",
        // and a cancelled instance means "all".
        do {
            Set<HistoricActivityInstanceEntity> flows = sourceActInsts.get(actInst.getId());
            if (flows == null || flows.isEmpty()) {
                return "reject";
            } else {
                actInst = flows.iterator().next();
                if ("cancel".equals(actInst.getExecutionType())) {
                    return "all";
                } else if (actInst.getJoinFlag().contains(forkNodeId)) {
                    return "reject";
                }
            }
        } while (true);
    }

    // 沿前序节点向上查找目标节点
    private Node getTargetNode(Node start, String targetActId) {
        // Depth-first upward search that includes start itself. The first matching predecessor
        // path wins, and null means the activity is not above start.
        if (start.getActId().equals(targetActId)) {
            return start;
        } else {
            List<Node> preNodes = start.getPreNodes();
            Node n = null;
            for (Node node : preNodes) {
                if (targetActId.equals(node.getActId())) {
                    return node;
                } else {
                    n = getTargetNode(node, targetActId);
                    if (n != null) {
                        return n;
                    }
                }
            }
            return n;
        }
    }

    /**
     * 依目标获得start向下的第一个节点实例
     * 
     * @param start
     * @param targetActId
     * @return
     */
    private Node getTargetNodeFromHead(Node start, String targetActId) {
        // Unlike getTargetNode, start itself is never matched; only its descendants are searched,
        // depth-first along the first successor paths.
        List<Node> nextNodes = start.getNextNodes();
        Node n = null;
        for (Node node : nextNodes) {
            if (targetActId.equals(node.getActId())) {
                return node;
            } else {
                n = getTargetNodeFromHead(node, targetActId);
                if (n != null) {
                    return n;
                }
            }
        }
        return n;
    }

    ////////////////////// 节点工具/////////////////////////////////////////
    public Node warpActInst(HistoricActivityInstanceEntity actInst) {
        // Always creates a fresh, unlinked Node, so the same instance can appear in several Nodes.
        // calculate's rewiring decides which one stays reachable.
        Node node = new Node();
        node.setActId(actInst.getActivityId());
        node.setActInstId(actInst.getId());
        node.setActInst(actInst);
        // 云之家特殊处理
        if ("YunzhijiaTask".equals(actInst.getActivityType())) {
            // YunzhijiaTask nodes are grouped by parent task id; other nodes are grouped by join
            // flag only when they have one.
            node.setGroupKey(String.valueOf(actInst.getParentTaskId()));// 以一个任务为主
        } else {// 以分叉合聚为主
            if (WfUtils.isNotEmpty(actInst.getJoinFlag())) {
                node.setGroupKey(actInst.getJoinFlag());
            }
        }
        return node;
    }

    /**
     * Copies the whole connected graph reachable from node through both predecessor and successor
     * links, one copy per activity id. It returns the copy of node and replaces any queued
     * originals with their copies.
     */
    public Node nodeCopy(Node node, LinkedList<Node> queue) {
        Map<String, Node> copyNodeMap = new HashMap<>();
        Map<String, Node> nodeMap = new HashMap<>();
        createCopyNode(node, copyNodeMap, nodeMap);
        buildPointer(copyNodeMap, nodeMap);
        Node copyedNode = copyNodeMap.get(node.getActId());
        chanageQueueNode(copyNodeMap, nodeMap, copyedNode, queue);
        return copyedNode;
    }

    private void chanageQueueNode(Map<String, Node> copyNodeMap, Map<String, Node> nodeMap,
            Node copyedNode, LinkedList<Node> queue) {
        // Only originals reachable downward from the copied node are swapped, each moved to the
        // back of the queue.
        Node node = nodeMap.get(copyedNode.getActId());
        if (queue.contains(node)) {
            queue.remove(node);
            queue.add(copyedNode);
        }
        for (Node n : copyedNode.getNextNodes()) {
            chanageQueueNode(copyNodeMap, nodeMap, n, queue);
        }
    }

    private void buildPointer(Map<String, Node> copyNodeMap, Map<String, Node> nodeMap) {
        // Rebuilds links between copies by activity id, so copied links always point at copies,
        // never at live nodes.
        for (Map.Entry<String, Node> entry : copyNodeMap.entrySet()) {
            Node coypedNode = entry.getValue();
            Node node = nodeMap.get(entry.getKey());
            for (Node p : node.getPreNodes()) {
                coypedNode.addPreNode(copyNodeMap.get(p.getActId()));
            }
            for (Node n : node.getNextNodes()) {
                coypedNode.addNextNode(copyNodeMap.get(n.getActId()));
            }
        }
    }

    /**
     * nodeMap keeps the last original seen for each activity id. The containsKey checks stop the
     * recursion from revisiting activities, which also ends it on cyclic links.
     */
    private void createCopyNode(Node node, Map<String, Node> copyNodeMap,
            Map<String, Node> nodeMap) {
        String actId = node.getActId();
        Node copyNode = copyNodeMap.get(actId);
        nodeMap.put(actId, node);
        if (copyNode == null) {
            copyNode = node.copy();
            copyNodeMap.put(node.getActId(), copyNode);
        }
        for (Node p : node.getPreNodes()) {
            if (!copyNodeMap.containsKey(p.getActId())) {
                createCopyNode(p, copyNodeMap, nodeMap);
            }
        }
        for (Node n : node.getNextNodes()) {
            if (!copyNodeMap.containsKey(n.getActId())) {
                createCopyNode(n, copyNodeMap, nodeMap);
            }
        }
    }

    /**
     * Graph vertex holding one activity instance and its links. The add methods keep at most one
     * neighbour per activity id, which is how newer instances replace older ones.
     */
    final class Node {
        private String actId;// 流程定义中的节点id，即activityId
        private Long actInstId;// 实例Id
        private HistoricActivityInstanceEntity actInst;// 节点实例
        private String groupKey;// 分组key
        private LinkedList<Node> preNodes = new LinkedList<>();// 前节点
        private LinkedList<Node> nextNodes = new LinkedList<>();// 后节点

        /**
         * Copies data fields only; the link lists start empty and are rebuilt by buildPointer.
         */
        public Node copy() {
            Node clone = new Node();
            clone.setActId(getActId());
            clone.setActInst(getActInst());
            clone.setActInstId(getActInstId());
            clone.setGroupKey(getGroupKey());
            return clone;
        }

        public String getActId() {
            return actId;
        }

        public void setActId(String actId) {
            this.actId = actId;
        }

        public Long getActInstId() {
            return actInstId;
        }

        public void setActInstId(Long actInstId) {
            this.actInstId = actInstId;
        }

        public String getGroupKey() {
            return groupKey;
        }

        public void setGroupKey(String groupKey) {
            this.groupKey = groupKey;
        }

        public List<Node> getPreNodes() {
            return preNodes;
        }

        /**
         * Removes any predecessor with the same activity id before appending, so a later instance
         * of an activity replaces the earlier one.
         */
        public void addPreNode(Node preNode) {

            Iterator<Node> iter = preNodes.iterator();
            while (iter.hasNext()) {
                Node i = iter.next();
                if (i.getActId().equals(preNode.getActId())) {
                    iter.remove();
                }
            }
            preNodes.add(preNode);
        }

        public boolean removePreNode(Node preNode) {
            // Node does not override equals, so only this exact object is removed.
            return preNodes.remove(preNode);
        }

        public List<Node> getNextNodes() {
            return nextNodes;
        }

        /**
         * Same replace-by-activity-id rule as addPreNode, applied to successors.
         */
        public void addNextNode(Node nextNode) {
            Iterator<Node> iter = nextNodes.iterator();
            while (iter.hasNext()) {
                Node i = iter.next();
                if (i.getActId().equals(nextNode.getActId())) {
                    iter.remove();
                }
            }
            nextNodes.add(nextNode);
        }

        public boolean removeNextNode(Node nextNode) {
            return nextNodes.remove(nextNode);
        }

        public HistoricActivityInstanceEntity getActInst() {
            return actInst;
        }

        public void setActInst(HistoricActivityInstanceEntity actInst) {
            this.actInst = actInst;
        }

        @Override
        public String toString() {
            // Used in debug logs when the queue is printed.
            return String.format("(actId=%s;id=%s)", actId, actInstId);
        }
    }

}
