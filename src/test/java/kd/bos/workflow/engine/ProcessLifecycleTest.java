package kd.bos.workflow.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.service.HostRegistry;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.HostTestSupport;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.deploy.PreSetProcExportModel;
import kd.bos.workflow.bpmn.model.deploy.ProcTemplateExportModel;
import kd.bos.workflow.engine.impexp.model.ImportFileInfo;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.repository.DeploymentBuilder;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ThreadLocalVariables;
import kd.bos.workflow.service.impl.WorkflowServiceImpl;
import kd.bos.workflow.validation.ValidationError;

/**
 * One test a job of the models and the start of processes, through the engine's services and the registered
 * WorkflowService, on models of the designer's usual shape:
 * models: saved with their designer JSON in a category;
 * validation: a model's faults reported on their nodes, its bill setting's too;
 * definitions and schemes: deployed without publishing (the licence check refuses publishing), read, compared, set;
 * process categories named after their apps; a definition being published disabling its bill's other enabled ones;
 * multi-language words: a model's words per language through the words plug-in;
 * import and export: models and templates out as files and back, new or over themselves (a template through the migration
 * import too); schemes with migration on; a model's migration file with what it refers to, its base data brought back;
 * process templates: a copy under its own number and name; processes saved as templates on the mapped bill;
 * starting processes: by key, by the bill's operation, by process number, by key and version, by business event, in the scheme the bill's condition picks;
 * no-code processes: started on their record and going by their no-code condition (counted by their code, listed apart), started by time on each record an app names;
 * cross-tenant and call activities: a call activity's sub-process, and one per dimension value; the caller going on by its
 * result; the sub-process ended with its caller withdrawn or jumped on;
 * a process's end: the bill's finished jobs moved to history when the root process ends, not a sub-process;
 * testing plans: an instance made a plan, run and cleared; an instance's identity links deleted;
 * pre-computing: a new bill addressed and pre-computed along the process its operation finds.
 */
public class ProcessLifecycleTest extends HostTestSupport {

    private static final String BILL = "tst_expense";
    private static final String KEY = "proc_tst_expense";
    private static final long USER_ID = 7001L;

    private static final String START_BILL = "tst_startby";
    private static final String START_KEY = "proc_tst_startby";
    private static final String CALL_BILL = "tst_callact";
    private static boolean startModelsDeployed;
    private static Long modelId;
    private static Long categoryId;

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

    /** The expense model, saved once through the repository service in a category under the preset root category. */
    private static synchronized Long savedModel() {
        if (modelId == null) {
            EntityMetadataCache.defineEntities(BILL_META);
            categoryId = (Long) save("wf_processcagetory", "number", "tstcat", "name", new LocaleString("报销类"),
                    "parentid", 10000L, "isleaf", Boolean.TRUE, "processtype", "AuditFlow").getPkValue();
            ModelEntity model = new ModelEntityImpl();
            model.setKey(KEY);
            model.setName(new LocaleString("报销审批"));
            model.setType("AuditFlow");
            model.setEntraBill(BILL);
            model.setEntraBillId(BILL);
            model.setCategory(categoryId);
            Map<String, Object> resources = new HashMap<>();
            resources.put("graph_json", designerJson());
            ProcessEngines.getDefaultProcessEngine().getRepositoryService().saveModel(model, resources);
            modelId = model.getId();
        }
        return modelId;
    }

    @Test
    void aModelIsSavedWithItsDesignerJsonInItsCategory() {
        RepositoryService repository = ProcessEngines.getDefaultProcessEngine().getRepositoryService();
        ModelEntity saved = (ModelEntity) repository.getModel(savedModel());
        assertEquals(KEY, saved.getKey());
        assertTrue(repository.getResourceById(saved.getBPMNXMLID()).getData().contains("\"AuditTask\""));
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        assertTrue(Arrays.stream(workflow.getModelByProcessCategoryId(categoryId)).anyMatch(m -> KEY.equals(m.getString("key"))));
    }

    @Test
    void aModelsFaultIsReportedOnItsNodeBesideARejectBackToThePreviousNode() {
        deployStartModels();
        // A1 has nobody to handle it and its bill setting hides a field the bill lacks; A2's reject goes back to the
        // previous audit node (no listed targets) and its bill setting hides the bill's own number
        String decisions = "\"decisionOptions\": [{\"id\": \"Consent\", \"number\": \"Consent\", \"auditType\": \"approve\", \"defaultDecision\": true},"
                + " {\"id\": \"Reject\", \"number\": \"Reject\", \"auditType\": \"reject\", \"decisionScene\": \"rejectToPreAuditNode\"}]";
        String bill = "\"entityId\": \"" + START_BILL + "\", \"billSetting\": {\"pageAttrConfigModel\":"
                + " {\"field\": {\"hide\": {\"fieldnumber\": \"%s\"}}}}, ";
        String json = graph("proc_tst_valid", START_BILL, node("Start", "StartSignalEvent", "", "A1")
                + node("A1", "AuditTask", "\"name\": \"初审\", \"participant\": {\"participant\": []}, " + String.format(bill, "nofield")
                + decisions, "A2")
                + node("A2", "AuditTask", "\"name\": \"终审\", \"participant\": {\"participant\": [{\"type\": \"person\", \"value\": \""
                + USER_ID + "\"}]}, " + String.format(bill, "billno") + decisions, "End"))
                .replace("\"process_id\":", "\"number\": \"proc_tst_valid\", \"process_id\":");
        List<ValidationError> errors = ProcessEngines.getDefaultProcessEngine().getRepositoryService()
                .validateProcesses(ProcessDefinitionUtil.getBpmnModel(json), null);
        String shown = errors.stream().map(e -> e.getActivityId() + ": " + e.getInfo()).collect(Collectors.joining("; "));
        assertTrue(errors.stream().anyMatch(e -> "A1".equals(e.getActivityId()) && "error".equals(e.getInfoType())), shown);
        assertTrue(errors.stream().anyMatch(e -> "A1".equals(e.getActivityId()) && e.getInfo().contains("(nofield)")), shown);
        assertFalse(errors.stream().anyMatch(e -> "A2".equals(e.getActivityId()) && "error".equals(e.getInfoType())), shown);
    }

    @Test
    void aCallOfAProcessHoldingTwoCallActivitiesIsNoClosedLoop() {
        deployStartModels();
        String call = "\"name\": \"调用\", \"entityNumber\": \"" + CALL_BILL + "\","
                + " \"calledWay\": \"bindByProdefId\", \"callProcessNumber\": \"%s\", \"calledType\": \"auditFlow\"";
        deployModel("proc_tst_calls_two", CALL_BILL, graph("proc_tst_calls_two", CALL_BILL, node("Start", "StartSignalEvent", "", "Call1")
                + node("Call1", "CallActivity", String.format(call, "proc_tst_called"), "Call2")
                + node("Call2", "CallActivity", String.format(call, "proc_tst_called"), "End")));
        long called = QueryServiceHelper.queryOne("wf_processdefinition", "id",
                new QFilter[]{new QFilter("key", "=", "proc_tst_calls_two")}).getLong("id");
        String json = graph("proc_tst_calls_one", CALL_BILL, node("Start", "StartSignalEvent", "", "Call")
                + node("Call", "CallActivity", String.format(call, "proc_tst_calls_two") + ", \"callProcessId\": " + called, "End"))
                .replace("\"process_id\":", "\"number\": \"proc_tst_calls_one\", \"process_id\":");
        List<ValidationError> errors = ProcessEngines.getDefaultProcessEngine().getRepositoryService()
                .validateProcesses(ProcessDefinitionUtil.getBpmnModel(json), null);
        String shown = errors.stream().map(e -> e.getActivityId() + ": " + e.getInfo()).collect(Collectors.joining("; "));
        assertFalse(shown.contains("子流程存在闭环调用"), shown);
    }

    @Test
    void aModelIsDeployedWithoutPublishingAndItsDefinitionIsReadComparedAndSet() {
        RepositoryService repository = ProcessEngines.getDefaultProcessEngine().getRepositoryService();
        Long modelId = savedModel();
        // publishing goes through the licence check, which the host refuses: no definition
        Exception refused = assertThrows(Exception.class, () -> repository.publish(new Long[]{modelId}));
        assertTrue(refused.getMessage().contains(WFLicenseUtil.getVersionTooLowNotice()), refused.getMessage());
        refused = assertThrows(Exception.class, () -> repository.publishProcess(modelId, new HashMap<>()));
        assertTrue(refused.getMessage().contains(WFLicenseUtil.getVersionTooLowNotice()), refused.getMessage());
        assertFalse(QueryServiceHelper.exists("wf_processdefinition", new QFilter[]{new QFilter("key", "=", KEY)}));

        // deployed without publishing: a definition built from the model's resource, its audit task with the approver
        DeploymentBuilder builder = repository.createDeployment();
        builder.addString(KEY + ".bpmn20.json", modelId,
                repository.getResourceById(((ModelEntity) repository.getModel(modelId)).getBPMNXMLID()));
        builder.activateProcessDefinitions();
        builder.name("e2e");
        DynamicObjectCollection defs = QueryServiceHelper.query("wf_processdefinition", "id,key",
                new QFilter[]{new QFilter("deploymentid", "=", builder.deploy().getId())});
        assertEquals(1, defs.size());
        assertEquals(KEY, defs.get(0).getString("key"));
        Long procDefId = defs.get(0).getLong("id");
        FlowElement audit = repository.getBpmnModel(procDefId, (Long) null).getMainProcess().getFlowElement("Audit");
        assertTrue(audit instanceof AuditTask);
        assertEquals(String.valueOf(USER_ID), ((AuditTask) audit).getParticipant().getParticipant().get(0).getValue());

        // its nodes by its id and by its scheme's number, its schemes, the schemes of the enabled definitions of
        // its category and the category tree, as the OpenAPI routes give them
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        assertTrue(workflow.getProcElementsByProcDefId(procDefId).stream().anyMatch(e -> "Audit".equals(e.getId())));
        assertTrue(workflow.getProcElementsBySchemeNumber(KEY).stream().anyMatch(e -> "End".equals(e.getId())));
        assertEquals(1, workflow.getProcSchemesByProcDefId(procDefId).size());
        assertEquals(KEY, workflow.getWorkflowResourceIdsByCategoryId(categoryId).get(0).get("number"));
        assertEquals(10000L, JSON.parseObject(JSON.toJSONString(workflow.getProcessCategoryData())).getLongValue("categoryId"));
        // a changed version of its model compared with the deployed one names the node changed
        assertTrue(workflow.compareProcessDifference(designerJson().replace("\"审批\"", "\"终审\""), designerJson(), KEY,
                new HashSet<>()).stream().anyMatch(c -> "Audit".equals(c.getElementId())));
        // a message added to the node is worded (when it is sent, its content, its receiver by name), not shown as its JSON
        saveApprover();
        String withMessage = designerJson().replace("\"name\": \"审批\",", "\"name\": \"审批\", \"outMsg\": [{\"sendevt\": \"end\","
                + " \"notifytype\": \"mcenter\", \"content\": \"已审批\", \"receiver\": [{\"type\": \"person\", \"value\": \"" + USER_ID + "\"}]}],");
        String worded = workflow.compareProcessDifference(withMessage, designerJson(), KEY, new HashSet<>()).stream()
                .filter(c -> "outMsg".equals(c.getProperty())).findFirst().orElseThrow().getContent().getLocaleValue();
        assertTrue(worded.contains("离开节点时") && worded.contains("已审批") && worded.contains("审批人") && !worded.contains("sendevt"), worded);
        // a node's properties set in the definition's model
        workflow.updateBpmnModelPropertys(procDefId, "AuditTask", Map.of("Audit", Map.<String, Object>of("name", "再审批")));
        assertEquals("再审批", repository.getBpmnModel(procDefId, (Long) null).getFlowElement("Audit").getName());
    }

    @Test
    void processCategoriesAreNamedAfterTheirApps() {
        RepositoryService repository = ProcessEngines.getDefaultProcessEngine().getRepositoryService();
        save("bos_devportal_bizapp", "id", "tstapp", "number", "tstapp", "name", new LocaleString("报销应用"));
        long named = (Long) save("wf_processcagetory", "number", "tstappcat", "name", new LocaleString("旧名"),
                "parentid", 10000L, "applicationid", "tstapp").getPkValue();
        // a category of an app the platform does not know keeps its name
        long kept = (Long) save("wf_processcagetory", "number", "tstnoappcat", "name", new LocaleString("旧名"),
                "parentid", 10000L, "applicationid", "tstnoapp").getPkValue();
        assertTrue(repository.processCagetoryNameUpdate());
        assertEquals("报销应用", repository.getProcateById(named).getName_2());
        assertEquals("旧名", repository.getProcateById(kept).getName_2());
    }

    @Test
    void aDefinitionBeingPublishedDisablesTheOtherEnabledDefinitionsOfItsBill() {
        RepositoryService repository = ProcessEngines.getDefaultProcessEngine().getRepositoryService();
        String bill = "tst_disable";
        EntityMetadataCache.defineEntities(billMeta(bill));
        save("bos_entityobject", "id", bill, "number", bill, "name", new LocaleString("停用单"));
        List<Long> defs = new ArrayList<>();
        for (String key : List.of("proc_tst_dis1", "proc_tst_dis2")) {
            deployModel(key, bill, graph(key, bill, node("Start", "StartSignalEvent", "", "Audit") + audit(bill)));
            defs.add(QueryServiceHelper.queryOne("wf_processdefinition", "id", new QFilter[]{new QFilter("key", "=", key)}).getLong("id"));
        }
        // the one being published is not enabled yet; the bill's enabled one goes
        repository.suspendProcessDefinitionById(defs.get(1));
        repository.disableOtherProcess(repository.findProcDefByIds(List.of(defs.get(1))).get(0));
        assertEquals("disable", QueryServiceHelper.queryOne("wf_processdefinition", "enable",
                new QFilter[]{new QFilter("id", "=", defs.get(0))}).getString("enable"));
    }

    @Test
    void aModelsWordsAreGivenPerLanguageThroughTheWordsPlugin() {
        Long model = savedModel();
        long resourceId = ((ModelEntity) ProcessEngines.getDefaultProcessEngine().getRepositoryService().getModel(model)).getBPMNXMLID();
        IBillWebApiPlugin words = registered("apiservice.GetWorkflowMultiLanguageWordsApiService");
        // a request without its resource is refused
        assertFalse(words.doCustomService(new HashMap<>()).getSuccess());
        assertTrue(words(words, resourceId, "zh_CN").contains("报销审批"));
        // English words applied to the model are given in English
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        workflow.applyWorkflowMultiLanguageWords4ModelAndTpl(JSON.parseObject("{\"processId\":" + model + ",\"lang\":\"en_US\","
                + "\"mulLangInfo\":[{\"resourceId\":" + resourceId + ",\"data\":{\"name\":\"Expense approval\",\"Audit\":{\"name\":\"Check\"}}}]}"));
        assertTrue(words(words, resourceId, "en_US").contains("Expense approval"));
    }

    /** The words of the resource in the language, as the host's route answers them. */
    private static String words(IBillWebApiPlugin plugin, long resourceId, String lang) {
        Map<String, Object> params = new HashMap<>();
        params.put("resourceId", resourceId);
        params.put("lang", lang);
        String answer = JSON.toJSONString(plugin.doCustomService(params), Launcher.RENDER);
        assertTrue(JSON.parseObject(answer).getBooleanValue("success"), answer);
        return answer;
    }

    @Test
    void modelsAndTemplatesGoOutAsFilesAndComeBackAsNewOnesOrOverThemselves() {
        RepositoryService repository = ProcessEngines.getDefaultProcessEngine().getRepositoryService();
        // the model's file imports as a new model with the same designer JSON
        Long modelId = savedModel();
        Map<String, Object> imported = repository.importProcessFileContent(
                repository.getDeployModel(modelId).getFileContent(), "AuditFlow", true);
        ModelEntity copy = (ModelEntity) repository.getModel((Long) imported.get("modelId"));
        assertTrue(!modelId.equals(copy.getId()) && KEY.equals(copy.getKey()));
        assertTrue(repository.getResourceById(copy.getBPMNXMLID()).getData().contains("\"AuditTask\""));
        // the file of a model whose audit task has no bill setting imports over the model
        deployStartModels();
        QFilter[] called = {new QFilter("key", "=", "proc_tst_called")};
        Long calledModel = QueryServiceHelper.queryOne("wf_model", "id", called).getLong("id");
        Map<String, Object> covered = repository.importProcessFileContent(
                repository.getDeployModel(calledModel).getFileContent(), "AuditFlow", false);
        assertEquals(calledModel, covered.get("modelId"));
        assertEquals(1, QueryServiceHelper.query("wf_model", "id", called).size());
        // a file with a new name, deployed through the service, covers the model saved through it
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        ProcessModel model = new ProcessModel();
        model.setNumber(KEY + "_file");
        model.setName(new LocaleString("文件模型"));
        model.setType("AuditFlow");
        model.setEntityNumber(BILL);
        model.setData(designerJson().replace(KEY, KEY + "_file"));
        Long fileModel = workflow.saveProcess(model);
        workflow.deployModel(JSON.parseObject(workflow.getDeployModel(fileModel)).getString("content").replace("文件模型", "文件模型二"));
        String name = String.valueOf(((ModelEntity) repository.getModel(fileModel)).getName());
        assertTrue(name.contains("文件模型二"), name);
        // an unknown model id is refused
        Exception refused = assertThrows(Exception.class, () -> repository.getDeployModel(424242L));
        assertTrue(refused.getMessage().contains("424242"), refused.getMessage());

        // a definition's scheme file carries what its process refers to (its bill's subject) only with process
        // migration on, and imports through the migration import: its definition, scheme and subject, removed, come back
        Object subject = save("wf_billsubjectmodel", "entitynumber", START_BILL, "billid", START_BILL,
                "billsubject", new LocaleString("报销主题")).getPkValue();
        deployModel("proc_tst_scheme", START_BILL, graph("proc_tst_scheme", START_BILL, node("Start", "StartSignalEvent", "", "Audit")
                + audit(START_BILL)));
        QFilter[] byKey = {new QFilter("key", "=", "proc_tst_scheme")};
        long defId = QueryServiceHelper.queryOne("wf_processdefinition", "id", byKey).getLong("id");
        assertFalse(repository.getExportScheme(defId).getFileContent().contains("报销主题"));
        Object on = save("wf_confcenter", "key", WfConfigurationUtil.ENABLE_PROCESS_MIGRATION, "value", "true").getPkValue();
        ImportFileInfo scheme = new ImportFileInfo();
        try {
            scheme.setContent(repository.getExportScheme(defId).getFileContent());
        } finally {
            DeleteServiceHelper.delete("wf_confcenter", new QFilter[]{new QFilter("id", "=", on)});
        }
        assertTrue(scheme.getContent().contains("\"wf_billsubjectmodel\"") && scheme.getContent().contains("报销主题"), scheme.getContent());
        DeleteServiceHelper.delete("wf_processdynamicconfig", new QFilter[]{new QFilter("procdefid", "=", defId)});
        DeleteServiceHelper.delete("wf_processdefinition", byKey);
        DeleteServiceHelper.delete("wf_billsubjectmodel", new QFilter[]{new QFilter("id", "=", subject)});
        repository.importMigratedSchemes(List.of(scheme), null, null, new HashSet<>(), "a479ec06000000ac");
        assertEquals(defId, QueryServiceHelper.queryOne("wf_processdefinition", "id", byKey).getLong("id"));
        assertTrue(QueryServiceHelper.exists("wf_processdynamicconfig", new QFilter[]{new QFilter("procdefid", "=", defId)}));
        assertTrue(QueryServiceHelper.exists("wf_billsubjectmodel", new QFilter[]{new QFilter("entitynumber", "=", START_BILL)}));
        assertThrows(Exception.class, () -> repository.getExportScheme(424242L));

        // a template's file imports as a new template in its category
        save("bos_entityobject", "id", BILL, "number", BILL, "name", new LocaleString("报销单"), "dentityid", BILL);
        Long templates = (Long) save("wf_proctemplatecategory", "number", "tsttpl", "name", new LocaleString("模板类"),
                "parentid", 0L).getPkValue();
        Long tplA = repository.saveProcTemplate(template("tpl_a", "模板", templates));
        String file = repository.getProcTemplateExportFile(tplA).getFileContent();
        DcxmlSerializer serializer = new DcxmlSerializer(PreSetProcExportModel.getDCBinder());
        serializer.setColloctionIgnorePKValue(true);
        repository.importProcTemplate((ProcTemplateExportModel) serializer.deserializeFromString(file.replace("tpl_a", "tpl_b"), null),
                false, Boolean.FALSE);
        DynamicObjectCollection tpl = QueryServiceHelper.query("wf_proctemplate", "category,resourceid",
                new QFilter[]{new QFilter("number", "=", "tpl_b")});
        assertEquals(1, tpl.size());
        assertEquals(templates, tpl.get(0).getLong("category"));
        assertTrue(repository.getResourceById(tpl.get(0).getLong("resourceid")).getData().contains("tpl_b"));
        // the template's file, once the template is deleted, brings it back through the migration import, beside the
        // file of a child template whose parent stays in the target
        DynamicObject child = template("tpl_c", "子模板", templates);
        child.set("parent", repository.saveProcTemplate(template("tpl_p", "父模板", templates)));
        Long tplC = repository.saveProcTemplate(child);
        ImportFileInfo migratedChild = new ImportFileInfo();
        migratedChild.setContent(repository.getProcTemplateExportFile(tplC).getFileContent());
        migratedChild.setProcNumber("tpl_c");
        repository.deleteProcTemplates(List.of(tplA, tplC));
        ImportFileInfo migrated = new ImportFileInfo();
        migrated.setContent(file);
        migrated.setProcNumber("tpl_a");
        repository.importMigratedProcessTemplate(List.of(migrated, migratedChild), null, null, new HashSet<>());
        DynamicObject back = QueryServiceHelper.queryOne("wf_proctemplate", "resourceid", new QFilter[]{new QFilter("number", "=", "tpl_a")});
        assertTrue(repository.getResourceById(back.getLong("resourceid")).getData().contains("\"number\":\"tpl_a\""));
        assertTrue(QueryServiceHelper.exists("wf_proctemplate", new QFilter[]{new QFilter("number", "=", "tpl_c")}));
    }

    @Test
    void aModelsMigrationFileCarriesWhatItRefersToAndTheImportsBringItBack() {
        RepositoryService repository = ProcessEngines.getDefaultProcessEngine().getRepositoryService();
        EntityMetadataCache.defineEntities(BILL_META);
        saveApprover();
        Object role = save("wf_role", "number", "tstmigrole", "name", new LocaleString("迁移角色")).getPkValue();
        Object group = save("wf_auditcommentgroup", "number", "tstmiggrp", "name", new LocaleString("常用")).getPkValue();
        save("wf_commonauditcommenttree", "number", "tstmigcmt", "name", new LocaleString("同意"), "group", group);
        save("wf_mbillsummary_cfg", "number", "tstmigsum", "name", new LocaleString("摘要"), "billtype", BILL);
        // the model in its app's category, a leaf under its cloud's
        save("bos_devportal_bizcloud", "id", "tstmigcloud", "number", "tstmigcloud", "name", new LocaleString("迁移云"));
        save("bos_devportal_bizapp", "id", "tstmigapp", "number", "tstmigapp", "name", new LocaleString("迁移应用"));
        Long cloud = (Long) save("wf_processcagetory", "number", "tstmigp", "name", new LocaleString("迁移云类"), "parentid", 10000L,
                "applicationid", "tstmigcloud", "processtype", "AuditFlow").getPkValue();
        Long leaf = (Long) save("wf_processcagetory", "number", "tstmigc", "name", new LocaleString("迁移应用类"), "parentid", cloud,
                "isleaf", Boolean.TRUE, "applicationid", "tstmigapp", "processtype", "AuditFlow").getPkValue();
        ModelEntity model = new ModelEntityImpl();
        model.setKey("proc_tst_mig");
        model.setName(new LocaleString("迁移审批"));
        model.setType("AuditFlow");
        model.setEntraBill(BILL);
        model.setEntraBillId(BILL);
        model.setCategory(leaf);
        repository.saveModel(model, Map.of("graph_json", graph("proc_tst_mig", BILL, node("Start", "StartSignalEvent", "", "Audit")
                + audit(BILL).replace("\"value\": \"" + USER_ID + "\"}", "\"value\": \"" + USER_ID + "\"}, {\"type\": \"role\", \"value\": \""
                + role + "\", \"roleId\": " + role + "}").replace("\"decisionOptions\"", "\"auditCommentModel\": {\"auditComments\": [{\"number\":"
                + " \"tstmigcmt\"}]}, \"billSetting\": {\"formKey\": \"" + BILL + "\", \"mobilFormKey\": \"$tstmigsum$\"}, \"decisionOptions\""))));
        Object on = save("wf_confcenter", "key", WfConfigurationUtil.ENABLE_PROCESS_MIGRATION, "value", "true").getPkValue();
        String file;
        try {
            file = repository.getDeployModel(model.getId()).getFileContent();
        } finally {
            DeleteServiceHelper.delete("wf_confcenter", new QFilter[]{new QFilter("id", "=", on)});
        }
        // its references by number (the user's, the role's, the opinion's, the summary's, the leaf's parent category's)
        String refs = file.substring(file.indexOf("<ReferenceData>"), file.indexOf("</ReferenceData>"));
        for (String number : new String[]{"u7001", "tstmigrole", "tstmigcmt", "tstmigsum", "tstmigp"}) {
            assertTrue(refs.contains(number), number + " in " + refs);
        }
        // the opinion, its group and the summary gone with the model, the migration import brings them back
        for (String entity : new String[]{"wf_commonauditcommenttree", "wf_auditcommentgroup", "wf_mbillsummary_cfg"}) {
            DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("number", "like", "tstmig%")});
        }
        DeleteServiceHelper.delete("wf_model", new QFilter[]{new QFilter("id", "=", model.getId())});
        ImportFileInfo migrated = new ImportFileInfo();
        migrated.setContent(file);
        migrated.setProcNumber("proc_tst_mig");
        repository.importMigratedProcess(List.of(migrated), null, null, new HashSet<>());
        QFilter[] opinion = {new QFilter("number", "=", "tstmigcmt")};
        assertEquals(group, QueryServiceHelper.queryOne("wf_commonauditcommenttree", "group", opinion).getLong("group"));
        assertTrue(QueryServiceHelper.exists("wf_auditcommentgroup", group));
        assertTrue(QueryServiceHelper.exists("wf_mbillsummary_cfg", new QFilter[]{new QFilter("number", "=", "tstmigsum")}));
        // the categories gone, the file's plain import makes the app's category anew, as a leaf
        DeleteServiceHelper.delete("wf_processcagetory", new QFilter[]{new QFilter("id", "in", List.of(cloud, leaf))});
        repository.importProcessFileContent(file, "AuditFlow", true);
        assertTrue(QueryServiceHelper.queryOne("wf_processcagetory", "isleaf",
                new QFilter[]{new QFilter("applicationid", "=", "tstmigapp")}).getBoolean("isleaf"));
    }

    /** The org of the templates and of the model saved as one, saved. */
    private static Long templateOrg() {
        return (Long) save("bos_org", "id", 7100L, "number", "tst7100", "name", new LocaleString("模板组织"), "enable", Boolean.TRUE).getPkValue();
    }

    /** A process template's row on the expense bill, of the templates' org, in the category. */
    private static DynamicObject template(String number, String name, Long category) {
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("wf_proctemplate");
        for (Object[] v : new Object[][]{{"number", number}, {"name", new LocaleString(name)}, {"entity", BILL},
                {"processtype", "AuditFlow"}, {"category", category}, {"org", templateOrg()}, {"level", "1"}}) {
            template.set((String) v[0], v[1]);
        }
        return template;
    }

    @Test
    void aTemplateCopyCarriesTheCopysNumberAndName() {
        RepositoryService repository = ProcessEngines.getDefaultProcessEngine().getRepositoryService();
        DynamicObject copy = template("tpl_copy", "副本", null);
        copy.set("copyfrom", repository.saveProcTemplate(template("tpl_source", "源模板", null)));
        Long copyId = repository.copyProcTemplate(copy);
        long resource = QueryServiceHelper.queryOne("wf_proctemplate", "resourceid", new QFilter[]{new QFilter("id", "=", copyId)}).getLong("resourceid");
        Map<?, ?> design = JSON.parseObject(repository.getResourceById(resource).getData()).getJSONObject("properties");
        assertEquals("tpl_copy", design.get("number"));
        assertEquals("副本", design.get("name"));
        // a copy of an unknown template is refused
        DynamicObject unknown = template("tpl_unknown", "未知", null);
        unknown.set("copyfrom", 424242L);
        assertThrows(Exception.class, () -> repository.copyProcTemplate(unknown));
    }

    @Test
    void processesSavedAsTemplatesGoOnTheMappedBillOfItsApp() {
        RepositoryService repository = ProcessEngines.getDefaultProcessEngine().getRepositoryService();
        ModelEntity model = new ModelEntityImpl();
        model.setKey(KEY + "_tpl");
        model.setName(new LocaleString("另存模板"));
        model.setType("AuditFlow");
        model.setEntraBill(BILL);
        model.setOrgUnitId(templateOrg());
        Map<String, Object> resources = new HashMap<>();
        resources.put("graph_json", designerJson());
        repository.saveModel(model, resources);
        save("bos_formmeta", "id", "tst_other", "number", "tst_other", "bizappid", "tstapp2");
        for (String bill : new String[]{BILL, "tst_other"}) {
            EntityMetadataCache.defineEntities(billMeta(bill));
            save("bos_entityobject", "id", bill, "number", bill, "dentityid", bill);
        }
        Map<String, String> bills = new HashMap<>();
        bills.put(BILL, "tst_other");
        Map<Long, Long> saved = repository.saveProcessesAsTemplates("tstapp", List.of(model.getId(), 424242L), bills, new HashMap<>());
        DynamicObject template = QueryServiceHelper.queryOne("wf_proctemplate", "entity,bizapp", new QFilter[]{new QFilter("id", "=", saved.get(model.getId()))});
        assertEquals("tst_other", template.getString("entity"));
        assertEquals("tstapp2", template.getString("bizapp"));
        // an unknown model makes no template
        assertEquals(List.of(model.getId()), new ArrayList<>(saved.keySet()));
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

    /** Start -> submit (its decision number "submit" is the bill's operation) -> audit. */
    private static final String SUBMIT = node("Start", "StartSignalEvent", "", "Submit") + node("Submit", "UserTask", "\"name\": \"提交\","
            + " \"decisionOptions\": [{\"id\": \"submit\", \"number\": \"submit\", \"name\": \"提交\","
            + " \"auditType\": \"approve\", \"defaultDecision\": true}]", "Audit");

    /**
     * Deployed once: start -> submit (its decision number "submit" is the bill's operation) -> audit -> end;
     * and on a second bill a called process (start -> audit -> end) and its callers (start -> call activity -> end,
     * and start -> call activity -> audit -> end).
     */
    private static synchronized void deployStartModels() {
        if (startModelsDeployed) {
            return;
        }
        EntityMetadataCache.defineEntities(billMeta(START_BILL));
        // the call bill's entry of users: the dimension a call activity starts its instances by
        EntityMetadataCache.defineEntities(billMeta(CALL_BILL).replace("\"bos_user\"} } } }", "\"bos_user\"} },"
                + " \"entries\": {\"entryentity\": {\"table\": \"t_tst_callact_e\", \"parent\": \"fid\", \"properties\": {"
                + " \"id\": {\"column\": \"fentryid\", \"type\": \"long\"},"
                + " \"user\": {\"column\": \"fuserid\", \"type\": \"ref\", \"entity\": \"bos_user\"} } } } } }"));
        saveApprover();
        // with a to-do group rule, as the designer writes it: by the bill's number, by node
        deployModel(START_KEY, START_BILL, graph(START_KEY, START_BILL, SUBMIT + audit(START_BILL)).replace("\"submit\"},",
                "\"submit\", \"variableGroup\": {\"variables\": [{\"id\": \"tstgrp\", \"number\": \"taskGroupBy\", \"type\": \"string\","
                + " \"grouprealvalue\": {\"showinfo\": \"单号 {model.billno}\", \"settinginfo\": \"{model.billno}\"}},"
                + " {\"id\": \"groupby_id\", \"type\": \"string\", \"defaultvalue\": \"tstgrp\"},"
                + " {\"id\": \"groupby_rule\", \"type\": \"string\", \"defaultvalue\": \"{model.billno}\"},"
                + " {\"id\": \"groupby_node\", \"type\": \"boolean\", \"defaultvalue\": true}]}},"));
        deployModel("proc_tst_called", CALL_BILL, graph("proc_tst_called", CALL_BILL, node("Start", "StartSignalEvent", "", "Audit")
                + audit(CALL_BILL)));
        String call = "\"name\": \"调用\", \"entityNumber\": \"" + CALL_BILL + "\","
                + " \"calledWay\": \"bindByProdefId\", \"callProcessNumber\": \"proc_tst_called\", \"calledType\": \"auditFlow\"";
        deployModel("proc_tst_caller", CALL_BILL, graph("proc_tst_caller", CALL_BILL, node("Start", "StartSignalEvent", "", "Call")
                + node("Call", "CallActivity", call, "End")));
        // a caller with its own approval after the call activity
        deployModel("proc_tst_caller2", CALL_BILL, graph("proc_tst_caller2", CALL_BILL, node("Start", "StartSignalEvent", "", "Call")
                + node("Call", "CallActivity", call, "Audit") + audit(CALL_BILL)));
        // a caller going on to its approval only by the called process's result, the called decision handed back
        String out = ", \"outParameters\": [{\"paramNumber\": \"subProcessResult\", \"source\": \"subProcessResult\"},"
                + " {\"paramNumber\": \"tstMark\", \"paramValue\": \"${subProcessAuditNumber}\"}]";
        deployModel("proc_tst_caller_ret", CALL_BILL, graph("proc_tst_caller_ret", CALL_BILL, node("Start", "StartSignalEvent", "", "Call")
                + node("Call", "CallActivity", call + out, "Audit").replace("\"properties\": {}", "\"properties\": {\"conditionalRule\":"
                + " {\"type\": \"sequenceFlow\", \"elementid\": \"CallTo\", \"expression\": \"${proc.Call_subProcessResult == 'approve'}\"}}")
                + audit(CALL_BILL)));
        String multi = " \"enableMultiInstance\": true, \"multiInstanceStartDimension\": {\"dimensionType\": \"bos_user\","
                + " \"dimensionFieldName\": \"ENTRY_entryentity.user\", \"dimensionEntityNumber\": \"bos_user\"},";
        for (String key : new String[]{"proc_tst_caller_dim", "proc_tst_caller_one"}) {
            deployModel(key, CALL_BILL, graph(key, CALL_BILL, node("Start", "StartSignalEvent", "", "Call")
                    + node("Call", "CallActivity", "\"name\": \"调用\", \"entityNumber\": \"" + CALL_BILL + "\","
                    + (key.endsWith("dim") ? multi : " \"enableMultiInstance\": true,")
                    + " \"calledWay\": \"bindByProdefId\", \"callProcessNumber\": \"proc_tst_called\", \"calledType\": \"auditFlow\"",
                    "End")));
        }
        startModelsDeployed = true;
    }

    /** The approver of the models' audit nodes, saved (enabled). */
    private static void saveApprover() {
        save("bos_user", "id", USER_ID, "number", "u7001", "name", new LocaleString("审批人"), "username", "approver",
                "enable", Boolean.TRUE);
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

    /** Agrees the called process's task, then waits up to 10 s for the caller's own audit task; gives that task's filter. */
    private static QFilter[] agreeCalled(DynamicObject called, Long mainId) throws InterruptedException {
        Map<String, Object> decision = new HashMap<>();
        decision.put("auditNumber", "Consent");
        ProcessEngines.getDefaultProcessEngine().getTaskService().completeWithCheck(called.getLong("id"), USER_ID, decision);
        QFilter[] mainAudit = {new QFilter("processinstanceid", "=", mainId), new QFilter("taskdefinitionkey", "=", "Audit")};
        for (int i = 0; i < 100 && !QueryServiceHelper.exists("wf_task", mainAudit); i++) {
            Thread.sleep(100);
        }
        return mainAudit;
    }

    private static boolean started(String businessKey) {
        return QueryServiceHelper.exists("wf_execution", new QFilter[]{new QFilter("businesskey", "=", businessKey)});
    }

    @Test
    void aProcessIsStartedByKeyByOperationByNumberByVersionAndByEvent() throws InterruptedException {
        WorkflowServiceImpl service = registered("service.WorkflowService");
        // by key: the engine makes the audit task of the bill for its approver, and the bill is in process
        String bill = newBill(START_BILL, "KEY-1");
        Long procInstId = ProcessEngines.getDefaultProcessEngine().getRuntimeService()
                .startProcessInstanceByKey(START_KEY, bill, new HashMap<>()).getId();
        DynamicObjectCollection tasks = QueryServiceHelper.query("wf_task", "id,taskdefinitionkey,businesskey,entitynumber,billno,groupnumber",
                new QFilter[]{new QFilter("processinstanceid", "=", procInstId)});
        assertEquals(1, tasks.size());
        assertEquals("Audit", tasks.get(0).getString("taskdefinitionkey"));
        assertEquals(bill, tasks.get(0).getString("businesskey"));
        assertEquals(START_BILL, tasks.get(0).getString("entitynumber"));
        assertEquals("KEY-1", tasks.get(0).getString("billno"));
        assertTrue(QueryServiceHelper.query("wf_participant", "userid", new QFilter[]{new QFilter("taskid", "=", tasks.get(0).getLong("id"))})
                .stream().anyMatch(p -> p.getLong("userid") == USER_ID));
        // the task is in the to-do group of the model's rule: named by the scheme's words with the bill's number, by node
        DynamicObject group = QueryServiceHelper.queryOne("wf_tohandlegroup", "name,rule",
                new QFilter[]{new QFilter("id", "=", tasks.get(0).getLong("groupnumber"))});
        assertEquals(List.of("单号 KEY-1", "KEY-1_Audit"), List.of(group.getString("name"), group.getString("rule")));
        // the bill's live instance is found by its key (a main process: no super instance, stored as 0)
        assertEquals(procInstId, service.getProcessInstanceIdByBusinessKeyAndEntityNumber(bill, START_BILL));
        assertTrue(service.getRuntimeService().inProcess(bill));

        // by the bill's operation; an operation no process starts on makes no job; a bill that is not there is refused
        String byOperation = newBill(START_BILL, "OP-1");
        service.tryTriggerProcess(byOperation, "submit", START_BILL, new HashMap<>());
        assertNotNull(task(byOperation, "Audit"));
        String other = newBill(START_BILL, "OP-2");
        service.tryTriggerProcess(other, "audit", START_BILL, new HashMap<>());
        assertFalse(QueryServiceHelper.exists("wf_job", new QFilter[]{new QFilter("businesskey", "=", other)}));
        assertThrows(KDBizException.class, () -> service.tryTriggerProcess("424242", "submit", START_BILL, new HashMap<>()));

        // by process number, its enabled definition; an unknown number is refused
        String byNumber = newBill(START_BILL, "NO-1");
        service.tryTriggerProcessByProcNumber(byNumber, START_KEY, START_BILL, new HashMap<>());
        assertNotNull(task(byNumber, "Audit"));
        assertThrows(KDBizException.class, () -> service.tryTriggerProcessByProcNumber(other, "proc_no_such", START_BILL, new HashMap<>()));

        // by key and version, that deployed version (no longer enabled once a later one is deployed); a version not deployed starts nothing
        DynamicObject older = QueryServiceHelper.queryOne("wf_processdefinition", "version,modelid",
                new QFilter[]{new QFilter("key", "=", START_KEY)});
        deploy(START_KEY, older.getLong("modelid"));
        String version = older.getString("version");
        service.startProcessInstanceByKeyAndVersion(other, START_KEY, version + "9", new HashMap<>());
        String byVersion = newBill(START_BILL, "KV-1");
        service.startProcessInstanceByKeyAndVersion(byVersion, START_KEY, version, new HashMap<>());
        assertNotNull(task(byVersion, "Audit"));
        assertFalse(started(other));

        // by a business event, the process of its operation on each bill
        String first = newBill(START_BILL, "EV-1");
        String second = newBill(START_BILL, "EV-2");
        service.tryTriggerProcessByEvent(START_BILL, new String[]{first, second}, "submit", new HashMap<>());
        assertNotNull(task(first, "Audit"));
        assertNotNull(task(second, "Audit"));
    }

    @Test
    void aBillsProcessRunsTheSchemeItsConditionPicks() throws InterruptedException {
        deployStartModels();
        String bill = "tst_scheme", key = "proc_tst_scheme_pick";
        EntityMetadataCache.defineEntities(billMeta(bill).replace("\"creator\"", "\"amount\": {\"column\": \"famount\", \"type\": \"decimal\"}, \"creator\""));
        String model = graph(key, bill, SUBMIT + audit(bill));
        Long defId = QueryServiceHelper.queryOne("wf_processdefinition", "id", new QFilter[]{new QFilter("deploymentid", "=",
                deployModel(key, bill, model))}).getLong("id");
        // a second scheme, as the scheme page saves it: its model (the audit for user 7002) and its condition on the bill
        save("bos_user", "id", 7002L, "number", "u7002", "name", new LocaleString("大额审批人"), "enable", Boolean.TRUE);
        Object resource = save("wf_resource", "name", key, "data", model.replace("\"" + USER_ID + "\"", "\"7002\"")).getPkValue();
        Object big = save("wf_processdynamicconfig", "procdefid", defId, "number", "big", "conditionexpression", "${model.amount > 1000}",
                "acquiescence", false, "state", "enable", "jsonresourceid", resource).getPkValue();
        WorkflowServiceImpl service = registered("service.WorkflowService");
        for (int amount : new int[]{500, 5000}) {
            String billId = String.valueOf(save(bill, "billno", "SC-" + amount, "amount", new BigDecimal(amount), "creator", 1L).getPkValue());
            service.tryTriggerProcess(billId, "submit", bill, new HashMap<>());
            DynamicObject task = task(billId, "Audit");
            // the instance records the scheme it runs, and its audit is the scheme's
            Long scheme = QueryServiceHelper.queryOne("wf_hiprocinst", "schemeid", new QFilter[]{new QFilter("id", "=",
                    task.getLong("processinstanceid"))}).getLong("schemeid");
            assertEquals(amount > 1000 ? big : QueryServiceHelper.queryOne("wf_processdynamicconfig", "id", new QFilter[]{
                    new QFilter("procdefid", "=", defId), new QFilter("acquiescence", "=", true)}).get("id"), scheme);
            assertEquals(amount > 1000 ? 7002L : USER_ID, QueryServiceHelper.queryOne("wf_participant", "userid",
                    new QFilter[]{new QFilter("taskid", "=", task.getLong("id"))}).getLong("userid"));
        }
    }

    @Test
    void aTestingPlanKeepsTheInstanceItRunsWhichItsNextRunAndItsClearingDelete() {
        RepositoryService repository = ProcessEngines.getDefaultProcessEngine().getRepositoryService();
        String bill = newBill(START_BILL, "TP-1");
        Long own = ProcessEngines.getDefaultProcessEngine().getRuntimeService().startProcessInstanceByKey(START_KEY, bill, new HashMap<>()).getId();
        Long plan = repository.convertProcessInstanceToCase(own).getId();
        // run twice: the second run deletes the first one's instance, so the plan keeps one
        repository.runTestingPlan(plan, false);
        repository.runTestingPlan(plan, false);
        QFilter[] ofPlan = {new QFilter("testingplanid", "=", plan)};
        DynamicObjectCollection runs = QueryServiceHelper.query("wf_hiprocinst", "id,businesskey", ofPlan);
        assertEquals(1, runs.size());
        assertEquals(bill, runs.get(0).getString("businesskey"));
        // clearing the plan's running data deletes its instance, runtime and history; the bill's own instance stays
        repository.deleteAllTestingPlanRunningDatasByTestingPlanId(plan);
        assertFalse(QueryServiceHelper.exists("wf_hiprocinst", ofPlan));
        assertFalse(QueryServiceHelper.exists("wf_execution", new QFilter[]{new QFilter("processinstanceid", "=", runs.get(0).getLong("id"))}));
        assertTrue(QueryServiceHelper.exists("wf_execution", new QFilter[]{new QFilter("processinstanceid", "=", own)}));
    }

    @Test
    void anInstancesIdentityLinksAreDeletedAnothersStay() {
        RuntimeService runtime = ProcessEngines.getDefaultProcessEngine().getRuntimeService();
        Long one = runtime.startProcessInstanceByKey(START_KEY, newBill(START_BILL, "IL-1"), new HashMap<>()).getId();
        Long other = runtime.startProcessInstanceByKey(START_KEY, newBill(START_BILL, "IL-2"), new HashMap<>()).getId();
        runtime.deleteIdentityLinkByProcessInstanceId(one);
        assertFalse(QueryServiceHelper.exists("wf_participant", new QFilter[]{new QFilter("processinstanceid", "=", one)}));
        assertTrue(QueryServiceHelper.exists("wf_participant", new QFilter[]{new QFilter("processinstanceid", "=", other)}));
    }

    private static final String NOCODE_BILL = "tst_nocode";

    /**
     * A no-code designer's process ({"properties", "nodes", "flows"}) on the no-code bill, saved through
     * WorkflowService.saveProcess and deployed: start -> submit -> [#NOCODE#amount > 1000] audit -> end, else end.
     */
    private static ProcessDefinitionEntity deployNoCode(String key, String startProperties, String billId) {
        deployStartModels();
        EntityMetadataCache.defineEntities(billMeta(NOCODE_BILL).replace("\"creator\"",
                "\"amount\": {\"column\": \"famount\", \"type\": \"decimal\"}, \"creator\""));
        String user = "\"entityNumber\": \"" + NOCODE_BILL + "\", \"processingPage\": \"" + NOCODE_BILL + "\","
                + " \"processingMobilePage\": \"" + NOCODE_BILL + "\", \"participant\": {\"participant\": [{\"type\": \"person\", \"value\": \""
                + USER_ID + "\"}]}" + (billId == null ? "" : ", \"extData\": {\"noCode_billId\": \"" + billId + "\"}");
        String data = "{\"properties\": {\"process_id\": \"" + key + "\", \"name\": \"" + key + "\", \"processType\": \"NoCodeFlow\","
                + " \"bosVersion\": \"5.1.0\", \"entraBill\": \"" + NOCODE_BILL + "\", \"entraBillId\": \"" + NOCODE_BILL + "\", \"triggerMode\": \"submit\"},"
                + " \"nodes\": [{\"id\": \"Start\", \"type\": \"StartSignalEvent\", \"properties\": {" + startProperties + "}},"
                + " {\"id\": \"Submit\", \"type\": \"UserTask\", \"properties\": {\"name\": \"提交\", \"defaultFlow\": \"ToEnd\", " + user + ","
                + "  \"decisionOptions\": [{\"id\": \"submit\", \"number\": \"submit\", \"auditType\": \"approve\", \"defaultDecision\": true}]}},"
                + " {\"id\": \"Audit\", \"type\": \"UserTask\", \"properties\": {\"name\": \"审批\", " + user + "}},"
                + " {\"id\": \"End\", \"type\": \"EndNoneEvent\", \"properties\": {}}],"
                + " \"flows\": [{\"id\": \"F0\", \"source\": \"Start\", \"target\": \"Submit\", \"properties\": {}},"
                + " {\"id\": \"ToAudit\", \"source\": \"Submit\", \"target\": \"Audit\", \"properties\": {\"conditionalRule\":"
                + "  {\"type\": \"sequenceFlow\", \"elementid\": \"ToAudit\", \"expression\": \"#NOCODE#amount > 1000\"}}},"
                + " {\"id\": \"ToEnd\", \"source\": \"Submit\", \"target\": \"End\", \"properties\": {}},"
                + " {\"id\": \"F2\", \"source\": \"Audit\", \"target\": \"End\", \"properties\": {}}]}";
        ProcessModel model = new ProcessModel();
        model.setNumber(key);
        model.setName(new LocaleString(key));
        model.setType("NoCodeFlow");
        model.setData(data);
        model.setEntityNumber(NOCODE_BILL);
        model.setEntityId(NOCODE_BILL);
        model.setOperation("submit");
        WorkflowServiceImpl service = registered("service.WorkflowService");
        Long deployment = deploy(key, service.saveProcess(model));
        return ProcessEngines.getDefaultProcessEngine().getRepositoryService().getProcessdefineById(QueryServiceHelper.queryOne(
                "wf_processdefinition", "id", new QFilter[]{new QFilter("deploymentid", "=", deployment)}).getLong("id"));
    }

    private static String noCodeBill(int amount) {
        return String.valueOf(save(NOCODE_BILL, "billno", "NC-" + amount, "amount", new BigDecimal(amount), "creator", 1L).getPkValue());
    }

    @Test
    void aNoCodeProcessStartsOnItsRecordAndGoesByItsNoCodeCondition() throws InterruptedException {
        deployNoCode("proc_tst_nocode", "", "${execution.businessKey}");
        RuntimeService runtime = ProcessEngines.getDefaultProcessEngine().getRuntimeService();
        // the submit node's record is the process's; the condition is worked out on the record by the no-code runtime
        String over = noCodeBill(5000);
        runtime.startProcessInstanceByKey("proc_tst_nocode", over, new HashMap<>());
        assertNotNull(task(over, "Audit"));
        String under = noCodeBill(300);
        runtime.startProcessInstanceByKey("proc_tst_nocode", under, new HashMap<>());
        assertEquals("End", QueryServiceHelper.queryOne("wf_hiprocinst", "endactivityid",
                new QFilter[]{new QFilter("businesskey", "=", under)}).getString("endactivityid"));
        // another app's no-code lists: the flow's instances by its process code (its key); with the no-code mark, the user's
        // to-dos of no-code flows only (an approval flow on another bill gives him one too)
        TaskService tasks = ProcessEngines.getDefaultProcessEngine().getTaskService();
        assertEquals(2L, tasks.getNoCodeFlowProcessInstanceCountByProcessCode("proc_tst_nocode"));
        String approval = newBill(CALL_BILL, "NC-FLOW");
        runtime.startProcessInstanceByKey("proc_tst_called", approval, new HashMap<>());
        assertNotNull(task(approval, "Audit"));
        ThreadLocalVariables.set(ModelType.NoCodeFlow.name());
        try {
            List<Long> listed = tasks.getNoCodeFlowTasksDataForApi(0, 100, String.valueOf(USER_ID), null, "pc", new ArrayList<>(), "")
                    .stream().map(t -> t.getLong("id")).collect(Collectors.toList());
            assertTrue(listed.contains(task(over, "Audit").getLong("id")), String.valueOf(listed));
            assertTrue(QueryServiceHelper.query("wf_task", "processtype", new QFilter[]{new QFilter("id", "in", listed)}).stream()
                    .allMatch(t -> ModelType.NoCodeFlow.name().equals(t.getString("processtype"))), String.valueOf(listed));
        } finally {
            ThreadLocalVariables.set(null);
        }
        // a user node without its record-id setting is refused
        deployNoCode("proc_tst_nocode_nobill", "", null);
        KDBizException refused = assertThrows(KDBizException.class,
                () -> runtime.startProcessInstanceByKey("proc_tst_nocode_nobill", noCodeBill(700), new HashMap<>()));
        assertTrue(refused.getMessage().contains("业务主键不能为空"), refused.getMessage());
    }

    /** A no-code app's service naming the records a timed process starts on: "id:initiator,..." in its parameter ids. */
    public static class RecordsService {
        public List<Map<String, Object>> records(Map<String, Object> param) {
            List<Map<String, Object>> records = new ArrayList<>();
            for (String record : String.valueOf(param.get("ids")).split(",")) {
                if (!record.isEmpty()) {
                    records.add(Map.of("entityNumber", NOCODE_BILL, "businessKey", record.split(":")[0], "initiator", record.split(":")[1]));
                }
            }
            return records;
        }
    }

    private static String timedStart(String ids) {
        return "\"startType\": \"timer\", \"extData\": {\"noCode_autoService\": {\"cloudId\": \"tst\", \"appId\": \"tst\","
                + " \"serviceName\": \"TstRecordsService\", \"methodName\": \"records\"}, \"noCode_params\":"
                + " \"[{\\\"number\\\":\\\"ids\\\",\\\"value\\\":\\\"" + ids + "\\\"}]\"}";
    }

    @Test
    void aTimedNoCodeProcessStartsOnEachRecordItsAppsServiceNames() {
        HostRegistry.register("service.TstRecordsService", RecordsService.class.getName());
        RuntimeService runtime = ProcessEngines.getDefaultProcessEngine().getRuntimeService();
        String first = noCodeBill(1200);
        String second = noCodeBill(1300);
        ProcessDefinitionEntity timed = deployNoCode("proc_tst_timed", timedStart(first + ":1," + second + ":" + USER_ID), "${execution.businessKey}");
        runtime.startProcessInstance(timed, "Start");
        List<String> started = QueryServiceHelper.query("wf_hiprocinst", "businesskey,startuserid",
                new QFilter[]{new QFilter("processdefinitionid", "=", timed.getId())}).stream()
                .map(p -> p.getString("businesskey") + ":" + p.getLong("startuserid")).sorted().collect(Collectors.toList());
        assertEquals(List.of(first + ":1", second + ":" + USER_ID), started);
        // the service names no record: nothing starts
        ProcessDefinitionEntity none = deployNoCode("proc_tst_timed_none", timedStart(""), "${execution.businessKey}");
        runtime.startProcessInstance(none, "Start");
        assertFalse(QueryServiceHelper.exists("wf_hiprocinst", new QFilter[]{new QFilter("processdefinitionid", "=", none.getId())}));
    }

    @Test
    void aCallActivityStartsTheCalledProcessAndGoesOnWhenItEnds() throws InterruptedException {
        ProcessEngine engine = ProcessEngines.getDefaultProcessEngine();
        String bill = newBill(CALL_BILL, "CA-1");
        Long mainId = engine.getRuntimeService().startProcessInstanceByKey("proc_tst_caller", bill, new HashMap<>()).getId();
        DynamicObject task = task(bill, "Audit");
        assertNotNull(task);
        // the call node's approval records: one for its sub-process, no earlier round; none for a node the process lacks
        RepositoryService repo = engine.getRepositoryService();
        assertEquals(List.of(String.valueOf(task.getLong("processinstanceid"))), called(repo.getApprovalHistoryRecords(mainId, "Call", false)));
        assertTrue(repo.getApprovalHistoryRecords(mainId, "Call", true).isEmpty());
        assertTrue(repo.getApprovalHistoryRecords(mainId, "NoSuchNode", false).isEmpty());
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

        // started by dimension: a sub-process for each user of the bill's entry, each with its value; the caller
        // goes on once both have ended
        save("wf_confcenter", "type", "0", "key", "workflow.callActivity.enableMultiInstances", "value", "true");
        DynamicObject multiBill = BusinessDataServiceHelper.newDynamicObject(CALL_BILL);
        multiBill.set("billno", "CA-2");
        for (long user : new long[]{USER_ID, 1L}) {
            multiBill.getDynamicObjectCollection("entryentity").addNew().set("user", user);
        }
        String multi = String.valueOf(SaveServiceHelper.save(new DynamicObject[]{multiBill})[0].getPkValue());
        Long multiId = engine.getRuntimeService().startProcessInstanceByKey("proc_tst_caller_dim", multi, new HashMap<>()).getId();
        QFilter[] subTasks = {new QFilter("businesskey", "=", multi), new QFilter("taskdefinitionkey", "=", "Audit")};
        for (int i = 0; i < 100 && QueryServiceHelper.query("wf_task", "id", subTasks).size() < 2; i++) {
            Thread.sleep(100);
        }
        DynamicObjectCollection tasks = QueryServiceHelper.query("wf_task", "id,processinstanceid", subTasks);
        assertEquals(2, tasks.size());
        assertEquals(tasks.stream().map(t -> String.valueOf(t.getLong("processinstanceid"))).collect(Collectors.toSet()),
                new HashSet<>(called(repo.getApprovalHistoryRecords(multiId, "Call", false))));
        List<Map<String, Object>> instances = engine.getRuntimeService().getCurrentCallActivityMultiInstInfo(multiId);
        assertEquals(new HashSet<>(Arrays.asList(USER_ID, 1L)), new HashSet<>((List<?>) instances.get(0).get("dimensionValue")));
        // two users of neighbouring ids added while it runs, each its own instance, then removed one by one
        long near = 1234567890123456788L, next = 1234567890123456789L;
        engine.getRuntimeService().addCallActivityMultiInst(multiId, "Call", Arrays.asList(near, next), new HashMap<>());
        assertEquals(new HashSet<>(Arrays.asList(USER_ID, 1L, near, next)), dimensionValues(multiId));
        for (int i = 0; i < 100 && QueryServiceHelper.query("wf_task", "id", subTasks).size() < 4; i++) {
            Thread.sleep(100);
        }
        engine.getRuntimeService().removeCallActivityMultiInst(multiId, "Call", Arrays.asList(near), new HashMap<>());
        assertEquals(new HashSet<>(Arrays.asList(USER_ID, 1L, next)), dimensionValues(multiId));
        engine.getRuntimeService().removeCallActivityMultiInst(multiId, "Call", Arrays.asList(next), new HashMap<>());
        assertEquals(new HashSet<>(Arrays.asList(USER_ID, 1L)), dimensionValues(multiId));
        for (DynamicObject sub : tasks) {
            assertNull(engine.getHistoryService().getHistoricProcessInstance(multiId).getEndTime());
            assertTrue(JSON.parseObject(engine.getTaskService().completeWithCheck(sub.getLong("id"), USER_ID, new HashMap<>(decision)))
                    .getBooleanValue("success"));
            Long subId = sub.getLong("processinstanceid");
            for (int i = 0; i < 100 && engine.getHistoryService().getHistoricProcessInstance(subId).getEndTime() == null; i++) {
                Thread.sleep(100);
            }
        }
        for (int i = 0; i < 100 && engine.getHistoryService().getHistoricProcessInstance(multiId).getEndTime() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("End", engine.getHistoryService().getHistoricProcessInstance(multiId).getEndActivityId());
        // each sub-process's record on the call node ended with it
        assertFalse(QueryServiceHelper.exists("wf_hiactinst", new QFilter[]{new QFilter("processinstanceid", "=", multiId),
                new QFilter("activityid", "=", "Call"), new QFilter("endtime", "is null", null)}));
        // several instances but no dimension: one sub-process, for the bill
        String single = newBill(CALL_BILL, "CA-3");
        engine.getRuntimeService().startProcessInstanceByKey("proc_tst_caller_one", single, new HashMap<>());
        assertNotNull(task(single, "Audit"));
        assertEquals(1, QueryServiceHelper.query("wf_execution", "id", new QFilter[]{new QFilter("businesskey", "=", single),
                new QFilter("superexecutionid", "!=", 0L)}).size());
    }

    /** The dimension values of the instances the call node of a process runs. */
    private static HashSet<Object> dimensionValues(Long procInstId) {
        return new HashSet<>((List<?>) ProcessEngines.getDefaultProcessEngine().getRuntimeService()
                .getCurrentCallActivityMultiInstInfo(procInstId).get(0).get("dimensionValue"));
    }

    /** The called processes a call node's approval records name, each marked a call activity. */
    private static List<String> called(List<ApprovalHistoryRecord> records) {
        return records.stream().filter(ApprovalHistoryRecord::isCallActivity).map(ApprovalHistoryRecord::getProcInstId).collect(Collectors.toList());
    }

    @Test
    void aCallerGoesOnByTheCalledProcessesResultWithItsDecisionHandedBack() throws InterruptedException {
        ProcessEngine engine = ProcessEngines.getDefaultProcessEngine();
        String bill = newBill(CALL_BILL, "CA-R");
        Long mainId = engine.getRuntimeService().startProcessInstanceByKey("proc_tst_caller_ret", bill, new HashMap<>()).getId();
        QFilter[] mainAudit = agreeCalled(task(bill, "Audit"), mainId);
        assertTrue(QueryServiceHelper.exists("wf_task", mainAudit), "the caller's flow taken by the result approve");
        assertEquals("Consent", QueryServiceHelper.queryOne("wf_hivarinst", "textvalue", new QFilter[]{
            new QFilter("processinstanceid", "=", mainId), new QFilter("name", "=", "tstMark")}).getString("textvalue"));
    }

    @Test
    void aCallerWithdrawnEndsItsSubProcessWithIt() throws InterruptedException {
        ProcessEngine engine = ProcessEngines.getDefaultProcessEngine();
        String bill = newBill(CALL_BILL, "CA-W");
        Long mainId = engine.getRuntimeService().startProcessInstanceByKey("proc_tst_caller", bill, new HashMap<>()).getId();
        assertNotNull(task(bill, "Audit"));
        engine.getTaskService().withdrawByProcessInstanceId(mainId);
        assertFalse(QueryServiceHelper.exists("wf_task", new QFilter[]{new QFilter("businesskey", "=", bill)}));
        assertFalse(started(bill), "no execution of the caller or its sub-process left");
    }

    @Test
    void aCallerJumpedOnAbandonsItsSubProcess() throws InterruptedException {
        ProcessEngine engine = ProcessEngines.getDefaultProcessEngine();
        String bill = newBill(CALL_BILL, "CA-J");
        Long mainId = engine.getRuntimeService().startProcessInstanceByKey("proc_tst_caller2", bill, new HashMap<>()).getId();
        Long subId = task(bill, "Audit").getLong("processinstanceid");
        engine.getManagementService().jumpToNode(mainId, "Audit", "Call");
        // the caller at its own approval; the sub-process, its task gone, ends as abandoned by its parent's jump
        assertEquals(mainId, task(bill, "Audit").getLong("processinstanceid"));
        assertEquals(1, QueryServiceHelper.query("wf_task", "id", new QFilter[]{new QFilter("businesskey", "=", bill)}).size());
        for (int i = 0; i < 100 && engine.getHistoryService().getHistoricProcessInstance(subId).getEndTime() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("abortByParentProcessJump", QueryServiceHelper.queryOne("wf_hiprocinst", "deletereason",
                new QFilter[]{new QFilter("id", "=", subId)}).getString("deletereason"));
    }

    @Test
    void theRootProcessEndMovesTheBillsFinishedJobsToHistoryASubProcessEndMovesNone() throws InterruptedException {
        ProcessEngine engine = ProcessEngines.getDefaultProcessEngine();
        String bill = newBill(CALL_BILL, "CA-2");
        Long mainId = engine.getRuntimeService().startProcessInstanceByKey("proc_tst_caller2", bill, new HashMap<>()).getId();
        Map<String, Object> decision = new HashMap<>();
        decision.put("auditNumber", "Consent");
        // the called process's approval runs in a job of the bill; the called process ends, the caller waits at its own
        DynamicObject called = task(bill, "Audit");
        QFilter[] mainAudit = agreeCalled(called, mainId);
        Thread.sleep(500);
        QFilter[] finished = {new QFilter("processinstanceid", "=", called.getLong("processinstanceid")),
            new QFilter("state", "=", "completed")};
        DynamicObjectCollection jobs = QueryServiceHelper.query("wf_job", "id,jobhandlertype", finished);
        assertFalse(jobs.isEmpty(), "the called process's finished jobs left wf_job at its end");
        // the caller, the root, ends: the bill's finished jobs (the called process's too) leave wf_job for the history
        engine.getTaskService().completeWithCheck(QueryServiceHelper.queryOne("wf_task", "id", mainAudit).getLong("id"), USER_ID, decision);
        for (int i = 0; i < 100 && QueryServiceHelper.exists("wf_job", finished); i++) {
            Thread.sleep(100);
        }
        assertFalse(QueryServiceHelper.exists("wf_job", finished));
        assertEquals(jobs.get(0).getString("jobhandlertype"), QueryServiceHelper.queryOne("wf_historicjobrecord", "jobhandlertype",
                new QFilter[]{new QFilter("id", "=", jobs.get(0).getLong("id"))}).getString("jobhandlertype"));
    }

    @Test
    void aNewBillIsAddressedAndPreComputedAlongTheProcessItsOperationFinds() {
        WorkflowServiceImpl service = registered("service.WorkflowService");
        String bill = newBill(START_BILL, "PC-1");
        // the nodes along the process, and the next user node with its approver
        List<String> nodes = new ArrayList<>();
        List<Object> auditAssignees = null;
        for (Map<String, Object> item : service.getAddressAndPreCompute("submit", START_BILL, bill)) {
            nodes.add((String) item.get("nodeId"));
            auditAssignees = "Audit".equals(item.get("nodeId")) ? new ArrayList<>((List<?>) item.get("assignee")) : auditAssignees;
        }
        assertEquals(List.of("Start", "Submit", "Audit"), nodes.subList(0, 3));
        // the audit node's participant predicted, as the calculator finds it for a bill not yet in a process
        assertEquals(List.of(USER_ID), auditAssignees);
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(bill, START_BILL);
        List<Map<String, Object>> next = service.getNextUserTaskNodeByModel(loaded, "submit", START_BILL);
        assertEquals("Audit", ((FlowElement) next.get(0).get("nextNode")).getId());
        assertEquals(USER_ID, ((DynamicObjectCollection) next.get(0).get("users")).get(0).getLong("id"));
        // the process its operation is addressed to
        assertEquals(START_KEY, service.getAddressingResult(loaded, "submit").getNumber());
        assertEquals(START_KEY, service.getProcessInfo(loaded, "submit").getNumber());
        // an operation no process starts on finds nothing
        assertTrue(service.getAddressAndPreCompute("audit", START_BILL, bill).isEmpty());
        assertNull(service.getAddressingResult(loaded, "audit"));
    }
}
