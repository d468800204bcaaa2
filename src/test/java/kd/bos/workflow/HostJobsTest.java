/*
 * Each test seeds rows with the inherited save helper, reaches the project's code through a
 * registration, a scheduler task or a service, and then checks the rows or results that come back.
 * Work done on other threads, such as event jobs, is awaited by polling loops that sleep 50 ms
 * with a bounded number of tries. Settings changed for the whole host, such as configuration rows,
 * app parameters, the request's user id and system properties, are undone in finally blocks so
 * later tests are unaffected. The helpers leftBehind and rowsLeft build the leftover rows of one
 * process and count them by index.
 */
package kd.bos.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntityImpl;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.ctlog.ICtLogPlugin;
import kd.bos.ctlog.dto.CtLog;
import kd.bos.ctlog.dto.CtLogQueryArgs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.schedule.executor.HostScheduler;
import kd.bos.service.HostRegistry;
import kd.bos.launcher.Launcher;
import kd.bos.message.Outbox;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.ArchiveController;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.model.BillRelationParameter;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.bizflow.graph.util.BizRelationGraphExtHelper;
import kd.bos.workflow.bizflow.graph.util.RelaExtInnerHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfFieldMetadataHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.admin.AdminLevelControlManager;
import kd.bos.workflow.engine.impl.bpm.calculator.billrelation.CostRecordRelationServiceImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.IscJobManagerUtil;
import kd.bos.workflow.engine.repository.DeploymentBuilder;
import kd.bos.workflow.relagraph.ExtRegisterInfo;
import kd.bos.workflow.relservice.user.SyncUserRepeatNamePlugin;
import kd.bos.workflow.service.WfAdminGroupService;
import kd.bos.workflow.service.WorkflowService;

/**
 * One test a job, each reaching the project through its registration, as the host does:
 * the start and the ISC job manager;
 * admin groups: the groups an admin manages and the admins of a definition's org;
 * archive route keys;
 * batch setting: the schedule tasks that initialise the process info and batch-set the audit nodes;
 * history cleaning; what ended processes leave behind, cleaned once the retention has passed;
 * the business flow graph of a bill and a relation condition on a long field; bills related through cost records;
 * user names: repeated names marked by language, cleared by a user event, several users named in each language;
 * business events: to a subscriber's plug-in and to RPA through the queue (a finished job's message run once), to an HTTP API, and the bill's
 * collaboration log (a failing subscriber's job retried, then errored on it); an event's message to the user in the bill's field.
 */
public class HostJobsTest extends HostTestSupport {

    @Test
    void startRunsWfStarterWhichStartsTheJobManager() {
        // The switch is saved before any starter runs, so that the starters find it set.
        save("wf_confcenter", "key", "workflow.use.isc.jobmanager", "value", "true");
        // Every class registered under the appstarter. prefix is instantiated anew and started, as
        // the host does at startup.
        for (String starter : HostRegistry.withPrefix("appstarter.").values()) {
            ((AppStarter) HostRegistry.newInstance(starter)).start();
        }
        assertNotNull(IscJobManagerUtil.getIscJobManager());
    }

    @Test
    void adminGroupsGiveTheGroupsAnAdminManagesAndTheAdminsOfADefinitionsOrg() {
        // orgs 3300 > (3301, 3302 > 3303); groups under the root: A for org 3301, B for org 3302 and its sub-orgs
        save("bos_org", "id", 3300L, "number", "tst3300", "name", new LocaleString("集团"), "enable", Boolean.TRUE);
        save("bos_org", "id", 3301L, "number", "tst3301", "name", new LocaleString("甲"), "enable", Boolean.TRUE, "parent", 3300L);
        save("bos_org", "id", 3302L, "number", "tst3302", "name", new LocaleString("乙"), "enable", Boolean.TRUE, "parent", 3300L);
        save("bos_org", "id", 3303L, "number", "tst3303", "name", new LocaleString("乙一"), "enable", Boolean.TRUE, "parent", 3302L);
        // This is the root group row, with level 1 and parent 0. The adminGroup helper hangs both
        // org groups under its id 3310.
        save("wf_admin_group", "id", 3310L, "number", "t33", "groupname", "root", "type", "0", "level", 1, "parentid", 0L);
        // Group A covers org 3301 alone (includeSub "0"). Group B covers 3302 together with its
        // sub-orgs, which is why definition 3323 on sub-org 3303 resolves to B's admin 3402.
        adminGroup(3311L, "t3301", 3301L, "0", 3401L);
        adminGroup(3312L, "t3302", 3302L, "1", 3402L);
        save("wf_processdefinition", "id", 3321L, "key", "tst_adm_a", "orgunitid", 3301L);
        save("wf_processdefinition", "id", 3323L, "key", "tst_adm_b", "orgunitid", 3303L);
        AdminLevelControlManager admins = AdminLevelControlManager.get();
        // Definition 3321 sits on org 3301, so its admins are group A's single admin 3401.
        // Comparing as sets ignores order and duplicates.
        assertEquals(Collections.singleton(3401L), new HashSet<>(admins.getWfAdminDateUserIds(3321L, null)));
        assertEquals(Collections.singleton(3402L), new HashSet<>(admins.getWfAdminDateUserIds(3323L, null)));
        // the admin of B manages B and the groups above it, and acts on B's orgs
        WfAdminGroupService groups = registered("service.WfAdminGroupService");
        // The user id is switched on the shared request context so the service answers for admin
        // 3402, and the finally block sets it back to user 1.
        RequestContext.get().setUserId("3402");
        try {
            List<Long> managed = groups.listCanDoGroupId();
            // The failure message lists the group ids returned, which makes a mismatch readable.
            assertTrue(managed.containsAll(Arrays.asList(3312L, 3310L)) && !managed.contains(3311L), String.valueOf(managed));
            // B's orgs are 3302 and its sub-org 3303. Org 3301 belongs to A and must not appear.
            assertEquals(new HashSet<>(Arrays.asList(3302L, 3303L)), new HashSet<>(admins.getJurisdictionalOrgByEntity("wf_model", "listview")));
        } finally {
            RequestContext.get().setUserId("1");
        }
    }

    /** A group under the root for one org (its sub-orgs too when includeSub is "1"), with one admin. */
    private static void adminGroup(long id, String number, long orgId, String includeSub, long adminId) {
        // The group is built as a new dynamic object rather than through save because it needs an
        // orgentry row. The admin row then links user adminId to the group with status true.
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("wf_admin_group");
        group.set("id", id);
        group.set("number", number);
        group.set("groupname", number);
        group.set("type", "0");
        group.set("level", 2);
        group.set("parentid", 3310L);
        group.set("orgusestatus", Boolean.TRUE);
        group.set("orgviewtype", "01");
        DynamicObject org = group.getDynamicObjectCollection("orgentry").addNew();
        org.set("orgid", orgId);
        org.set("includesuborg", includeSub);
        SaveServiceHelper.save(new DynamicObject[]{group});
        save("wf_admin_user", "adminuserid", adminId, "groupid", id, "admintype", "user", "status", Boolean.TRUE);
    }

    @Test
    void archiveControllerTellsWhereTheRowsNoLongerInTheDatabaseWent() {
        // tst-live keeps a row in the database, while tst-gone has only an archive index entry.
        save("wf_hiprocinst", "businesskey", "tst-live");
        save("bos_archiveindex", "entitynumber", "wf_hiprocinst", "field", "businesskey", "value", "tst-gone", "routekey", "arc2023");
        save("bos_archiveindex", "entitynumber", "wf_hiprocinst", "field", "businesskey", "value", "tst-live", "routekey", "arc2022");
        ArchiveController controller = registered("apicontroller.4");
        Map<String, Object> gone = Collections.singletonMap("businesskey", "tst-gone");
        // Before the app parameter exists, no route keys come back, even for the archived key.
        assertEquals(Collections.emptyList(), controller.getArchiveRouteKeys("wf_hiprocinst", gone).getData());
        // the archive switched on in the workflow's app parameters
        Object param = save("bos_sysparam", "scope", "app", "group", "a479ec06000000ac", "viewtype", "01",
                "key", "wfarchiveservice", "value", "true").getPkValue();
        try {
            // With the parameter on, the archived key gives its index entry's route key.
            assertEquals(Collections.singletonList("arc2023"), controller.getArchiveRouteKeys("wf_hiprocinst", gone).getData());
            // A key that still has its row gets no route keys, even though an index entry exists
            // for it.
            assertEquals(Collections.emptyList(), controller.getArchiveRouteKeys("wf_hiprocinst",
                    Collections.singletonMap("businesskey", "tst-live")).getData());
        } finally {
            // The parameter row is deleted by its id so the archive is off again for other tests.
            DeleteServiceHelper.delete("bos_sysparam", new QFilter[]{new QFilter("id", "=", param)});
        }
    }

    @Test
    void scheduledTasksInitialiseTheProcessInfoAndBatchSetTheAuditNodes() {
        // The five shapes form a straight line: a start signal, flow F1, the AuditTask Audit, flow
        // F2 and a none end event. Audit is the only audit node.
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
        // The deployment reads the BPMN resource back through the stored model's BPMNXMLID, so the
        // definition is built from what was saved.
        repository.saveModel(model, resources);
        DeploymentBuilder builder = repository.createDeployment();
        builder.addString("proc_tst_batch.bpmn20.json", model.getId(),
                repository.getResourceById(((ModelEntity) repository.getModel(model.getId())).getBPMNXMLID()));
        // The filter keeps only rows of the definition this deployment created, so rows left by
        // other tests do not count.
        QFilter[] ofDefinition = {new QFilter("procdefid", "=", QueryServiceHelper.queryOne("wf_processdefinition", "id",
                new QFilter[]{new QFilter("deploymentid", "=", builder.deploy().getId())}).getLong("id"))};

        Map<String, Object> params = new HashMap<>();
        params.put("ongoing", true);
        params.put("language", "zh_CN");
        // The task runs twice, and the definition must still have exactly one process info row
        // afterwards.
        HostScheduler.runTask("ProcessInfoInitializeTask", params);
        HostScheduler.runTask("ProcessInfoInitializeTask", params);
        DynamicObjectCollection infos = QueryServiceHelper.query("wf_processinfo", "procdefid,schemeid,resourceid", ofDefinition);
        assertEquals(1, infos.size());

        params.put("stencilType", "AuditTask");
        params.put("properties", "[{\"property\":\"remark\",\"value\":\"batch\"}]");
        // Without classifiedMap the batch setting reports success false.
        assertTrue(HostScheduler.runTask("AdvancedPropertyBatchSettingTask", params).getData().contains("\"success\":false"));
        // classifiedMap maps the scheme id, as text, to the list of its definition ids.
        params.put("classifiedMap", Collections.singletonMap(String.valueOf(infos.get(0).getLong("schemeid")),
                Collections.singletonList(infos.get(0).getLong("procdefid"))));
        assertTrue(HostScheduler.runTask("AdvancedPropertyBatchSettingTask", params).getData().contains("\"success\":true"));
        // The definition's stored resource is read back and every shape is checked: only Audit
        // carries remark "batch", and each other shape has no remark.
        String data = repository.getResourceById(infos.get(0).getLong("resourceid")).getData();
        for (Object shape : JSON.parseObject(data).getJSONArray("childShapes")) {
            JSONObject node = (JSONObject) shape;
            assertEquals("Audit".equals(node.getString("resourceId")) ? "batch" : null,
                    node.getJSONObject("properties").getString("remark"), node.getString("resourceId"));
        }
    }

    @Test
    void historyCleanerDropsTheAddressingVariablesNoProcessKept() {
        // Every test row carries textvalue tst-clean, so these queries see only this test's rows.
        QFilter[] ofTest = {new QFilter("textvalue", "=", "tst-clean")};
        // A processName variable with process instance 0 goes into both entities. One named
        // amount, and one attached to instance 4242, go into the history entity only.
        for (String entity : new String[]{"wf_hivarinst", "wf_variableinstance"}) {
            save(entity, "processinstanceid", 0L, "name", "processName", "textvalue", "tst-clean");
        }
        save("wf_hivarinst", "processinstanceid", 0L, "name", "amount", "textvalue", "tst-clean");
        save("wf_hivarinst", "processinstanceid", 4242L, "name", "processName", "textvalue", "tst-clean");
        // with no entity named there is nothing to clean
        HostScheduler.runTask("WorkflowHisDataCleaner", new HashMap<>());
        // All three history rows survive a run that names no formId.
        assertEquals(3, QueryServiceHelper.query("wf_hivarinst", "id", ofTest).size());
        // formId lists the entities the cleaner is to work on.
        HostScheduler.runTask("WorkflowHisDataCleaner", Collections.singletonMap("formId", Arrays.asList("wf_hivarinst", "wf_variableinstance")));
        // Only the processName row of instance 0 goes: amount@0 stays because of its name, and
        // processName@4242 stays because of its instance. The names are sorted so the expected
        // text is stable.
        assertEquals("[amount@0, processName@4242]", QueryServiceHelper.query("wf_hivarinst", "name,processinstanceid", ofTest).stream()
                .map(v -> v.getString("name") + "@" + v.getLong("processinstanceid")).sorted().collect(Collectors.toList()).toString());
        assertFalse(QueryServiceHelper.exists("wf_variableinstance", ofTest));
    }

    @Test
    void closedJobTaskCleansWhatEndedProcessesLeaveOnceTheRetentionHasPassed() {
        // Times are built from the current clock in milliseconds, and one day is 86400000 ms.
        long day = 86400000L, now = System.currentTimeMillis();
        List<Long> ids = new ArrayList<>();
        // ended 30 and 26 days ago, 2 days ago (inside the 10-day retention), running
        for (long ago : new long[]{30, 26, 2, -1}) {
            // An ago of -1 means a running process with no end time. The list index i matches
            // businesskey tst-closed-i, which rowsLeft relies on.
            ids.add(leftBehind("tst-closed-" + ids.size(), ago < 0 ? null : new Date(now - ago * day)));
        }
        // a bill running again whose process ended 30 days ago converted it: the running one's leftovers kept
        leftBehind("tst-closed-again", null);
        // The conversion row points at an ended history row that shares its business key with the
        // running process saved just before it.
        Object ended = save("wf_hiprocinst", "businesskey", "tst-closed-again", "endtime", new Date(now - 30 * day)).getPkValue();
        save("bpm_execonversion", "procinstid", ended, "srcbusinesskey", "tst-closed-again");
        HostScheduler.runTask("DeleteClosedJobTask", new HashMap<>());
        // Each process starts with three rows: an event log, a dead letter and a user path. After
        // one run only the process ended 30 days ago is cleaned, giving [0, 3, 3, 3].
        assertEquals("[0, 3, 3, 3]", rowsLeft(ids));
        QFilter[] ofAgain = {new QFilter("businesskey", "=", "tst-closed-again")};
        // The event log and dead letter of tst-closed-again remain, which makes 2 rows.
        assertEquals(2, QueryServiceHelper.query("wf_evtlog", "id", ofAgain).size() + QueryServiceHelper.query("wf_deadletterjob", "id", ofAgain).size());
        // the next run goes on from where the first stopped (one window of 3 days a run)
        HostScheduler.runTask("DeleteClosedJobTask", new HashMap<>());
        // The second run reaches the process ended 26 days ago. The one ended 2 days ago is still
        // within retention, and the running one stays.
        assertEquals("[0, 0, 3, 3]", rowsLeft(ids));
        // The first cleaned process now has a failed-job row that carries its dead letter's
        // subject.
        assertEquals("主题", QueryServiceHelper.query("wf_failedjob", "subject", new QFilter[]{new QFilter("processinstanceid", "=", ids.get(0))})
                .get(0).getString("subject"));
        // the clean frame's retention moment cleans the same
        Object on = save("wf_confcenter", "key", WfConfigurationUtil.USE_CLEAN_FRAME, "value", "true").getPkValue();
        try {
            // A process that ended 22 days ago is cleaned in a single run with the switch on, so
            // index 4 reads 0.
            ids.add(leftBehind("tst-closed-4", new Date(now - 22 * day)));
            HostScheduler.runTask("DeleteClosedJobTask", new HashMap<>());
            assertEquals("[0, 0, 3, 3, 0]", rowsLeft(ids));
        } finally {
            DeleteServiceHelper.delete("wf_confcenter", new QFilter[]{new QFilter("id", "=", on)});
        }
    }

    /** A process's history row (running without an end time) and what it leaves behind: an event log, a dead letter, a user path. */
    private static Long leftBehind(String businessKey, Date endTime) {
        // The row is saved twice: the first save yields the id, which is then written back as the
        // row's own root process instance id.
        DynamicObject process = save("wf_hiprocinst", "businesskey", businessKey, "endtime", endTime);
        Long id = (Long) process.getPkValue();
        process.set("rootprocessinstanceid", id);
        SaveServiceHelper.save(new DynamicObject[]{process});
        // The event log and dead letter are keyed by business key and the user path by process
        // instance id, which are the keys rowsLeft counts by.
        save("wf_evtlog", "businesskey", businessKey);
        save("wf_deadletterjob", "businesskey", businessKey, "processinstanceid", id, "jobhandlertype", "async-continuation", "subject", "主题");
        save("wf_hiuseractinst", "proinstid", id);
        return id;
    }

    private static String rowsLeft(List<Long> ids) {
        // For each index i, adds the event log and dead letter rows of businesskey tst-closed-i to
        // the user path rows of ids[i]. A process nothing has touched gives 3.
        List<Integer> left = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            QFilter[] ofKey = {new QFilter("businesskey", "=", "tst-closed-" + i)};
            left.add(QueryServiceHelper.query("wf_evtlog", "id", ofKey).size() + QueryServiceHelper.query("wf_deadletterjob", "id", ofKey).size()
                    + QueryServiceHelper.query("wf_hiuseractinst", "id", new QFilter[]{new QFilter("proinstid", "=", ids.get(i))}).size());
        }
        return left.toString();
    }

    @Test
    void businessFlowGraphOfABillShowsTheBillsItWasPushedDownFrom() {
        // Three bill entities are defined at run time. Only the other bill has srcno, the field
        // the extension matches against the target's billno.
        EntityMetadataCache.defineEntities("{\"tst_srcbill\": {\"kind\": \"bill\", \"table\": \"t_tst_srcbill\", \"billno\": \"billno\", \"name\": \"申请\","
                + " \"properties\": {\"id\": {\"column\": \"fid\", \"type\": \"long\"}, \"billno\": {\"column\": \"fbillno\", \"type\": \"string\"}}},"
                + " \"tst_tgtbill\": {\"kind\": \"bill\", \"table\": \"t_tst_tgtbill\", \"billno\": \"billno\", \"name\": \"订单\","
                + " \"properties\": {\"id\": {\"column\": \"fid\", \"type\": \"long\"}, \"billno\": {\"column\": \"fbillno\", \"type\": \"string\"}}},"
                + " \"tst_othbill\": {\"kind\": \"bill\", \"table\": \"t_tst_othbill\", \"billno\": \"billno\", \"name\": \"发票\","
                + " \"properties\": {\"id\": {\"column\": \"fid\", \"type\": \"long\"}, \"billno\": {\"column\": \"fbillno\", \"type\": \"string\"},"
                + " \"srcno\": {\"column\": \"fsrcno\", \"type\": \"string\"}}}}");
        // an enabled custom relation model of the target and the other bill, a disabled one of the source;
        // the app's extension relating the other bill to the target by its number, another naming an unknown entity
        save("bpm_billrelationmodel", "number", "tst_rm1", "relationtype", "custom", "srcbill", "tst_tgtbill", "targetbill", "tst_othbill", "enable", true);
        save("bpm_billrelationmodel", "number", "tst_rm2", "relationtype", "custom", "srcbill", "tst_srcbill", "targetbill", "tst_othbill", "enable", false);
        // The two extension registrations for the target differ only in their target entity, and
        // tst_nosuch has no definition.
        for (String target : new String[]{"tst_othbill", "tst_nosuch"}) {
            save("bpm_ext_register", "enable", "1", "breakentitynumber", "tst_tgtbill", "up", false, "targetentitynumber", target,
                    "relacondition", "{\"srcfield\": \"billno\", \"targetfield\": \"srcno\"}", "mode", "1");
        }
        // OTH-1 points at TGT-1 through srcno, so the extension relates it to the first target
        // only.
        save("tst_othbill", "billno", "OTH-1", "srcno", "TGT-1");
        Object source = save("tst_srcbill", "billno", "SRC-1").getPkValue();
        // Each bill gets a table definition, whose id the tracker rows and the hand-built row ids
        // use.
        Object sourceTable = save("botp_tabledefine", "entitynumber", "tst_srcbill", "entitykey", "tst_srcbill").getPkValue();
        Object targetTable = save("botp_tabledefine", "entitynumber", "tst_tgtbill", "entitykey", "tst_tgtbill").getPkValue();
        Object otherTable = save("botp_tabledefine", "entitynumber", "tst_othbill", "entitykey", "tst_othbill").getPkValue();
        List<Object> targets = new ArrayList<>();
        for (String billNo : new String[]{"TGT-1", "TGT-2"}) {
            targets.add(save("tst_tgtbill", "billno", billNo).getPkValue());
            // Each tracker row records SRC-1 pushed down to one target, both at entry 0, so SRC-1
            // is the source of both TGT-1 and TGT-2.
            save("botp_billtracker", "smaintableid", sourceTable, "sbillid", source, "stableid", sourceTable, "sentryid", 0L,
                    "tmaintableid", targetTable, "tbillid", targets.get(targets.size() - 1), "ttableid", targetTable, "tentryid", 0L);
        }
        // User 1 gets a role that holds the listed permission item on all three bills.
        save("perm_userrole", "user", 1L, "role", "tst_viewer", "org", 0L);
        for (String bill : new String[]{"tst_srcbill", "tst_tgtbill", "tst_othbill"}) {
            save("perm_roleperm", "role", "tst_viewer", "permitem", "47150e89000000ac", "entitynumber", bill);
        }
        // the graph of the second target: its source above it, the current card on the target
        BillRelationParameter parameter = new BillRelationParameter("tst_tgtbill", "wf", true, false, null);
        parameter.setBusinessKey(String.valueOf(targets.get(1)));
        BillRelationGraphData graph = BizFlowGraphUtil.createBillBOTPRelationModel(parameter);
        String cards = JSON.toJSONString(graph.getCards());
        // Only the second target and its source show, and the sibling TGT-1 is absent. The single
        // line joins those two cards.
        assertTrue(cards.contains("\"subtitle\":\"SRC-1\"") && cards.contains("\"subtitle\":\"TGT-2\"") && !cards.contains("TGT-1"), cards);
        assertEquals(1, graph.getLines().size());
        // a business key that is not a bill id gives no graph
        parameter.setBusinessKey("SRC-1");
        assertNull(BizFlowGraphUtil.createBillBOTPRelationModel(parameter));
        // the first target's graph with other relations: the extension's bill under it, the cards of the enabled model's bills flagged
        parameter = new BillRelationParameter("tst_tgtbill", "wf", true, true, null);
        parameter.setBusinessKey(String.valueOf(targets.get(0)));
        Map<String, Boolean> flags = new HashMap<>();
        for (Map<String, Object> card : BizFlowGraphUtil.createBillBOTPRelationModel(parameter).getCards()) {
            Map<?, ?> datas = (Map<?, ?>) card.get("datas");
            flags.put((String) datas.get("subtitle"), Boolean.TRUE.equals(datas.get("hasCustomRelation")));
        }
        // SRC-1 is not flagged because tst_rm2 is disabled, while TGT-1 and OTH-1 are the source
        // and target of the enabled tst_rm1.
        assertEquals(Map.of("SRC-1", false, "TGT-1", true, "OTH-1", true), flags);
        // an extension service hanging a bill under a row two levels below the start: only that row gets it
        BFRowLinkDownNode root = new BFRowLinkDownNode(new BFRowId((Long) sourceTable, (Long) source, (Long) sourceTable, (Long) source));
        BFRowLinkDownNode middle = new BFRowLinkDownNode(new BFRowId((Long) targetTable, (Long) targets.get(0), (Long) targetTable, (Long) targets.get(0)));
        BFRowLinkDownNode at = new BFRowLinkDownNode(new BFRowId((Long) otherTable, 8501L, (Long) otherTable, 8501L));
        root.getTNodes().put(middle.getRowId(), middle);
        middle.getTNodes().put(at.getRowId(), at);
        // The 8501 node becomes the only parent of the returned row id, and the middle node keeps
        // just its one child.
        BFRowId added = BizRelationGraphExtHelper.addChildNodeAt(root, "tst_tgtbill", 8502L, "tst_tgtbill", 8502L, "tst_othbill", 8501L, "tst_othbill", 8501L);
        assertEquals(Collections.singleton(added), at.getTNodes().keySet());
        assertEquals(Collections.singleton(at.getRowId()), middle.getTNodes().keySet());
    }

    @Test
    void aRelationConditionComparesALongFieldWithTheBreakBillsId() {
        EntityMetadataCache.defineEntities("{\"tst_lnkbill\": {\"kind\": \"bill\", \"table\": \"t_tst_lnkbill\", \"billno\": \"billno\","
                + " \"properties\": {\"id\": {\"column\": \"fid\", \"type\": \"long\"}, \"billno\": {\"column\": \"fbillno\", \"type\": \"string\"},"
                + " \"srcid\": {\"column\": \"fsrcid\", \"type\": \"long\"}}}}");
        save("tst_lnkbill", "billno", "LNK-1", "srcid", 8401L);
        save("tst_lnkbill", "billno", "LNK-2", "srcid", 8402L);
        // LNK-3 is saved with no srcid, and it is still expected in the NE result.
        save("tst_lnkbill", "billno", "LNK-3");
        // the break bill's id is handed on as text: srcid = '8401', != for "!="
        RelaExtInnerHelper.ExtContext ctx = new RelaExtInnerHelper.ExtContext();
        ctx.setTargetEntityNumber("tst_lnkbill");
        ctx.setCurrentBillPkId(8401L);
        ExtRegisterInfo info = new ExtRegisterInfo();
        // Each pair holds a compare type and the bill numbers it must select, in the order the
        // query returns them.
        for (String[] cmp : new String[][] {{"EQ", "[LNK-1]"}, {"NE", "[LNK-2, LNK-3]"}}) {
            // The value is a field variable naming the break bill's id as Long, and it is filled
            // from the context's current bill id, 8401.
            info.setRelaCondition("{\"filterRow\": [{\"fieldName\": \"srcid\", \"compareType\": \"" + cmp[0] + "\", \"value\": [{\"value\": \"fieldVar('_break','_id','Long')\"}]}]}");
            QFilter[] filter = {RelaExtInnerHelper.condition2QFilter(ctx, info)};
            assertEquals(cmp[1], QueryServiceHelper.query("tst_lnkbill", "billno", filter).stream().map(o -> o.getString("billno")).collect(Collectors.toList()).toString());
        }
    }

    @Test
    void costRecordsGiveTheBillsTheyWereRecordedFor() {
        // The cost record entity is defined here with a bill id field and a reference to an entity
        // object.
        EntityMetadataCache.defineEntities("{\"cal_costrecord_subentity\": {\"table\": \"t_tst_costrecord\", \"properties\": {\"id\": {\"column\": \"fid\", \"type\": \"long\"},"
                + " \"bizbillid\": {\"column\": \"fbizbillid\", \"type\": \"long\"},"
                + " \"bizentityobject\": {\"column\": \"fbizentityobject\", \"type\": \"ref\", \"entity\": \"bos_entityobject\"}}}}");
        save("bos_entityobject", "id", "tst_costbill", "number", "tst_costbill");
        // bizentityobject_id sets the reference by its id, and the second record leaves the
        // reference unset.
        Object recorded = save("cal_costrecord_subentity", "bizbillid", 8301L, "bizentityobject_id", "tst_costbill").getPkValue();
        Object noEntity = save("cal_costrecord_subentity", "bizbillid", 8302L).getPkValue();
        // the relation engine asks for the source bills of the records: a record of no entity is skipped
        assertEquals(Collections.singletonMap("tst_costbill", Collections.singleton("8301")), new CostRecordRelationServiceImpl()
                .getDirectSrcBillByTargetBill("cal_costrecord_subentity", Arrays.asList(recorded.toString(), noEntity.toString()), null));
    }

    @Test
    void theFieldsABillsMetadataMarksAreTheOnesAWorkflowMayNotChange() {
        // amount and the entry's qty carry workflowModifiable false, while note has no such mark.
        EntityMetadataCache.defineEntities("{\"tst_lockbill\": {\"kind\": \"bill\", \"table\": \"t_tst_lockbill\", \"properties\": {\"id\": {\"column\": \"fid\", \"type\": \"long\"},"
                + " \"amount\": {\"column\": \"famount\", \"type\": \"decimal\", \"workflowModifiable\": false}, \"note\": {\"column\": \"fnote\"}},"
                + " \"entries\": {\"entryentity\": {\"table\": \"t_tst_lockbill_e\", \"parent\": \"fid\", \"properties\": {\"id\": {\"column\": \"fentryid\", \"type\": \"long\"},"
                + " \"qty\": {\"column\": \"fqty\", \"type\": \"int\", \"workflowModifiable\": false}}}}}}");
        // another app asks which fields a workflow may not change: the marked ones, an entry's by its path (an unknown field not named)
        assertEquals(new HashSet<>(Arrays.asList("amount", "entryentity.qty")),
                WfFieldMetadataHelper.getWfModifyLockedFields("tst_lockbill", Arrays.asList("amount", "note", "entryentity.qty", "nosuch")));
        assertFalse(WfFieldMetadataHelper.isWfModifyEnabled("tst_lockbill", "amount"));
        // A field without the mark may be changed by a workflow.
        assertTrue(WfFieldMetadataHelper.isWfModifyEnabled("tst_lockbill", "note"));
    }

    @Test
    void repeatedUserNamesAreMarkedByLanguageClearedByAUserEventAndNamedOnceInEachLanguage() {
        Object first = save("bos_user", "number", "tst_rn1", "name", "周明").getPkValue();
        Object second = save("bos_user", "number", "tst_rn2", "name", "吴静").getPkValue();
        for (String name : new String[]{"周明", "吴静"}) {
            // Repeat marks are stored for each name under the current request language.
            save("wf_secuserrepeat", "truename", name, "localeid", RequestContext.get().getLang().name());
        }
        // A TreeMap sorts the keys so the expected text is stable. A name with no mark maps to
        // false.
        assertEquals("{吴静=true, 周明=true, 郑强=false}", new TreeMap<>(WfUtils.batchIsUserNameRepeat(Arrays.asList("周明", "吴静", "郑强"))).toString());
        // the event centre's plug-in clears the marks of the event's users (a blank key skipped)
        EntityEvent event = new EntityEvent("bos_user");
        // The blank key is passed along with the first user's id, and the plug-in must skip it
        // without failing.
        event.setBusinesskeys(Arrays.asList(first.toString(), ""));
        new SyncUserRepeatNamePlugin().handleEvent(event);
        // Only the second name stays marked, because the event named only the first user.
        assertEquals(Collections.singletonList("吴静"), WfUtils.getUserNameRepeatByCache(Arrays.asList("周明", "吴静")));
        // names kept in one language: each language lists each user once, repeated names with their number
        assertEquals(Collections.singleton("周明(tst_rn1),吴静(tst_rn2)"),
                new HashSet<>(WfUtils.getILocaleUsersName(Arrays.asList((Long) first, (Long) second)).values()));
    }

    @Test
    void businessEventsReachTheirSubscribersAndTheirJobsTheBillsLog() throws InterruptedException {
        EntityMetadataCache.defineEntities("{\"tst_evtbill\": {\"kind\": \"bill\", \"table\": \"t_tst_evtbill\","
                + " \"billno\": \"billno\", \"properties\": {\"id\": {\"column\": \"fid\", \"type\": \"long\"},"
                + " \"billno\": {\"column\": \"fbillno\", \"type\": \"string\"}}}}");
        // The bill's id, as text, serves as the businesskey of the entity event.
        String bill = String.valueOf(save("tst_evtbill", "billno", "EVT-1").getPkValue());
        // a custom and an entity event subscribed by a plug-in, a custom event by an RPA robot
        DynamicObject service = save("evt_service", "number", "plugin", "status", "1",
                "implementation", "kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler", "app", "wf");
        String plugin = "{\"type\":\"class\",\"value\":\"kd.bos.workflow.RecordingEventPlugin\"}";
        for (String number : new String[]{"demo.custom", "tst_evtbill.audit"}) {
            // Numbers that start with tst_ become entity events on tst_evtbill, and the other
            // becomes a custom event.
            boolean entity = number.startsWith("tst_");
            DynamicObject event = save("evt_event", "number", number, "type", entity ? "entity" : "custom",
                    "entity", entity ? "tst_evtbill" : "", "status", "1");
            // The custom subscription has the condition amount > 3, and the entity subscription
            // has none.
            save("evt_subscription", "number", "sub-" + number, "event", event.getPkValue(), "eventnumber", number,
                    "service", service.getPkValue(), "servicenumber", "plugin", "status", "1", "serviceconfig", plugin,
                    "expression", entity ? "" : "${amount > 3}");
        }
        DynamicObject rpa = save("evt_service", "number", "rpa", "status", "1",
                "implementation", "kd.bos.bec.engine.servicehanler.EventExecuteRPAJobHandler", "app", "wf");
        DynamicObject reconcile = save("evt_event", "number", "demo.reconcile", "type", "custom", "status", "1");
        // The RPA configuration maps each robot parameter name to an expression over the event's
        // JSON.
        save("evt_subscription", "number", "sub_rpa", "event", reconcile.getPkValue(), "eventnumber", "demo.reconcile",
                "service", rpa.getPkValue(), "servicenumber", "rpa", "status", "1", "serviceconfig",
                "{\"procCode\":\"RECON-01\",\"robotId\":\"robot-7\",\"parms\":[{\"name_parm\":\"amount\",\"value_parm\":\"${amount}\"},"
                + "{\"name_parm\":\"note\",\"value_parm\":\"${note}\"}]}");
        WorkflowService workflowService = registered("service.WorkflowService");
        // the custom event meets its subscription's condition on the event's JSON
        workflowService.triggerEventSubscribe("demo.custom", "{\"businessKey\":\"1\",\"amount\":5}");
        // the entity event's jobs are held for the end of the request, when the host sends them
        workflowService.triggerEventSubscribe("tst_evtbill.audit", "{\"businesskey\":\"" + bill + "\",\"entityNumber\":\"tst_evtbill\"}");
        Launcher.sendHeld();
        // amount 120 feeds the robot's amount parameter, and note is null.
        workflowService.triggerEventSubscribe("demo.reconcile", "{\"businessKey\":\"2\",\"amount\":120,\"note\":null}");
        // Jobs run on other threads, so the test polls every 50 ms, up to 100 times (about 5 s),
        // until both plug-in calls and an RPA task are in.
        for (int i = 0; i < 100 && (RecordingEventPlugin.HANDLED.size() < 2 || kept("rpa", 0).isEmpty()); i++) {
            Thread.sleep(50);
        }
        // Exactly two events are handled: the custom one, whose amount 5 passes the condition, and
        // the entity one.
        assertEquals(2, RecordingEventPlugin.HANDLED.size());
        KDBizEvent handled = RecordingEventPlugin.HANDLED.stream().filter(e -> "demo.custom".equals(e.getEventNumber()))
                .findFirst().get();
        assertTrue(handled.getSource().contains("\"amount\":5"));
        // The entity event carries the bill id among its business keys and the operation audit,
        // matching the end of its event number.
        assertTrue(RecordingEventPlugin.HANDLED.stream().anyMatch(e -> e instanceof EntityEvent
                && ((EntityEvent) e).getBusinesskeys().contains(bill) && "audit".equals(((EntityEvent) e).getOperation())));
        // the RPA robot got a task with the event's value
        List<Map<String, Object>> tasks = kept("rpa", 0);
        // There is one task, from the single demo.reconcile trigger.
        assertEquals(1, tasks.size());
        String task = JSON.toJSONString(tasks.get(0).get("message"));
        // The number 120 reaches the robot as the text "120".
        assertTrue(task.contains("\"procCode\":\"RECON-01\"") && task.contains("\"Value\":\"120\""), task);
        // a value the event leaves empty goes as an empty text
        assertTrue(JSON.parseObject(task).getJSONArray("params").stream()
                .anyMatch(p -> "note".equals(((JSONObject) p).get("Name")) && "".equals(((JSONObject) p).get("Value"))), task);
        // a finished job goes to the history (saved there, then deleted), so its message delivered again runs nothing
        QFilter[] done = {new QFilter("businesskey", "=", bill), new QFilter("jobhandlertype", "=", "event-execute-plugin")};
        // Polls until the job appears in evt_hijob and is gone from evt_job.
        for (int i = 0; i < 100 && (!QueryServiceHelper.exists("evt_hijob", done) || QueryServiceHelper.exists("evt_job", done)); i++) {
            Thread.sleep(50);
        }
        // A job message rebuilt from the history job's id is fed straight to the queue consumer,
        // the way a redelivery would arrive.
        EvtJobEntity again = new EvtJobEntityImpl();
        again.setId(QueryServiceHelper.queryOne("evt_hijob", "id", done).getLong("id"));
        again.setJobType("event");
        again.setSource("evt");
        ((MessageConsumer) registered("mq.consumer.kd.bos.bec.engine.job_queue")).onMessage(again, "again", false, null);
        // The count is still two, so the redelivered message ran nothing.
        assertEquals(2, RecordingEventPlugin.HANDLED.size());

        // the bill's collaboration log gives its event jobs of the last three days
        save("evt_job", "businesskey", "9001", "operation", "audit", "entitynumber", "demo_bill", "createdate", new Date());
        save("evt_job", "businesskey", "9001", "operation", "submit", "entitynumber", "demo_bill",
                "createdate", new Date(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L));
        ICtLogPlugin log = registered("ctlog.bec");
        CtLogQueryArgs args = new CtLogQueryArgs();
        args.setBillId("9001");
        List<CtLog> logs = log.queryCtLog(args);
        assertEquals(1, logs.size());
        assertEquals("audit", logs.get(0).getOperation());
        // Arguments with no bill id give no logs.
        assertEquals(Collections.emptyList(), log.queryCtLog(new CtLogQueryArgs()));
    }

    @Test
    void anEventsHttpApiSubscriptionAddsItsUrlParametersToTheQueryItsUrlHas() throws Exception {
        // the API: a server of the test's own on this machine, keeping the addresses it is asked for
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, which is read back when the subscription URL
        // is built.
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/orders", x -> {
            // Records the path and query of each request. The list is concurrent because the
            // handler runs on the server's own threads.
            asked.add(x.getRequestURI().toString());
            // A length of -1 sends the response with no body.
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        api.start();
        try {
            DynamicObject service = save("evt_service", "number", "httpapi", "status", "1",
                    "implementation", "kd.bos.bec.engine.servicehanler.TriggerHttpApiJobHandler", "app", "wf");
            DynamicObject event = save("evt_event", "number", "demo.shipped", "type", "custom", "status", "1");
            // The URL already holds tenant=t1, and urlentry adds order, filled from the event's
            // order value.
            save("evt_subscription", "number", "sub-shipped", "event", event.getPkValue(), "eventnumber", "demo.shipped",
                    "service", service.getPkValue(), "servicenumber", "httpapi", "status", "1", "serviceconfig", JSON.toJSONString(Map.of(
                            "requesttype", "GET", "url", "http://127.0.0.1:" + api.getAddress().getPort() + "/orders?tenant=t1",
                            "authtype", "noAuth", "urlentry", List.of(Map.of("urlkey", "order", "urlvalue", "${order}")))));
            ((WorkflowService) registered("service.WorkflowService")).triggerEventSubscribe("demo.shipped",
                    "{\"businesskey\":\"9003\",\"order\":\"SO-7\"}");
            for (int i = 0; i < 100 && asked.isEmpty(); i++) {
                Thread.sleep(50);
            }
            // The added parameter follows the existing query, joined with &.
            assertEquals(Collections.singletonList("/orders?tenant=t1&order=SO-7"), asked);
        } finally {
            // The server is stopped at once in finally, so its port is freed even when an
            // assertion fails.
            api.stop(0);
        }
    }

    @Test
    void anEventsMessageGoesToTheUserInTheBillsFieldAndAFieldTheBillLacksEndsItsJob() throws InterruptedException {
        // handler references bos_user, and the message receivers are read from that field.
        EntityMetadataCache.defineEntities("{\"tst_evtmsg\": {\"kind\": \"bill\", \"table\": \"t_tst_evtmsg\", \"billno\": \"billno\","
                + " \"properties\": {\"id\": {\"column\": \"fid\", \"type\": \"long\"}, \"billno\": {\"column\": \"fbillno\", \"type\": \"string\"},"
                + " \"handler\": {\"column\": \"fhandlerid\", \"type\": \"ref\", \"entity\": \"bos_user\"}}}}");
        DynamicObject service = save("evt_service", "number", "sendmsg", "status", "1",
                "implementation", "kd.bos.bec.engine.servicehanler.EventSendMsgJobHandler", "app", "wf");
        // The audit subscription names the existing handler field, and the unaudit one names
        // nosuchfield, which the bill lacks.
        for (String[] sub : new String[][]{{"tst_evtmsg.audit", "handler"}, {"tst_evtmsg.unaudit", "nosuchfield"}}) {
            DynamicObject event = save("evt_event", "number", sub[0], "type", "entity", "entity", "tst_evtmsg", "status", "1");
            save("evt_subscription", "number", "sub-" + sub[0], "event", event.getPkValue(), "eventnumber", sub[0],
                    "service", service.getPkValue(), "servicenumber", "sendmsg", "status", "1", "serviceconfig", JSON.toJSONString(Map.of(
                            "receivervalue", "[{\"type\":\"entity\",\"value\":\"tst_evtmsg." + sub[1] + "\"}]", "notifytype", "email",
                            "title", "${billno}", "content", "单据 ${billno}")));
        }
        // Name and value pairs for the email channel's system properties. They are set before the
        // triggers and cleared in finally.
        String[] mail = {"enable", "true", "smtphost", "smtp.mail.test", "smtpport", "25", "mobileappconfig", "{\"auth\":\"false\"}"};
        for (int i = 0; i < mail.length; i += 2) {
            System.setProperty("msgchannel.email." + mail[i], mail[i + 1]);
        }
        WorkflowService workflowService = registered("service.WorkflowService");
        // The outbox size is taken before any trigger, so only messages added by this test are
        // counted.
        int from = Outbox.all().size();
        List<String> bills = new ArrayList<>();
        try {
            for (long user : new long[]{4501L, 4502L}) {
                // Each user gets a mail address and a bill handled by that user, and the audit
                // event is then triggered for that bill.
                save("bos_user", "id", user, "number", "u" + user, "email", "u" + user + "@mail.test", "enable", Boolean.TRUE);
                bills.add(String.valueOf(save("tst_evtmsg", "billno", "EVTMSG-" + user, "handler", user).getPkValue()));
                workflowService.triggerEventSubscribe("tst_evtmsg.audit", "{\"businesskey\":\"" + bills.get(bills.size() - 1)
                        + "\",\"entityNumber\":\"tst_evtmsg\"}");
            }
            Launcher.sendHeld();
            for (int i = 0; i < 100 && kept("email", from).size() < 2; i++) {
                Thread.sleep(50);
            }
            List<String> sent = kept("email", from).stream().map(JSON::toJSONString).collect(Collectors.toList());
            for (long user : new long[]{4501L, 4502L}) {
                // Each message must carry its bill's number and its handler's address.
                assertTrue(sent.stream().anyMatch(m -> m.contains("EVTMSG-" + user) && m.contains("u" + user + "@mail.test")), String.valueOf(sent));
            }
            // a field the bill lacks: nothing sent, the job ends errored naming the expression
            workflowService.triggerEventSubscribe("tst_evtmsg.unaudit", "{\"businesskey\":\"" + bills.get(0) + "\",\"entityNumber\":\"tst_evtmsg\"}");
            Launcher.sendHeld();
            QFilter[] errored = {new QFilter("businesskey", "=", bills.get(0)), new QFilter("state", "=", "errored")};
            List<String> why = new ArrayList<>();
            // Polls up to 200 times (about 10 s), checking both the live and the history job
            // tables for an errored job of the first bill.
            for (int i = 0; i < 200 && why.isEmpty(); i++) {
                Thread.sleep(50);
                for (String jobs : new String[]{"evt_job", "evt_hijob"}) {
                    QueryServiceHelper.query(jobs, "exceptionmessage", errored).forEach(j -> why.add(j.getString("exceptionmessage")));
                }
            }
            // Exactly one job errored, naming the field expression it could not resolve, and the
            // mail count stays at two.
            assertTrue(why.size() == 1 && why.get(0).contains("${tst_evtmsg.nosuchfield.id}"), String.valueOf(why));
            assertEquals(2, kept("email", from).size());
        } finally {
            for (int i = 0; i < mail.length; i += 2) {
                System.clearProperty("msgchannel.email." + mail[i]);
            }
        }
    }

    @Test
    void aFailingSubscribersJobIsTriedAsItsRetriesSayAndShownErroredOnTheBillsLog() throws InterruptedException {
        DynamicObject service = save("evt_service", "number", "broken", "status", "1",
                "implementation", "kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler", "app", "wf");
        DynamicObject event = save("evt_event", "number", "demo.broken", "type", "custom", "status", "1");
        save("evt_subscription", "number", "sub-broken", "event", event.getPkValue(), "eventnumber", "demo.broken",
                "service", service.getPkValue(), "servicenumber", "broken", "status", "1",
                "serviceconfig", "{\"type\":\"class\",\"value\":\"kd.bos.workflow.NoSuchPlugin\"}");
        ((WorkflowService) registered("service.WorkflowService")).triggerEventSubscribe("demo.broken", "{\"businesskey\":\"9002\"}");
        ICtLogPlugin log = registered("ctlog.bec");
        CtLogQueryArgs args = new CtLogQueryArgs();
        args.setBillId("9002");
        List<CtLog> errored = Collections.emptyList();
        for (int i = 0; i < 200 && errored.isEmpty(); i++) {
            Thread.sleep(50);
            // Only log entries with status errored are kept, and the loop stops at the first
            // non-empty result.
            errored = log.queryCtLog(args).stream().filter(l -> "errored".equals(l.getLogStatus())).collect(Collectors.toList());
        }
        assertFalse(errored.isEmpty());
        // one event-log row a try: the job's three retries
        assertEquals(3, QueryServiceHelper.query("wf_evtlog", "id", new QFilter[]{new QFilter("jobid", "=", errored.get(0).getId())}).size());
    }
}
