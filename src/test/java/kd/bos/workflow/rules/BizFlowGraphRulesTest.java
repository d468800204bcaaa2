/*
 * Tests for BizFlowGraphUtil that cover unique keys, element ids, cross-tenant checks and the
 * linking of bill relations. Keys join entity and key with an underscore, and stacked keys use an
 * MD5 digest of the key list. The cross-tenant test swaps in a request context with a known tenant
 * and account, then restores the earlier one in finally. The link test connects and disconnects
 * relations through a shared relation map, process and sequence flow. It checks that target and
 * source lists, flow refs, process elements and the source task's outgoing flows change together.
 */
package kd.bos.workflow.rules;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;

/** Keys and links of the bill relation graph. */
class BizFlowGraphRulesTest {

    @Test
    void uniqueKeys() {
        assertEquals("bill_1", BizFlowGraphUtil.getUniqueKey("bill", "1"));
        // An empty entity drops both the prefix and the underscore, and two nulls give an empty
        // string.
        assertEquals("1", BizFlowGraphUtil.getUniqueKey("", "1"));
        assertEquals("", BizFlowGraphUtil.getUniqueKey(null, null));
        // The 32-character hex digest of "1,2" is pinned to a fixed literal.
        String md5 = BizFlowGraphUtil.hashTo32CharMD5("1,2");
        assertEquals("05cf281c050be3da4eecf3bc6e8aac1b", md5);
        // A blank key list (" ") makes the third argument the key, and a null entity gives the
        // bare hash with no prefix.
        assertEquals("bill_" + md5, BizFlowGraphUtil.getStackedUniqueKey("bill", "1,2", "9"));
        assertEquals("bill_9", BizFlowGraphUtil.getStackedUniqueKey("bill", " ", "9"));
        assertEquals(md5, BizFlowGraphUtil.getStackedUniqueKey(null, "1,2", "9"));
        // The process id, element type and index are joined with underscores.
        assertEquals("p_BillTask_3", BizFlowGraphUtil.createElementId("p", "BillTask", 3));
    }

    @Test
    void crossTenantIsJudgedAgainstTheContext() {
        // The earlier context is saved so the finally block can restore it and keep t1/a1 from
        // leaking into other tests.
        RequestContext before = RequestContext.get();
        RequestContext rc = RequestContext.create();
        rc.setTenantId("t1");
        rc.setAccountId("a1");
        RequestContext.set(rc);
        try {
            // Null tenant and account count as the same tenant; an account mismatch alone is
            // cross-tenant, and so is another tenant even with a null account.
            assertFalse(BizFlowGraphUtil.isCrossTenant(null, null));
            assertFalse(BizFlowGraphUtil.isCrossTenant("t1", "a1"));
            assertTrue(BizFlowGraphUtil.isCrossTenant("t1", "a2"));
            assertTrue(BizFlowGraphUtil.isCrossTenant("t2", null));
        } finally {
            RequestContext.set(before);
        }
    }

    @Test
    void connectAndDisconnectKeepRelationsAndFlowsInStep() {
        BillRelation a = relation("bill", "1", "ra");
        BillRelation b = relation("bill", "2", null);
        // bSelf shares b's unique key but has resource id rb, and it is placed in relMap so that
        // connecting b can find the resource id that b lacks.
        BillRelation bSelf = relation("bill", "2", "rb");
        UserTask task = new UserTask();
        task.setId("ra");
        // Giving a a UserTask as its self element lets the test check that the flow joins the
        // task's outgoing flows.
        a.setSelf(task);
        Map<String, BillRelation> relMap = new HashMap<>();
        relMap.put(bSelf.getUniqueKey(), bSelf);
        Process process = new Process();
        SequenceFlow flow = new SequenceFlow();
        flow.setId("f");
        // The target b comes before the source a, so a gains b as a target and b gains a as a
        // source.
        BizFlowGraphUtil.connectRelation(relMap, process, flow, b, a, true);
        assertEquals(List.of(b), a.getTargets());
        assertEquals(List.of(a), b.getSources());
        assertEquals("ra", flow.getSourceRef());
        assertEquals("rb", flow.getTargetRef(), "a relation without resource id takes the one of its key");
        assertSame(flow, process.getFlowElement("f"));
        assertTrue(task.getOutgoingFlows().contains(flow));
        // inserting at an index
        BillRelation c = relation("bill", "3", "rc");
        // Null process and flow still link the two relations, and index 0 puts c ahead of b.
        BizFlowGraphUtil.connectRelation(relMap, null, null, c, a, 0, true);
        assertEquals(List.of(c, b), a.getTargets());
        // disconnect gives the old index and drops the flow
        assertEquals(1, BizFlowGraphUtil.disconnectRelation(relMap, process, b, a, true));
        assertEquals(List.of(c), a.getTargets());
        assertTrue(b.getSources().isEmpty());
        assertNull(process.getFlowElement("f"));
        // Disconnecting a pair that is no longer linked gives -1.
        assertEquals(-1, BizFlowGraphUtil.disconnectRelation(relMap, process, b, a, true));
        // shadows are not targets
        BillRelation shadow = relation("bill", "4", "rs");
        shadow.setShadow(true);
        // The shadow is added straight to the list without connectRelation, so only the filter
        // keeps it out of the result.
        a.getTargets().add(shadow);
        assertEquals(List.of(c), BizFlowGraphUtil.getNodeTargetsWithoutShadow(a));
    }

    /**
     * The unique key is built from the same entity and key, so relations with equal entity and key
     * share it; resourceId may be null.
     */
    private static BillRelation relation(String entity, String key, String resourceId) {
        BillRelation r = new BillRelation();
        r.setEntityNumber(entity);
        r.setBusinessKey(key);
        r.setUniqueKey(entity, key);
        r.setResourceId(resourceId);
        return r;
    }
}
