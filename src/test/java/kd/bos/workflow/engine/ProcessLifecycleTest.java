package kd.bos.workflow.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.HostTestSupport;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.deploy.PreSetProcExportModel;
import kd.bos.workflow.bpmn.model.deploy.ProcTemplateExportModel;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.repository.Deployment;
import kd.bos.workflow.engine.repository.DeploymentBuilder;
import kd.bos.workflow.engine.runtime.ProcessInstance;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.WorkflowServiceImpl;

/**
 * The engine's main job end to end: a model saved through the repository service, deployed
 * without publishing (publishing stays behind the licence check, which the host refuses), a
 * process started on a bill, its audit task completed with an approval decision, and the end of
 * the process in the history. Then the other ways the platform starts a process (by the bill's
 * operation, by process number, by key and version, by business event), a call activity and the
 * pre-computing of a bill not yet submitted, on models of the designer's usual shape.
 */
public class ProcessLifecycleTest extends HostTestSupport {

    private static final String BILL = "tst_expense";
    private static final String KEY = "proc_tst_expense";
    private static final long USER_ID = 7001L;

    private static final String START_BILL = "tst_startby";
    private static final String START_KEY = "proc_tst_startby";
    private static final String CALL_BILL = "tst_callact";
    private static boolean startModelsDeployed;

    private static final String BILL_META = billMeta(BILL);

    private static String billMeta(String bill) {
        return "{\"" + bill + "\": {\"kind\": \"bill\", \"table\": \"t_" + bill + "\","
            + " \"billno\": \"billno\", \"properties\": {"
            + " \"id\": {\"column\": \"fid\", \"type\": \"long\"},"
            + " \"billno\": {\"column\": \"fbillno\", \"type\": \"string\"},"
            + " \"billstatus\": {\"column\": \"fbillstatus\", \"type\": \"string\"},"
            + " \"creator\": {\"column\": \"fcreatorid\", \"type\": \"ref\", \"entity\": \"bos_user\"} } } }";
    }

    /** The designer JSON: start -> audit task (one person, agree/reject) -> end. */
    private static String designerJson() {
        return "{\"resourceId\": \"node_1\", \"stencil\": {\"id\": \"BPMNDiagram\"},"
                + " \"properties\": {\"process_id\": \"" + KEY + "\", \"processType\": \"AuditFlow\", \"bosVersion\": \"5.1.0\","
                + "   \"entraBill\": \"" + BILL + "\", \"entraBillId\": \"" + BILL + "\", \"triggerMode\": \"submit\"},"
                + " \"childShapes\": ["
                + "  {\"resourceId\": \"Start\", \"stencil\": {\"id\": \"StartSignalEvent\"}, \"properties\": {},"
                + "   \"outgoing\": [{\"resourceId\": \"Flow1\"}]},"
                + "  {\"resourceId\": \"Flow1\", \"stencil\": {\"id\": \"SequenceFlow\"}, \"properties\": {},"
                + "   \"outgoing\": [{\"resourceId\": \"Audit\"}], \"target\": {\"resourceId\": \"Audit\"}},"
                + "  {\"resourceId\": \"Audit\", \"stencil\": {\"id\": \"AuditTask\"}, \"properties\": {"
                + "     \"name\": \"审批\", \"entityNumber\": \"" + BILL + "\", \"billSetting\": {\"formKey\": \"" + BILL + "\"},"
                + "     \"participant\": {\"participant\": [{\"type\": \"person\", \"value\": \"" + USER_ID + "\"}]},"
                + "     \"decisionOptions\": ["
                + "       {\"id\": \"Consent\", \"number\": \"Consent\", \"name\": \"同意\", \"auditType\": \"approve\", \"defaultDecision\": true},"
                + "       {\"id\": \"Reject\", \"number\": \"Reject\", \"name\": \"驳回\", \"auditType\": \"reject\"}]},"
                + "   \"outgoing\": [{\"resourceId\": \"Flow2\"}]},"
                + "  {\"resourceId\": \"Flow2\", \"stencil\": {\"id\": \"SequenceFlow\"}, \"properties\": {},"
                + "   \"outgoing\": [{\"resourceId\": \"End\"}], \"target\": {\"resourceId\": \"End\"}},"
                + "  {\"resourceId\": \"End\", \"stencil\": {\"id\": \"EndNoneEvent\"}, \"properties\": {}, \"outgoing\": []}"
                + " ]}";
    }

    @Test
    void aTemplateItsFileImportsAsANewTemplateInItsCategory() {
        RepositoryService repository = ProcessEngines.getDefaultProcessEngine().getRepositoryService();
        save("bos_entityobject", "id", BILL, "number", BILL, "name", new LocaleString("报销单"), "dentityid", BILL);
        Long categoryId = (Long) save("wf_proctemplatecategory", "number", "tsttpl", "name", new LocaleString("模板类"),
                "parentid", 0L).getPkValue();
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("wf_proctemplate");
        for (Object[] v : new Object[][]{{"number", "tpl_a"}, {"name", new LocaleString("模板")}, {"entity", BILL},
                {"processtype", "AuditFlow"}, {"category", categoryId}, {"org", 1L}, {"level", "1"}}) {
            template.set((String) v[0], v[1]);
        }
        String file = repository.getProcTemplateExportFile(repository.saveProcTemplate(template)).getFileContent();
        DcxmlSerializer serializer = new DcxmlSerializer(PreSetProcExportModel.getDCBinder());
        serializer.setColloctionIgnorePKValue(true);
        repository.importProcTemplate((ProcTemplateExportModel) serializer.deserializeFromString(file.replace("tpl_a", "tpl_b"), null),
                false, Boolean.FALSE);
        DynamicObjectCollection imported = QueryServiceHelper.query("wf_proctemplate", "category,resourceid",
                new QFilter[]{new QFilter("number", "=", "tpl_b")});
        assertEquals(1, imported.size());
        assertEquals(categoryId, imported.get(0).getLong("category"));
        assertTrue(repository.getResourceById(imported.get(0).getLong("resourceid")).getData().contains("tpl_b"));
    }

    @Test
    void aSavedModelDeployedWithoutPublishingRunsABillThroughItsAuditTaskToTheEnd() throws InterruptedException {
        ProcessEngine engine = ProcessEngines.getDefaultProcessEngine();
        RepositoryService repository = engine.getRepositoryService();
        RuntimeService runtime = engine.getRuntimeService();
        TaskService taskService = engine.getTaskService();

        // the host's data: the bill entity, the approver and a bill
        EntityMetadataCache.defineEntities(BILL_META);
        save("bos_user", "id", USER_ID, "number", "u7001", "name", new LocaleString("审批人"), "username", "approver",
                "enable", Boolean.TRUE);
        DynamicObject bill = save(BILL, "billno", "EXP-0001", "billstatus", "B", "creator", 1L);
        String businessKey = String.valueOf(bill.getPkValue());

        // 1. save the model with its designer JSON through the repository service, in a category under the
        // preset root category
        Long categoryId = (Long) save("wf_processcagetory", "number", "tstcat", "name", new LocaleString("报销类"),
                "parentid", 10000L, "leaf", Boolean.TRUE, "processtype", "AuditFlow").getPkValue();
        ModelEntity model = new ModelEntityImpl();
        model.setKey(KEY);
        model.setName(new LocaleString("报销审批"));
        model.setType("AuditFlow");
        model.setEntraBill(BILL);
        model.setEntraBillId(BILL);
        model.setCategory(categoryId);
        Map<String, Object> resources = new HashMap<>();
        resources.put("graph_json", designerJson());
        repository.saveModel(model, resources);
        Long modelId = model.getId();
        assertNotNull(modelId);
        ModelEntity saved = (ModelEntity) repository.getModel(modelId);
        assertEquals(KEY, saved.getKey());
        ResourceEntity graph = repository.getResourceById(saved.getBPMNXMLID());
        assertNotNull(graph);
        assertTrue(graph.getData().contains("\"AuditTask\""));

        // the model's file, as exported, imports as a new model with the same designer JSON (under the preset
        // root category when it names none)
        Map<String, Object> imported = repository.importProcessFileContent(
                repository.getDeployModel(modelId).getFileContent(), "AuditFlow", true);
        ModelEntity copy = (ModelEntity) repository.getModel((Long) imported.get("modelId"));
        assertTrue(!modelId.equals(copy.getId()) && KEY.equals(copy.getKey()));
        assertTrue(repository.getResourceById(copy.getBPMNXMLID()).getData().contains("\"AuditTask\""));

        // 2. publishing goes through the licence check, which the host refuses
        Exception refused = assertThrows(Exception.class, () -> repository.publish(new Long[]{modelId}));
        assertTrue(refused.getMessage().contains(WFLicenseUtil.getVersionTooLowNotice()), refused.getMessage());
        refused = assertThrows(Exception.class, () -> repository.publishProcess(modelId, new HashMap<>()));
        assertTrue(refused.getMessage().contains(WFLicenseUtil.getVersionTooLowNotice()), refused.getMessage());
        assertEquals(0, QueryServiceHelper.query("wf_processdefinition", "id",
                new QFilter[]{new QFilter("key", "=", KEY)}).size());

        // 3. deploy without publishing: a deployment built from the model's resource
        DeploymentBuilder builder = repository.createDeployment();
        builder.addString(KEY + ".bpmn20.json", modelId, graph);
        builder.activateProcessDefinitions();
        builder.name("e2e");
        Deployment deployment = builder.deploy();
        assertNotNull(deployment.getId());
        DynamicObjectCollection defs = QueryServiceHelper.query("wf_processdefinition", "id,key,enable",
                new QFilter[]{new QFilter("deploymentid", "=", deployment.getId())});
        assertEquals(1, defs.size());
        assertEquals(KEY, defs.get(0).getString("key"));
        Long procDefId = defs.get(0).getLong("id");
        Process process = repository.getBpmnModel(procDefId, (Long) null).getMainProcess();
        FlowElement audit = process.getFlowElement("Audit");
        assertTrue(audit instanceof AuditTask);
        assertEquals(String.valueOf(USER_ID),
                ((AuditTask) audit).getParticipant().getParticipant().get(0).getValue());
        // the definition's nodes by its id and by its scheme's number, its schemes, the schemes of the enabled
        // definitions of its category and the category tree, as the OpenAPI routes give them
        WorkflowService workflowService = registered("service.WorkflowService");
        assertTrue(workflowService.getProcElementsByProcDefId(procDefId).stream().anyMatch(e -> "Audit".equals(e.getId())));
        assertTrue(workflowService.getProcElementsBySchemeNumber(KEY).stream().anyMatch(e -> "End".equals(e.getId())));
        assertEquals(1, workflowService.getProcSchemesByProcDefId(procDefId).size());
        assertEquals(KEY, workflowService.getWorkflowResourceIdsByCategoryId(categoryId).get(0).get("number"));
        assertEquals(10000L, JSON.parseObject(JSON.toJSONString(workflowService.getProcessCategoryData())).getLongValue("categoryId"));

        // 4. start a process instance on the bill
        Map<String, Object> variables = new HashMap<>();
        ProcessInstance instance = runtime.startProcessInstanceByKey(KEY, businessKey, variables);
        assertNotNull(instance);
        Long procInstId = instance.getId();

        // 5. the engine made an audit task for the approver
        DynamicObjectCollection tasks = QueryServiceHelper.query("wf_task", "id,taskdefinitionkey,businesskey,entitynumber,billno",
                new QFilter[]{new QFilter("processinstanceid", "=", procInstId)});
        assertEquals(1, tasks.size());
        assertEquals("Audit", tasks.get(0).getString("taskdefinitionkey"));
        assertEquals(businessKey, tasks.get(0).getString("businesskey"));
        assertEquals(BILL, tasks.get(0).getString("entitynumber"));
        assertEquals("EXP-0001", tasks.get(0).getString("billno"));
        Long taskId = tasks.get(0).getLong("id");
        DynamicObjectCollection participants = QueryServiceHelper.query("wf_participant", "userid",
                new QFilter[]{new QFilter("taskid", "=", taskId)});
        assertTrue(participants.stream().anyMatch(p -> p.getLong("userid") == USER_ID));
        // the bill's live instance is found by its key (a main process: no super instance, stored as 0)
        assertEquals(procInstId, workflowService.getProcessInstanceIdByBusinessKeyAndEntityNumber(businessKey, BILL));
        assertTrue(workflowService.getRuntimeService().inProcess(businessKey));

        // 6. the approver agrees
        Map<String, Object> decision = new HashMap<>();
        decision.put("auditNumber", "Consent");
        decision.put("auditMessage", "同意");
        String result = taskService.completeWithCheck(taskId, USER_ID, decision);
        assertTrue(JSON.parseObject(result).getBooleanValue("success"), result);
        // the task's completion runs as a compensation job on the host scheduler
        QFilter[] ofInstance = new QFilter[]{new QFilter("processinstanceid", "=", procInstId)};
        for (int i = 0; i < 100 && QueryServiceHelper.exists("wf_task", ofInstance); i++) {
            Thread.sleep(100);
        }
        assertFalse(QueryServiceHelper.exists("wf_task", ofInstance));
        // the approval comment and the ended task in the history
        DynamicObjectCollection comments = QueryServiceHelper.query("wf_hicomment", "userid,decisiontype,resultnumber",
                new QFilter[]{new QFilter("taskid", "=", taskId)});
        assertEquals(1, comments.size());
        assertEquals(USER_ID, comments.get(0).getLong("userid"));
        assertEquals("approve", comments.get(0).getString("decisiontype"));
        assertEquals("Consent", comments.get(0).getString("resultnumber"));
        DynamicObjectCollection historicTasks = QueryServiceHelper.query("wf_hitaskinst", "assigneeid,endtime",
                new QFilter[]{new QFilter("id", "=", taskId)});
        assertEquals(1, historicTasks.size());
        assertEquals(USER_ID, historicTasks.get(0).getLong("assigneeid"));
        assertNotNull(historicTasks.get(0).getDate("endtime"));

        // 7. the history shows the process ended (the flow goes on to the end in an async job)
        HistoryService historyService = engine.getHistoryService();
        HistoricProcessInstanceEntity history = historyService.getHistoricProcessInstance(procInstId);
        for (int i = 0; i < 100 && (history == null || history.getEndTime() == null); i++) {
            Thread.sleep(100);
            history = historyService.getHistoricProcessInstance(procInstId);
        }
        assertNotNull(history);
        assertEquals(businessKey, history.getBusinessKey());
        assertEquals("EXP-0001", history.getBillNo());
        assertNotNull(history.getEndTime());
        assertEquals("End", history.getEndActivityId());
        assertFalse(QueryServiceHelper.exists("wf_execution", ofInstance));
        assertFalse(workflowService.getRuntimeService().inProcess(businessKey));
    }

    /** The designer JSON of a model on a bill: the given nodes, each with its flow to the next, then the end. */
    private static String graph(String key, String bill, String nodes) {
        return "{\"resourceId\": \"node_1\", \"stencil\": {\"id\": \"BPMNDiagram\"},"
                + " \"properties\": {\"process_id\": \"" + key + "\", \"processType\": \"AuditFlow\", \"bosVersion\": \"5.1.0\","
                + "   \"entraBill\": \"" + bill + "\", \"entraBillId\": \"" + bill + "\", \"triggerMode\": \"submit\"},"
                + " \"childShapes\": [" + nodes
                + "  {\"resourceId\": \"End\", \"stencil\": {\"id\": \"EndNoneEvent\"}, \"properties\": {}, \"outgoing\": []} ]}";
    }

    private static String node(String id, String stencil, String properties, String next) {
        return "{\"resourceId\": \"" + id + "\", \"stencil\": {\"id\": \"" + stencil + "\"}, \"properties\": {" + properties + "},"
                + " \"outgoing\": [{\"resourceId\": \"" + id + "To\"}]},"
                + " {\"resourceId\": \"" + id + "To\", \"stencil\": {\"id\": \"SequenceFlow\"}, \"properties\": {},"
                + " \"outgoing\": [{\"resourceId\": \"" + next + "\"}], \"target\": {\"resourceId\": \"" + next + "\"}},";
    }

    private static String audit(String bill) {
        return node("Audit", "AuditTask", "\"name\": \"审批\", \"entityNumber\": \"" + bill + "\","
                + " \"participant\": {\"participant\": [{\"type\": \"person\", \"value\": \"" + USER_ID + "\"}]},"
                + " \"decisionOptions\": [{\"id\": \"Consent\", \"number\": \"Consent\", \"name\": \"同意\","
                + " \"auditType\": \"approve\", \"defaultDecision\": true}]", "End");
    }

    /**
     * Deployed once: start -> submit (its decision number "submit" is the bill's operation) -> audit -> end;
     * and on a second bill a called process (start -> audit -> end) and its caller (start -> call activity -> end).
     */
    private static synchronized void deployStartModels() {
        if (startModelsDeployed) {
            return;
        }
        EntityMetadataCache.defineEntities(billMeta(START_BILL));
        EntityMetadataCache.defineEntities(billMeta(CALL_BILL));
        save("bos_user", "id", USER_ID, "number", "u7001", "name", new LocaleString("审批人"), "username", "approver",
                "enable", Boolean.TRUE);
        String start = node("Start", "StartSignalEvent", "", "Submit");
        deployModel(START_KEY, START_BILL, graph(START_KEY, START_BILL, start + node("Submit", "UserTask", "\"name\": \"提交\","
                + " \"decisionOptions\": [{\"id\": \"submit\", \"number\": \"submit\", \"name\": \"提交\","
                + " \"auditType\": \"approve\", \"defaultDecision\": true}]", "Audit") + audit(START_BILL)));
        deployModel("proc_tst_called", CALL_BILL, graph("proc_tst_called", CALL_BILL, node("Start", "StartSignalEvent", "", "Audit")
                + audit(CALL_BILL)));
        deployModel("proc_tst_caller", CALL_BILL, graph("proc_tst_caller", CALL_BILL, node("Start", "StartSignalEvent", "", "Call")
                + node("Call", "CallActivity", "\"name\": \"调用\", \"entityNumber\": \"" + CALL_BILL + "\","
                + " \"calledWay\": \"bindByProdefId\", \"callProcessNumber\": \"proc_tst_called\", \"calledType\": \"auditFlow\"",
                "End")));
        startModelsDeployed = true;
    }

    private static String newBill(String entity, String billNo) {
        deployStartModels();
        return String.valueOf(save(entity, "billno", billNo, "billstatus", "B", "creator", 1L).getPkValue());
    }

    /** A bill's task at the node, waiting up to 10 s for the engine's jobs to make it. */
    private static DynamicObject task(String businessKey, String node) throws InterruptedException {
        QFilter[] filters = {new QFilter("businesskey", "=", businessKey), new QFilter("taskdefinitionkey", "=", node)};
        for (int i = 0; i < 100 && !QueryServiceHelper.exists("wf_task", filters); i++) {
            Thread.sleep(100);
        }
        return QueryServiceHelper.queryOne("wf_task", "id,processinstanceid", filters);
    }

    private static boolean started(String businessKey) {
        return QueryServiceHelper.exists("wf_execution", new QFilter[]{new QFilter("businesskey", "=", businessKey)});
    }

    @Test
    void aBillsOperationStartsTheProcessItsSubmitNodeNames() throws InterruptedException {
        WorkflowServiceImpl service = registered("service.WorkflowService");
        String bill = newBill(START_BILL, "OP-1");
        service.tryTriggerProcess(bill, "submit", START_BILL, new HashMap<>());
        assertNotNull(task(bill, "Audit"));
        // an operation no process starts on makes no job; a bill that is not there is refused
        String other = newBill(START_BILL, "OP-2");
        service.tryTriggerProcess(other, "audit", START_BILL, new HashMap<>());
        assertFalse(QueryServiceHelper.exists("wf_job", new QFilter[]{new QFilter("businesskey", "=", other)}));
        assertThrows(KDBizException.class, () -> service.tryTriggerProcess("424242", "submit", START_BILL, new HashMap<>()));
    }

    @Test
    void aProcessNumberStartsItsEnabledDefinitionOnTheBill() throws InterruptedException {
        WorkflowServiceImpl service = registered("service.WorkflowService");
        String bill = newBill(START_BILL, "NO-1");
        service.tryTriggerProcessByProcNumber(bill, START_KEY, START_BILL, new HashMap<>());
        assertNotNull(task(bill, "Audit"));
        String other = newBill(START_BILL, "NO-2");
        assertThrows(KDBizException.class, () -> service.tryTriggerProcessByProcNumber(other, "proc_no_such", START_BILL, new HashMap<>()));
    }

    @Test
    void aKeyAndVersionSignalStartsThatDeployedVersion() throws InterruptedException {
        WorkflowServiceImpl service = registered("service.WorkflowService");
        String other = newBill(START_BILL, "KV-2");
        String version = QueryServiceHelper.queryOne("wf_processdefinition", "version",
                new QFilter[]{new QFilter("key", "=", START_KEY)}).getString("version");
        service.startProcessInstanceByKeyAndVersion(other, START_KEY, version + "9", new HashMap<>());
        String bill = newBill(START_BILL, "KV-1");
        service.startProcessInstanceByKeyAndVersion(bill, START_KEY, version, new HashMap<>());
        assertNotNull(task(bill, "Audit"));
        assertFalse(started(other));
    }

    @Test
    void aBusinessEventStartsTheProcessOfItsOperationOnEachBill() throws InterruptedException {
        WorkflowServiceImpl service = registered("service.WorkflowService");
        String first = newBill(START_BILL, "EV-1");
        String second = newBill(START_BILL, "EV-2");
        service.tryTriggerProcessByEvent(START_BILL, new String[]{first, second}, "submit", new HashMap<>());
        assertNotNull(task(first, "Audit"));
        assertNotNull(task(second, "Audit"));
    }

    @Test
    void aCallActivityStartsTheCalledProcessAndGoesOnWhenItEnds() throws InterruptedException {
        ProcessEngine engine = ProcessEngines.getDefaultProcessEngine();
        String bill = newBill(CALL_BILL, "CA-1");
        Long mainId = engine.getRuntimeService().startProcessInstanceByKey("proc_tst_caller", bill, new HashMap<>()).getId();
        DynamicObject task = task(bill, "Audit");
        assertNotNull(task);
        long callExecution = QueryServiceHelper.queryOne("wf_execution", "superexecutionid",
                new QFilter[]{new QFilter("id", "=", task.getLong("processinstanceid"))}).getLong("superexecutionid");
        assertEquals(mainId, QueryServiceHelper.queryOne("wf_execution", "processinstanceid,activityid",
                new QFilter[]{new QFilter("id", "=", callExecution)}).getLong("processinstanceid"));
        WorkflowService service = registered("service.WorkflowService");
        assertFalse(service.isSubprocessFinished(bill, callExecution));
        Map<String, Object> decision = new HashMap<>();
        decision.put("auditNumber", "Consent");
        String result = engine.getTaskService().completeWithCheck(task.getLong("id"), USER_ID, decision);
        assertTrue(JSON.parseObject(result).getBooleanValue("success"), result);
        HistoricProcessInstanceEntity main = engine.getHistoryService().getHistoricProcessInstance(mainId);
        for (int i = 0; i < 100 && main.getEndTime() == null; i++) {
            Thread.sleep(100);
            main = engine.getHistoryService().getHistoricProcessInstance(mainId);
        }
        assertEquals("End", main.getEndActivityId());
        assertTrue(service.isSubprocessFinished(bill, callExecution));
    }

    @Test
    void aNewBillIsPreComputedAlongTheProcessItsOperationFinds() {
        WorkflowServiceImpl service = registered("service.WorkflowService");
        String bill = newBill(START_BILL, "PC-1");
        List<String> nodes = new ArrayList<>();
        for (Map<String, Object> item : service.getAddressAndPreCompute("submit", START_BILL, bill)) {
            nodes.add((String) item.get("nodeId"));
        }
        assertEquals(List.of("Start", "Submit", "Audit"), nodes.subList(0, 3));
        List<Map<String, Object>> next = service.getNextUserTaskNodeByModel(
                BusinessDataServiceHelper.loadSingle(bill, START_BILL), "submit", START_BILL);
        assertEquals("Audit", ((FlowElement) next.get(0).get("nextNode")).getId());
        assertEquals(USER_ID, ((DynamicObjectCollection) next.get(0).get("users")).get(0).getLong("id"));
        assertTrue(service.getAddressAndPreCompute("audit", START_BILL, bill).isEmpty());
    }
}
