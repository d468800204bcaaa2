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

import org.junit.jupiter.api.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.ctlog.ICtLogPlugin;
import kd.bos.ctlog.dto.CtLog;
import kd.bos.ctlog.dto.CtLogQueryArgs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.HostScheduler;
import kd.bos.service.HostRegistry;
import kd.bos.launcher.Launcher;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.workflow.api.ModelController;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.IscJobManagerUtil;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.service.WorkflowService;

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
    void workflowMicroserviceAnswersThroughItsRegistration() {
        WorkflowService service = registered("service.WorkflowService");
        assertFalse(service.getRuntimeService().inProcess("424242"));
        List<MessageServiceConfig> channels = service.getMessageServiceConfigs();
        assertTrue(channels.stream().anyMatch(c -> "mcenter".equals(c.getId()) && c.isAvaliable()));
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
    void scheduledInitializeTaskRunsToItsEnd() {
        Map<String, Object> params = new HashMap<>();
        params.put("ongoing", false);
        params.put("language", "zh_CN");
        TaskInfo info = HostScheduler.runTask("ProcessInfoInitializeTask", params);
        assertTrue(info.isTaskEnd());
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
                    "service", service.getPkValue(), "servicenumber", "plugin", "status", "1", "serviceconfig", plugin);
        }
        WorkflowService workflowService = registered("service.WorkflowService");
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
}
