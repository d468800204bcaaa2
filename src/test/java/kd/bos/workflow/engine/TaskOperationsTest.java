package kd.bos.workflow.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.launcher.Launcher;
import kd.bos.list.ListShowParameter;
import kd.bos.message.Outbox;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.HostScheduler;
import kd.bos.service.HostRegistry;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.HostTestSupport;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.api.OperationLog;
import kd.bos.workflow.basedata.DelegateSettingInfo;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.ThirdCommentInfo;
import kd.bos.workflow.service.impl.WorkflowServiceImpl;

/**
 * The task jobs a caller runs on an audit task and the messages that go with them: the to-do sent
 * when the task is made, the to-do list, transfer and its withdrawal, reject, remind, withdraw, suspend,
 * jump and abort, approval records and the flow chart, work transfer, coordinate, circulate, adding a
 * signer, joint audit participants, third-party comments and delegation; and the engine jobs they leave: sent after the commit,
 * sent again by the acquire task when their dispatch failed, and an asynchronous node entered in a
 * job. Each test starts its own process on its own bill of a model deployed (without publishing)
 * once for the class.
 */
public class TaskOperationsTest extends HostTestSupport {

    private static final String BILL = "tst_taskops";
    private static final String KEY = "proc_tst_taskops";
    private static final String ASYNC_KEY = "proc_tst_taskops_async";
    private static final long APPROVER = 7101L;
    private static final long SECOND = 7102L;

    private static final String BILL_META = "{\"" + BILL + "\": {\"kind\": \"bill\", \"table\": \"t_tst_taskops\","
            + " \"billno\": \"billno\", \"properties\": {"
            + " \"id\": {\"column\": \"fid\", \"type\": \"long\"},"
            + " \"billno\": {\"column\": \"fbillno\", \"type\": \"string\"},"
            + " \"billstatus\": {\"column\": \"fbillstatus\", \"type\": \"string\"},"
            + " \"creator\": {\"column\": \"fcreatorid\", \"type\": \"ref\", \"entity\": \"bos_user\"} } } }";

    private static String bounds(int row) {
        return " \"bounds\": {\"upperLeft\": {\"x\": 100, \"y\": " + (row * 100) + "}, \"lowerRight\": {\"x\": 200, \"y\": "
                + (row * 100 + 50) + "}},";
    }

    /** start -> audit task (approver; agree, or reject which ends the process; signers may be added) -> end. */
    private static final String GRAPH = "{\"resourceId\": \"node_1\", \"stencil\": {\"id\": \"BPMNDiagram\"},"
            + " \"properties\": {\"process_id\": \"" + KEY + "\", \"processType\": \"AuditFlow\", \"bosVersion\": \"5.1.0\","
            + "   \"entraBill\": \"" + BILL + "\", \"entraBillId\": \"" + BILL + "\", \"triggerMode\": \"submit\"},"
            + " \"childShapes\": ["
            + "  {\"resourceId\": \"Start\"," + bounds(0) + " \"stencil\": {\"id\": \"StartSignalEvent\"}, \"properties\": {},"
            + "   \"outgoing\": [{\"resourceId\": \"Flow1\"}]},"
            + "  {\"resourceId\": \"Flow1\", \"stencil\": {\"id\": \"SequenceFlow\"}, \"properties\": {},"
            + "   \"outgoing\": [{\"resourceId\": \"Audit\"}], \"target\": {\"resourceId\": \"Audit\"}},"
            + "  {\"resourceId\": \"Audit\"," + bounds(1) + " \"stencil\": {\"id\": \"AuditTask\"}, \"properties\": {"
            + "     \"name\": \"审批\", \"entityNumber\": \"" + BILL + "\", \"countersigned\": true,"
            + "     \"participant\": {\"participant\": [{\"type\": \"person\", \"value\": \"" + APPROVER + "\"}]},"
            + "     \"decisionOptions\": ["
            + "       {\"id\": \"Consent\", \"number\": \"Consent\", \"name\": \"同意\", \"auditType\": \"approve\", \"defaultDecision\": true},"
            + "       {\"id\": \"Reject\", \"number\": \"Reject\", \"name\": \"驳回\", \"auditType\": \"reject\","
            + "        \"rejectOptions\": [{\"itemId\": \"End\", \"name\": \"结束\"}]}]},"
            + "   \"outgoing\": [{\"resourceId\": \"Flow2\"}]},"
            + "  {\"resourceId\": \"Flow2\", \"stencil\": {\"id\": \"SequenceFlow\"}, \"properties\": {},"
            + "   \"outgoing\": [{\"resourceId\": \"End\"}], \"target\": {\"resourceId\": \"End\"}},"
            + "  {\"resourceId\": \"End\"," + bounds(2) + " \"stencil\": {\"id\": \"EndNoneEvent\"}, \"properties\": {}, \"outgoing\": []}"
            + " ]}";

    /** start -> a first audit task (second user) -> the audit task above, which is then not the first node. */
    private static final String KEY2 = KEY + "2";
    private static final String GRAPH2 = GRAPH.replace(KEY, KEY2).replace(
            "\"outgoing\": [{\"resourceId\": \"Audit\"}], \"target\": {\"resourceId\": \"Audit\"}},",
            "\"outgoing\": [{\"resourceId\": \"First\"}], \"target\": {\"resourceId\": \"First\"}},"
            + "  {\"resourceId\": \"First\", \"stencil\": {\"id\": \"AuditTask\"}, \"properties\": {\"name\": \"初审\","
            + "     \"entityNumber\": \"" + BILL + "\", \"participant\": {\"participant\": [{\"type\": \"person\", \"value\": \"" + SECOND + "\"}]},"
            + "     \"decisionOptions\": [{\"id\": \"Consent\", \"number\": \"Consent\", \"name\": \"同意\", \"auditType\": \"approve\", \"defaultDecision\": true}]},"
            + "   \"outgoing\": [{\"resourceId\": \"Flow0\"}]},"
            + "  {\"resourceId\": \"Flow0\", \"stencil\": {\"id\": \"SequenceFlow\"}, \"properties\": {},"
            + "   \"outgoing\": [{\"resourceId\": \"Audit\"}], \"target\": {\"resourceId\": \"Audit\"}},");

    private static final String KEY3 = KEY + "3";

    /** start -> audit task (approver) -> check (second user) -> end: a reject, an abort and a withdraw have a node to go back to or past. */
    private static final String GRAPH3 = GRAPH.replace(KEY, KEY3).replace(
            "\"outgoing\": [{\"resourceId\": \"End\"}], \"target\": {\"resourceId\": \"End\"}},",
            "\"outgoing\": [{\"resourceId\": \"Check\"}], \"target\": {\"resourceId\": \"Check\"}},"
            + "  {\"resourceId\": \"Check\", \"stencil\": {\"id\": \"AuditTask\"}, \"properties\": {"
            + "     \"name\": \"复核\", \"entityNumber\": \"" + BILL + "\","
            + "     \"participant\": {\"participant\": [{\"type\": \"person\", \"value\": \"" + SECOND + "\"}]},"
            + "     \"decisionOptions\": ["
            + "       {\"id\": \"Consent\", \"number\": \"Consent\", \"name\": \"同意\", \"auditType\": \"approve\", \"defaultDecision\": true},"
            + "       {\"id\": \"Reject\", \"number\": \"Reject\", \"name\": \"驳回\", \"auditType\": \"reject\"}]},"
            + "   \"outgoing\": [{\"resourceId\": \"Flow3\"}]},"
            + "  {\"resourceId\": \"Flow3\", \"stencil\": {\"id\": \"SequenceFlow\"}, \"properties\": {},"
            + "   \"outgoing\": [{\"resourceId\": \"End\"}], \"target\": {\"resourceId\": \"End\"}},");

    private static final String KEY4 = KEY + "4";

    /** The designer's usual shape: start -> submit user task (the submitter) -> audit task (approver) -> end. */
    private static final String GRAPH4 = GRAPH.replace(KEY, KEY4).replace(
            "\"outgoing\": [{\"resourceId\": \"Audit\"}], \"target\": {\"resourceId\": \"Audit\"}},",
            "\"outgoing\": [{\"resourceId\": \"Submit\"}], \"target\": {\"resourceId\": \"Submit\"}},"
            + "  {\"resourceId\": \"Submit\", \"stencil\": {\"id\": \"UserTask\"}, \"properties\": {\"name\": \"提交\","
            + "     \"entityNumber\": \"" + BILL + "\", \"participant\": {\"participant\": [{\"type\": \"person\", \"value\": \"" + SECOND + "\"}]},"
            + "     \"decisionOptions\": [{\"id\": \"submit\", \"number\": \"submit\", \"name\": \"提交\", \"auditType\": \"approve\", \"defaultDecision\": true}]},"
            + "   \"outgoing\": [{\"resourceId\": \"FlowS\"}]},"
            + "  {\"resourceId\": \"FlowS\", \"stencil\": {\"id\": \"SequenceFlow\"}, \"properties\": {},"
            + "   \"outgoing\": [{\"resourceId\": \"Audit\"}], \"target\": {\"resourceId\": \"Audit\"}},");

    /** The first model, approved by a user whose counts nothing has made yet. */
    private static final String KEY5 = KEY + "5";
    private static final long NEWCOMER = 7104L;

    private static boolean deployed;
    private static int bills;

    private final ProcessEngine engine = ProcessEngines.getDefaultProcessEngine();
    private final TaskService taskService = engine.getTaskService();

    /** The bill entity, the two users and the deployed models (the second's audit node asynchronous, the third's audit node second), made once. */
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
        assertNotNull(deployModel(ASYNC_KEY, BILL, GRAPH.replace(KEY, ASYNC_KEY).replace("\"name\": \"审批\",", "\"name\": \"审批\", \"asynchronous\": true,")));
        assertNotNull(deployModel(KEY2, BILL, GRAPH2));
        assertNotNull(deployModel(KEY3, BILL, GRAPH3));
        assertNotNull(deployModel(KEY4, BILL, GRAPH4));
        assertNotNull(deployModel(KEY5, BILL, GRAPH.replace(KEY, KEY5).replace(String.valueOf(APPROVER), String.valueOf(NEWCOMER))));
        deployed = true;
    }

    /** Starts a process on a new bill; gives {process instance id, audit task id}. */
    private long[] start() {
        return start(KEY);
    }

    private long[] start(String key) {
        long procInstId = startProcess(key);
        DynamicObjectCollection tasks = QueryServiceHelper.query("wf_task", "id",
                new QFilter[]{new QFilter("processinstanceid", "=", procInstId)});
        assertEquals(1, tasks.size());
        return new long[]{procInstId, tasks.get(0).getLong("id")};
    }

    private long startProcess(String key) {
        deploy();
        DynamicObject bill = save(BILL, "billno", "TOP-" + (++bills), "billstatus", "B", "creator", 1L);
        return engine.getRuntimeService().startProcessInstanceByKey(key, String.valueOf(bill.getPkValue()), new HashMap<>()).getId();
    }

    private static List<Long> participants(long taskId) {
        List<Long> ids = new java.util.ArrayList<>();
        for (DynamicObject p : QueryServiceHelper.query("wf_participant", "userid",
                new QFilter[]{new QFilter("taskid", "=", taskId)})) {
            ids.add(p.getLong("userid"));
        }
        return ids;
    }

    /** The open task of the process that the user takes part in (0 when none). */
    private static long taskOf(long procInstId, long userId) {
        for (DynamicObject t : QueryServiceHelper.query("wf_task", "id", new QFilter[]{new QFilter("processinstanceid", "=", procInstId)})) {
            if (participants(t.getLong("id")).contains(userId)) {
                return t.getLong("id");
            }
        }
        return 0L;
    }

    /** The open task of the process at the node, 0 when there is none. */
    private static long taskAt(long procInstId, String node) {
        DynamicObjectCollection tasks = QueryServiceHelper.query("wf_task", "id", new QFilter[]{
                new QFilter("processinstanceid", "=", procInstId), new QFilter("taskdefinitionkey", "=", node)});
        return tasks.isEmpty() ? 0L : tasks.get(0).getLong("id");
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

    private static Map<String, Object> agree() {
        Map<String, Object> decision = new HashMap<>();
        decision.put("auditNumber", "Consent");
        decision.put("auditMessage", "同意");
        return decision;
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
            // the approver's unread to-do count, kept per bill type
            QFilter[] counts = {new QFilter("userid", "=", APPROVER), new QFilter("datatype", "=", "tohandle"),
                    new QFilter("billtype", "=", BILL), new QFilter("quantitysum", ">", 0)};
            assertTrue(waitFor(() -> QueryServiceHelper.exists("msg_quantitysum", counts)), "no unread to-do count");
        } finally {
            System.clearProperty("msgchannel.email.enable");
        }
    }

    @Test
    void theApproverAsksForTheirToDoListThroughTheApiServiceRoute() {
        long[] started = start();
        String billNo = QueryServiceHelper.queryOne("wf_task", "billno", new QFilter[]{new QFilter("id", "=", started[1])}).getString("billno");
        IBillWebApiPlugin plugin = registered("apiservice.GetToHandleTasksApiService");
        // a request without its paging parameters is refused
        assertFalse(plugin.doCustomService(new HashMap<>()).getSuccess());
        assertTrue(toDoBills(plugin, APPROVER).contains(billNo));
        assertFalse(toDoBills(plugin, SECOND).contains(billNo));
    }

    /** The bill numbers of the user's to-do list as the host's route answers it (each task row, a DynamicObject, as a map). */
    private static List<String> toDoBills(IBillWebApiPlugin plugin, long userId) {
        Map<String, Object> params = new HashMap<>();
        params.put("start", 0);
        params.put("limit", 1000);
        RequestContext.get().setUserId(String.valueOf(userId));
        try {
            JSONObject answer = JSON.parseObject(JSON.toJSONString(plugin.doCustomService(params), Launcher.RENDER));
            assertTrue(answer.getBooleanValue("success"), answer.toJSONString());
            return answer.getJSONArray("data").stream().map(row -> ((JSONObject) row).getString("billno")).collect(Collectors.toList());
        } finally {
            RequestContext.get().setUserId("1");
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

        String result = taskService.completeWithCheck(taskId, SECOND, agree());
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
    void theModelWithoutABillSettingExportsAndImportsOverItself() {
        deploy();
        RepositoryService repository = engine.getRepositoryService();
        QFilter[] byKey = new QFilter[]{new QFilter("key", "=", KEY)};
        Long modelId = QueryServiceHelper.query("wf_model", "id", byKey).get(0).getLong("id");
        Map<String, Object> covered = repository.importProcessFileContent(
                repository.getDeployModel(modelId).getFileContent(), "AuditFlow", false);
        assertEquals(modelId, covered.get("modelId"));
        assertEquals(1, QueryServiceHelper.query("wf_model", "id", byKey).size());
        // an unknown model id is refused
        Exception refused = assertThrows(Exception.class, () -> repository.getDeployModel(424242L));
        assertTrue(refused.getMessage().contains("424242"), refused.getMessage());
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
        // the process's history ends, with the reason
        HistoricProcessInstanceEntity history = engine.getHistoryService().getHistoricProcessInstance(started[0]);
        assertNotNull(history.getEndTime());
        assertEquals("process instance withdraw", history.getDeleteReason());
        assertEquals("20", history.getEndType(), "a withdrawn submission ends as such");
    }

    private DynamicObject billOf(long procInstId) {
        String businessKey = engine.getHistoryService().getHistoricProcessInstance(procInstId).getBusinessKey();
        return BusinessDataServiceHelper.loadSingle(businessKey, BILL);
    }

    @Test
    void aBillOfTheUsualShapeIsWithdrawableUntilItsApproverAgrees() throws InterruptedException {
        long[] open = start(KEY4);
        long[] agreed = start(KEY3);
        assertEquals("Audit", QueryServiceHelper.query("wf_task", "taskdefinitionkey",
                new QFilter[]{new QFilter("id", "=", open[1])}).get(0).getString("taskdefinitionkey"), "the submit node is passed");
        taskService.completeWithCheck(agreed[1], APPROVER, agree());
        assertTrue(waitFor(() -> taskAt(agreed[0], "Check") != 0L));
        DynamicObject openBill = billOf(open[0]);
        DynamicObject agreedBill = billOf(agreed[0]);
        Map<String, List<String>> can = taskService.canWithdraw(new DynamicObject[]{openBill, agreedBill});
        assertEquals(List.of(String.valueOf(openBill.getPkValue())), can.get("wfCanWithdraw"), String.valueOf(can));
        assertTrue(String.valueOf(can.get("notWithdrawCause")).contains(String.valueOf(agreedBill.getPkValue())), String.valueOf(can));
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        workflow.withdraw(openBill, "unsubmit");
        assertNotNull(engine.getHistoryService().getHistoricProcessInstance(open[0]).getEndTime());
        assertEquals(0L, taskAt(open[0], "Audit"));
    }

    @Test
    void theMobilePersonListOffersTheNextNodesApprover() {
        long[] started = start(KEY3);
        Map<String, String> variables = new HashMap<>();
        variables.put("procdefid", QueryServiceHelper.query("wf_task", "processdefinitionid",
                new QFilter[]{new QFilter("id", "=", started[1])}).get(0).getString("processdefinitionid"));
        variables.put("nextNodeId", "Check");
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        ListShowParameter list = workflow.getMobAllowPersonList(variables, billOf(started[0]), null);
        assertTrue(String.valueOf(list.getListFilterParameter().getFilter()).contains(String.valueOf(SECOND)),
                String.valueOf(list.getListFilterParameter().getFilter()));
    }

    @Test
    void theNextNodeIsOfferedWithItsApprover() {
        long[] started = start(KEY3);
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        Map<String, Map<String, List<Long>>> next = workflow.getNextUseableUserAndScope(started[1], "Consent");
        assertEquals(List.of(SECOND), next.get("Check").get("users"), String.valueOf(next));
    }

    @Test
    void theApproverChosenForTheNextNodeGetsItsTask() throws InterruptedException {
        long[] started = start(KEY3);
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        workflow.assignNextParticipant(started[1], Map.of("Check", List.of(String.valueOf(APPROVER))));
        taskService.completeWithCheck(started[1], APPROVER, agree());
        assertTrue(waitFor(() -> taskAt(started[0], "Check") != 0L));
        assertEquals(List.of(APPROVER), participants(taskAt(started[0], "Check")));
    }

    @Test
    void aRejectInsideTheProcessGoesBackToANodePassedAndAnUnknownNodeIsRefused() throws InterruptedException {
        long[] started = start(KEY3);
        taskService.completeWithCheck(started[1], APPROVER, agree());
        assertTrue(waitFor(() -> taskAt(started[0], "Check") != 0L));
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        List<Map<String, Object>> nodes = workflow.getRejectInnerNodes(started[0], "Check");
        assertEquals(1, nodes.size(), String.valueOf(nodes));
        assertEquals("Audit", nodes.get(0).get("id"));
        long check = taskAt(started[0], "Check");
        assertThrows(KDException.class, () -> workflow.rejectToInnerNode(check, SECOND, "Reject", "退回", List.of("NoSuchNode"), false, new HashMap<>()));
        workflow.rejectToInnerNode(check, SECOND, "Reject", "退回", List.of("Audit"), false, new HashMap<>());
        assertTrue(waitFor(() -> taskAt(started[0], "Audit") != 0L), "the reject did not go back to Audit");
        assertEquals(0L, taskAt(started[0], "Check"));
    }

    @Test
    void operationLogsRecordedByACallerAreFoundByProcessAndTask() {
        long[] started = start();
        OperationLog log = new OperationLog();
        log.setProcInstId(started[0]);
        log.setTaskId(started[1]);
        log.setType("transfer");
        log.setOwnerId(APPROVER);
        log.setAssigneeId(String.valueOf(SECOND));
        log.setnOpinion(new LocaleString("转交给复核人"));
        log.setCreateDate(new Date());
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        workflow.recordWfOperationLog(List.of(log));
        assertEquals(1, workflow.findOperationLogByProcInstId(started[0], "id,taskid", "id").size());
        assertTrue(JSON.toJSONString(workflow.getOperationLogByTaskId(started[1])).contains("转交给复核人"));
    }

    @Test
    void aTaskAgreedInsideTheCallersTransactionMovesOnOnceItCommits() throws InterruptedException {
        long[] started = start();
        try (TXHandle tx = TX.required()) {
            String result = taskService.completeWithCheck(started[1], APPROVER, agree());
            assertTrue(JSON.parseObject(result).getBooleanValue("success"), result);
            // a job sent before the commit would reach the host's worker, which finds no row and drops it
            Thread.sleep(300);
        }
        assertNotNull(ended(started[0]).getEndTime(), "the completion job was lost");
    }

    @Test
    void aJobWhoseDispatchFailedIsSentAgainByTheAcquireTaskOnceItsLockExpires() throws InterruptedException {
        long[] started = start();
        String dispatcher = HostRegistry.get("host.service.JobDispatcher");
        HostRegistry.register("host.service.JobDispatcher", "no.such.JobDispatcher");
        try {
            assertTrue(JSON.parseObject(taskService.completeWithCheck(started[1], APPROVER, agree())).getBooleanValue("success"));
        } finally {
            HostRegistry.register("host.service.JobDispatcher", dispatcher);
        }
        QFilter[] waiting = new QFilter[]{new QFilter("processinstanceid", "=", started[0]), new QFilter("state", "=", "created")};
        DynamicObjectCollection jobs = QueryServiceHelper.query("wf_job", "id,lockexpirationtime", waiting);
        assertFalse(jobs.isEmpty());
        java.util.Date lock = jobs.get(0).getDate("lockexpirationtime");
        assertTrue(lock != null && lock.after(new java.util.Date()), "the waiting job has no lock: " + lock);
        // still locked: the acquire task leaves a job that may be on its way alone
        HostScheduler.runTask("AcquireAsyncJobsDueTask", new HashMap<>());
        assertEquals(lock, QueryServiceHelper.query("wf_job", "lockexpirationtime",
                new QFilter[]{new QFilter("id", "=", jobs.get(0).getLong("id"))}).get(0).getDate("lockexpirationtime"));
        // the lock time passes
        DB.update(DBRoute.workflow, "UPDATE t_wf_jobrecord SET flockexptime = ? WHERE fprocessinstanceid = ? AND fstate = 'created'",
                new Object[]{new java.util.Date(System.currentTimeMillis() - 1000), started[0]});
        HostScheduler.runTask("AcquireAsyncJobsDueTask", new HashMap<>());
        assertNotNull(ended(started[0]).getEndTime(), "the acquire task did not send the waiting job");
    }

    @Test
    void anAsynchronousAuditNodeMakesItsTaskInAContinuationJob() throws InterruptedException {
        long procInstId = startProcess(ASYNC_KEY);
        QFilter[] ofInstance = new QFilter[]{new QFilter("processinstanceid", "=", procInstId)};
        DynamicObjectCollection jobs = QueryServiceHelper.query("wf_job", "jobhandlertype,elementid", ofInstance);
        assertTrue(jobs.stream().anyMatch(j -> "async-continuation".equals(j.getString("jobhandlertype"))
                && "Audit".equals(j.getString("elementid"))), String.valueOf(jobs));
        assertTrue(waitFor(() -> QueryServiceHelper.exists("wf_task", ofInstance)), "the continuation job made no audit task");
    }

    @Test
    void aWithdrawnTransferGivesTheTaskBackToTheApproverInHistoryToo() {
        long taskId = start()[1];
        taskService.taskTransfer(taskId, SECOND, new LocaleString("请代为处理"), Boolean.FALSE, APPROVER, Boolean.FALSE);
        assertTrue(taskService.withdrawTansferTask(taskId, APPROVER).isEmpty());
        assertEquals(List.of(APPROVER), participants(taskId));
        // a history participant again, so the approver may circulate the task
        assertTrue(WfPermUtils.isTaskHiparticipant(List.of(taskId), APPROVER));
        assertFalse(WfPermUtils.isTaskHiparticipant(List.of(taskId), SECOND));
    }

    @Test
    void aCoordinatorRepliesAndTakesTheReplyBackOnce() {
        long taskId = start()[1];
        taskService.taskCoordinateRequest(taskId, Boolean.FALSE, List.of(SECOND), new LocaleString("请协办"), APPROVER, Boolean.FALSE);
        assertTrue(WfPermUtils.isTaskCoordinate(taskId, SECOND));
        taskService.taskCoordinateReply(taskId, new LocaleString("已阅"), new HashMap<>(), SECOND);
        assertFalse(CoordinateRecordUtil.isParticipant(taskId, String.valueOf(SECOND), "coordinate"));
        taskService.taskCoordinateWithdrawNewCmd(taskId, SECOND);
        assertTrue(CoordinateRecordUtil.isParticipant(taskId, String.valueOf(SECOND), "coordinate"));
        // the reply is taken back: nothing left to withdraw
        assertThrows(KDException.class, () -> taskService.taskCoordinateWithdrawNewCmd(taskId, SECOND));
    }

    @Test
    void aBatchCirculationCountsTheTasksCirculatedAndTheOneNotFound() {
        BatchOperateResult result = taskService.taskCirculateForBatch(List.of(start()[1], start()[1], 424242L),
                List.of(SECOND), APPROVER, new LocaleString("请阅"));
        assertEquals(2, result.getSucessCount());
        assertEquals(1, result.getFailedCount());
    }

    @Test
    void aSignerAddedBeforeTheApproverHandlesTheTaskFirst() throws InterruptedException {
        long[] started = start();
        AddSignInfo sign = new AddSignInfo();
        sign.setAddSignType("addsignbefore");
        sign.setUserIds(new ArrayList<>(List.of(SECOND)));
        sign.setOwnerId(APPROVER);
        sign.setAllowAddSign(Boolean.FALSE);
        sign.setAddSingMsg(Map.of(RequestContext.get().getLang().toString(), "请先审"));
        assertEquals("addsignsucces", taskService.addSign(started[1], sign));
        assertTrue(waitFor(() -> taskOf(started[0], SECOND) != 0L), "no task for the signer");
        String result = taskService.completeWithCheck(taskOf(started[0], SECOND), SECOND, agree());
        assertTrue(JSON.parseObject(result).getBooleanValue("success"), result);
        // then the task is back with the approver at the node signed before
        assertTrue(waitFor(() -> taskOf(started[0], APPROVER) != 0L), "the approver got no task after the signer");
        assertEquals("Audit", QueryServiceHelper.query("wf_task", "taskdefinitionkey",
                new QFilter[]{new QFilter("id", "=", taskOf(started[0], APPROVER))}).get(0).getString("taskdefinitionkey"));
    }

    @Test
    void aJointAuditorJoinsTheBillsNodeAndLeavesItAndAnUnknownNodeIsRefused() {
        long[] started = start();
        String bill = QueryServiceHelper.queryOne("wf_task", "businesskey", new QFilter[]{new QFilter("id", "=", started[1])}).getString("businesskey");
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        workflow.addJointAuditParticipants(bill, "Audit", List.of(SECOND), new HashMap<>());
        assertTrue(participants(started[1]).contains(SECOND));
        workflow.removeJointAuditParticipants(bill, "Audit", List.of(SECOND));
        assertEquals(List.of(APPROVER), participants(started[1]));
        assertThrows(KDException.class, () -> workflow.addJointAuditParticipants(bill, "NoSuchNode", List.of(SECOND), new HashMap<>()));
    }

    @Test
    void aThirdPartyCommentIsUpdatedByItsIdAndAnUnknownIdChangesNothing() {
        long[] started = start();
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        ThirdCommentInfo comment = workflow.createNewTrdComment();
        comment.setProcessInstanceId(started[0]);
        comment.setUserId(SECOND);
        comment.setAuditMesssage("三方意见");
        workflow.addTrdComment(comment);
        QFilter[] ofProcess = {new QFilter("processinstanceid", "=", started[0])};
        comment.setId(QueryServiceHelper.queryOne("wf_trdhicomment", "id", ofProcess).getLong("id"));
        comment.setAuditMesssage("三方意见改");
        workflow.updateTrdComment(comment);
        comment.setId(424242L);
        comment.setAuditMesssage("不存在");
        workflow.updateTrdComment(comment);
        DynamicObjectCollection rows = QueryServiceHelper.query("wf_trdhicomment", "message", ofProcess);
        assertEquals(List.of("三方意见改"), rows.stream().map(r -> String.valueOf(r.get("message"))).collect(Collectors.toList()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aDelegationPutsTheTrusteeOnTheAssignorsTaskAndAMutualOneOrAnUnknownTrusteeIsRefused() throws InterruptedException {
        long procInstId = startProcess(KEY2);
        ManagementService management = engine.getManagementService();
        Map<String, Object> saved = management.saveAndEnableDelegateSettings(List.of(delegation(APPROVER, SECOND)));
        Long id = (Long) ((List<Map<String, Object>>) saved.get("details")).get(0).get("id");
        try {
            assertEquals(0, saved.get("failedCount"), String.valueOf(saved));
            assertEquals(2, management.saveAndEnableDelegateSettings(List.of(delegation(SECOND, APPROVER),
                    delegation(APPROVER, 424242L))).get("failedCount"));
            // the first node never delegates: the second user agrees there, the assignor's task comes next
            String result = taskService.completeWithCheck(taskOf(procInstId, SECOND), SECOND, agree());
            assertTrue(JSON.parseObject(result).getBooleanValue("success"), result);
            assertTrue(waitFor(() -> taskOf(procInstId, APPROVER) != 0L), "no task for the assignor");
            DynamicObjectCollection links = QueryServiceHelper.query("wf_participant", "userid,ownerid,delegateid",
                    new QFilter[]{new QFilter("taskid", "=", taskOf(procInstId, APPROVER)), new QFilter("userid", "=", SECOND)});
            assertEquals(1, links.size(), String.valueOf(links));
            assertEquals(APPROVER, links.get(0).getLong("ownerid"));
            assertEquals(id, links.get(0).getLong("delegateid"));
        } finally {
            management.deleteDelegateSettings(List.of(id));
        }
    }

    private static DelegateSettingInfo delegation(long assignorId, long trusteeId) {
        DelegateSettingInfo info = new DelegateSettingInfo();
        info.setAssignorId(assignorId);
        info.setTrusteeId(trusteeId);
        info.setStartTime(new Date(System.currentTimeMillis() - 86400000L));
        info.setEndTime(new Date(System.currentTimeMillis() + 86400000L));
        return info;
    }

    @Test
    void aRejectAtTheSecondNodeGoesBackToTheNodeChosen() throws InterruptedException {
        long[] started = start(KEY3);
        taskService.completeWithCheck(started[1], APPROVER, agree());
        assertTrue(waitFor(() -> taskAt(started[0], "Check") != 0L));
        Map<String, Object> decision = new HashMap<>();
        decision.put("auditNumber", "Reject");
        decision.put("auditType", "reject");
        decision.put("dynType", "dynReject");
        decision.put("nextNodeId", "Audit");
        String result = taskService.completeWithCheck(taskAt(started[0], "Check"), SECOND, decision);
        assertTrue(JSON.parseObject(result).getBooleanValue("success"), result);
        // the normal way on from Check is the end; the reject takes it back to Audit instead
        assertTrue(waitFor(() -> taskAt(started[0], "Audit") != 0L), "the reject did not go back to Audit");
        assertNull(engine.getHistoryService().getHistoricProcessInstance(started[0]).getEndTime());
    }

    @Test
    void aProcessIsSuspendedResumedJumpedBackAndAbortedInsteadOfGoingOn() throws InterruptedException {
        long[] started = start(KEY3);
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        workflow.suspendProcessInstanceByProcessInstanceId(started[0]);
        // suspended, the approver cannot agree; resumed, they can
        assertThrows(KDException.class, () -> taskService.completeWithCheck(started[1], APPROVER, agree()));
        workflow.revokeSuspendProcessInstancesByIds(started[0]);
        taskService.completeWithCheck(started[1], APPROVER, agree());
        assertTrue(waitFor(() -> taskAt(started[0], "Check") != 0L));
        workflow.jumpToNode(started[0], "Audit", "Check");
        assertTrue(waitFor(() -> taskAt(started[0], "Audit") != 0L), "the jump did not go back to Audit");
        assertEquals(0L, taskAt(started[0], "Check"));
        engine.getManagementService().abandonProcessInstance(started[0], new LocaleString("作废"));
        HistoricProcessInstanceEntity aborted = ended(started[0]);
        assertEquals("Audit", aborted.getEndActivityId(), "the aborted process did not end where it stood");
        assertEquals("40", aborted.getEndType(), "a forced abort ends as such");
        assertEquals(0L, taskAt(started[0], "Audit") + taskAt(started[0], "Check"));
    }

    @Test
    void theApprovalRecordsAndTheFlowChartShowTheHandledNodeAndTheCurrentOne() throws InterruptedException {
        long[] started = start(KEY3);
        taskService.completeWithCheck(started[1], APPROVER, agree());
        assertTrue(waitFor(() -> taskAt(started[0], "Check") != 0L));
        HistoricProcessInstanceEntity instance = engine.getHistoryService().getHistoricProcessInstance(started[0]);
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        String records = JSON.toJSONString(workflow.getApprovalRecords(BILL, instance.getBusinessKey(), true));
        assertTrue(records.contains("\"activityName\":\"审批 \"") && records.contains("\"assignee\":\"审批人\""), records);
        assertFalse(records.contains("{name}"), records);
        // the flow chart: the handled node traversed, the bill waiting at the check
        Map<String, Object> chart = workflow.getRepositoryService().getFlowchartInitDataByProcInstId(instance);
        assertEquals("Check", chart.get("currentCellId"));
        String xml = String.valueOf(chart.get("graph_xml"));
        assertTrue(xml.matches("(?s).*<mxCell id=\"Audit\"[^>]*state=traversed;.*")
                && xml.matches("(?s).*<mxCell id=\"Check\"[^>]*state=current;.*"), xml);
    }

    @Test
    void theApproverWithdrawsTheBillAfterAgreeing() throws InterruptedException {
        long[] started = start(KEY3);
        taskService.completeWithCheck(started[1], APPROVER, agree());
        assertTrue(waitFor(() -> taskAt(started[0], "Check") != 0L));
        String businessKey = engine.getHistoryService().getHistoricProcessInstance(started[0]).getBusinessKey();
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        workflow.withdrawTaskByBusinessKeyAndUserId(businessKey, APPROVER);
        // the agreed task is back with the approver, the next one is gone
        assertEquals(started[1], taskAt(started[0], "Audit"));
        assertTrue(participants(started[1]).contains(APPROVER));
        assertEquals(0L, taskAt(started[0], "Check"));
    }

    @Test
    void aWorkTransferMovesTheTasksAndSaysSo() {
        long[] started = start();
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        Map<String, String> result = workflow.batchWorkTransferTasks(Arrays.asList(started[1]), APPROVER,
                Arrays.asList(SECOND), null);
        assertTrue(String.valueOf(result.get("title")).contains("成功数：1，失败数：0"), String.valueOf(result));
        assertEquals(List.of(SECOND), participants(started[1]));
    }

    @Test
    void aUsersTaskCountsFollowTheTasksTheyGetAndHandle() throws InterruptedException {
        save("bos_user", "id", NEWCOMER, "number", "u7104", "name", new LocaleString("新人"), "enable", Boolean.TRUE);
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        String user = String.valueOf(NEWCOMER);
        long[] started = start(KEY5);
        assertEquals(1L, workflow.getTaskCountByType(user, "toHandle"));
        // the kept counts of the process assistant, once the count updates are dealt with in the background
        BooleanSupplier dealt = () -> QueryServiceHelper.query("wf_concurrentdata", "id", null).isEmpty();
        assertTrue(waitFor(dealt));
        assertEquals(1, workflow.getTaskCounts(user).get("todoCount"));
        taskService.completeWithCheck(started[1], NEWCOMER, agree());
        ended(started[0]);
        assertEquals(0L, workflow.getTaskCountByType(user, "toHandle"));
        assertEquals(1L, workflow.getTaskCountByType(user, "handled"));
        assertTrue(waitFor(dealt));
        assertEquals(Map.of("todoCount", 0, "doneCount", 1), Map.of("todoCount", workflow.getTaskCounts(user).get("todoCount"),
                "doneCount", workflow.getTaskCounts(user).get("doneCount")));
    }

    @Test
    void theStarterFindsTheEndedApplicationInTheProcessAssistantByItsSubject() throws InterruptedException {
        long[] started = start();
        taskService.completeWithCheck(started[1], APPROVER, agree());
        HistoricProcessInstanceEntity history = ended(started[0]);
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        List<Map<String, Object>> applied = workflow.getApplyedProcessAssistantDatas(1L, 0, 10, history.getBillNo(), "",
                new HashMap<>());
        assertTrue(applied.stream().anyMatch(a -> String.valueOf(started[0]).equals(String.valueOf(a.get("procinstid")))),
                String.valueOf(applied));
    }

    @Test
    void aProcessWhoseNextNodeHasItsApproverNeedsNoMandatoryNode() {
        long[] started = start(KEY3);
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        assertEquals(List.of(), workflow.getNextMandatoryNodes(started[0]));
    }

    @Test
    void theActivityInstancesAskedForComeGroupedByNode() {
        List<String> ids = new ArrayList<>();
        for (long procInstId : new long[]{start()[0], start()[0]}) {
            ids.add(QueryServiceHelper.query("wf_hiactinst", "id", new QFilter[]{new QFilter("processinstanceid", "=", procInstId),
                    new QFilter("activityid", "=", "Audit")}).get(0).getString("id"));
        }
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        Map<String, List<Map<String, Object>>> info = workflow.getActInstInfo("wf_hiactinst", ids, false);
        assertEquals(Map.of("Audit", 2), Map.of("Audit", info.get("Audit").size()), String.valueOf(info));
    }

    @Test
    void theBillsProcessStatusNamesTheProcessAndTheApprover() {
        long[] started = start();
        HistoricProcessInstanceEntity history = engine.getHistoryService().getHistoricProcessInstance(started[0]);
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        BizProcessStatus status = workflow.getBizProcessStatus(new String[]{history.getBusinessKey()})
                .get(history.getBusinessKey()).get(0);
        assertEquals(history.getName().getLocaleValue(), status.getProcessName());
        assertEquals("审批人", status.getParticipantName());
    }

    @Test
    void aNodesPropertiesAreSetInItsDefinitionsModel() {
        deploy();
        Long procDefId = QueryServiceHelper.query("wf_processdefinition", "id", new QFilter[]{new QFilter("key", "=", KEY3)})
                .get(0).getLong("id");
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        workflow.updateBpmnModelPropertys(procDefId, "AuditTask", Map.of("Check", Map.<String, Object>of("name", "再复核")));
        assertEquals("再复核", engine.getRepositoryService().getBpmnModel(procDefId, (Long) null).getFlowElement("Check").getName());
    }

    @Test
    void aLeaversApplicationIsHandedToTheReceiver() {
        deploy();
        long leaver = 7103L;
        save("bos_user", "id", leaver, "number", "u7103", "name", new LocaleString("离职人"), "enable", Boolean.TRUE);
        RequestContext.get().setUserId(String.valueOf(leaver));
        long procInstId;
        try {
            procInstId = startProcess(KEY);
        } finally {
            RequestContext.get().setUserId("1");
        }
        save("bos_user", "id", leaver, "number", "u7103", "name", new LocaleString("离职人"), "enable", Boolean.FALSE);
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        Map<String, String> result = workflow.batchTransferWorkflowExecutions(List.of(procInstId), leaver, SECOND);
        assertTrue(result.get("title").contains("成功1条"), String.valueOf(result));
        assertEquals(SECOND, QueryServiceHelper.query("wf_execution", "creatorid",
                new QFilter[]{new QFilter("id", "=", procInstId)}).get(0).getLong("creatorid"));
    }

    @Test
    void aNewBillIsAddressedToTheProcessItsOperationStarts() {
        deploy();
        DynamicObject bill = save(BILL, "billno", "TOP-" + (++bills), "billstatus", "A", "creator", 1L);
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        assertEquals(KEY4, workflow.getAddressingResult(bill, "submit").getNumber());
        assertEquals(KEY4, workflow.getProcessInfo(bill, "submit").getNumber());
        assertNull(workflow.getAddressingResult(bill, "audit"));
    }
}
