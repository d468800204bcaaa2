package kd.bos.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.ctlog.ICtLogPlugin;
import kd.bos.ctlog.dto.CtLog;
import kd.bos.ctlog.dto.CtLogQueryArgs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.message.Outbox;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.HostScheduler;
import kd.bos.service.HostRegistry;
import kd.bos.launcher.Launcher;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PersonQueryParam;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.api.ArchiveController;
import kd.bos.workflow.api.ModelController;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.IscJobManagerUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.repository.DeploymentBuilder;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.WorkflowUserService;

/**
 * One test a job, each reaching the project through its registration, as the host does.
 */
public class HostJobsTest extends HostTestSupport {

    @Test
    void startRunsWfStarterWhichStartsTheJobManager() {
        save("wf_confcenter", "key", "workflow.use.isc.jobmanager", "value", "true");
        for (String starter : HostRegistry.withPrefix("appstarter.").values()) {
            ((AppStarter) HostRegistry.newInstance(starter)).start();
        }
        assertNotNull(IscJobManagerUtil.getIscJobManager());
    }

    @Test
    void workflowUserServiceFindsTheSuperiorOutsideAnEngineCommand() {
        save("bos_org", "id", 3100L, "number", "tst3100", "name", new LocaleString("总部"), "enable", Boolean.TRUE);
        save("bos_org", "id", 3101L, "number", "tst3101", "name", new LocaleString("销售部"), "enable", Boolean.TRUE, "parent", 3100L);
        save("bos_user", "id", 3001L, "number", "u3001", "name", new LocaleString("职员"), "enable", Boolean.TRUE);
        save("bos_user", "id", 3002L, "number", "u3002", "name", new LocaleString("经理"), "enable", Boolean.TRUE);
        save("bos_userposition", "user", 3002L, "org", 3101L, "position", new LocaleString("经理"), "isincharge", Boolean.TRUE);
        save("bos_userposition", "user", 3001L, "org", 3101L, "position", new LocaleString("职员"), "superior", 3002L);
        WorkflowUserService service = registered("service.WorkflowUserService");
        PersonQueryParam param = new PersonQueryParam();
        param.setUserId(3001L);
        param.setOrgId(3101L);
        param.setQueryType(PersonQueryType.MANAGER_OF_SUPERIOR);
        assertEquals(Collections.singletonList(3002L), service.getPerson(param));
        // a query without its type finds nobody and says why
        param.setQueryType(null);
        assertTrue(service.getPerson(param).isEmpty());
        assertNotNull(param.getErrorMsg());
    }

    @Test
    void archiveControllerTellsWhereTheRowsNoLongerInTheDatabaseWent() {
        save("wf_hiprocinst", "businesskey", "tst-live");
        save("bos_archiveindex", "entitynumber", "wf_hiprocinst", "field", "businesskey", "value", "tst-gone", "routekey", "arc2023");
        save("bos_archiveindex", "entitynumber", "wf_hiprocinst", "field", "businesskey", "value", "tst-live", "routekey", "arc2022");
        ArchiveController controller = registered("apicontroller.4");
        Map<String, Object> gone = Collections.singletonMap("businesskey", "tst-gone");
        assertEquals(Collections.emptyList(), controller.getArchiveRouteKeys("wf_hiprocinst", gone).getData());
        // the archive switched on in the workflow's app parameters
        Object param = save("bos_sysparam", "scope", "app", "group", "a479ec06000000ac", "viewtype", "01",
                "key", "wfarchiveservice", "value", "true").getPkValue();
        try {
            assertEquals(Collections.singletonList("arc2023"), controller.getArchiveRouteKeys("wf_hiprocinst", gone).getData());
            assertEquals(Collections.emptyList(), controller.getArchiveRouteKeys("wf_hiprocinst",
                    Collections.singletonMap("businesskey", "tst-live")).getData());
        } finally {
            DeleteServiceHelper.delete("bos_sysparam", new QFilter[]{new QFilter("id", "=", param)});
        }
    }

    @Test
    void openApiControllerRefusesAUserWithoutQueryPermission() {
        ModelController controller = (ModelController) HostRegistry.newInstance(HostRegistry.get("apicontroller.3"));
        CustomApiResult<?> result = controller.getProcElementsByProcDefId(1L);
        assertFalse(result.isStatus());
        assertEquals("37003", result.getErrorCode());
    }

    @Test
    void apiServicePluginRefusesARequestWithoutItsParameters() {
        IBillWebApiPlugin plugin = registered("apiservice.GetToHandleTasksApiService");
        ApiResult result = plugin.doCustomService(new HashMap<>());
        assertFalse(result.getSuccess());
    }

    @Test
    void scheduledTasksInitialiseTheProcessInfoAndBatchSetTheAuditNodes() {
        String shapes = "{\"resourceId\":\"Start\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"properties\":{},\"outgoing\":[{\"resourceId\":\"F1\"}]},"
                + "{\"resourceId\":\"F1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"Audit\"}},"
                + "{\"resourceId\":\"Audit\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"审批\"},\"outgoing\":[{\"resourceId\":\"F2\"}]},"
                + "{\"resourceId\":\"F2\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"End\"}},"
                + "{\"resourceId\":\"End\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{}}";
        RepositoryService repository = ProcessEngines.getDefaultProcessEngine().getRepositoryService();
        ModelEntity model = new ModelEntityImpl();
        model.setKey("proc_tst_batch");
        model.setName(new LocaleString("批量设置"));
        model.setType("AuditFlow");
        Map<String, Object> resources = new HashMap<>();
        resources.put("graph_json", "{\"resourceId\":\"node_1\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":"
                + "{\"process_id\":\"proc_tst_batch\",\"processType\":\"AuditFlow\"},\"childShapes\":[" + shapes + "]}");
        repository.saveModel(model, resources);
        DeploymentBuilder builder = repository.createDeployment();
        builder.addString("proc_tst_batch.bpmn20.json", model.getId(),
                repository.getResourceById(((ModelEntity) repository.getModel(model.getId())).getBPMNXMLID()));
        QFilter[] ofDefinition = {new QFilter("procdefid", "=", QueryServiceHelper.queryOne("wf_processdefinition", "id",
                new QFilter[]{new QFilter("deploymentid", "=", builder.deploy().getId())}).getLong("id"))};

        Map<String, Object> params = new HashMap<>();
        params.put("ongoing", true);
        params.put("language", "zh_CN");
        HostScheduler.runTask("ProcessInfoInitializeTask", params);
        HostScheduler.runTask("ProcessInfoInitializeTask", params);
        DynamicObjectCollection infos = QueryServiceHelper.query("wf_processinfo", "procdefid,schemeid,resourceid", ofDefinition);
        assertEquals(1, infos.size());

        params.put("stencilType", "AuditTask");
        params.put("properties", "[{\"property\":\"remark\",\"value\":\"batch\"}]");
        assertTrue(HostScheduler.runTask("AdvancedPropertyBatchSettingTask", params).getData().contains("\"success\":false"));
        params.put("classifiedMap", Collections.singletonMap(String.valueOf(infos.get(0).getLong("schemeid")),
                Collections.singletonList(infos.get(0).getLong("procdefid"))));
        assertTrue(HostScheduler.runTask("AdvancedPropertyBatchSettingTask", params).getData().contains("\"success\":true"));
        String data = repository.getResourceById(infos.get(0).getLong("resourceid")).getData();
        for (Object shape : JSON.parseObject(data).getJSONArray("childShapes")) {
            JSONObject node = (JSONObject) shape;
            assertEquals("Audit".equals(node.getString("resourceId")) ? "batch" : null,
                    node.getJSONObject("properties").getString("remark"), node.getString("resourceId"));
        }
    }

    @Test
    void businessEventsReachTheSubscribersPluginThroughTheQueue() throws InterruptedException {
        EntityMetadataCache.defineEntities("{\"tst_evtbill\": {\"kind\": \"bill\", \"table\": \"t_tst_evtbill\","
                + " \"billno\": \"billno\", \"properties\": {\"id\": {\"column\": \"fid\", \"type\": \"long\"},"
                + " \"billno\": {\"column\": \"fbillno\", \"type\": \"string\"}}}}");
        String bill = String.valueOf(save("tst_evtbill", "billno", "EVT-1").getPkValue());
        DynamicObject service = save("evt_service", "number", "plugin", "status", "1",
                "implementation", "kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler", "app", "wf");
        String plugin = "{\"type\":\"class\",\"value\":\"kd.bos.workflow.RecordingEventPlugin\"}";
        for (String number : new String[]{"demo.custom", "tst_evtbill.audit"}) {
            boolean entity = number.startsWith("tst_");
            DynamicObject event = save("evt_event", "number", number, "type", entity ? "entity" : "custom",
                    "entity", entity ? "tst_evtbill" : "", "status", "1");
            save("evt_subscription", "number", "sub-" + number, "event", event.getPkValue(), "eventnumber", number,
                    "service", service.getPkValue(), "servicenumber", "plugin", "status", "1", "serviceconfig", plugin,
                    "expression", entity ? "" : "${amount > 3}");
        }
        WorkflowService workflowService = registered("service.WorkflowService");
        // the custom event meets its subscription's condition on the event's JSON
        workflowService.triggerEventSubscribe("demo.custom", "{\"businessKey\":\"1\",\"amount\":5}");
        // the entity event's jobs are held for the end of the request, when the host sends them
        workflowService.triggerEventSubscribe("tst_evtbill.audit", "{\"businesskey\":\"" + bill + "\",\"entityNumber\":\"tst_evtbill\"}");
        Launcher.sendHeld();
        for (int i = 0; i < 100 && RecordingEventPlugin.HANDLED.size() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, RecordingEventPlugin.HANDLED.size());
        KDBizEvent handled = RecordingEventPlugin.HANDLED.stream().filter(e -> "demo.custom".equals(e.getEventNumber()))
                .findFirst().get();
        assertTrue(handled.getSource().contains("\"amount\":5"));
        assertTrue(RecordingEventPlugin.HANDLED.stream().anyMatch(e -> e instanceof EntityEvent
                && ((EntityEvent) e).getBusinesskeys().contains(bill) && "audit".equals(((EntityEvent) e).getOperation())));
    }

    @Test
    void ctLogPluginGivesTheEventJobsOfABillFromTheLastThreeDays() {
        save("evt_job", "businesskey", "9001", "operation", "audit", "entitynumber", "demo_bill", "createdate", new Date());
        save("evt_job", "businesskey", "9001", "operation", "submit", "entitynumber", "demo_bill",
                "createdate", new Date(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L));
        ICtLogPlugin plugin = registered("ctlog.bec");
        CtLogQueryArgs args = new CtLogQueryArgs();
        args.setBillId("9001");
        List<CtLog> logs = plugin.queryCtLog(args);
        assertEquals(1, logs.size());
        assertEquals("audit", logs.get(0).getOperation());
        assertEquals(Collections.emptyList(), plugin.queryCtLog(new CtLogQueryArgs()));
    }

    @Test
    void rpaSubscriptionAddsATaskWithTheEventsValue() throws InterruptedException {
        DynamicObject service = save("evt_service", "number", "rpa", "status", "1",
                "implementation", "kd.bos.bec.engine.servicehanler.EventExecuteRPAJobHandler", "app", "wf");
        DynamicObject event = save("evt_event", "number", "demo.reconcile", "type", "custom", "status", "1");
        save("evt_subscription", "number", "sub_rpa", "event", event.getPkValue(), "eventnumber", "demo.reconcile",
                "service", service.getPkValue(), "servicenumber", "rpa", "status", "1", "serviceconfig",
                "{\"procCode\":\"RECON-01\",\"robotId\":\"robot-7\",\"parms\":[{\"name_parm\":\"amount\",\"value_parm\":\"${amount}\"}]}");
        WorkflowService workflowService = registered("service.WorkflowService");
        workflowService.triggerEventSubscribe("demo.reconcile", "{\"businessKey\":\"2\",\"amount\":120}");
        List<Map<String, Object>> tasks = null;
        for (int i = 0; i < 100 && (tasks == null || tasks.isEmpty()); i++) {
            Thread.sleep(50);
            tasks = kept("rpa", 0);
        }
        assertEquals(1, tasks.size());
        String task = JSON.toJSONString(tasks.get(0).get("message"));
        assertTrue(task.contains("\"procCode\":\"RECON-01\"") && task.contains("\"Value\":\"120\""), task);
    }

    @Test
    void yunzhijiaNoticeGoesToThePublicAccountAskedFor() {
        save("bos_user", "id", 2601L, "number", "u2601", "username", "yzj1", "useropenid", "open-2601", "eid", "eid-26",
                "enable", true);
        String account = "\"pubaccid\":\"pub-%1$s\",\"pubacckey\":\"key\",\"pubaccapiurl\":\"http://yzj.test/%1$s\","
                + "\"accrediturl\":\"http://yzj.test/auth\",\"appid\":\"app-%1$s\",\"appkey\":\"k\",\"createtodourl\":\"http://yzj.test/c\","
                + "\"handletodourl\":\"http://yzj.test/h\",\"checktodourl\":\"http://yzj.test/k\"";
        List<Map<String, Object>> sent = notice("yunzhijia", "http", 2601L, "mobileappconfig", "[{\"pubaccnumber\":\"other\","
                + String.format(account, "other") + "},{\"pubaccnumber\":\"flowassist\"," + String.format(account, "flow") + "}]");
        assertEquals(1, sent.size());
        String request = JSON.toJSONString(sent.get(0).get("message"));
        assertTrue(request.contains("http://yzj.test/flow") && request.contains("appId=app-flow") && request.contains("open-2601"), request);
    }

    @Test
    void weLinkCiAndSystemNoticeKeepTheirNoticeInTheOutbox() {
        save("bos_user", "id", 2602L, "number", "u2602", "username", "wl1", "enable", true);
        save("bas_immapping", "imtypeid", 4L, "userid", 2602L, "openid", "wl-2602");
        assertEquals(1, notice("welink", "http", 2602L, "mobileappconfig",
                "{\"wlappid\":\"a\",\"wlappsecret\":\"s\",\"wlcorpid\":\"c\",\"wlpubaccid\":\"p\"}").size());
        assertEquals(1, notice("ci26", "isc", 2602L, "serviceclass", "kd.bos.workflow.engine.msg.handler.CIServiceHandler",
                "mobileappconfig", "{\"cichannel\":{\"sendMessage\":{\"service_number\":\"svc_ci26\"}}}").size());
        assertEquals(1, notice("sysnotice", "push", 2602L).size());
    }

    /** A notice to the user through the message centre on one channel set up by the settings; what it kept in the outbox. */
    private static List<Map<String, Object>> notice(String channel, String kept, long userId, String... settings) {
        int before = Outbox.all().size();
        System.setProperty("msgchannel." + channel + ".enable", "true");
        for (int i = 0; i < settings.length; i += 2) {
            System.setProperty("msgchannel." + channel + "." + settings[i], settings[i + 1]);
        }
        try {
            MessageInfo info = new MessageInfo();
            info.setType("message");
            info.setNotifyType(channel);
            info.setUserIds(Collections.singletonList(userId));
            info.setSenderId(1L);
            info.setTitle("到账");
            info.setContent("金额88已到账");
            info.setMobContentUrl("http://erp.test/mob");
            Map<String, Object> params = new HashMap<>();
            params.put("systemNotice", JSON.parseObject("{\"showType\":\"1\",\"noticeType\":\"notice\"}"));
            info.setParams(params);
            ((IMessageCenterService) registered("service.MessageCenterService")).sendMessage(info);
        } finally {
            System.clearProperty("msgchannel." + channel + ".enable");
            for (int i = 0; i < settings.length; i += 2) {
                System.clearProperty("msgchannel." + channel + "." + settings[i]);
            }
        }
        return kept(kept, before);
    }

    private static List<Map<String, Object>> kept(String channel, int from) {
        List<Map<String, Object>> all = Outbox.all();
        return all.subList(from, all.size()).stream().filter(m -> channel.equals(m.get("channel")) && !"InvokeControlMethod".equals(m.get("action")))
                .collect(Collectors.toList());
    }
}
