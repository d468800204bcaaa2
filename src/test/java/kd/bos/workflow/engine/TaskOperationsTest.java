package kd.bos.workflow.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.message.Outbox;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.HostTestSupport;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

/**
 * The task jobs a caller runs on an audit task and the messages that go with them: the to-do sent
 * when the task is made, transfer, reject, remind and withdraw. Each test starts its own process
 * on its own bill of a model deployed (without publishing) once for the class.
 */
public class TaskOperationsTest extends HostTestSupport {

    private static final String BILL = "tst_taskops";
    private static final String KEY = "proc_tst_taskops";
    private static final long APPROVER = 7101L;
    private static final long SECOND = 7102L;

    private static final String BILL_META = "{\"" + BILL + "\": {\"kind\": \"bill\", \"table\": \"t_tst_taskops\","
            + " \"billno\": \"billno\", \"properties\": {"
            + " \"id\": {\"column\": \"fid\", \"type\": \"long\"},"
            + " \"billno\": {\"column\": \"fbillno\", \"type\": \"string\"},"
            + " \"billstatus\": {\"column\": \"fbillstatus\", \"type\": \"string\"},"
            + " \"creator\": {\"column\": \"fcreatorid\", \"type\": \"ref\", \"entity\": \"bos_user\"} } } }";

    /** start -> audit task (approver; agree, or reject which ends the process) -> end. */
    private static final String GRAPH = "{\"resourceId\": \"node_1\", \"stencil\": {\"id\": \"BPMNDiagram\"},"
            + " \"properties\": {\"process_id\": \"" + KEY + "\", \"processType\": \"AuditFlow\", \"bosVersion\": \"5.1.0\","
            + "   \"entraBill\": \"" + BILL + "\", \"entraBillId\": \"" + BILL + "\", \"triggerMode\": \"submit\"},"
            + " \"childShapes\": ["
            + "  {\"resourceId\": \"Start\", \"stencil\": {\"id\": \"StartSignalEvent\"}, \"properties\": {},"
            + "   \"outgoing\": [{\"resourceId\": \"Flow1\"}]},"
            + "  {\"resourceId\": \"Flow1\", \"stencil\": {\"id\": \"SequenceFlow\"}, \"properties\": {},"
            + "   \"outgoing\": [{\"resourceId\": \"Audit\"}], \"target\": {\"resourceId\": \"Audit\"}},"
            + "  {\"resourceId\": \"Audit\", \"stencil\": {\"id\": \"AuditTask\"}, \"properties\": {"
            + "     \"name\": \"审批\", \"entityNumber\": \"" + BILL + "\","
            + "     \"participant\": {\"participant\": [{\"type\": \"person\", \"value\": \"" + APPROVER + "\"}]},"
            + "     \"decisionOptions\": ["
            + "       {\"id\": \"Consent\", \"number\": \"Consent\", \"name\": \"同意\", \"auditType\": \"approve\", \"defaultDecision\": true},"
            + "       {\"id\": \"Reject\", \"number\": \"Reject\", \"name\": \"驳回\", \"auditType\": \"reject\","
            + "        \"rejectOptions\": [{\"itemId\": \"End\", \"name\": \"结束\"}]}]},"
            + "   \"outgoing\": [{\"resourceId\": \"Flow2\"}]},"
            + "  {\"resourceId\": \"Flow2\", \"stencil\": {\"id\": \"SequenceFlow\"}, \"properties\": {},"
            + "   \"outgoing\": [{\"resourceId\": \"End\"}], \"target\": {\"resourceId\": \"End\"}},"
            + "  {\"resourceId\": \"End\", \"stencil\": {\"id\": \"EndNoneEvent\"}, \"properties\": {}, \"outgoing\": []}"
            + " ]}";

    private static boolean deployed;
    private static int bills;

    private final ProcessEngine engine = ProcessEngines.getDefaultProcessEngine();
    private final TaskService taskService = engine.getTaskService();

    /** The bill entity, the two users and the deployed model, made once. */
    private static synchronized void deploy() {
        if (deployed) {
            return;
        }
        EntityMetadataCache.defineEntities(BILL_META);
        save("bos_user", "id", APPROVER, "number", "u7101", "name", new LocaleString("审批人"), "username", "approver1",
                "email", "approver1@mail.test", "enable", Boolean.TRUE);
        save("bos_user", "id", SECOND, "number", "u7102", "name", new LocaleString("转办人"), "username", "approver2",
                "email", "approver2@mail.test", "enable", Boolean.TRUE);
        assertNotNull(deployModel(KEY, BILL, GRAPH));
        deployed = true;
    }

    /** Starts a process on a new bill; gives {process instance id, audit task id}. */
    private long[] start() {
        deploy();
        DynamicObject bill = save(BILL, "billno", "TOP-" + (++bills), "billstatus", "B", "creator", 1L);
        Long procInstId = engine.getRuntimeService()
                .startProcessInstanceByKey(KEY, String.valueOf(bill.getPkValue()), new HashMap<>()).getId();
        DynamicObjectCollection tasks = QueryServiceHelper.query("wf_task", "id",
                new QFilter[]{new QFilter("processinstanceid", "=", procInstId)});
        assertEquals(1, tasks.size());
        return new long[]{procInstId, tasks.get(0).getLong("id")};
    }

    private static List<Long> participants(long taskId) {
        List<Long> ids = new java.util.ArrayList<>();
        for (DynamicObject p : QueryServiceHelper.query("wf_participant", "userid",
                new QFilter[]{new QFilter("taskid", "=", taskId)})) {
            ids.add(p.getLong("userid"));
        }
        return ids;
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    /** Whether an outward channel kept a message to the user since the given time. */
    private static boolean messagedTo(long userId, long since, String text) {
        for (Map<String, Object> m : Outbox.all()) {
            String message = JSON.toJSONString(m.get("message"));
            if (((java.util.Date) m.get("time")).getTime() >= since && message.contains(String.valueOf(userId))
                    && message.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private HistoricProcessInstanceEntity ended(long procInstId) throws InterruptedException {
        HistoryService history = engine.getHistoryService();
        waitFor(() -> {
            HistoricProcessInstanceEntity h = history.getHistoricProcessInstance(procInstId);
            return h != null && h.getEndTime() != null;
        });
        return history.getHistoricProcessInstance(procInstId);
    }

    @Test
    void theAuditTaskSendsItsToDoToTheApprover() throws InterruptedException {
        // the host has its mail channel on: the to-do of a new task goes out by mail
        System.setProperty("msgchannel.email.enable", "true");
        try {
            long since = System.currentTimeMillis();
            long[] started = start();
            assertTrue(participants(started[1]).contains(APPROVER));
            assertTrue(waitFor(() -> Outbox.all().stream().anyMatch(m -> "email".equals(m.get("channel"))
                    && ((java.util.Date) m.get("time")).getTime() >= since
                    && JSON.toJSONString(m.get("message")).contains("approver1@mail.test"))),
                    "no to-do mail for the approver in the outbox: " + JSON.toJSONString(Outbox.all()));
        } finally {
            System.clearProperty("msgchannel.email.enable");
        }
    }

    @Test
    void theApproverTransfersTheTaskToASecondUserWhoApproves() throws InterruptedException {
        long[] started = start();
        long taskId = started[1];
        taskService.taskTransfer(taskId, SECOND, new LocaleString("请代为处理"), Boolean.FALSE, APPROVER, Boolean.FALSE);
        List<Long> now = participants(taskId);
        assertTrue(now.contains(SECOND), String.valueOf(now));
        assertFalse(now.contains(APPROVER), String.valueOf(now));

        Map<String, Object> decision = new HashMap<>();
        decision.put("auditNumber", "Consent");
        decision.put("auditMessage", "同意");
        String result = taskService.completeWithCheck(taskId, SECOND, decision);
        assertTrue(JSON.parseObject(result).getBooleanValue("success"), result);
        HistoricProcessInstanceEntity history = ended(started[0]);
        assertNotNull(history.getEndTime());
        DynamicObjectCollection comments = QueryServiceHelper.query("wf_hicomment", "userid,resultnumber",
                new QFilter[]{new QFilter("taskid", "=", taskId)});
        assertTrue(comments.stream().anyMatch(c -> c.getLong("userid") == SECOND
                && "Consent".equals(c.getString("resultnumber"))), String.valueOf(comments));
    }

    @Test
    void aRejectGoesWhereTheRejectDecisionSaysAndEndsTheProcess() throws InterruptedException {
        long[] started = start();
        long taskId = started[1];
        // the caller offers the nodes the model's reject decision names, and the approver takes one
        List<WFRejectNodesModel> targets = taskService.getRejectNode(taskId, "Reject");
        assertEquals(1, targets.size());
        assertEquals("End", targets.get(0).getItemId());
        Map<String, Object> decision = new HashMap<>();
        decision.put("auditNumber", "Reject");
        decision.put("auditType", "reject");
        decision.put("auditMessage", "不同意");
        decision.put("rejectBackToNode", "false");
        decision.put("dynType", "dynReject");
        decision.put("nextNodeId", targets.get(0).getItemId());
        String result = taskService.completeWithCheck(taskId, APPROVER, decision);
        assertTrue(JSON.parseObject(result).getBooleanValue("success"), result);

        HistoricProcessInstanceEntity history = ended(started[0]);
        assertNotNull(history.getEndTime(), "the rejected process did not end");
        assertEquals("End", history.getEndActivityId());
        DynamicObjectCollection comments = QueryServiceHelper.query("wf_hicomment", "userid,decisiontype,resultnumber",
                new QFilter[]{new QFilter("taskid", "=", taskId)});
        assertEquals(1, comments.size());
        assertEquals("reject", comments.get(0).getString("decisiontype"));
        assertEquals("Reject", comments.get(0).getString("resultnumber"));
    }

    @Test
    void theStarterRemindsTheApprover() throws InterruptedException {
        long[] started = start();
        Map<String, Object> query = taskService.taskReminders(started[0], new LocaleString("请尽快处理"), "query");
        assertTrue(String.valueOf(query.get("allUserIdList")).contains(String.valueOf(APPROVER)), String.valueOf(query));
        long since = System.currentTimeMillis();
        Map<String, Object> sent = taskService.taskReminders(started[0], new LocaleString("请尽快处理"), "submit");
        assertTrue(String.valueOf(sent.get("showMsg")).contains("审批人"), String.valueOf(sent));
        // the reminder reaches the approver in the message centre (or by an outward channel)
        assertTrue(waitFor(() -> messagedTo(APPROVER, since, "请尽快处理") || QueryServiceHelper.query("wf_msg_receiver",
                "content_summary", new QFilter[]{new QFilter("receiverid", "=", APPROVER)}).stream()
                .anyMatch(r -> String.valueOf(r.getString("content_summary")).contains("请尽快处理"))),
                "no reminder to the approver: " + JSON.toJSONString(Outbox.all()));
    }

    @Test
    void theSubmitterWithdrawsTheBillBeforeItIsHandled() {
        long[] started = start();
        String businessKey = QueryServiceHelper.query("wf_task", "businesskey",
                new QFilter[]{new QFilter("id", "=", started[1])}).get(0).getString("businesskey");
        taskService.withdrawProcess(businessKey, BILL);
        // not yet handled: the process is taken back whole, its task and run-time data go
        QFilter[] ofInstance = new QFilter[]{new QFilter("processinstanceid", "=", started[0])};
        assertFalse(QueryServiceHelper.exists("wf_task", ofInstance));
        assertFalse(QueryServiceHelper.exists("wf_participant", new QFilter[]{new QFilter("taskid", "=", started[1])}));
        assertFalse(QueryServiceHelper.exists("wf_execution", ofInstance));
        assertFalse(QueryServiceHelper.exists("wf_execution", new QFilter[]{new QFilter("id", "=", started[0])}));
        assertFalse(QueryServiceHelper.exists("wf_hiactinst", ofInstance));
    }

    @Test
    void theProcessIsWithdrawnByItsInstanceBeforeItIsHandled() {
        long[] started = start();
        Map<String, List<String>> can = taskService.canWithdrawByProcessInstanceId(started[0]);
        assertTrue(can.get("errorInfo") == null || can.get("errorInfo").isEmpty(), String.valueOf(can));
        taskService.withdrawByProcessInstanceId(started[0]);
        QFilter[] ofInstance = new QFilter[]{new QFilter("processinstanceid", "=", started[0])};
        assertFalse(QueryServiceHelper.exists("wf_task", ofInstance));
        assertFalse(QueryServiceHelper.exists("wf_execution", ofInstance));
        assertFalse(QueryServiceHelper.exists("wf_execution", new QFilter[]{new QFilter("id", "=", started[0])}));
    }
}
