/*
 * Keeps a process's flow elements in a map by id, in the order they were added, and answers
 * structural questions by walking the sequence flows between them. getForkJoinModels pairs each
 * fork with its join and records, for every node reached from the initial start event, which fork
 * branch it lies in. getBoundaryNodes and getNonBoundaryNodes split the nodes by whether they are
 * reached from a start event or only from a boundary event. All of these walks read each node's
 * incoming and outgoing flow lists, which only linkFlows fills, so linkFlows must run after the
 * elements are in place. clone and copy both finish by calling it.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impexp.ConditionRule;
import kd.bos.workflow.engine.impexp.Ignore;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * A process: its flow elements by id, its lanes and the process-wide settings. The fork/join
 * structure and the boundary scopes are worked out from the linked flows on first use and kept
 * until the elements change.
 */
public class Process extends BaseElement implements FlowElementsContainer {

    private static final long serialVersionUID = -5460592012546108357L;
    /** The fork structure of the nodes outside any fork. */
    private static final String MAIN_PATH = "#M";

    protected String resourceId;
    protected String version;
    protected String documentation;
    protected String processType;
    protected String triggerMode;
    protected String processMode;
    protected String entraBill;
    protected String entraBillId;
    protected String entraBillName;
    /**
     * Defaults to true, so a process read without this setting counts as executable.
     */
    protected boolean executable = true;
    protected ILocaleString processName;
    protected String businessId;
    protected Long orgUnitId;
    /**
     * Starts as FALSE; the getter gives null only after a null is set explicitly.
     */
    protected Boolean withdrawProcInAuditing = Boolean.FALSE;
    protected boolean suspendRemindSubmitter;
    /**
     * setValues clones this through BaseConditionalRuleEntity, so a cloned process gets its own
     * rule object.
     */
    @ConditionRule
    protected ConditionalRuleEntity startupcondrule;
    /**
     * The list and map fields below start empty, never null. setValues gives the clone new
     * collections, cloning the entries of some and sharing the entries of others.
     */
    protected List<BillExceptionOp> billExceptionOp = new ArrayList<BillExceptionOp>();
    protected Map<String, ExtendAttributeGroup> extAttrGroup = new HashMap<String, ExtendAttributeGroup>();
    /**
     * A Boolean rather than a boolean, so an unset value stays null and is not read as false.
     */
    protected Boolean autoAuditWhenSamePerson;
    protected WhenSamePersonModel whenSamePerson;
    protected AfterAuditModel afterAudit;
    protected AllowNextPersonSettingModel allowNextPersonSettingModel;
    protected SubmitRemarkModel submitRemarkModel;
    protected List<StartItem> startItems = new ArrayList<StartItem>();
    protected List<Variable> variables = new ArrayList<Variable>();
    protected List<ActivitiListener> executionListeners = new ArrayList<ActivitiListener>();
    protected List<Lane> lanes = new ArrayList<Lane>();

    /**
     * Iteration order is insertion order. That order decides which start event counts as first,
     * the order of each node's flow lists after linkFlows, and so the order of every walk below.
     */
    @JsonIgnore
    @Ignore
    protected Map<String, FlowElement> flowElementMap = new LinkedHashMap<String, FlowElement>();
    /**
     * Null means not yet built; getForkJoinModels rebuilds it on demand. Being transient, it is
     * also null after Java deserialization, so it is rebuilt then.
     */
    @JsonIgnore
    @Ignore
    protected transient Map<String, NodeForkJoinModel> forkJoinModels;
    /**
     * Built from nonBoundaryNodes, so the invalidate method clears both together.
     */
    @JsonIgnore
    @Ignore
    protected transient Map<String, List<FlowNode>> boundaryNodes;
    /**
     * The start-reachable node ids; getBoundaryNodes uses this set to cut the scope of each
     * boundary event.
     */
    @JsonIgnore
    @Ignore
    protected transient Set<String> nonBoundaryNodes;

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDocumentation() {
        return documentation;
    }

    public void setDocumentation(String documentation) {
        this.documentation = documentation;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public String getTriggerMode() {
        return triggerMode;
    }

    public void setTriggerMode(String triggerMode) {
        this.triggerMode = triggerMode;
    }

    public String getProcessMode() {
        return processMode;
    }

    public void setProcessMode(String processMode) {
        this.processMode = processMode;
    }

    public String getEntraBill() {
        return entraBill;
    }

    public void setEntraBill(String entraBill) {
        this.entraBill = entraBill;
    }

    public String getEntraBillId() {
        return entraBillId;
    }

    public void setEntraBillId(String entraBillId) {
        this.entraBillId = entraBillId;
    }

    public String getEntraBillName() {
        return entraBillName;
    }

    public void setEntraBillName(String entraBillName) {
        this.entraBillName = entraBillName;
    }

    public boolean isExecutable() {
        return executable;
    }

    public void setExecutable(boolean executable) {
        this.executable = executable;
    }

    /**
     * The process name in every language; the plain name when no translations were set.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    public ILocaleString getProcessName() {
        // When no localized name is set, each call builds a new LocaleString, so a change made to
        // the returned value is not kept.
        return processName != null ? processName : new LocaleString(getName());
    }

    public void setProcessName(ILocaleString processName) {
        this.processName = processName;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public Long getOrgUnitId() {
        return orgUnitId;
    }

    public void setOrgUnitId(Long orgUnitId) {
        this.orgUnitId = orgUnitId;
    }

    /**
     * Whether a process still in audit may be withdrawn; null when the model does not say.
     */
    public Boolean getWithdrawProcInAuditing() {
        return withdrawProcInAuditing;
    }

    public void setWithdrawProcInAuditing(Boolean withdrawProcInAuditing) {
        this.withdrawProcInAuditing = withdrawProcInAuditing;
    }

    /**
     * Whether the submitter is told when the process is suspended.
     */
    public boolean getSuspendRemindSubmitter() {
        return suspendRemindSubmitter;
    }

    public void setSuspendRemindSubmitter(boolean suspendRemindSubmitter) {
        this.suspendRemindSubmitter = suspendRemindSubmitter;
    }

    public ConditionalRuleEntity getStartupcondrule() {
        return startupcondrule;
    }

    public void setStartupcondrule(ConditionalRuleEntity startupcondrule) {
        this.startupcondrule = startupcondrule;
    }

    public List<BillExceptionOp> getBillExceptionOp() {
        return billExceptionOp;
    }

    public void setBillExceptionOp(List<BillExceptionOp> billExceptionOp) {
        this.billExceptionOp = billExceptionOp;
    }

    public Map<String, ExtendAttributeGroup> getExtAttrGroup() {
        return extAttrGroup;
    }

    public void setExtAttrGroup(Map<String, ExtendAttributeGroup> extAttrGroup) {
        this.extAttrGroup = extAttrGroup;
    }

    public Boolean getAutoAuditWhenSamePerson() {
        return autoAuditWhenSamePerson;
    }

    public void setAutoAuditWhenSamePerson(Boolean autoAuditWhenSamePerson) {
        this.autoAuditWhenSamePerson = autoAuditWhenSamePerson;
    }

    public WhenSamePersonModel getWhenSamePerson() {
        return whenSamePerson;
    }

    public void setWhenSamePerson(WhenSamePersonModel whenSamePerson) {
        this.whenSamePerson = whenSamePerson;
    }

    public AfterAuditModel getAfterAudit() {
        return afterAudit;
    }

    public void setAfterAudit(AfterAuditModel afterAudit) {
        this.afterAudit = afterAudit;
    }

    public AllowNextPersonSettingModel getAllowNextPersonSettingModel() {
        return allowNextPersonSettingModel;
    }

    public void setAllowNextPersonSettingModel(AllowNextPersonSettingModel allowNextPersonSettingModel) {
        this.allowNextPersonSettingModel = allowNextPersonSettingModel;
    }

    public SubmitRemarkModel getSubmitRemarkModel() {
        return submitRemarkModel;
    }

    public void setSubmitRemarkModel(SubmitRemarkModel submitRemarkModel) {
        this.submitRemarkModel = submitRemarkModel;
    }

    public List<StartItem> getStartItems() {
        return startItems;
    }

    public void setStartItems(List<StartItem> startItems) {
        this.startItems = startItems;
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables;
    }

    public List<ActivitiListener> getExecutionListeners() {
        return executionListeners;
    }

    public void setExecutionListeners(List<ActivitiListener> executionListeners) {
        this.executionListeners = executionListeners;
    }

    public List<Lane> getLanes() {
        return lanes;
    }

    public void setLanes(List<Lane> lanes) {
        this.lanes = lanes;
    }

    @JsonIgnore
    @JSONField(serialize = false)
    public Map<String, FlowElement> getFlowElementMap() {
        return flowElementMap;
    }

    @Override
    public FlowElement getFlowElement(String flowElementId) {
        // The null guard avoids a lookup, since a LinkedHashMap would accept null as a key.
        return flowElementId == null ? null : flowElementMap.get(flowElementId);
    }

    /** A process holds no nested containers, so the search is the same either way. */
    public FlowElement getFlowElement(String flowElementId, boolean searchRecursive) {
        return getFlowElement(flowElementId);
    }

    @Override
    @JsonIgnore
    @JSONField(serialize = false)
    public Collection<FlowElement> getFlowElements() {
        // A live view of the map: later adds and removes show through it.
        return flowElementMap.values();
    }

    @JsonIgnore
    @JSONField(serialize = false)
    public List<FlowElement> getFlowElementList() {
        // A snapshot, so a caller may add or remove elements while iterating it.
        return new ArrayList<FlowElement>(flowElementMap.values());
    }

    @Override
    public void addFlowElement(FlowElement element) {
        // An element with an id already present replaces the earlier one and keeps its place in
        // iteration order.
        flowElementMap.put(element.getId(), element);
        element.setParentContainer(this);
        // No flows are linked here; the new element gets its incoming, outgoing and boundary links
        // only when linkFlows runs.
        invalidateForkJoinModels();
    }

    @Override
    public void removeFlowElement(String elementId) {
        // Flows that still point at the removed element keep those object links until linkFlows
        // runs again.
        FlowElement element = flowElementMap.remove(elementId);
        if (element != null) {
            element.setParentContainer(null);
        }
        // Runs even when no element had that id.
        invalidateForkJoinModels();
    }

    /**
     * The start event without incoming flows, or else the first start event.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    public FlowElement getInitialFlowElement() {
        // Example: start A has a flow looping back into it, and start B, added later, has none. A
        // is remembered as the first start, and B is returned. With no start events at all, the
        // result is null.
        StartEvent first = null;
        for (StartEvent start : findFlowElementsOfType(StartEvent.class, false)) {
            if (start.getIncomingFlows() == null || start.getIncomingFlows().isEmpty()) {
                return start;
            }
            if (first == null) {
                first = start;
            }
        }
        return first;
    }

    /**
     * The flag makes no difference here, since the search below ignores it.
     */
    public <T extends FlowElement> List<T> findFlowElementsOfType(Class<T> type) {
        return findFlowElementsOfType(type, true);
    }

    /**
     * The elements that are instances of the type; goIntoSubprocesses is kept for callers, a
     * process here holds its elements flat.
     */
    @SuppressWarnings("unchecked")
    public <T extends FlowElement> List<T> findFlowElementsOfType(Class<T> type, boolean goIntoSubprocesses) {
        List<T> found = new ArrayList<T>();
        // Each call returns a new list in map order; a null type would fail on isInstance.
        for (FlowElement element : flowElementMap.values()) {
            if (type.isInstance(element)) {
                found.add((T) element);
            }
        }
        return found;
    }

    /**
     * The element of the type with this id, or null.
     */
    public <T extends FlowElement> T findFlowElementsOfTypeAndId(Class<T> type, String id,
            Boolean goIntoSubprocesses) {
        // A null or unknown id gives null from getFlowElement, and isInstance(null) is false, so
        // the result is null.
        FlowElement element = getFlowElement(id);
        return type.isInstance(element) ? type.cast(element) : null;
    }

    // ---------------------------------------------------------------- fork / join

    /**
     * Drops the worked-out fork/join and boundary data, after the elements or flows changed.
     */
    public void invalidateForkJoinModels() {
        // All three caches are cleared together, because the boundary scopes are derived from the
        // non-boundary set.
        forkJoinModels = null;
        boundaryNodes = null;
        nonBoundaryNodes = null;
    }

    /**
     * For each node, where it sits: the fork structure path ("#M" on the main path; inside a fork
     * the enclosing path, '$' and the id of the branch's first node), the innermost fork and its join. Fork nodes carry
     * their paired join and join nodes their paired fork.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    public Map<String, NodeForkJoinModel> getForkJoinModels() {
        // Built once and then reused until the invalidate method clears it.
        if (forkJoinModels == null) {
            forkJoinModels = buildForkJoinModels();
        }
        return forkJoinModels;
    }

    /**
     * Works the fork/join models out again and fails when a fork is linked straight to its join.
     */
    public void checkForkJoinModels() {
        // Clearing first makes the check see the current flows instead of a stale build.
        invalidateForkJoinModels();
        Map<String, NodeForkJoinModel> models = getForkJoinModels();
        for (NodeForkJoinModel model : models.values()) {
            // A fork whose join could not be found has nothing to compare against, so it is
            // skipped.
            if (!model.isForkNode() || model.getPairJoinNodeId() == null) {
                continue;
            }
            // The fork's id came from the walk over this map, so the lookup finds a node.
            FlowNode fork = (FlowNode) getFlowElement(model.getNodeId());
            for (SequenceFlow flow : fork.getOutgoingFlows()) {
                // walkBranch does not walk a target equal to the pair join as a branch, so a
                // direct fork-to-join link would leave an empty branch. It is rejected here
                // instead.
                if (model.getPairJoinNodeId().equals(flow.getTargetRef())) {
                    throw new IllegalStateException(String.format("fork %s links straight to join %s",
                            fork.getId(), model.getPairJoinNodeId()));
                }
            }
        }
    }

    /**
     * For each node inside a fork, the incoming flow of its join by which its branch arrives; a
     * node whose branch ends elsewhere has none.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    public Map<String, String> getNodeAffectJoinNodeComeFlow() {
        Map<String, String> result = new HashMap<String, String>();
        for (NodeForkJoinModel model : getForkJoinModels().values()) {
            // The latest join is the join of the innermost fork around the node; it is null on the
            // main path.
            String joinId = model.getLatestJoinNode();
            // && binds tighter than ||. So the nodes skipped are those on the main path and those
            // forks whose own join is also the join of their enclosing fork.
            if (joinId == null || model.isForkNode() && joinId.equals(model.getPairJoinNodeId())) {
                continue;
            }
            // Example: node N links to X through f4, and X links to join J through f5. The search
            // from N returns f5.
            String flowId = findComeFlow(model.getNodeId(), joinId);
            if (flowId != null) {
                result.put(model.getNodeId(), flowId);
            }
        }
        return result;
    }

    /**
     * A depth-first search along outgoing flows that returns the first flow found entering the
     * join. It does not stop at other forks or joins on the way.
     */
    private String findComeFlow(String nodeId, String joinId) {
        Deque<String> stack = new ArrayDeque<String>();
        Set<String> seen = new HashSet<String>();
        stack.push(nodeId);
        while (!stack.isEmpty()) {
            FlowElement element = getFlowElement(stack.pop());
            // A missing or non-node target gives null, which fails the instanceof test before
            // getId is called. The seen set ends loops.
            if (!(element instanceof FlowNode) || !seen.add(element.getId())) {
                continue;
            }
            for (SequenceFlow flow : ((FlowNode) element).getOutgoingFlows()) {
                // All flows of one node are checked before any deeper node is popped, so a direct
                // flow into the join is preferred.
                if (joinId.equals(flow.getTargetRef())) {
                    return flow.getId();
                }
                stack.push(flow.getTargetRef());
            }
        }
        return null;
    }

    /**
     * A null fork flag falls through to the gateway test. A non-gateway node with several outgoing
     * flows is a fork only when it is flagged.
     */
    private boolean isFork(FlowNode node) {
        return Boolean.TRUE.equals(node.getFork()) || (node instanceof Gateway && node.getOutgoingFlows().size() > 1);
    }

    private boolean isJoin(FlowNode node) {
        return Boolean.TRUE.equals(node.getJoin()) || (node instanceof Gateway && node.getIncomingFlows().size() > 1);
    }

    private Map<String, NodeForkJoinModel> buildForkJoinModels() {
        Map<String, NodeForkJoinModel> models = new LinkedHashMap<String, NodeForkJoinModel>();
        // Only nodes reached along outgoing flows from this one element get a model; elements
        // reached from nowhere else have no entry.
        FlowElement initial = getInitialFlowElement();
        if (!(initial instanceof FlowNode)) {
            return models;
        }
        // The shared seen set holds structure#id keys, so one node may be walked once for each
        // structure that reaches it.
        walkBranch((FlowNode) initial, MAIN_PATH, null, null, models, new HashSet<String>());
        return models;
    }

    /**
     * Walks from a node along the flows, recording each node with the structure of the enclosing
     * fork, and stops at the join of that fork, and at the fork itself when a flow (a reject line out of
     * the branch) leads back to it, so the other branches keep their own structure. Inner forks are walked branch by branch.
     */
    private void walkBranch(FlowNode start, String structure, String forkId, String joinId,
            Map<String, NodeForkJoinModel> models, Set<String> seen) {
        Deque<FlowNode> stack = new ArrayDeque<FlowNode>();
        stack.push(start);
        while (!stack.isEmpty()) {
            FlowNode node = stack.pop();
            // A branch walk stops at its fork's join, which the caller records and continues from
            // under the outer structure. It also stops at the fork itself when a flow leads back.
            if (node.getId().equals(joinId) || node.getId().equals(forkId) || !seen.add(structure + "#" + node.getId())) {
                continue;
            }
            // Only the first walk to reach a node records it, so a node reached from two branches
            // keeps the structure of the one walked first.
            if (!models.containsKey(node.getId())) {
                models.put(node.getId(), newModel(node.getId(), structure, forkId, joinId));
            }
            List<FlowNode> next = new ArrayList<FlowNode>();
            if (isFork(node) && !(forkId != null && node.getId().equals(forkId))) {
                // Found before the branches are walked, because each branch needs the join as its
                // stop point.
                String pairJoin = findPairJoin(node);
                // Reuses the entry made at the check above, which may carry the structure of an
                // earlier walk.
                NodeForkJoinModel forkModel = models.get(node.getId());
                if (forkModel == null) {
                    forkModel = newModel(node.getId(), structure, forkId, joinId);
                    models.put(node.getId(), forkModel);
                }
                forkModel.setForkNode(true);
                forkModel.setPairJoinNodeId(pairJoin);
                // Example: fork F on the main path with targets A and B, joining at J. A gets
                // "#M$A" and B gets "#M$B", both with latest fork F and latest join J. An inner
                // fork G in A's branch with target C gives C the structure "#M$A$C".
                for (SequenceFlow flow : node.getOutgoingFlows()) {
                    FlowElement target = flow.getTargetFlowElement();
                    if (target instanceof FlowNode && !target.getId().equals(pairJoin)) {
                        String sub = structure + "$" + target.getId();
                        // The recursion goes one level deeper for each nested fork, not for each
                        // node on a path.
                        walkBranch((FlowNode) target, sub, node.getId(), pairJoin, models, seen);
                    }
                }
                // With no join found, nothing after the fork is walked at this level; only the
                // branch contents are recorded.
                if (pairJoin != null) {
                    FlowNode join = (FlowNode) getFlowElement(pairJoin);
                    NodeForkJoinModel joinModel = models.get(pairJoin);
                    if (joinModel == null) {
                        // The join takes the structure and the fork/join of the level around the
                        // fork, not the branch's, because the branches end at it.
                        joinModel = newModel(pairJoin, structure, forkId, joinId);
                        models.put(pairJoin, joinModel);
                    }
                    joinModel.setJoinNode(true);
                    joinModel.setPairForkNodeId(node.getId());
                    // The walk carries on past the join in the current structure.
                    next.add(join);
                }
            } else {
                // Targets that are not nodes, or refs that were not found (null), are skipped.
                for (SequenceFlow flow : node.getOutgoingFlows()) {
                    if (flow.getTargetFlowElement() instanceof FlowNode) {
                        next.add((FlowNode) flow.getTargetFlowElement());
                    }
                }
            }
            // A LIFO stack, so the last outgoing flow is explored first.
            for (FlowNode n : next) {
                stack.push(n);
            }
        }
    }

    private NodeForkJoinModel newModel(String nodeId, String structure, String forkId, String joinId) {
        NodeForkJoinModel model = new NodeForkJoinModel();
        model.setNodeId(nodeId);
        model.setForkStructure(structure);
        model.setLatestForkNode(forkId);
        model.setLatestJoinNode(joinId);
        return model;
    }

    /**
     * The first join reached from the fork at nesting depth zero: every inner fork met on the way
     * must first be closed by a join.
     */
    private String findPairJoin(FlowNode fork) {
        // add and poll use opposite ends of the deque, so despite the name this is a first-in
        // first-out queue. The search is breadth-first and finds the depth-zero join nearest in
        // steps.
        Deque<Object[]> stack = new ArrayDeque<Object[]>();
        Set<String> seen = new HashSet<String>();
        for (SequenceFlow flow : fork.getOutgoingFlows()) {
            if (flow.getTargetFlowElement() instanceof FlowNode) {
                stack.add(new Object[] { flow.getTargetFlowElement(), 0 });
            }
        }
        while (!stack.isEmpty()) {
            // Each entry is a node with the number of inner forks still open on the path that led
            // to it.
            Object[] item = stack.poll();
            FlowNode node = (FlowNode) item[0];
            int depth = (Integer) item[1];
            // Visits are keyed by node and depth, so a node may be seen again at another nesting
            // depth. Flows leading back to the fork are ignored.
            if (node == fork || !seen.add(node.getId() + "@" + depth)) {
                continue;
            }
            // Example: F links to A and B; A leads to inner fork G, whose branches meet at join H,
            // and H leads to J; B leads straight to J. H is reached at depth 1, so it only drops
            // the depth to 0. J is reached at depth 0 and returned.
            if (isJoin(node)) {
                if (depth == 0) {
                    return node.getId();
                }
                depth--;
            }
            // A node that is both join and fork first closes one level and then opens one.
            if (isFork(node)) {
                depth++;
            }
            for (SequenceFlow flow : node.getOutgoingFlows()) {
                if (flow.getTargetFlowElement() instanceof FlowNode) {
                    stack.add(new Object[] { flow.getTargetFlowElement(), depth });
                }
            }
        }
        // Null when no join at depth zero is reachable, for instance when the branches never meet.
        return null;
    }

    // ---------------------------------------------------------------- boundary scopes

    /**
     * The ids of the nodes reached from the start events without passing a boundary event.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    public Set<String> getNonBoundaryNodes() {
        if (nonBoundaryNodes == null) {
            Set<String> ids = new LinkedHashSet<String>();
            for (StartEvent start : findFlowElementsOfType(StartEvent.class, false)) {
                // Passing the growing set as the stop set makes later start events skip nodes
                // already collected. addAll then merges their new nodes.
                ids.addAll(reach(start, ids));
            }
            nonBoundaryNodes = ids;
        }
        return nonBoundaryNodes;
    }

    /**
     * For each boundary event, itself and the nodes reached from it that are not reached from the
     * start events.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    public Map<String, List<FlowNode>> getBoundaryNodes() {
        if (boundaryNodes == null) {
            // Example: start S leads to task T and then to end E, and boundary B on T leads to R
            // and then to E. The main set is {S, T, E}, so B's scope is [B, R].
            Set<String> main = getNonBoundaryNodes();
            Map<String, List<FlowNode>> map = new LinkedHashMap<String, List<FlowNode>>();
            for (BoundaryEvent event : findFlowElementsOfType(BoundaryEvent.class, false)) {
                List<FlowNode> nodes = new ArrayList<FlowNode>();
                // Scopes come from reachability alone, not from the activity the event is attached
                // to. A node reached only from two boundary events is listed under both.
                for (String id : reach(event, main)) {
                    nodes.add((FlowNode) getFlowElement(id));
                }
                map.put(event.getId(), nodes);
            }
            boundaryNodes = map;
        }
        return boundaryNodes;
    }

    /**
     * The boundary event whose scope holds the node, or null when it lies outside any.
     */
    public String getBoundaryEventId(String nodeId) {
        // A linear scan in element order, so a node in two scopes gives the first boundary event.
        // A boundary event's own id maps to itself.
        for (Map.Entry<String, List<FlowNode>> entry : getBoundaryNodes().entrySet()) {
            for (FlowNode node : entry.getValue()) {
                if (node.getId().equals(nodeId)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * The start node is always added. Any other node is dropped when it is a boundary event or in
     * the stop set, so the walk does not cross into another boundary scope.
     */
    private Set<String> reach(FlowNode from, Set<String> stop) {
        Set<String> ids = new LinkedHashSet<String>();
        Deque<FlowNode> stack = new ArrayDeque<FlowNode>();
        stack.push(from);
        while (!stack.isEmpty()) {
            FlowNode node = stack.pop();
            // The operators group as (not start and (boundary or stopped)) or already seen. A
            // dropped node is never added and its flows are not followed.
            if (node != from && (node instanceof BoundaryEvent || stop.contains(node.getId()))
                    || !ids.add(node.getId())) {
                continue;
            }
            for (SequenceFlow flow : node.getOutgoingFlows()) {
                if (flow.getTargetFlowElement() instanceof FlowNode) {
                    stack.push((FlowNode) flow.getTargetFlowElement());
                }
            }
        }
        return ids;
    }

    // ---------------------------------------------------------------- copy

    @Override
    public Process clone() {
        // The new process starts empty, so setValues fills it with clones rather than merging into
        // existing elements.
        Process clone = new Process();
        clone.setValues(this);
        return clone;
    }

    /**
     * Copies the settings and clones each flow element; the clones are linked again by their refs.
     */
    public void setValues(Process otherElement) {
        super.setValues(otherElement);
        setResourceId(otherElement.getResourceId());
        setVersion(otherElement.getVersion());
        setDocumentation(otherElement.getDocumentation());
        setProcessType(otherElement.getProcessType());
        setTriggerMode(otherElement.getTriggerMode());
        setProcessMode(otherElement.getProcessMode());
        setEntraBill(otherElement.getEntraBill());
        setEntraBillId(otherElement.getEntraBillId());
        setEntraBillName(otherElement.getEntraBillName());
        setExecutable(otherElement.isExecutable());
        // Reads the field, not the getter, so an unset localized name stays null instead of
        // becoming a LocaleString built from the plain name.
        setProcessName(otherElement.processName);
        setBusinessId(otherElement.getBusinessId());
        setOrgUnitId(otherElement.getOrgUnitId());
        setWithdrawProcInAuditing(otherElement.getWithdrawProcInAuditing());
        setSuspendRemindSubmitter(otherElement.getSuspendRemindSubmitter());
        // With no rule in the source, this process keeps whatever rule it held before; a fresh
        // clone holds none. afterAudit and the two settings below follow the same rule.
        if (otherElement.getStartupcondrule() != null) {
            setStartupcondrule((ConditionalRuleEntity) ((BaseConditionalRuleEntity) otherElement.getStartupcondrule())
                    .clone());
        }
        // Exception operations and execution listeners are cloned one by one.
        billExceptionOp = new ArrayList<BillExceptionOp>();
        for (BillExceptionOp op : otherElement.getBillExceptionOp()) {
            billExceptionOp.add(op.clone());
        }
        // A new map holding the same group objects, so the groups are shared with the source.
        // whenSamePerson, variables and lanes below are shared the same way.
        extAttrGroup = new HashMap<String, ExtendAttributeGroup>(otherElement.getExtAttrGroup());
        setAutoAuditWhenSamePerson(otherElement.getAutoAuditWhenSamePerson());
        setWhenSamePerson(otherElement.getWhenSamePerson());
        if (otherElement.getAfterAudit() != null) {
            setAfterAudit(otherElement.getAfterAudit().clone());
        }
        if (otherElement.getAllowNextPersonSettingModel() != null) {
            setAllowNextPersonSettingModel(otherElement.getAllowNextPersonSettingModel().clone());
        }
        if (otherElement.getSubmitRemarkModel() != null) {
            setSubmitRemarkModel(otherElement.getSubmitRemarkModel().clone());
        }
        startItems = new ArrayList<StartItem>();
        for (StartItem item : otherElement.getStartItems()) {
            // The node id is copied explicitly onto each cloned start item.
            StartItem clone = item.clone();
            clone.setNodeid(item.getNodeid());
            startItems.add(clone);
        }
        variables = new ArrayList<Variable>(otherElement.getVariables());
        executionListeners = new ArrayList<ActivitiListener>();
        for (ActivitiListener listener : otherElement.getExecutionListeners()) {
            executionListeners.add(listener.clone());
        }
        lanes = new ArrayList<Lane>(otherElement.getLanes());
        // Replaced before adding, so the clones never mix with elements this process held already.
        flowElementMap = new LinkedHashMap<String, FlowElement>();
        for (FlowElement element : otherElement.getFlowElements()) {
            // addFlowElement makes this process the clone's container.
            addFlowElement(element.clone());
        }
        // The clones' links are rebuilt from their ref ids, so they point at other clones in this
        // process, not at the source's elements.
        linkFlows();
    }

    /**
     * Links each sequence flow with its source and target nodes, and each boundary event with the
     * activity it is attached to, from the ids they hold.
     */
    public void linkFlows() {
        // Fresh lists are set first, so running this again does not add flows twice.
        for (FlowElement element : flowElementMap.values()) {
            if (element instanceof FlowNode) {
                ((FlowNode) element).setIncomingFlows(new ArrayList<SequenceFlow>());
                ((FlowNode) element).setOutgoingFlows(new ArrayList<SequenceFlow>());
            }
            if (element instanceof Activity) {
                ((Activity) element).setBoundaryEvents(new ArrayList<BoundaryEvent>());
            }
        }
        // Flows are attached in map order, which fixes the order of every node's incoming and
        // outgoing lists.
        for (FlowElement element : flowElementMap.values()) {
            if (element instanceof SequenceFlow) {
                SequenceFlow flow = (SequenceFlow) element;
                FlowElement source = getFlowElement(flow.getSourceRef());
                FlowElement target = getFlowElement(flow.getTargetRef());
                flow.setSourceFlowElement(source);
                flow.setTargetFlowElement(target);
                // A ref that names no element leaves a null on the flow, and no list gains it.
                if (source instanceof FlowNode) {
                    ((FlowNode) source).getOutgoingFlows().add(flow);
                }
                if (target instanceof FlowNode) {
                    ((FlowNode) target).getIncomingFlows().add(flow);
                }
            } else if (element instanceof BoundaryEvent) {
                BoundaryEvent event = (BoundaryEvent) element;
                // When the ref is not an activity, the event's attachedToRef is not set here.
                FlowElement attached = getFlowElement(event.getAttachedToRefId());
                if (attached instanceof Activity) {
                    event.setAttachedToRef((Activity) attached);
                    ((Activity) attached).getBoundaryEvents().add(event);
                }
            }
        }
        // The links just changed, so the cached fork/join and boundary data are dropped.
        invalidateForkJoinModels();
    }

    /**
     * Rewrites the old model key in every element and in the start items, in place, and gives the
     * process the copy's number, name, description and business id, and its org unit when the copy
     * names one. A copy without a new key or name keeps the old ones; its description and business
     * id are the copy's, empty ones too.
     */
    public Process copy(DuplicateModel model) {
        // This mutates this process and returns it; BpmnModel.copy calls it on a clone.
        super.copy(model);
        if (WfUtils.isNotEmpty(model.getModelKey())) {
            setNumber(model.getModelKey());
        }
        if (model.getModelName() != null) {
            setProcessName(model.getModelName());
            setName(model.getModelName().getLocaleValue());
        }
        ILocaleString description = model.getModelDescription();
        setDocumentation(description == null ? null : description.getLocaleValue());
        setBusinessId(model.getModelBusinessId());
        if (model.getModelOrgunitid() != null) {
            setOrgUnitId(model.getModelOrgunitid());
        }
        // element.copy may change ids, so the map is rebuilt from a snapshot under the new ids. If
        // two elements end up with the same id, the later one replaces the earlier.
        List<FlowElement> elements = new ArrayList<FlowElement>(flowElementMap.values());
        flowElementMap.clear();
        for (FlowElement element : elements) {
            element.copy(model);
            // put is used directly; the container is already this process, and linkFlows below
            // clears the caches.
            flowElementMap.put(element.getId(), element);
        }
        for (StartItem item : startItems) {
            item.copy(model);
        }
        // Flow and attachment refs may have been rewritten, so links are rebuilt from the new ids.
        linkFlows();
        return this;
    }
}
