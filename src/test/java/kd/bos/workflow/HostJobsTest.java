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

import kd.bos.bec.model.KDBizEvent;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.ctlog.ICtLogPlugin;
import kd.bos.ctlog.dto.CtLog;
import kd.bos.ctlog.dto.CtLogQueryArgs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.HostScheduler;
import kd.bos.service.HostRegistry;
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
    void businessEventReachesTheSubscribersPluginThroughTheQueue() throws InterruptedException {
        DynamicObject service = save("evt_service", "number", "plugin", "status", "1",
                "implementation", "kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler", "app", "wf");
        DynamicObject event = save("evt_event", "number", "demo.custom", "type", "custom", "status", "1");
        save("evt_subscription", "number", "sub1", "event", event.getPkValue(), "eventnumber", "demo.custom",
                "service", service.getPkValue(), "servicenumber", "plugin", "status", "1",
                "serviceconfig", "{\"type\":\"class\",\"value\":\"kd.bos.workflow.RecordingEventPlugin\"}");
        WorkflowService workflowService = registered("service.WorkflowService");
        workflowService.triggerEventSubscribe("demo.custom", "{\"businessKey\":\"1\",\"amount\":5}");
        for (int i = 0; i < 100 && RecordingEventPlugin.HANDLED.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, RecordingEventPlugin.HANDLED.size());
        KDBizEvent handled = RecordingEventPlugin.HANDLED.get(0);
        assertEquals("demo.custom", handled.getEventNumber());
        assertTrue(handled.getSource().contains("\"amount\":5"));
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
