/*
 * Reads one hand-built designer JSON, MODEL, into a BpmnModel once before all tests and checks the
 * rules built on it. It checks how elements link, the flowchart XML, the JSON round trip, cloning
 * and copying, the first submit node, reject and jump targets, and the order of judge flows. It
 * also covers the vote rule texts, listener merging, stencil checks, dotted property paths and the
 * words extracted for translation. Tests share the static model only for reading; a test that
 * changes elements parses its own copy so the others still see the graph MODEL describes.
 */
package kd.bos.workflow.rules;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import org.dom4j.Element;

import com.alibaba.fastjson.JSON;

import kd.bos.workflow.bpmn.graph.codec.GraphCodecContext;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BatchApproveModel;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DuplicateModel;
import kd.bos.workflow.bpmn.model.JudgeTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Designer JSON read into a model, and the node rules on it: first submit node, reject and jump
 * targets, judge ordering, the dotted property paths of the designer JSON, and the words it gives
 * for translation.
 */
class ProcessModelRulesTest {

    /** start -> u1 -> a1 -> g1 -> a2 -> end; a1 -> w1 -> a2; a1 -> a2; a2 -> j2, j1 (judge seqs 2, 1). */
    static final String MODEL = "{\"resourceId\":\"node_1\",\"properties\":{\"process_id\":\"p1\",\"name\":\"P\"},"
            + "\"childShapes\":["
            + shape("s", "StartSignalEvent", "", "f1")
            + shape("u1", "UserTask", "", "f2")
            + shape("a1", "AuditTask", "", "f3", "f6", "f8")
            + shape("g1", "InclusiveGateway", "", "f4")
            + shape("w1", "WaitTask", "", "f5")
            + shape("a2", "AuditTask", "", "f7", "f9", "f10")
            + shape("j1", "JudgeTask", ",\"seq\":1")
            + shape("j2", "JudgeTask", ",\"seq\":2")
            + shape("e", "EndNoneEvent", "")
            + flow("f1", "u1") + flow("f2", "a1") + flow("f3", "g1") + flow("f4", "a2") + flow("f5", "a2")
            + flow("f6", "w1") + flow("f8", "a2") + flow("f7", "e") + flow("f9", "j2") + flow("f10", "j1")
            + "{\"resourceId\":\"x\",\"stencil\":{\"id\":\"TextAnnotation\"}}]}";

    /**
     * Set once by read(); tests other than the clone test only read it, so their results do not
     * depend on the order the tests run in.
     */
    static BpmnModel model;

    /**
     * Builds one child shape with a trailing comma, so the array in MODEL must end with an element
     * that has none (the TextAnnotation). props is spliced raw after the name, so it must be empty
     * or start with a comma, as ",\"seq\":1" does.
     */
    static String shape(String id, String stencil, String props, String... out) {
        // Each id in out becomes an outgoing reference; the source of a flow is only known from
        // the shape that lists it here.
        String outs = java.util.Arrays.stream(out).map(o -> "{\"resourceId\":\"" + o + "\"}").collect(Collectors.joining(","));
        // Bounds from (10,20) to (110,80) give every shape a width of 110 - 10 = 100, which the
        // first test checks.
        return "{\"resourceId\":\"" + id + "\",\"stencil\":{\"id\":\"" + stencil + "\"},\"properties\":{\"name\":\"" + id + "\""
                + props + "},\"outgoing\":[" + outs + "],\"bounds\":{\"upperLeft\":{\"x\":10,\"y\":20},\"lowerRight\":{\"x\":110,\"y\":80}}},";
    }

    /**
     * A flow names only its target; f3 gets source a1 because a1 lists f3 among its outgoing ids.
     */
    static String flow(String id, String target) {
        return "{\"resourceId\":\"" + id + "\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"" + target + "\"}},";
    }

    /**
     * Keeps the input order, so a list compare on the result also checks order unless it is passed
     * through sorted first.
     */
    static List<String> ids(List<? extends FlowElement> elements) {
        return elements.stream().map(FlowElement::getId).collect(Collectors.toList());
    }

    @BeforeAll
    static void read() {
        // Parsed once for the whole class, since @BeforeAll needs a static method and the field is
        // static.
        model = ProcessDefinitionUtil.getBpmnModel(MODEL);
    }

    @Test
    void designerJsonBecomesALinkedModel() throws Exception {
        Process p = model.getMainProcess();
        assertEquals("p1", p.getId());
        // The TextAnnotation x is a drawing-only shape and gives no process element.
        assertNull(p.getFlowElement("x"), "drawing-only shapes are no elements");
        SequenceFlow f3 = (SequenceFlow) p.getFlowElement("f3");
        assertEquals("a1", f3.getSourceRef());
        assertEquals("g1", f3.getTargetRef());
        // 110 - 10 from the bounds set in shape.
        assertEquals(100.0, model.getGraphicInfo("a1").getWidth());
        // getPreviousNodes takes the JSON text, unlike getFollowNodes, which takes the model. The
        // predecessors of a2 are the sources of f4, f5 and f8: g1, w1 and a1. The lists are sorted
        // because their order is not part of the rule.
        assertEquals(List.of("a1", "g1", "w1"), sorted(ids(BpmnModelUtil.getPreviousNodes(MODEL, "a2"))));
        // The followers are the targets of f7, f9 and f10: e, j2 and j1.
        assertEquals(List.of("e", "j1", "j2"), sorted(ids(BpmnModelUtil.getFollowNodes(model, "a2"))));
        // A blank string gives a null model instead of an exception.
        assertNull(ProcessDefinitionUtil.getBpmnModel(" "));
    }

    /**
     * Sorts a copy, so an immutable list such as one from List.of can be passed; sort(null) uses
     * the natural String order.
     */
    static List<String> sorted(List<String> l) {
        List<String> r = new ArrayList<>(l);
        r.sort(null);
        return r;
    }

    @Test
    void flowchartXmlHasNodeZeroFirstThenProcessThenCells() {
        // Each context carries its own config and set of traversed node ids, so the thumbnail
        // below gets a fresh one.
        GraphCodecContext ctx = new GraphCodecContext(model);
        Element graph = (Element) GraphCodecUtils.convertBpmnModelToNode(model, ctx);
        assertEquals("mxGraphModel", graph.getName());
        // Without gridEnabled in the config the grid attribute is "0"; the thumbnail sets it and
        // gets "1".
        assertEquals("0", graph.attributeValue("grid"));
        List<Element> cells = graph.element("root").elements();
        // node_0 is always the first cell, ahead of the process cell node_1 (MODEL's root
        // resourceId) and the shapes.
        assertEquals("node_0", cells.get(0).attributeValue("id"));
        List<String> cellIds = cells.stream().map(e -> e.attributeValue("id")).collect(Collectors.toList());
        for (String id : List.of("node_1", "s", "u1", "a1", "g1", "f3", "e")) {
            assertTrue(cellIds.contains(id), id + " in " + cellIds);
        }
        // The process cell has to come before its child shapes.
        assertTrue(cellIds.indexOf("node_1") < cellIds.indexOf("s"));
        // a thumbnail shows only the traversed part
        GraphCodecContext thumb = new GraphCodecContext(model);
        thumb.getConfig().put("isThumbnail", true);
        thumb.getConfig().put("gridEnabled", true);
        // Only u1 is marked traversed, so a1, which is not, is left out of the thumbnail.
        thumb.getTraversedNodeIds().add("u1");
        Element small = (Element) GraphCodecUtils.convertBpmnModelToNode(model, thumb);
        assertEquals("1", small.attributeValue("grid"));
        List<String> shown = small.element("root").elements().stream().map(e -> e.attributeValue("id")).collect(Collectors.toList());
        assertTrue(shown.contains("u1"));
        assertFalse(shown.contains("a1"));
    }

    @Test
    void designerJsonSurvivesARoundTrip() throws Exception {
        // The model is written back to designer JSON and parsed again; the checks show that ids,
        // flow ends, judge seq and reject targets all survive the trip.
        BpmnModel again = ProcessDefinitionUtil.getBpmnModel(GraphCodecUtils.convertBpmnModelToJSON(model));
        Process p = again.getMainProcess();
        assertEquals("p1", p.getId());
        // Compared as sorted ids, because the order of getFlowElements is not asserted.
        assertEquals(sorted(ids(new ArrayList<>(model.getMainProcess().getFlowElements()))), sorted(ids(new ArrayList<>(p.getFlowElements()))));
        SequenceFlow f5 = (SequenceFlow) p.getFlowElement("f5");
        // The source of f5 can only come back if the written JSON lists f5 under w1's outgoing.
        assertEquals("w1", f5.getSourceRef());
        assertEquals("a2", f5.getTargetRef());
        assertEquals(2, ((JudgeTask) p.getFlowElement("j2")).getSeq());
        assertEquals(List.of("a1"), ids(BpmnModelUtil.getRejectNodes(again, "a2")));
    }

    @Test
    void cloneIsDeepAndCopyRenamesTheModelKey() {
        // A private parse, because this test changes a1 and the shared model must stay as MODEL
        // describes.
        BpmnModel own = ProcessDefinitionUtil.getBpmnModel(MODEL);
        AuditTask a1 = (AuditTask) own.getMainProcess().getFlowElement("a1");
        a1.setBatchApprove(new BatchApproveModel());
        a1.setFinalAudit(true);
        AuditTask clone = a1.clone();
        assertNotSame(a1, clone);
        assertEquals("a1", clone.getId());
        assertTrue(clone.isFinalAudit());
        assertNotNull(clone.getBatchApprove());
        // The batch-approve settings are copied, not shared.
        assertNotSame(a1.getBatchApprove(), clone.getBatchApprove());
        SequenceFlow f3 = (SequenceFlow) own.getMainProcess().getFlowElement("f3");
        SequenceFlow flowClone = f3.clone();
        assertEquals("a1", flowClone.getSourceRef());
        // The clone keeps the same target element object, so the graph links are shared, not
        // cloned.
        assertSame(f3.getTargetFlowElement(), flowClone.getTargetFlowElement());
        SequenceFlow flow = new SequenceFlow();
        flow.setId("p1_f");
        flow.setSourceRef("p1_a");
        flow.setTargetRef("x_b");
        DuplicateModel dup = new DuplicateModel();
        dup.setModelKeyOld("p1");
        dup.setModelKey("p2");
        // copy swaps the old model key p1 for p2 only in references that start with it: p1_a
        // becomes p2_a, while x_b is left alone.
        flow.copy(dup);
        assertEquals("p2_a", flow.getSourceRef());
        assertEquals("x_b", flow.getTargetRef());
    }

    @Test
    void firstSubmitNodeIsTheUserTaskAfterStart() {
        Process p = model.getMainProcess();
        // s leads through f1 to u1, the first user task after the start.
        assertEquals("u1", BpmnModelUtil.getFirstUserTask(p).getId());
        assertEquals(List.of("u1"), ids(BpmnModelUtil.getFirstUserTasks(p)));
        assertTrue(BpmnModelUtil.isFirstNodeByModel((FlowNode) p.getFlowElement("u1")));
        assertFalse(BpmnModelUtil.isFirstNodeByModel((FlowNode) p.getFlowElement("a1")));
    }

    @Test
    void rejectTargetsSkipGatewaysWaitAndJudgeNodes() throws Exception {
        // From a2 the predecessors are g1, w1 and a1; the gateway g1 and the wait node w1 are
        // passed through back to a1, and a1 appears once although three paths reach it.
        assertEquals(List.of("a1"), ids(BpmnModelUtil.getRejectNodes(model, "a2")));
        // From a1 the only predecessor is u1, the submit node.
        assertEquals(List.of("u1"), ids(BpmnModelUtil.getRejectNodes(model, "a1")));
        List<String> jump = ids(BpmnModelUtil.getJumpNodes(model, "a2"));
        // a1 is a jump target, while the gateway g1 is not.
        assertTrue(jump.contains("a1"));
        assertFalse(jump.contains("g1"));
    }

    @Test
    void judgeFlowsAreOrderedBySeqAfterTheOthers() {
        FlowNode a2 = (FlowNode) model.getMainProcess().getFlowElement("a2");
        // a2's flows f7 (to e), f9 (to j2, seq 2) and f10 (to j1, seq 1) sort as f7, f10, f9. The
        // non-judge flow goes first, then the judge flows by ascending seq.
        List<SequenceFlow> sorted = BpmnModelUtil.sortOutgoingFlowsByJudgeTaskSeq(a2.getOutgoingFlows());
        assertEquals(List.of("f7", "f10", "f9"), ids(sorted));
    }

    @Test
    void yunzhijiaVoteRuleText() {
        YunzhijiaTask t = new YunzhijiaTask();
        t.setBusinessModel("allVote");
        // The int 60 is shown as 60.0% in the text.
        t.setPassPercentage(60);
        assertEquals("通过规则：全员投票且60.0%成员同意", BpmnModelUtil.getYunzhijiaVoteRule(t));
        t.setBusinessModel("voteOnProportion");
        t.setPasstype("passByFraction");
        // With passByFraction the fraction text 2/3 is copied into the rule as written.
        t.setPassfraction("2/3");
        assertEquals("通过规则：部分投票且2/3成员同意", BpmnModelUtil.getYunzhijiaVoteRule(t));
        t.setBusinessModel("voteByPassProportion");
        t.setPasstype("passByAnyOne");
        assertEquals("通过规则：同意比例达到任一", BpmnModelUtil.getYunzhijiaVoteRule(t));
        t.setBusinessModel("oneVoteVeto");
        assertEquals("通过规则：全部通过", BpmnModelUtil.getYunzhijiaVoteRule(t));
        t.setBusinessModel("other");
        // A business model with no case of its own falls back to the one-vote-passes text.
        assertEquals("通过规则：一票通过", BpmnModelUtil.getYunzhijiaVoteRule(t));
        t.setThroughRulesType("initialization");
        // throughRulesType "initialization" gives the same text as getYunzhijiaVoteRule for the
        // current settings, while "none" gives an empty string.
        assertEquals("通过规则：一票通过", BpmnModelUtil.getYunzhijiaThroughRules(t, 1L));
        t.setThroughRulesType("none");
        assertEquals("", BpmnModelUtil.getYunzhijiaThroughRules(t, 1L));
        t.setThroughRulesType(null);
        // With no rules type and showThroughRules off, the text is empty as well.
        t.setShowThroughRules(false);
        assertEquals("", BpmnModelUtil.getYunzhijiaThroughRules(t, 1L));
    }

    @Test
    void configuredListenersAreMergedWithoutDuplicates() {
        List<ActivitiListener> own = new ArrayList<>(List.of(listener("start", "class", "a.A")));
        List<ActivitiListener> configured = new ArrayList<>(List.of(listener("start", "class", "a.A"),
                listener("end", "class", "a.A"), listener("start", "script", "a.A")));
        // A null entry must be skipped, not added and not thrown on.
        configured.add(null);
        ModelConfigUtil.addUniqueListeners(own, configured);
        // Only the exact repeat of start/class is dropped; the other two are appended after own's
        // entry, in the configured order.
        assertEquals(List.of("start/class", "end/class", "start/script"),
                own.stream().map(l -> l.getEvent() + "/" + l.getImplementationType()).collect(Collectors.toList()));
        assertEquals(4, configured.size(), "the configured list is left as it was");
        // A null configured list leaves own unchanged.
        ModelConfigUtil.addUniqueListeners(own, null);
        assertEquals(3, own.size());
    }

    private static ActivitiListener listener(String event, String type, String impl) {
        ActivitiListener l = new ActivitiListener();
        l.setEvent(event);
        l.setImplementationType(type);
        l.setImplementation(impl);
        return l;
    }

    @Test
    void stencilInheritance() {
        assertTrue(BpmnModelUtil.instanceofUserTask("AuditTask"));
        assertTrue(BpmnModelUtil.instanceofUserTask("UserTask"));
        // AuditTask counts as a user task but not as a plain user task.
        assertFalse(BpmnModelUtil.instanceofUserTaskOnly("AuditTask"));
        assertTrue(BpmnModelUtil.instanceofUserTaskOnly("UserTask"));
        assertTrue(BpmnModelUtil.instanceofEndEvent("EndTerminateEvent"));
        // "End" is not an end-event stencil, so the check is not a match on the word End alone.
        assertFalse(BpmnModelUtil.instanceofEndEvent("End"));
        assertFalse(BpmnModelUtil.instanceofAuditTask("UserTask"));
        // CallActivity is counted as a multi-instance type.
        assertTrue(BpmnModelUtil.instanceofMultiInstanceType("CallActivity"));
    }

    @Test
    void dottedPropertyPaths() {
        String json = "{\"properties\":{\"Name\":\"P\"},\"childShapes\":[{\"resourceId\":\"a1\",\"properties\":{\"x\":{\"y\":5}}}]}";
        // The node is found by resourceId, then each dotted step walks one level down: properties,
        // x, y gives 5.
        assertEquals(5, BpmnModelUtil.getProcessNodeProperty(json, "a1", "properties.x.y"));
        // An unknown node gives null, not an exception.
        assertNull(BpmnModelUtil.getProcessNodeProperty(json, "zz", "properties.x.y"));
        // The path asks for name while the JSON has Name, so keys on this path match without
        // regard to case, as a.B does below.
        assertEquals("P", BpmnModelUtil.getProcessProperty(json, "properties.name"));
        Map<String, Object> node = new HashMap<>();
        // setProperty creates the missing map a before setting b in it.
        BpmnModelUtil.setProperty(node, "a.b", 1);
        assertTrue(BpmnModelUtil.hasProperty(node, "a.b"));
        assertEquals(1, BpmnModelUtil.getProperty(node, "a.B"));
        // A second key goes into the same map a, next to b.
        BpmnModelUtil.setProperty(node, "a.c", 2);
        assertEquals(2, BpmnModelUtil.getProperty(node, "a.c"));
        BpmnModelUtil.deleteProperty(node, "a.b");
        assertFalse(BpmnModelUtil.hasProperty(node, "a.b"));
        // A missing first step z gives false rather than an error.
        assertFalse(BpmnModelUtil.hasProperty(node, "z.b"));
        // Surrounding spaces are ignored, so " {} " counts as empty.
        assertTrue(BpmnModelUtil.isEmptyResource(" {} "));
        assertFalse(BpmnModelUtil.isEmptyResource("{\"a\":1}"));
        // The prefix node_1 is replaced by node_2 and the rest is kept.
        assertEquals("node_2.x", BpmnModelUtil.getCopyValueForReplace("node_1.x", "node_1", "node_2"));
        // An empty replacement gives null instead of a string.
        assertNull(BpmnModelUtil.getCopyValueForReplace("node_1.x", "node_1", ""));
        // Only keys starting with n1 are renamed; b is copied unchanged.
        Map<String, Integer> copy = BpmnModelUtil.copyForMap("n1", "n2", Map.of("n1.a", 1, "b", 2));
        assertEquals(Map.of("n2.a", 1, "b", 2), copy);
        // An empty map gives null, not an empty map.
        assertNull(BpmnModelUtil.copyForMap("n1", "n2", Map.of()));
    }

    @Test
    void threeLevelPathsAreSetAndDeletedAtTheirDeepestKey() {
        Map<String, Object> node = new HashMap<>();
        BpmnModelUtil.setProperty(node, "a.b.c", 1);
        BpmnModelUtil.setProperty(node, "a.b.d", 2);
        assertTrue(BpmnModelUtil.hasProperty(node, "a.b.c"));
        // Only the deepest key c is removed; its sibling d and the map b stay.
        BpmnModelUtil.deleteProperty(node, "a.b.c");
        assertFalse(BpmnModelUtil.hasProperty(node, "a.b.c"));
        assertEquals(2, BpmnModelUtil.getProperty(node, "a.b.d"));
    }

    @Test
    void wordsOfATerminateEndAndAReferencePersonAreExtracted() {
        Map<String, Object> words = ExtractMultiLanguageWordsUtil.getExtractedMultiLangTerms(JSON.parseObject(
                "{\"resourceId\":\"node_1\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{},\"childShapes\":["
                + "{\"resourceId\":\"a1\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"participant\":"
                + "{\"participant\":[{\"id\":\"p1\",\"referencePersonShowValue\":\"创建人\"}]}}},"
                + "{\"resourceId\":\"e\",\"stencil\":{\"id\":\"EndTerminateEvent\"},\"properties\":{\"name\":\"终止\"}}]}"), "p1");
        // Keys are the node id followed by the dotted path, and list entries are addressed by
        // their id in brackets: [p1].
        assertEquals("创建人", words.get("a1.participant.participant.[p1].referencePersonShowValue"));
        // A terminate end event gives its name as a word too.
        assertEquals("终止", words.get("e.name"));
    }
}
