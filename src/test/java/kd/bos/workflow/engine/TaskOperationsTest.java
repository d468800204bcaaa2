package kd.bos.workflow.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.launcher.Launcher;
import kd.bos.message.Outbox;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PersonQueryParam;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.schedule.executor.HostScheduler;
import kd.bos.service.HostRegistry;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.workflow.HostTestSupport;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.api.ModelController;
import kd.bos.workflow.api.OperationLog;
import kd.bos.workflow.basedata.DelegateSettingInfo;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiDelegateTaskEventImpl;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.extitf.WorkflowPlugin;
import kd.bos.workflow.engine.impl.ProcessEngineImpl;
import kd.bos.workflow.engine.impl.bpmn.listener.SensitiveFieldRecordListener;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstance;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.cmd.SendTextMessageForNodeCmd;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ParticipantInfo;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;
import kd.bos.workflow.engine.task.AddYunzhijiaTaskParam;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.engine.task.MessageCenterParams;
import kd.bos.workflow.engine.task.TaskAndParticipantBatchUpdateParams;
import kd.bos.workflow.engine.task.ThirdCommentInfo;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.relservice.BusinessLogicServiceHelper;
import kd.bos.workflow.service.WorkflowUserService;
import kd.bos.workflow.service.impl.WorkflowServiceImpl;
import kd.bos.workflow.task.api.param.ToHandleTaskQueryParam;
import kd.bos.workflow.validation.ValidationError;

/**
 * One test a job of the tasks, through the engine's services and the registered WorkflowService and routes:
 * handling tasks: agree, reject to the end or to a node, the next approver offered and chosen, composite tasks in a batch;
 * another app's call through the microservice route: tasks agreed in a batch with its opinion, a non-participant refused;
 * task lists: the to-do list route (a custom to-do too, closed once handled), a user's task counts, the process assistant's ended applications;
 * lists by user for other apps: the message centre's, the new API's and TaskQueryService's to-dos, handled tasks, running applications;
 * the task centre: the kept counts after a transfer and a process's end, a folder rule's relations (a new task's by the rule-analysis job);
 * approval records and flow chart, with the operation logs a caller records;
 * reading a bill's process: its status, activity instances and mandatory next nodes;
 * the task pages' reads: a bill's logs by type, the history logs, handled tasks in a batch, URLs by list type, a bill's node keys;
 * a countersign node: a task of its own for each member, the node ended by the vote;
 * collaboration on tasks: transfer, coordinate, circulate, add a signer, joint audit, third-party comments, remind;
 * withdraw and revoke: before the task is handled, by its instance, and by the approver after agreeing (who agrees again);
 * suspend, abort and jump (out of a branch, away from a countersign: what it leaves ended); a process hung up by a failing job, resumed; a bill operated outside its process, by its bill-exception settings;
 * work transfer: tasks, and a leaver's applications; all of a user's works in one transfer;
 * messages: the to-do of a new task and notices through each outward channel;
 * roles and delegation: a superior found, a query refused without its role, a delegation applied;
 * participants by relation: through an extension expression, by the bill's org and an org relation, and relative to the previous handler (proc.lastAssignee too);
 * participants by workflow role: its members for the bill's org and dimension;
 * conditions on flows: a bill's field and a node's decision, predicted and taken, else the default flow;
 * async jobs and timers: sent after the commit, sent again by the acquire task, an asynchronous node;
 * a task's time limit: its due date, the warning and the transfer when its timers fall due;
 * automatic and waiting nodes: an AutoTask's plug-in and bill operation, a WaitTask until its event,
 * a business flow's BillTask until its bill's close event or awaited operation, a bill made from the flow's bill mounted at its node,
 * a BillTask's call activity running the bill's approval as its sub-process, an RPATask's task to the RPA service;
 * forks and joins: branches joined on an audit node, a reject out of a branch (by the fork's passTypeAfterInnerReject), a node's outSet rules and its judge nodes;
 * auto-audit rules: an audit node passing by itself by its plug-in condition, for the same approver again, for the starter;
 * broadcast and compensate nodes, and a boundary event armed while its node runs.
 * Each starts its processes on new bills of models deployed (without publishing) once for the class.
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
            + " \"org\": {\"column\": \"forgid\", \"type\": \"ref\", \"entity\": \"bos_org\"},"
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
            + "     \"name\": \"复核\", \"bizIdentifyKey\": \"K_Check\", \"entityNumber\": \"" + BILL + "\","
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

    /** The third model whose audit node is a countersign of the approver and the second user (all vote, all must agree). */
    private static final String KEY9 = KEY + "9";
    private static final String COUNTERSIGN = "\"stencil\": {\"id\": \"YunzhijiaTask\"}, \"properties\": {\"signType\": \"parallelAudit\","
            + " \"businessModel\": \"allVote\", \"passtype\": \"passByPercent\", \"passPercentage\": 100,";

    /** The first model, approved by a user whose counts nothing has made yet. */
    private static final String KEY5 = KEY + "5";
    private static final long NEWCOMER = 7104L;

    /** The first model whose audit node is due 1 minute after its task is made: a warning by mail then, a transfer to the second user 1 minute later. */
    private static final String KEY6 = KEY + "6";
    private static final String EXPIRE_MODEL = "\"expireModel\": {\"expirebtn\": true, \"expireType\": \"fixed\", \"expireTime\": \"1\","
            + " \"timeUnit\": \"minute\", \"timeControls\": ["
            + "  {\"id\": \"warn\", \"controlType\": \"onDuration\", \"timeType\": \"minute\", \"duration\": 0, \"operation\": {"
            + "    \"operationNumber\": \"sendMessageExpire\", \"config\": " + JSON.toJSONString("{\"notifyType\":\"onDuration\","
            + "\"msgChannel\":\"email\",\"msgReceiver\":\"curparticipant\",\"msgContent\":" + JSON.toJSONString(
            "{\"title\":{\"zh_CN\":\"超期 ${billno}\"},\"content\":{\"zh_CN\":\"${billno} 已到期\"}}") + "}") + "}},"
            + "  {\"id\": \"transfer\", \"controlType\": \"afterDuration\", \"timeType\": \"minute\", \"duration\": 1, \"operation\": {"
            + "    \"operationNumber\": \"transferExpire\", \"config\": " + JSON.toJSONString("{\"type\":\"person\",\"value\":\"" + SECOND
            + "\",\"opinion\":\"超期转交\"}") + "}}]},";

    /** The first model whose flow to the end asks another app's condition plug-in, which fails while its fault stands. */
    private static final String KEY7 = KEY + "7";

    /** Another app's condition plug-in: it throws while its fault stands, as a faulty plug-in might. */
    public static class FaultyCondition extends WorkflowPlugin {
        static volatile boolean faulty = true;

        @Override
        public boolean hasTrueCondition(AgentExecution execution) {
            if (faulty) {
                throw new IllegalStateException("faulty condition plug-in");
            }
            return true;
        }
    }

    /** Another app's auto-audit condition plug-in: it holds while its switch is on. */
    public static class AutoAuditCondition extends WorkflowPlugin {
        static volatile boolean holds;

        @Override
        public boolean hasTrueCondition(AgentExecution execution) {
            return holds && execution.getBusinessKey() != null;
        }
    }

    /** The first model with a node of the stencil before its audit node. */
    private static String withNodeBeforeAudit(String key, String stencil, String properties) {
        return nodeBeforeAudit(GRAPH.replace(KEY, key), stencil, properties);
    }

    private static String nodeBeforeAudit(String graph, String stencil, String properties) {
        return graph.replace(
                "\"outgoing\": [{\"resourceId\": \"Audit\"}], \"target\": {\"resourceId\": \"Audit\"}},",
                "\"outgoing\": [{\"resourceId\": \"Node\"}], \"target\": {\"resourceId\": \"Node\"}},"
                + "  {\"resourceId\": \"Node\", \"stencil\": {\"id\": \"" + stencil + "\"}, \"properties\": {" + properties + "},"
                + "   \"outgoing\": [{\"resourceId\": \"FlowN\"}]},"
                + "  {\"resourceId\": \"FlowN\", \"stencil\": {\"id\": \"SequenceFlow\"}, \"properties\": {},"
                + "   \"outgoing\": [{\"resourceId\": \"Audit\"}], \"target\": {\"resourceId\": \"Audit\"}},");
    }

    /** An automatic node's plug-in, as another app ships one: it keeps the bill and the user of each call. */
    public static class AutoNodePlugin extends WorkflowPlugin {
        static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void notify(AgentExecution execution) {
            CALLS.add(execution.getBusinessKey() + "/" + RequestContext.get().getUserId());
        }
    }

    /** A customer's automatic-node plug-in: it saves its bill with one that does not exist and keeps the ids the refusal says were done. */
    public static class OperationNodePlugin extends WorkflowPlugin {
        static final List<String> DONE = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void notify(AgentExecution execution) {
            try {
                BusinessLogicServiceHelper.invokeOperationService("save", BILL, new Object[]{Long.valueOf(execution.getBusinessKey()), 987654321L}, null, execution);
            } catch (WFBizOperationException e) {
                DONE.add(String.valueOf(e.getOperationResult() == null ? null : e.getOperationResult().getSuccessPkIds()));
            }
        }
    }

    /** Another app's node plug-in: it keeps each call's event, bill and task; its after-create call then fails. */
    public static class NodeListenerPlugin extends WorkflowPlugin {
        static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void notify(AgentExecution execution) {
            CALLS.add(execution.getEventName() + ":" + execution.getBusinessKey() + "@" + execution.getCurrentTask().getId());
        }

        @Override
        public void afterHandleTask(AgentTask task, String evtName, Map<String, Object> executeParam) {
            CALLS.add(evtName + ":" + task.getBusinessKey() + "@" + task.getId());
            throw new IllegalStateException("faulty after-create plug-in");
        }
    }

    /** Another app's time-limit plug-in: it keeps the bill and the node of each call. */
    public static class ExpirePlugin extends WorkflowPlugin {
        static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

        public void expirePluin(AgentExecution execution) {
            CALLS.add(execution.getBusinessKey() + "@" + execution.getCurrentFlowElement().getId());
        }
    }

    /** The first model whose bill-exception settings end the process when its bill is deleted outside it. */
    private static final String KEY8 = KEY + "8";

    /** A judge node's condition plug-in, as another app ships one: it holds while its flag is set. */
    public static class JudgeCondition extends WorkflowPlugin {
        static volatile boolean holds;

        @Override
        public boolean hasTrueCondition(AgentExecution execution) {
            return holds;
        }
    }

    /** The first model whose first flow goes to the shapes given (designer JSON members, each ending in a comma) instead of its
     * audit node, started by its key only (not by the bill's submit, which the other tests' bills address). */
    private static String withShapes(String key, String first, String shapes) {
        return GRAPH.replace(KEY, key).replace("\"triggerMode\": \"submit\"", "\"triggerMode\": \"tstshapes\"")
                .replace("\"outgoing\": [{\"resourceId\": \"Audit\"}], \"target\": {\"resourceId\": \"Audit\"}},",
                "\"outgoing\": [{\"resourceId\": \"" + first + "\"}], \"target\": {\"resourceId\": \"" + first + "\"}}," + shapes);
    }

    /** A shape with its stencil, its properties after its name, and its flows, each a sequence flow to its target. */
    private static String shape(String id, String stencil, String properties, String... flowsAndTargets) {
        StringBuilder outgoing = new StringBuilder(), flows = new StringBuilder();
        for (int i = 0; i < flowsAndTargets.length; i += 2) {
            outgoing.append(i == 0 ? "" : ",").append("{\"resourceId\": \"").append(flowsAndTargets[i]).append("\"}");
            flows.append("{\"resourceId\": \"").append(flowsAndTargets[i]).append("\", \"stencil\": {\"id\": \"SequenceFlow\"}, \"properties\": {},")
                    .append(" \"outgoing\": [{\"resourceId\": \"").append(flowsAndTargets[i + 1]).append("\"}], \"target\": {\"resourceId\": \"")
                    .append(flowsAndTargets[i + 1]).append("\"}},");
        }
        return "{\"resourceId\": \"" + id + "\", \"stencil\": {\"id\": \"" + stencil + "\"}, \"properties\": {\"name\": \"" + id + "\"" + properties + "},"
                + " \"outgoing\": [" + outgoing + "]}," + flows;
    }

    /** An audit node of the approver with the agree decision. */
    private static String auditShape(String id, String... flowsAndTargets) {
        return shape(id, "AuditTask", ", \"entityNumber\": \"" + BILL + "\", \"participant\": {\"participant\": [{\"type\": \"person\", \"value\": \""
                + APPROVER + "\"}]}, \"decisionOptions\": [{\"id\": \"Consent\", \"number\": \"Consent\", \"name\": \"同意\", \"auditType\": \"approve\","
                + " \"defaultDecision\": true}]", flowsAndTargets);
    }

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
                "email", "approver1@mail.test", "useropenid", "yzj-7101", "eid", "eid-71", "enable", Boolean.TRUE);
        save("bos_user", "id", SECOND, "number", "u7102", "name", new LocaleString("转办人"), "username", "approver2",
                "email", "approver2@mail.test", "enable", Boolean.TRUE);
        assertNotNull(deployModel(KEY, BILL, GRAPH));
        assertNotNull(deployModel(ASYNC_KEY, BILL, GRAPH.replace(KEY, ASYNC_KEY).replace("\"name\": \"审批\",", "\"name\": \"审批\", \"asynchronous\": true,")));
        assertNotNull(deployModel(KEY2, BILL, GRAPH2));
        assertNotNull(deployModel(KEY3, BILL, GRAPH3));
        assertNotNull(deployModel(KEY4, BILL, GRAPH4));
        assertNotNull(deployModel(KEY5, BILL, GRAPH.replace(KEY, KEY5).replace(String.valueOf(APPROVER), String.valueOf(NEWCOMER))));
        assertNotNull(deployModel(KEY6, BILL, GRAPH.replace(KEY, KEY6).replace("\"countersigned\": true,", "\"countersigned\": true, " + EXPIRE_MODEL)));
        assertNotNull(deployModel(KEY7, BILL, GRAPH.replace(KEY, KEY7).replace("\"Flow2\", \"stencil\": {\"id\": \"SequenceFlow\"}, \"properties\": {}",
                "\"Flow2\", \"stencil\": {\"id\": \"SequenceFlow\"}, \"properties\": {\"conditionalRule\": {\"type\": \"sequenceFlow\","
                + " \"elementid\": \"Flow2\", \"plugin\": \"{\\\"type\\\":\\\"class\\\",\\\"value\\\":\\\"" + FaultyCondition.class.getName() + "\\\"}\"}}")));
        assertNotNull(deployModel(KEY8, BILL, GRAPH.replace(KEY, KEY8).replace("\"triggerMode\": \"submit\"",
                "\"triggerMode\": \"submit\", \"billExceptionOp\": [{\"billnumber\": \"" + BILL + "\", \"oper\": \"delete\", \"procaction\": \"procinstiddelete\"}]")));
        assertNotNull(deployModel(KEY9, BILL, GRAPH3.replace(KEY3, KEY9).replace("\"stencil\": {\"id\": \"AuditTask\"}, \"properties\": {"
                + "     \"name\": \"审批\",", COUNTERSIGN + " \"name\": \"审批\",").replace("\"value\": \"" + APPROVER + "\"",
                "\"value\": \"" + APPROVER + "," + SECOND + "\"")));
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

    /** The approver's tasks a task-centre mark rule marks once run. */
    private List<Long> markedBy(DynamicObject rule) {
        taskService.executeTaskRule(APPROVER, (Long) rule.getPkValue(), false);
        return QueryServiceHelper.query("wf_ruletaskrelation", "taskid", new QFilter[]{new QFilter("userid", "=", APPROVER),
                new QFilter("ruletype", "=", "mark")}).stream().map(r -> r.getLong("taskid")).collect(Collectors.toList());
    }

    private static List<Long> participants(long taskId) {
        List<Long> ids = new ArrayList<>();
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
            if (((Date) m.get("time")).getTime() >= since && message.contains(String.valueOf(userId))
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
    void theApproverAgreesRejectsToTheEndOrToANodeAndChoosesTheNextApprover() throws InterruptedException {
        // agreed: the comment and the ended task in the history, the process ended at the end, the bill out of process
        long[] agreed = start();
        DynamicObject task = QueryServiceHelper.queryOne("wf_task", "businesskey,billno", new QFilter[]{new QFilter("id", "=", agreed[1])});
        String result = taskService.completeWithCheck(agreed[1], APPROVER, agree());
        assertTrue(JSON.parseObject(result).getBooleanValue("success"), result);
        HistoricProcessInstanceEntity history = ended(agreed[0]);
        assertEquals("End", history.getEndActivityId());
        assertEquals(task.getString("businesskey"), history.getBusinessKey());
        assertEquals(task.getString("billno"), history.getBillNo());
        DynamicObjectCollection comments = QueryServiceHelper.query("wf_hicomment", "userid,decisiontype,resultnumber",
                new QFilter[]{new QFilter("taskid", "=", agreed[1])});
        assertEquals(1, comments.size());
        assertEquals(APPROVER, comments.get(0).getLong("userid"));
        assertEquals("approve", comments.get(0).getString("decisiontype"));
        assertEquals("Consent", comments.get(0).getString("resultnumber"));
        DynamicObject historicTask = QueryServiceHelper.queryOne("wf_hitaskinst", "assigneeid,endtime",
                new QFilter[]{new QFilter("id", "=", agreed[1])});
        assertEquals(APPROVER, historicTask.getLong("assigneeid"));
        assertNotNull(historicTask.getDate("endtime"));
        assertFalse(QueryServiceHelper.exists("wf_execution", new QFilter[]{new QFilter("processinstanceid", "=", agreed[0])}));
        assertFalse(engine.getRuntimeService().inProcess(history.getBusinessKey()));

        // rejected: the caller offers the node the reject decision names, the end, and the process ends there
        long[] rejected = start();
        List<WFRejectNodesModel> targets = taskService.getRejectNode(rejected[1], "Reject");
        assertEquals(1, targets.size());
        assertEquals("End", targets.get(0).getItemId());
        result = taskService.completeWithCheck(rejected[1], APPROVER, reject(targets.get(0).getItemId()));
        assertTrue(JSON.parseObject(result).getBooleanValue("success"), result);
        assertEquals("End", ended(rejected[0]).getEndActivityId(), "the rejected process did not end");
        comments = QueryServiceHelper.query("wf_hicomment", "decisiontype,resultnumber", new QFilter[]{new QFilter("taskid", "=", rejected[1])});
        assertEquals(1, comments.size());
        assertEquals("reject", comments.get(0).getString("decisiontype"));
        assertEquals("Reject", comments.get(0).getString("resultnumber"));

        // at the first of two nodes: the next node offered with its approver, in the mobile person list too
        long[] twoNodes = start(KEY3);
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        Map<String, Map<String, List<Long>>> next = workflow.getNextUseableUserAndScope(twoNodes[1], "Consent");
        assertEquals(List.of(SECOND), next.get("Check").get("users"), String.valueOf(next));
        Map<String, String> variables = new HashMap<>();
        variables.put("procdefid", QueryServiceHelper.queryOne("wf_task", "processdefinitionid",
                new QFilter[]{new QFilter("id", "=", twoNodes[1])}).getString("processdefinitionid"));
        variables.put("nextNodeId", "Check");
        String persons = String.valueOf(workflow.getMobAllowPersonList(variables, billOf(twoNodes[0]), null).getListFilterParameter().getFilter());
        assertTrue(persons.contains(String.valueOf(SECOND)), persons);
        // a reject at the second node goes back to the node chosen instead of on to the end
        taskService.completeWithCheck(twoNodes[1], APPROVER, agree());
        assertTrue(waitFor(() -> taskAt(twoNodes[0], "Check") != 0L));
        result = taskService.completeWithCheck(taskAt(twoNodes[0], "Check"), SECOND, reject("Audit"));
        assertTrue(JSON.parseObject(result).getBooleanValue("success"), result);
        assertTrue(waitFor(() -> taskAt(twoNodes[0], "Audit") != 0L), "the reject did not go back to Audit");
        assertNull(engine.getHistoryService().getHistoricProcessInstance(twoNodes[0]).getEndTime());
        // the task the reject brought back is marked dismissed
        assertEquals("dismissed", QueryServiceHelper.queryOne("wf_task", "handlestate",
                new QFilter[]{new QFilter("id", "=", taskAt(twoNodes[0], "Audit"))}).getString("handlestate"));

        // the approver chosen for the next node gets its task
        long[] chosen = start(KEY3);
        workflow.assignNextParticipant(chosen[1], Map.of("Check", List.of(String.valueOf(APPROVER))));
        taskService.completeWithCheck(chosen[1], APPROVER, agree());
        assertTrue(waitFor(() -> taskAt(chosen[0], "Check") != 0L));
        long check = taskAt(chosen[0], "Check");
        assertEquals(List.of(APPROVER), participants(check));
        // a reject inside the process: the node passed is offered, an unknown node refused, the one chosen gets the bill back
        List<Map<String, Object>> nodes = workflow.getRejectInnerNodes(chosen[0], "Check");
        assertEquals(1, nodes.size(), String.valueOf(nodes));
        assertEquals("Audit", nodes.get(0).get("id"));
        assertThrows(KDException.class, () -> workflow.rejectToInnerNode(check, APPROVER, "Reject", "退回", List.of("NoSuchNode"), false, new HashMap<>()));
        workflow.rejectToInnerNode(check, APPROVER, "Reject", "退回", List.of("Audit"), false, new HashMap<>());
        assertTrue(waitFor(() -> taskAt(chosen[0], "Audit") != 0L), "the reject did not go back to Audit");
        assertEquals(0L, taskAt(chosen[0], "Check"));

        // composite tasks agreed in a batch by the approver: both processes end with the approver's comment;
        // a task already handled, sent again, is answered as not found and changes nothing
        long[] first = start(), second = start(KEY3);
        Map<Long, Map<String, Object>> batch = new HashMap<>(Map.of(first[1], agree(), second[1], agree()));
        RequestContext.get().setUserId(String.valueOf(APPROVER));
        try {
            workflow.batchCompleteCompositeTasks(batch);
            assertNotNull(ended(first[0]).getEndTime());
            assertTrue(waitFor(() -> taskAt(second[0], "Check") != 0L), "the batch did not take the second bill on");
            workflow.batchCompleteCompositeTasks(new HashMap<>(Map.of(first[1], agree())));
        } finally {
            RequestContext.get().setUserId("1");
        }
        assertEquals(List.of(APPROVER, APPROVER), QueryServiceHelper.query("wf_hicomment", "userid", new QFilter[]{
                new QFilter("taskid", "in", List.of(first[1], second[1]))}).stream().map(c -> c.getLong("userid")).collect(Collectors.toList()));
        assertTrue(taskAt(second[0], "Check") != 0L);
    }

    @Test
    void anotherAppsCallThroughTheServiceRouteAgreesTwoBillsTasksWithItsOpinionAndRefusesANonParticipant() throws Exception {
        long[] first = start(KEY3), second = start(KEY3), third = start(KEY3);
        // POST /service/WorkflowService/batchAgreeTaskWithUserId: the opinion, a text, comes to the service as a LocaleString
        String answer = (String) Launcher.callService("WorkflowService", "batchAgreeTaskWithUserId",
                JSON.toJSONString(List.of(first[1] + "," + second[1], "路由同意", APPROVER)));
        assertEquals(2, JSON.parseObject(answer).getIntValue("successCount"), answer);
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        for (long[] agreed : List.of(first, second)) {
            assertTrue(waitFor(() -> taskAt(agreed[0], "Check") != 0L), "the agreed bill did not move on to the check");
            String records = JSON.toJSONString(workflow.getApprovalRecords(BILL, billOf(agreed[0]).getPkValue().toString(), true));
            assertTrue(records.contains("\"assignee\":\"审批人\"") && records.contains("\"message\":\"路由同意\""), records);
        }
        // the opinion as a map of language to text; the second user, not the task's participant, is refused
        answer = (String) Launcher.callService("WorkflowService", "batchAgreeTaskWithUserId",
                JSON.toJSONString(List.of(String.valueOf(third[1]), Map.of("zh_CN", "路由同意"), SECOND)));
        assertTrue(answer.contains("\"success\":false") && answer.contains("参与人"), answer);
        assertEquals(third[1], taskAt(third[0], "Audit"));
    }

    @Test
    void theBatchAgreeApiWithItsV1CheckOffRefusesAnotherUsersOpenIdAndAgreesTheCallersOwnTasks() throws InterruptedException {
        long[] first = start(KEY3);
        IBillWebApiPlugin plugin = registered("apiservice.BatchAgreeTaskApiService");
        Map<String, Object> params = Map.of("param", Map.of("openId", "yzj-7101", "sourceIds", List.of(String.valueOf(first[1]))));
        Object off = save("wf_confcenter", "key", "workflow.api.disableApiPermV1", "value", "true").getPkValue();
        try {
            // the second user, no administrator, names the approver's openId: refused, the task stays open
            RequestContext.get().setUserId(String.valueOf(SECOND));
            assertFalse(plugin.doCustomService(params).getSuccess());
            assertEquals(first[1], taskAt(first[0], "Audit"));
            // the approver himself agrees his own task
            RequestContext.get().setUserId(String.valueOf(APPROVER));
            assertTrue(plugin.doCustomService(params).getSuccess());
        } finally {
            RequestContext.get().setUserId("1");
            DeleteServiceHelper.delete("wf_confcenter", new QFilter[]{new QFilter("id", "=", off)});
        }
        assertTrue(waitFor(() -> taskAt(first[0], "Check") != 0L), "the approver's own task did not move on");
    }

    @Test
    void tasksAgreedInABatchAfterTheirBillsAreSavedMoveOnAndAnUnknownTaskIsReportedFailed() throws InterruptedException {
        long[] first = start(KEY3), second = start(KEY3);
        RequestContext.get().setUserId(String.valueOf(APPROVER));
        String answer;
        try {
            answer = taskService.updateBillAndCompleteForBatch(first[1] + "," + second[1] + ",424242", new LocaleString("批量同意"));
        } finally {
            RequestContext.get().setUserId("1");
        }
        assertEquals(2, JSON.parseObject(answer).getIntValue("successCount"), answer);
        assertEquals(1, JSON.parseObject(answer).getIntValue("failedCount"), answer);
        for (long[] agreed : List.of(first, second)) {
            assertTrue(waitFor(() -> taskAt(agreed[0], "Check") != 0L), "the batch did not take the bill on: " + answer);
        }
    }

    @Test
    void aCountersignGivesEachMemberATaskOfItsOwnAndEndsByTheVote() throws InterruptedException {
        for (String second : List.of("Consent", "Reject")) {
            long procInstId = startProcess(KEY9);
            DynamicObjectCollection children = QueryServiceHelper.query("wf_task", "id,executionid", new QFilter[]{
                    new QFilter("processinstanceid", "=", procInstId), new QFilter("parenttaskid", "!=", 0L)}, "id");
            assertEquals(2, children.size());
            assertEquals(List.of(APPROVER), participants(children.get(0).getLong("id")));
            assertEquals(List.of(SECOND), participants(children.get(1).getLong("id")));
            taskService.completeWithCheck(children.get(0).getLong("id"), APPROVER, agree());
            // the first vote's job done (jobs of two votes would otherwise count the node at once), the node stays open
            QFilter[] firstChild = {new QFilter("id", "=", children.get(0).getLong("executionid"))};
            assertTrue(waitFor(() -> !QueryServiceHelper.exists("wf_execution", firstChild)));
            assertEquals(0L, taskAt(procInstId, "Check"));
            Map<String, Object> vote = agree();
            vote.put("auditNumber", second);
            taskService.completeWithCheck(children.get(1).getLong("id"), SECOND, vote);
            // the last vote ends the node: its summary task is gone, the vote's result kept, the process on at the check
            assertTrue(waitFor(() -> taskAt(procInstId, "Check") != 0L), "the countersign did not end after the last vote");
            assertEquals(0L, taskAt(procInstId, "Audit"));
            assertEquals(second.equals("Consent") ? 1L : 0L, QueryServiceHelper.queryOne("wf_variableinstance", "longvalue", new QFilter[]{
                    new QFilter("processinstanceid", "=", procInstId), new QFilter("name", "=", "yzjParentApprovl")}).getLong("longvalue"));
        }
        // a vote on proportion needs two members: with one, the node is refused and no countersign task made
        deployModel(KEY9 + "one", BILL, GRAPH3.replace(KEY3, KEY9 + "one").replace("\"stencil\": {\"id\": \"AuditTask\"}, \"properties\": {"
                + "     \"name\": \"审批\",", COUNTERSIGN.replace("allVote", "voteOnProportion") + " \"votePercentage\": 60, \"name\": \"审批\","));
        assertThrows(KDException.class, () -> startProcess(KEY9 + "one"));
    }

    @Test
    void aMemberAddedToACountersignWithHisVoteIsCountedAndTheNodeWaitsForTheOthers() throws InterruptedException {
        long procInstId = startProcess(KEY9);
        long parent = taskAt(procInstId, "Audit");
        save("bos_user", "id", 7105L, "number", "u7105", "name", new LocaleString("补签人"), "enable", Boolean.TRUE);
        AddYunzhijiaTaskParam param = new AddYunzhijiaTaskParam();
        param.setParentTaskId(parent);
        param.setUserId(7105L);
        param.setAuditNumber("Consent");
        param.setAuditMessage(new LocaleString("同意"));
        taskService.addOneYunzhijiaCompletedChildTask(param);
        assertTrue(waitFor(() -> Integer.valueOf(1).equals(taskService.getSignParticipantAndApproverCount(parent).get("approver"))),
                String.valueOf(taskService.getSignParticipantAndApproverCount(parent)));
        assertEquals(3, taskService.getSignParticipantAndApproverCount(parent).get("participant"));
        assertEquals("approve", QueryServiceHelper.queryOne("wf_hicomment", "decisiontype", new QFilter[]{
                new QFilter("processinstanceid", "=", procInstId), new QFilter("userid", "=", 7105L)}).getString("decisiontype"));
        assertEquals(0L, taskAt(procInstId, "Check"));
        param.setParentTaskId(424242L);
        assertThrows(KDException.class, () -> taskService.addOneYunzhijiaCompletedChildTask(param));
    }

    /** A reject decision that takes the bill to the node. */
    private static Map<String, Object> reject(String node) {
        Map<String, Object> decision = new HashMap<>();
        decision.put("auditNumber", "Reject");
        decision.put("auditType", "reject");
        decision.put("auditMessage", "不同意");
        decision.put("rejectBackToNode", "false");
        decision.put("dynType", "dynReject");
        decision.put("nextNodeId", node);
        return decision;
    }

    private DynamicObject billOf(long procInstId) {
        String businessKey = engine.getHistoryService().getHistoricProcessInstance(procInstId).getBusinessKey();
        return BusinessDataServiceHelper.loadSingle(businessKey, BILL);
    }

    /** The first model of three nodes, Audit going on to Check only when the condition holds, else by its default flow to the end. */
    private static String conditional(String key, String expression) {
        return GRAPH3.replace(KEY, key).replace("\"name\": \"审批\",", "\"name\": \"审批\", \"defaultFlow\": \"FlowD\",")
                .replace("\"outgoing\": [{\"resourceId\": \"Flow2\"}]},", "\"outgoing\": [{\"resourceId\": \"Flow2\"}, {\"resourceId\": \"FlowD\"}]},"
                        + "  {\"resourceId\": \"FlowD\", \"stencil\": {\"id\": \"SequenceFlow\"}, \"properties\": {},"
                        + "   \"outgoing\": [{\"resourceId\": \"End\"}], \"target\": {\"resourceId\": \"End\"}},")
                .replace("{\"resourceId\": \"Flow2\", \"stencil\": {\"id\": \"SequenceFlow\"}, \"properties\": {},",
                        "{\"resourceId\": \"Flow2\", \"stencil\": {\"id\": \"SequenceFlow\"}, \"properties\": {\"conditionalRule\": {"
                        + "\"type\": \"sequenceFlow\", \"elementid\": \"Flow2\", \"expression\": \"" + expression + "\"}},");
    }

    @Test
    void aProcessBranchesByConditionsOnTheBillsFieldsAndANodesDecision() throws InterruptedException {
        // a submitted bill agreed at Audit goes on to Check, as the next node predicted for that decision says
        String key = KEY + "_cond";
        deployModel(key, BILL, conditional(key, "${model.billstatus == 'B' && proc.AuditAuditNumber == 'Consent'}"));
        long[] submitted = start(key);
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        Map<String, Map<String, List<Long>>> next = workflow.getNextUseableUserAndScope(submitted[1], "Consent");
        assertEquals(List.of(SECOND), next.getOrDefault("Check", Map.of()).get("users"), String.valueOf(next));
        // and predicted so at the start: the pre-computation gives Audit its decision Consent, which leads to Check
        String predicted = JSON.toJSONString(taskService.getPreComputorRecord(submitted[0]));
        assertTrue(predicted.contains("\"nodeId\":\"Check\""), predicted);
        taskService.completeWithCheck(submitted[1], APPROVER, agree());
        assertTrue(waitFor(() -> taskAt(submitted[0], "Check") != 0L), "the condition did not lead to Check");
        // a bill only saved, agreed as well, goes by the default flow to the end
        long saved = engine.getRuntimeService().startProcessInstanceByKey(key, String.valueOf(save(BILL, "billno", "TOP-COND",
                "billstatus", "A", "creator", 1L).getPkValue()), new HashMap<>()).getId();
        taskService.completeWithCheck(taskAt(saved, "Audit"), APPROVER, agree());
        assertEquals("End", ended(saved).getEndActivityId());
        // mistake: a field the bill lacks fails the job leaving Audit, which names it
        deployModel(key + "_nosuch", BILL, conditional(key + "_nosuch", "${model.nosuch == 'B'}"));
        long[] lacking = start(key + "_nosuch");
        taskService.completeWithCheck(lacking[1], APPROVER, agree());
        assertTrue(waitFor(() -> QueryServiceHelper.query("wf_deadletterjob", "exceptionmessage", new QFilter[]{
                new QFilter("processinstanceid", "=", lacking[0])}).stream().anyMatch(j -> j.getString("exceptionmessage").contains("nosuch"))));
    }

    @Test
    void theApproversToDoListCountsAndEndedApplicationsFollowTheirTasks() throws InterruptedException {
        save("bos_user", "id", NEWCOMER, "number", "u7104", "name", new LocaleString("新人"), "enable", Boolean.TRUE);
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        String user = String.valueOf(NEWCOMER);
        long[] started = start(KEY5);
        // the to-do list route: refused without its paging parameters; the bill in the approver's list, not in another's
        String billNo = QueryServiceHelper.queryOne("wf_task", "billno", new QFilter[]{new QFilter("id", "=", started[1])}).getString("billno");
        IBillWebApiPlugin plugin = registered("apiservice.GetToHandleTasksApiService");
        assertFalse(plugin.doCustomService(new HashMap<>()).getSuccess());
        assertTrue(toDoBills(plugin, NEWCOMER).contains(billNo));
        assertFalse(toDoBills(plugin, SECOND).contains(billNo));
        // a custom to-do made from outside a process for the second user is in that user's list; one without participants is refused
        DynamicObject customBill = save(BILL, "billno", "TOP-C" + (++bills), "billstatus", "B", "creator", 1L);
        Map<String, Object> custom = taskService.createTask(customTask(customBill, SECOND));
        assertEquals(Boolean.TRUE, custom.get("success"), String.valueOf(custom));
        long customId = JSON.parseObject((String) custom.get("data")).getLongValue("taskId");
        assertEquals(List.of(SECOND), participants(customId));
        assertTrue(toDoBills(plugin, SECOND).contains(customBill.getString("billno")));
        custom = taskService.createTask(customTask(customBill));
        assertEquals(Map.of("success", false, "description", "create task is fail and taskEntityInfo"), custom);
        // handled (checked) by that user, the custom to-do passes the check and closes
        String handled = taskService.batchCompleteCustomTask(List.of(customId), SECOND, new LocaleString("已处理"), true, new HashMap<>());
        assertEquals(1, JSON.parseObject(handled).getIntValue("successCount"), handled);
        assertTrue(waitFor(() -> !QueryServiceHelper.exists("wf_task", customId)), "the handled custom to-do stayed open");
        // the counts by type, and the process assistant's kept counts once their updates are dealt with in the background
        assertEquals(1L, workflow.getTaskCountByType(user, "toHandle"));
        BooleanSupplier dealt = () -> QueryServiceHelper.query("wf_concurrentdata", "id", null).isEmpty();
        assertTrue(waitFor(dealt));
        assertEquals(1, workflow.getTaskCounts(user).get("todoCount"));
        taskService.completeWithCheck(started[1], NEWCOMER, agree());
        HistoricProcessInstanceEntity history = ended(started[0]);
        assertEquals(0L, workflow.getTaskCountByType(user, "toHandle"));
        assertEquals(1L, workflow.getTaskCountByType(user, "handled"));
        // the task centre's handled page holds the agreed task
        assertEquals(List.of(started[1]), taskService.getTaskCenterData(0, 10, user, null, null, "handled", "", new ArrayList<>(), "")
                .stream().map(t -> t.getLong("id")).collect(Collectors.toList()));
        assertTrue(waitFor(dealt));
        assertEquals(Map.of("todoCount", 0, "doneCount", 1), Map.of("todoCount", workflow.getTaskCounts(user).get("todoCount"),
                "doneCount", workflow.getTaskCounts(user).get("doneCount")));
        // the starter finds the ended application in the process assistant by its subject
        List<Map<String, Object>> applied = workflow.getApplyedProcessAssistantDatas(1L, 0, 10, history.getBillNo(), "",
                new HashMap<>());
        assertTrue(applied.stream().anyMatch(a -> String.valueOf(started[0]).equals(String.valueOf(a.get("procinstid")))),
                String.valueOf(applied));
    }

    @Test
    void aUsersListsForOtherAppsHoldHisToDosHandledTasksAndRunningApplications() throws InterruptedException {
        // a user of his own with two to-dos and a handled task whose process ended
        long lister = 7107L;
        save("bos_user", "id", lister, "number", "u7107", "name", new LocaleString("列表人"), "enable", Boolean.TRUE);
        String key = KEY + "_lists";
        deployModel(key, BILL, GRAPH.replace(KEY, key).replace(String.valueOf(APPROVER), String.valueOf(lister)));
        long[] first = start(key), second = start(key), done = start(key);
        taskService.completeWithCheck(done[1], lister, agree());
        String endedBill = ended(done[0]).getBillNo();
        // the message centre's to-do list with its default fields (from the task tables), the new API's and
        // TaskQueryService's (from the participants), the new API's handled list (from the user's comments)
        MessageCenterParams params = new MessageCenterParams();
        params.setUserId(lister);
        List<?> messageCentre = (List<?>) taskService.getMessageCenterDatas("toHandle", params).get("data");
        assertEquals(Set.of(first[1], second[1]), messageCentre.stream().map(r -> ((Map<?, ?>) r).get("id")).collect(Collectors.toSet()));
        // a priority mark whose value is the to-dos' priority (none set) named by its number in the task centre's and the message centre's lists
        DynamicObject mark = save("wf_taskmark", "number", "normal", "value", "0", "categorynumber", "priority");
        try {
            assertEquals(Set.of("normal"), taskService.getTaskCenterDatas(new ProcessDataEntityQueryParams(lister, 0, 20, "toHandle", ""), "")
                    .stream().map(r -> r.get("priorityshow")).collect(Collectors.toSet()));
            MessageCenterParams withPriority = new MessageCenterParams();
            withPriority.setUserId(lister);
            withPriority.setListFields(new ArrayList<>(List.of("id", "priorityshow")));
            assertEquals(Set.of("normal"), ((List<?>) taskService.getMessageCenterDatas("toHandle", withPriority).get("data")).stream()
                    .map(r -> ((Map<?, ?>) r).get("priorityshow")).collect(Collectors.toSet()));
        } finally {
            DeleteServiceHelper.delete("wf_taskmark", new QFilter[]{new QFilter("id", "=", mark.getPkValue())});
        }
        assertEquals(Set.of(first[1], second[1]), taskService.getProcessDataForApi(new ProcessDataEntityQueryParams(lister, 0, 20, "toHandle",
                "").setEndType("pc")).stream().map(r -> r.getLong("id")).collect(Collectors.toSet()));
        ToHandleTaskQueryParam query = new ToHandleTaskQueryParam();
        query.setUserId(lister);
        query.setLimit(20);
        assertEquals(2, WfQueryServiceFactory.getTaskQueryService().countToHandleTasks(query));
        assertEquals(List.of(done[1]), taskService.getProcessDataForApi(new ProcessDataEntityQueryParams(lister, 0, 20, "handled", ""))
                .stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        // the starter's applications by a subject filter: the running one, not the ended one
        Function<String, List<Long>> applied = billNo -> taskService.getApplyTasksDataForApi(0, 20, "1", " and ( b.fsubject like ? ) ",
                new ArrayList<>(List.of("%" + billNo))).stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        assertEquals(List.of(first[0]), applied.apply(QueryServiceHelper.queryOne("wf_task", "billno", new QFilter[]{
                new QFilter("id", "=", first[1])}).getString("billno")));
        assertEquals(List.of(), applied.apply(endedBill));
        // mistake: an unknown user's list is empty
        params.setUserId(424242L);
        assertEquals(0L, taskService.getMessageCenterDataCount("toHandle", params));
        // the new API's handled list a page of one task at a time, newest first
        taskService.completeWithCheck(second[1], lister, agree());
        ended(second[0]);
        Function<Integer, List<Long>> handledPage = start -> taskService.getProcessDataForApi(new ProcessDataEntityQueryParams(lister,
                start, 1, "handled", "")).stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        assertEquals(List.of(List.of(second[1]), List.of(done[1])), List.of(handledPage.apply(0), handledPage.apply(1)));
        // with the caller's ready filter the handled list and its count hold the one task it names
        ProcessDataEntityQueryParams oneHandled = new ProcessDataEntityQueryParams(lister, 0, 20, "handled", "")
                .setqFilters(new ArrayList<>(List.of(new QFilter("taskid", "=", done[1]))));
        assertEquals(List.of(List.of(done[1]), 1L), List.of(taskService.getProcessDataForApi(oneHandled).stream()
                .map(r -> r.getLong("id")).collect(Collectors.toList()), taskService.getProcessDataCountForApi(oneHandled)));
    }

    @Test
    void theKeptCountsFollowATransferAndTheStartersApplicationToItsEnd() throws InterruptedException {
        BooleanSupplier dealt = () -> QueryServiceHelper.query("wf_concurrentdata", "id", null).isEmpty();
        long[] started = start();
        assertTrue(waitFor(dealt));
        int toHandle = kept(APPROVER, "tohandle"), transfer = kept(APPROVER, "transfer");
        int toApply = kept(1L, "toapplynew"), applied = kept(1L, "applyednew");
        // a transfer moves the approver's to-do to his transfers to handle (by the participant's change records)
        taskService.taskTransfer(started[1], SECOND, new LocaleString("请代为处理"), Boolean.FALSE, APPROVER, Boolean.FALSE);
        assertTrue(waitFor(dealt));
        assertEquals(List.of(toHandle - 1, transfer + 1), List.of(kept(APPROVER, "tohandle"), kept(APPROVER, "transfer")));
        // the process ends: the starter's application moves from in progress to ended
        taskService.completeWithCheck(started[1], SECOND, agree());
        ended(started[0]);
        // once the receiver agreed, the transfer is among the transferor's handled transfers
        assertTrue(taskService.getTaskCenterTransferData(0, 1000, String.valueOf(APPROVER), "handled", "", new ArrayList<>(), "")
                .stream().anyMatch(t -> t.getLong("id") == started[1]));
        assertTrue(waitFor(dealt));
        assertEquals(List.of(toApply - 1, applied + 1), List.of(kept(1L, "toapplynew"), kept(1L, "applyednew")));
    }

    /** The user's kept count of a data type, every bill type summed, as the task centre reads it. */
    private static int kept(long userId, String dataType) {
        return MessageServiceUtil.getMessageQuantitySummaryService().getMsgQuantitySummary(userId).stream()
                .filter(q -> dataType.equals(q.getDataType())).mapToInt(QuantitySummaryInfo::getQuantitysum).sum();
    }

    @Test
    void aFolderRuleRelatesTheTasksToItsFolderAndANewTaskThroughTheRuleAnalysisJob() throws InterruptedException {
        long first = start(KEY2)[1];
        Object rule = save("wf_taskcenterrule", "number", "tst_fold", "type", "folder", "userid", SECOND, "activitstate", "enable",
                "expression", "${model.billstatus == 'B'}").getPkValue();
        long folder = (Long) save("wf_tasknavigation", "number", "tst_folder", "userid", SECOND, "taskcenterruleid", rule).getPkValue();
        taskService.executeFodler(SECOND, folder, true);
        long next = start(KEY2)[1];
        // both relations carry the folder, which the task centre counts by
        assertTrue(waitFor(() -> QueryServiceHelper.query("wf_ruletaskrelation", "ruleid,taskid", new QFilter[]{new QFilter("userid", "=", SECOND),
                new QFilter("taskid", "in", List.of(first, next))}).stream().filter(r -> r.getLong("ruleid") == folder).map(r -> r.getLong("taskid")).distinct().count() == 2));
        // clearing the folder removes its relations, its rule and the folder itself
        taskService.clearFolderData(String.valueOf(folder));
        assertEquals(List.of(false, false, false), List.of(QueryServiceHelper.exists("wf_ruletaskrelation", new QFilter[]{new QFilter("ruleid", "=", folder)}),
                QueryServiceHelper.exists("wf_taskcenterrule", rule), QueryServiceHelper.exists("wf_tasknavigation", folder)));
    }

    /** A custom to-do of the bill for the users, as another app describes it. */
    private static TaskEntityInfo customTask(DynamicObject bill, Long... userIds) {
        TaskEntityInfo info = new TaskEntityInfo();
        info.setName(new LocaleString("自定义待办"));
        info.setSubject(new LocaleString("请处理 " + bill.getString("billno")));
        info.setDescription(new LocaleString("自定义待办"));
        info.setEntityNumber(BILL);
        info.setBusinessKey(String.valueOf(bill.getPkValue()));
        info.setBillNo(bill.getString("billno"));
        info.setStarterId(1L);
        info.setSource("cosmic");
        for (Long userId : userIds) {
            ParticipantInfo participant = new ParticipantInfo();
            participant.setUserId(userId);
            info.getParticipantInfos().add(participant);
        }
        return info;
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
    void theApprovalRecordsTheFlowChartAndTheOperationLogsShowWhatWasDone() throws InterruptedException {
        long[] started = start(KEY3);
        taskService.completeWithCheck(started[1], APPROVER, agree());
        assertTrue(waitFor(() -> taskAt(started[0], "Check") != 0L));
        HistoricProcessInstanceEntity instance = engine.getHistoryService().getHistoricProcessInstance(started[0]);
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        // the approval records name the handled node and its approver
        String records = JSON.toJSONString(workflow.getApprovalRecords(BILL, instance.getBusinessKey(), true));
        assertTrue(records.contains("\"activityName\":\"审批 \"") && records.contains("\"assignee\":\"审批人\""), records);
        assertFalse(records.contains("{name}"), records);
        // the flow chart: the handled node traversed, the bill waiting at the check
        Map<String, Object> chart = workflow.getRepositoryService().getFlowchartInitDataByProcInstId(instance);
        assertEquals("Check", chart.get("currentCellId"));
        String xml = String.valueOf(chart.get("graph_xml"));
        assertTrue(xml.matches("(?s).*<mxCell id=\"Audit\"[^>]*state=traversed;.*")
                && xml.matches("(?s).*<mxCell id=\"Check\"[^>]*state=current;.*"), xml);
        // the full view's pre-computation kept for the process and read back the next time
        String full = JSON.toJSONString(taskService.fullViewFlowchar(started[0], false));
        assertTrue(full.contains("\"nodeId\":\"Check\""), full);
        assertTrue(QueryServiceHelper.exists("wf_precomputorinstance", new QFilter[]{
                new QFilter("processinstanceid", "=", started[0]), new QFilter("validity", "=", true)}));
        assertTrue(JSON.toJSONString(taskService.fullViewFlowchar(started[0], false)).contains("\"nodeId\":\"Check\""));
        // the operation logs a caller records are found by the process, beside the agreement's, and by the task
        int logged = workflow.findOperationLogByProcInstId(started[0], "id,taskid", "id").size();
        OperationLog log = new OperationLog();
        log.setProcInstId(started[0]);
        log.setTaskId(started[1]);
        log.setType("transfer");
        log.setOwnerId(APPROVER);
        log.setAssigneeId(String.valueOf(SECOND));
        log.setnOpinion(new LocaleString("转交给复核人"));
        log.setCreateDate(new Date());
        workflow.recordWfOperationLog(List.of(log));
        assertEquals(logged + 1, workflow.findOperationLogByProcInstId(started[0], "id,taskid", "id").size());
        assertTrue(JSON.toJSONString(workflow.getOperationLogByTaskId(started[1])).contains("转交给复核人"));
        // a bill's print template picks a node's comments by the node's key
        taskService.completeWithCheck(taskAt(started[0], "Check"), SECOND, agree());
        String printed = JSON.toJSONString(taskService.getCommentForPrintByType(ended(started[0]).getBusinessKey(), "all"));
        assertTrue(printed.contains("\"bizIdentifyKey\":\"K_Check\""), printed);
    }

    @Test
    void anSscNodesCommentsArePrintedWhenItsTypesConfigurationHasNoRuntimeConfig() throws InterruptedException {
        String key = KEY + "_ssc";
        deploy();
        deployModel(key, BILL, GRAPH.replace(KEY, key).replace("\"stencil\": {\"id\": \"AuditTask\"}", "\"stencil\": {\"id\": \"SSCApprove\"}"));
        save("wf_dynmodelconfig", "stenciltype", "SSCApprove", "isv", "kingdee", "builtin", Boolean.FALSE, "mandatory", Boolean.FALSE, "customruntimeconfig", "");
        long[] started = start(key);
        taskService.completeWithCheck(started[1], APPROVER, agree());
        // no print formatter configured for the node's type: the comments come out as they are
        String printed = JSON.toJSONString(taskService.getCommentForPrintByType(ended(started[0]).getBusinessKey(), "all"));
        assertTrue(printed.contains("\"elementType\":\"SSCApprove\""), printed);
    }

    @Test
    void theFlowChartMarksAPassedFlowWhoseStyleHasNoClosingSemicolon() {
        String key = KEY + "_styled";
        deploy();
        deployModel(key, BILL, GRAPH.replace(KEY, key).replace("{\"resourceId\": \"Flow1\",", "{\"resourceId\": \"Flow1\", \"style\": \"edgeStyle=orthogonalEdgeStyle;rounded=0\","));
        long procInstId = start(key)[0];
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        Map<String, Object> chart = workflow.getRepositoryService().getFlowchartInitDataByProcInstId(engine.getHistoryService().getHistoricProcessInstance(procInstId));
        // the passed flow's state stands apart from the style the designer gave it without a closing semicolon
        String xml = String.valueOf(chart.get("graph_xml"));
        assertTrue(xml.contains("style=\"edgeStyle=orthogonalEdgeStyle;rounded=0;state=traversed;\""), xml);
    }

    @Test
    void aSpoiledCommentOfAHandledTaskIsRepairedAndAPeriodWithoutCommentsChangesNothing() throws InterruptedException {
        long[] started = start(KEY3);
        taskService.completeWithCheck(started[1], APPROVER, agree());
        assertTrue(waitFor(() -> taskAt(started[0], "Check") != 0L));
        QFilter[] ofTask = {new QFilter("taskid", "=", started[1])};
        String billNo = QueryServiceHelper.queryOne("wf_hicomment", "billno", ofTask).getString("billno");
        DB.update(DBRoute.workflow, "UPDATE t_wf_hicomment SET fbillno = ? WHERE ftaskid = ?", new Object[]{"BROKEN", started[1]});
        taskService.repairComment(new Date(0L), new Date(1000L));
        assertEquals("BROKEN", QueryServiceHelper.queryOne("wf_hicomment", "billno", ofTask).getString("billno"));
        long now = System.currentTimeMillis();
        taskService.repairComment(new Date(now - 3600000L), new Date(now + 3600000L));
        assertEquals(billNo, QueryServiceHelper.queryOne("wf_hicomment", "billno", ofTask).getString("billno"));
    }

    @Test
    void theTaskPagesReadABillsLogsByTypeItsHistoryLogsHandledTasksUrlsByTypeAndNodeKeys() throws InterruptedException {
        long[] started = start(KEY3);
        String bill = engine.getHistoryService().getHistoricProcessInstance(started[0]).getBusinessKey();
        taskService.taskCirculateForBatch(List.of(started[1]), List.of(SECOND), APPROVER, new LocaleString("请阅"));
        taskService.completeWithCheck(started[1], APPROVER, agree());
        assertTrue(waitFor(() -> taskAt(started[0], "Check") != 0L));
        // the approver's circulation of the bill, asked in the service's order; none of an unknown bill
        assertEquals(1, taskService.findOperationLogByBusinessKeyAndType(bill, "circulation", APPROVER, "id,type").size());
        assertTrue(taskService.findOperationLogByBusinessKeyAndType("424242", "circulation", APPROVER, null).isEmpty());
        // the history logs, the agreement's empty note summary too
        assertTrue(engine.getRepositoryService().getHiOperationLogList(0, 20, new ArrayList<>(List.of(new QFilter("procinstid", "=",
                started[0]))), "createdate").stream().anyMatch(r -> "同意".equals(r.getString("resultname"))));
        // the handled task read in a batch keeps its node
        assertEquals("Audit", taskService.getTasksByIdsBatchCmd(List.of(started[1]), "hitask").get(0).getTaskDefinitionKey());
        // the to-do opens the task with its type, the application its process instance; an unknown task nothing
        long check = taskAt(started[0], "Check");
        String toHandle = taskService.getUrlByType(check, started[0], "toHandle");
        assertTrue(toHandle.contains("type=toHandle") && toHandle.contains("tId=" + check), toHandle);
        assertTrue(taskService.getUrlByType(check, started[0], "applyed").contains("processInstanceId=" + started[0]));
        assertNull(taskService.getUrlByType(424242L, started[0], "toHandle"));
        // the node keys of the bill's enabled processes
        assertTrue(JSON.toJSONString(taskService.getBizIdentifyKeyByEntityNumber(BILL)).contains("\"bizIdentifyKey\":\"K_Check\""));
        assertTrue(taskService.getBizIdentifyKeyByEntityNumber("tst_none").isEmpty());
    }

    @Test
    void aBillsProcessIsReadBackItsStatusActivitiesAndMandatoryNodes() {
        long[] first = start();
        long[] twoNodes = start(KEY3);
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        // the bill's process status names the process and the approver
        HistoricProcessInstanceEntity history = engine.getHistoryService().getHistoricProcessInstance(first[0]);
        BizProcessStatus status = workflow.getBizProcessStatus(new String[]{history.getBusinessKey()})
                .get(history.getBusinessKey()).get(0);
        assertEquals(history.getName().getLocaleValue(), status.getProcessName());
        assertEquals("审批人", status.getParticipantName());
        // asked for by another app, neither its task nor its execution is reported
        assertTrue(workflow.getBizProcessStatus(new String[]{history.getBusinessKey()}, "tst_otherapp")
                .get(history.getBusinessKey()).isEmpty());
        // the activity instances asked for come grouped by node
        List<String> ids = new ArrayList<>();
        for (long procInstId : new long[]{first[0], twoNodes[0]}) {
            ids.add(QueryServiceHelper.query("wf_hiactinst", "id", new QFilter[]{new QFilter("processinstanceid", "=", procInstId),
                    new QFilter("activityid", "=", "Audit")}).get(0).getString("id"));
        }
        Map<String, List<Map<String, Object>>> info = workflow.getActInstInfo("wf_hiactinst", ids, false);
        assertEquals(Map.of("Audit", 2), Map.of("Audit", info.get("Audit").size()), String.valueOf(info));
        // the next node has its approver: no mandatory node
        assertEquals(List.of(), workflow.getNextMandatoryNodes(twoNodes[0]));
    }

    @Test
    void theMonitorReadsAUsersTasksInTransitTheDefinitionsHeTakesPartInAndTheAddressingLogOfAProcess() throws InterruptedException {
        RuntimeService runtime = engine.getRuntimeService();
        deploy();
        String key = String.valueOf(save(BILL, "billno", "TOP-MON", "billstatus", "B", "creator", 1L).getPkValue());
        HostTestSupport.<WorkflowServiceImpl>registered("service.WorkflowService").tryTriggerProcess(key, "submit", BILL, new HashMap<>());
        QFilter[] ofBill = new QFilter[]{new QFilter("businesskey", "=", key)};
        assertTrue(waitFor(() -> QueryServiceHelper.exists("wf_task", ofBill)), "the bill's submit started no process");
        DynamicObject task = QueryServiceHelper.queryOne("wf_task", "id,processinstanceid,processdefinitionid", ofBill);
        Long user = participants(task.getLong("id")).get(0);
        // the tasks in transit, then their count with the same filter and list, which the list leaves as it was (the
        // count takes his participant rows without a task too, e.g. his dynamic participations)
        String filter = "  AND  ( a.fuserid =  ?  )";
        List<Object> params = new ArrayList<>(List.of(user));
        DynamicObjectCollection inTransit = runtime.getTaskInTransitsListData(0, 10000, filter, params, null);
        assertTrue(inTransit.stream().anyMatch(t -> t.getLong("id") == task.getLong("id")), String.valueOf(inTransit));
        assertEquals(List.of(user), params);
        int count = runtime.getTaskInTransitsListDataCount(filter, params);
        assertTrue(count >= inTransit.size(), count + " < " + inTransit.size());
        // the definitions he takes part in (the rows are his participant models on them)
        List<QFilter> his = new ArrayList<>(List.of(new QFilter("value", "=", String.valueOf(user))));
        DynamicObjectCollection taking = runtime.getParticipativeProcDefListData(0, 10000, his, null);
        assertTrue(taking.stream().anyMatch(d -> d.getLong("processdefinitionid") == task.getLong("processdefinitionid")), String.valueOf(taking));
        assertEquals(taking.size(), runtime.getParticipativeProcDefListDataCount(his));
        // a page of one in the order asked for starts with the first of all his rows in that order
        List<String> keys = taking.stream().map(d -> d.getString("key")).sorted().collect(Collectors.toList());
        assertEquals(List.of(keys.get(0), keys.get(keys.size() - 1)), List.of(
                runtime.getParticipativeProcDefListData(0, 1, his, "key asc").get(0).getString("key"),
                runtime.getParticipativeProcDefListData(0, 1, his, "key desc").get(0).getString("key")));
        // an unknown user has none
        assertEquals(0, runtime.getTaskInTransitsListDataCount(filter, new ArrayList<>(List.of(424242L))));
        assertEquals(0, runtime.getParticipativeProcDefListDataCount(new ArrayList<>(List.of(new QFilter("value", "=", "424242")))));
        // the addressing log of the process its submit started
        List<RuntimeParseLogEntity> logs = runtime.findAddressParseLog(task.getLong("processinstanceid"));
        assertEquals(1, logs.size());
        assertEquals(key, logs.get(0).getBusinessKey());
        // a bill's parse logs a page of one at a time, newest first over all of them (one without a parse time among them)
        String logKey = key + "-logs";
        long now = System.currentTimeMillis();
        save("wf_runtimeparselog", "businesskey", logKey);
        Object older = save("wf_runtimeparselog", "businesskey", logKey, "parsetime", new Date(now - 60000)).getPkValue();
        Object newer = save("wf_runtimeparselog", "businesskey", logKey, "parsetime", new Date(now)).getPkValue();
        Function<Integer, Long> logAt = start -> runtime.getParseLogListDataByEntityNumANdBillNo(start, 1,
                new QFilter[]{new QFilter("businesskey", "=", logKey)}, "parsetime desc").get(0).getId();
        assertEquals(List.of(newer, older), List.of(logAt.apply(0), logAt.apply(1)));
    }

    @Test
    void aNodesParticipantsAreWorkedOutOnTheBillForARunningProcessAndForItsStart() {
        long[] started = start(KEY3);
        HistoricProcessInstanceEntity history = engine.getHistoryService().getHistoricProcessInstance(started[0]);
        Long procDefId = history.getProcessDefinitionId();
        String key = history.getBusinessKey();
        RuntimeService runtime = engine.getRuntimeService();
        // the node after the running audit node, not reached yet: its participant worked out on the bill, the process left as it was
        assertEquals(List.of(SECOND), runtime.getParticipantByInstanceFirst(null, "Check", key, BILL, procDefId, started[0], BILL));
        assertEquals(started[1], taskAt(started[0], "Audit"));
        // at the start (no task yet), agreeing on the audit node leads to the check node with its participant
        BpmnModel model = engine.getRepositoryService().getBpmnModel(procDefId, (Long) null);
        Map<String, Object> agreeing = new HashMap<>(Map.of("auditType", "approve", "auditNumber", "Consent"));
        List<Map<String, Object>> next = runtime.getNextUseableUserTaskNodeForProcessStart((UserTask) model.getMainProcess()
                .getFlowElement("Audit"), agreeing, BusinessDataServiceHelper.loadSingle(key, BILL), model, null);
        assertEquals(List.of("Check"), next.stream().map(n -> ((FlowElement) n.get("nextNode")).getId()).collect(Collectors.toList()));
        assertTrue(next.get(0).containsKey(String.valueOf(SECOND)), String.valueOf(next));
    }

    @Test
    void theApproverTransfersCoordinatesCirculatesAddsSignersRemindsAndTakesComments() throws InterruptedException {
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        // transferred: the second user takes the approver's place and agrees
        long[] transferred = start();
        taskService.taskTransfer(transferred[1], SECOND, new LocaleString("请代为处理"), Boolean.FALSE, APPROVER, Boolean.FALSE);
        List<Long> now = participants(transferred[1]);
        assertTrue(now.contains(SECOND) && !now.contains(APPROVER), String.valueOf(now));
        // the handled and applied lists' current handler (wf_hitaskinst) is the one the task went to
        assertEquals("转办人", QueryServiceHelper.queryOne("wf_hitaskinst", "presentassignee",
                new QFilter[]{new QFilter("id", "=", transferred[1])}).getString("presentassignee"));
        String result = taskService.completeWithCheck(transferred[1], SECOND, agree());
        assertTrue(JSON.parseObject(result).getBooleanValue("success"), result);
        assertNotNull(ended(transferred[0]).getEndTime());
        // its approval records show the agreement with the transfer, and no empty entry of the approver who transferred
        String records = JSON.toJSONString(workflow.getApprovalRecords(BILL, ended(transferred[0]).getBusinessKey(), true));
        assertTrue(records.contains("(审批人转交转办人)") && !records.contains("\"assignee\":\"审批人\""), records);
        DynamicObjectCollection comments = QueryServiceHelper.query("wf_hicomment", "userid,resultnumber",
                new QFilter[]{new QFilter("taskid", "=", transferred[1])});
        assertTrue(comments.stream().anyMatch(c -> c.getLong("userid") == SECOND
                && "Consent".equals(c.getString("resultnumber"))), String.valueOf(comments));

        // a transfer withdrawn: the task back with the approver, a history participant again (so they may circulate it)
        long back = start()[1];
        taskService.taskTransfer(back, SECOND, new LocaleString("请代为处理"), Boolean.FALSE, APPROVER, Boolean.FALSE);
        assertTrue(taskService.withdrawTansferTask(back, APPROVER).isEmpty());
        assertEquals(List.of(APPROVER), participants(back));
        assertTrue(WfPermUtils.isTaskHiparticipant(List.of(back), APPROVER));
        assertFalse(WfPermUtils.isTaskHiparticipant(List.of(back), SECOND));

        // coordinated: the coordinator replies and takes the reply back once, then has nothing left to take back
        long coordinated = start()[1];
        taskService.taskCoordinateRequest(coordinated, Boolean.FALSE, List.of(SECOND), new LocaleString("请协办"), APPROVER, Boolean.FALSE);
        assertTrue(WfPermUtils.isTaskCoordinate(coordinated, SECOND));
        taskService.taskCoordinateReply(coordinated, new LocaleString("已阅"), new HashMap<>(), SECOND);
        assertFalse(CoordinateRecordUtil.isParticipant(coordinated, String.valueOf(SECOND), "coordinate"));
        taskService.taskCoordinateWithdrawNewCmd(coordinated, SECOND);
        assertTrue(CoordinateRecordUtil.isParticipant(coordinated, String.valueOf(SECOND), "coordinate"));
        assertThrows(KDException.class, () -> taskService.taskCoordinateWithdrawNewCmd(coordinated, SECOND));
        // replied again with a file given as an attachment entity: the coordination records show it under the reply
        long file = (Long) save("bd_attachment", "name", "协办附件.pdf", "size", 64, "url", "/kd/tst/协办附件.pdf", "type", "pdf").getPkValue();
        HistoricAttachmentEntityImpl attachment = new HistoricAttachmentEntityImpl();
        attachment.setUrlId(file);
        attachment.setName(new LocaleString("协办附件.pdf"));
        RequestContext.get().setUserId(String.valueOf(SECOND));
        try {
            taskService.taskCoordinateReply(coordinated, new LocaleString("附件已附"), List.of(attachment));
        } finally {
            RequestContext.get().setUserId("1");
        }
        String coordination = JSON.toJSONString(taskService.getCoordinatorRecordCmd(coordinated));
        assertTrue(coordination.contains("附件已附") && coordination.contains("协办附件.pdf"), coordination);

        // circulated in a batch: the tasks circulated and the one not found are counted
        long circulatedTask = start()[1];
        long notCirculated = start()[1];
        BatchOperateResult circulated = taskService.taskCirculateForBatch(List.of(circulatedTask, start()[1], 424242L),
                List.of(SECOND), APPROVER, new LocaleString("请阅"));
        assertEquals(2, circulated.getSucessCount());
        assertEquals(1, circulated.getFailedCount());
        // the approver's task-centre rule on the newest circulation's sender and opinion (mc_ expressions) marks the
        // circulated task, not the one never circulated
        String ext = "kd.bos.workflow.engine.rule.ext.TaskCirculation";
        save("wf_expressionext", "number", "mc_tstcircsender", "classname", ext + "ParseImpl", "methodname", "parseExpression");
        save("wf_expressionext", "number", "mc_tstcircopinion", "classname", ext + "OpinionParseImpl", "methodname", "parseExpression");
        DynamicObject rule = save("wf_taskcenterrule", "number", "tst_circ", "type", "mark", "userid", APPROVER, "activitstate", "1",
                "expression", "${task.dynamicObject.mc_tstcircsender == '审批人' && task.dynamicObject.mc_tstcircopinion == '请阅'}");
        List<Long> marked = markedBy(rule);
        assertTrue(marked.contains(circulatedTask) && !marked.contains(notCirculated), String.valueOf(marked));
        // and on the opinion the task was coordinated with: the coordinated task, not one never coordinated
        save("wf_expressionext", "number", "mc_tstcoordopinion", "classname", "kd.bos.workflow.engine.rule.ext.TaskCoordinateOptionParseImpl",
                "methodname", "parseExpression");
        marked = markedBy(save("wf_taskcenterrule", "number", "tst_coord", "type", "mark", "userid", APPROVER, "activitstate", "1",
                "expression", "${task.dynamicObject.mc_tstcoordopinion == '请协办'}"));
        assertTrue(marked.contains(coordinated) && !marked.contains(circulatedTask), String.valueOf(marked));
        // asked again with another opinion: the rule reads the newest one
        taskService.taskCoordinateRequest(coordinated, Boolean.FALSE, List.of(SECOND), new LocaleString("请再协办"), APPROVER, Boolean.FALSE);
        marked = markedBy(save("wf_taskcenterrule", "number", "tst_coord2", "type", "mark", "userid", APPROVER, "activitstate", "1",
                "expression", "${task.dynamicObject.mc_tstcoordopinion == '请再协办'}"));
        assertTrue(marked.contains(coordinated), String.valueOf(marked));

        // a signer added before the approver handles the task first, then it is back with the approver at the node
        long[] signed = start();
        AddSignInfo sign = new AddSignInfo();
        sign.setAddSignType("addsignbefore");
        sign.setUserIds(new ArrayList<>(List.of(SECOND)));
        sign.setOwnerId(APPROVER);
        sign.setAllowAddSign(Boolean.FALSE);
        sign.setAddSingMsg(Map.of(RequestContext.get().getLang().toString(), "请先审"));
        assertEquals("addsignsucces", taskService.addSign(signed[1], sign));
        assertTrue(waitFor(() -> taskOf(signed[0], SECOND) != 0L), "no task for the signer");
        result = taskService.completeWithCheck(taskOf(signed[0], SECOND), SECOND, agree());
        assertTrue(JSON.parseObject(result).getBooleanValue("success"), result);
        assertTrue(waitFor(() -> taskOf(signed[0], APPROVER) != 0L), "the approver got no task after the signer");
        assertEquals("Audit", QueryServiceHelper.queryOne("wf_task", "taskdefinitionkey",
                new QFilter[]{new QFilter("id", "=", taskOf(signed[0], APPROVER))}).getString("taskdefinitionkey"));
        // the added signer's node dropped with its dynamic resource (as a withdrawal does): gone from the instance's model in that command too
        long[] dropped = start();
        assertEquals("addsignsucces", taskService.addSign(dropped[1], sign));
        assertTrue(waitFor(() -> taskOf(dropped[0], SECOND) != 0L), "no task for the signer");
        List<Integer> nodes = engine.getProcessEngineConfiguration().getCommandExecutor().execute(commandContext -> {
            int withSigner = ProcessDefinitionUtil.getBpmnModelByProcInstId(dropped[0]).getMainProcess().getFlowElementList().size();
            for (DynamicResourceEntity resource : commandContext.getDynamicResourceEntityManager().findByProcessInstanceId(dropped[0])) {
                commandContext.getDynamicResourceEntityManager().delete(resource);
                commandContext.getProcessEngineConfiguration().getDynamicProcessDefinitionHelper()
                        .deleteSequenceFlow(resource.getProcessDefineId(), dropped[0], resource, "test");
            }
            return List.of(withSigner, ProcessDefinitionUtil.getBpmnModelByProcInstId(dropped[0]).getMainProcess().getFlowElementList().size());
        });
        assertTrue(nodes.get(1) < nodes.get(0), String.valueOf(nodes));

        // a joint auditor joins the bill's node and leaves it; an unknown node is refused
        long[] joint = start();
        String bill = QueryServiceHelper.queryOne("wf_task", "businesskey", new QFilter[]{new QFilter("id", "=", joint[1])}).getString("businesskey");
        workflow.addJointAuditParticipants(bill, "Audit", List.of(SECOND), new HashMap<>());
        assertTrue(participants(joint[1]).contains(SECOND));
        workflow.removeJointAuditParticipants(bill, "Audit", List.of(SECOND));
        assertEquals(List.of(APPROVER), participants(joint[1]));
        assertThrows(KDException.class, () -> workflow.addJointAuditParticipants(bill, "NoSuchNode", List.of(SECOND), new HashMap<>()));

        // a third-party comment is updated by its id; an unknown id changes nothing
        ThirdCommentInfo comment = workflow.createNewTrdComment();
        comment.setProcessInstanceId(joint[0]);
        comment.setUserId(SECOND);
        comment.setAuditMesssage("三方意见");
        workflow.addTrdComment(comment);
        QFilter[] ofProcess = {new QFilter("processinstanceid", "=", joint[0])};
        comment.setId(QueryServiceHelper.queryOne("wf_trdhicomment", "id", ofProcess).getLong("id"));
        comment.setAuditMesssage("三方意见改");
        workflow.updateTrdComment(comment);
        comment.setId(424242L);
        comment.setAuditMesssage("不存在");
        workflow.updateTrdComment(comment);
        assertEquals(List.of("三方意见改"), QueryServiceHelper.query("wf_trdhicomment", "message", ofProcess).stream()
                .map(r -> String.valueOf(r.get("message"))).collect(Collectors.toList()));
        // a comment taken on the process alone, with no task
        taskService.addComment(null, joint[0], SECOND, "comment", new HashMap<>(Map.of("auditMessage", "流程意见")));
        assertTrue(QueryServiceHelper.query("wf_hicomment", "message", ofProcess).stream()
                .anyMatch(r -> "流程意见".equals(String.valueOf(r.get("message")))));

        // the starter reminds the approver, who gets the reminder in the message centre (or by an outward channel)
        long[] reminded = start();
        Map<String, Object> query = taskService.taskReminders(reminded[0], new LocaleString("请尽快处理"), "query");
        assertTrue(String.valueOf(query.get("allUserIdList")).contains(String.valueOf(APPROVER)), String.valueOf(query));
        long since = System.currentTimeMillis();
        Map<String, Object> sent = taskService.taskReminders(reminded[0], new LocaleString("请尽快处理"), "submit");
        assertTrue(String.valueOf(sent.get("showMsg")).contains("审批人"), String.valueOf(sent));
        assertTrue(waitFor(() -> messagedTo(APPROVER, since, "请尽快处理") || QueryServiceHelper.query("wf_msg_receiver",
                "content_summary", new QFilter[]{new QFilter("receiverid", "=", APPROVER)}).stream()
                .anyMatch(r -> String.valueOf(r.getString("content_summary")).contains("请尽快处理"))),
                "no reminder to the approver: " + JSON.toJSONString(Outbox.all()));
    }

    @Test
    void aTransferRefusedToTheStarterLeavesTheTaskFreeForAnotherTransfer() {
        deploy();
        String key = KEY + "_nostarter";
        deployModel(key, BILL, GRAPH.replace(KEY, key).replace("\"triggerMode\": \"submit\"", "\"triggerMode\": \"tstshapes\","
                + " \"whenSamePerson\": {\"whenSamePersonBtn\": true, \"whenSamePersonPange\": \"filterUserWhenSamePerson\"}"));
        long task = start(key)[1];
        // the starter (user 1) would be taken out of the participants by the process's rule: refused, the task stays
        taskService.taskTransfer(task, 1L, new LocaleString("请代为处理"), Boolean.FALSE, APPROVER, Boolean.FALSE);
        assertEquals(List.of(APPROVER), participants(task));
        // a transfer to the second user right after goes through
        taskService.taskTransfer(task, SECOND, new LocaleString("请代为处理"), Boolean.FALSE, APPROVER, Boolean.FALSE);
        assertEquals(List.of(SECOND), participants(task));
    }

    @Test
    void aBatchTransferCountsATaskWhoseTransferFailedAsFailed() {
        deploy();
        String key = KEY + "_batchtransfer";
        deployModel(key, BILL, GRAPH.replace(KEY, key).replace("\"countersigned\": true,", "\"countersigned\": true, \"allowTransfer\": true,"));
        long first = start(key)[1], second = start(key)[1];
        // a transfer listener that fails the second task's transfer
        ActivitiEventListener refusing = new ActivitiEventListener() {
            @Override
            public void onEvent(ActivitiEvent event) {
                if (((TaskHandleLogEntity) ((ActivitiEntityEvent) event).getEntity()).getTaskId() == second) {
                    throw new IllegalStateException("不可转交");
                }
            }

            @Override
            public boolean isFailOnException() {
                return true;
            }
        };
        ActivitiEventDispatcher dispatcher = ((ProcessEngineImpl) engine).getProcessEngineConfiguration().getEventDispatcher();
        dispatcher.addEventListener(refusing, ActivitiEventType.TASK_TRANSFER);
        Map<String, String> result;
        try {
            result = taskService.tasksTransfer(new ArrayList<>(List.of(first, second)), SECOND, new LocaleString("请代为处理"), Boolean.FALSE, APPROVER);
        } finally {
            dispatcher.removeEventListener(refusing);
        }
        assertEquals(List.of("1", "1"), List.of(result.get("successCount"), result.get("failCount")), String.valueOf(result));
        assertTrue(result.get("failList").contains("不可转交"), String.valueOf(result));
        assertEquals(List.of(SECOND), participants(first));
        assertEquals(List.of(APPROVER), participants(second));
    }

    @Test
    void aCoordinatorsTwoRepliesWithAFileEachAreBothInTheCoordinationRecords() {
        long coordinated = start()[1];
        RequestContext.get().setUserId(String.valueOf(SECOND));
        try {
            for (String reply : new String[]{"初审意见", "补充意见"}) {
                taskService.taskCoordinateRequest(coordinated, Boolean.FALSE, List.of(SECOND), new LocaleString("请协办"), APPROVER, Boolean.FALSE);
                HistoricAttachmentEntityImpl attachment = new HistoricAttachmentEntityImpl();
                attachment.setUrlId((Long) save("bd_attachment", "name", reply + ".pdf", "size", 64, "url", "/kd/tst/" + reply + ".pdf",
                        "type", "pdf").getPkValue());
                attachment.setName(new LocaleString(reply + ".pdf"));
                taskService.taskCoordinateReply(coordinated, new LocaleString(reply), List.of(attachment));
            }
        } finally {
            RequestContext.get().setUserId("1");
        }
        List<JSONObject> records = JSON.parseArray(JSON.toJSONString(taskService.getCoordinatorRecordCmd(coordinated)), JSONObject.class);
        for (String reply : new String[]{"初审意见", "补充意见"}) {
            assertTrue(records.stream().anyMatch(r -> r.getString("message").contains(reply)
                    && JSON.toJSONString(r.get("attachments")).contains(reply + ".pdf")), JSON.toJSONString(records));
        }
    }

    @Test
    void anAuditNodeAsksItsAutomaticCoordinatorAsTheSystemWithItsOpinionAndFindsHisReply() throws InterruptedException {
        deploy();
        String key = KEY + "_autocoordinate";
        deployModel(key, BILL, GRAPH.replace(KEY, key).replace("\"countersigned\": true,", "\"allowCoordinate\": true, \"autoCoordinateModel\":"
                + " {\"autoCoordinate\": {\"participant\": [{\"type\": \"person\", \"value\": \"" + SECOND + "\"}], \"suggestion\": \"请协助审核 ${billno}\"}},"));
        long task = start(key)[1];
        // the async-autoCoordinate job asks him as the system (owner 1) with the node's opinion, its bill field parsed
        assertTrue(waitFor(() -> CoordinateRecordUtil.isAutoCoordinateRecord(task, SECOND)), String.valueOf(participants(task)));
        assertEquals("请协助审核 TOP-" + bills, QueryServiceHelper.queryOne("wf_taskhandlelog", "opinion", new QFilter[]{
                new QFilter("taskid", "=", task), new QFilter("type", "=", "coordinate")}).getString("opinion"));
        // his reply is among the task's automatic coordination records (found by its group)
        taskService.taskCoordinateReply(task, new LocaleString("已协助审核"), new HashMap<>(), SECOND);
        String records = JSON.toJSONString(taskService.getAutoCoordinateRecordCmd(task));
        assertTrue(records.contains("已协助审核"), records);
    }

    @Test
    void aBillIsWithdrawnBeforeItIsHandledAndByItsApproverAfterAgreeing() throws InterruptedException {
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        // by its submitter before it is handled: the process is taken back whole, its task and run-time data go
        long[] submitted = start();
        taskService.withdrawProcess(billOf(submitted[0]).getPkValue().toString(), BILL);
        QFilter[] ofSubmitted = {new QFilter("processinstanceid", "=", submitted[0])};
        assertFalse(QueryServiceHelper.exists("wf_task", ofSubmitted));
        assertFalse(QueryServiceHelper.exists("wf_participant", new QFilter[]{new QFilter("taskid", "=", submitted[1])}));
        assertFalse(QueryServiceHelper.exists("wf_execution", ofSubmitted));
        assertFalse(QueryServiceHelper.exists("wf_execution", new QFilter[]{new QFilter("id", "=", submitted[0])}));
        assertFalse(QueryServiceHelper.exists("wf_hiactinst", ofSubmitted));

        // by its process instance before it is handled: the history ends, with the reason
        long[] byInstance = start();
        Map<String, List<String>> can = taskService.canWithdrawByProcessInstanceId(byInstance[0]);
        assertTrue(can.get("errorInfo") == null || can.get("errorInfo").isEmpty(), String.valueOf(can));
        taskService.withdrawByProcessInstanceId(byInstance[0]);
        QFilter[] ofInstance = {new QFilter("processinstanceid", "=", byInstance[0])};
        assertFalse(QueryServiceHelper.exists("wf_task", ofInstance));
        assertFalse(QueryServiceHelper.exists("wf_execution", ofInstance));
        assertFalse(QueryServiceHelper.exists("wf_execution", new QFilter[]{new QFilter("id", "=", byInstance[0])}));
        HistoricProcessInstanceEntity history = engine.getHistoryService().getHistoricProcessInstance(byInstance[0]);
        assertNotNull(history.getEndTime());
        assertEquals("process instance withdraw", history.getDeleteReason());
        assertEquals("20", history.getEndType(), "a withdrawn submission ends as such");

        // a bill of the usual shape (its submit node passed) is withdrawable until its approver agrees
        long[] open = start(KEY4);
        long[] agreed = start(KEY3);
        assertEquals(open[1], taskAt(open[0], "Audit"), "the submit node is passed");
        taskService.completeWithCheck(agreed[1], APPROVER, agree());
        assertTrue(waitFor(() -> taskAt(agreed[0], "Check") != 0L));
        DynamicObject openBill = billOf(open[0]);
        DynamicObject agreedBill = billOf(agreed[0]);
        can = taskService.canWithdraw(new DynamicObject[]{openBill, agreedBill});
        assertEquals(List.of(String.valueOf(openBill.getPkValue())), can.get("wfCanWithdraw"), String.valueOf(can));
        assertTrue(String.valueOf(can.get("notWithdrawCause")).contains(String.valueOf(agreedBill.getPkValue())), String.valueOf(can));
        workflow.withdraw(openBill, "unsubmit");
        assertNotNull(engine.getHistoryService().getHistoricProcessInstance(open[0]).getEndTime());
        assertEquals(0L, taskAt(open[0], "Audit"));

        // the approver withdraws the agreed bill: the agreed task is back with them, the next one is gone
        workflow.withdrawTaskByBusinessKeyAndUserId(agreedBill.getPkValue().toString(), APPROVER);
        assertEquals(agreed[1], taskAt(agreed[0], "Audit"));
        assertTrue(participants(agreed[1]).contains(APPROVER));
        assertEquals(0L, taskAt(agreed[0], "Check"));
        // and agrees again: the process goes on to the next node
        taskService.completeWithCheck(agreed[1], APPROVER, agree());
        assertTrue(waitFor(() -> taskAt(agreed[0], "Check") != 0L));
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
    void aJumpOutOfABranchOrAwayFromACountersignEndsWhatItLeaves() throws InterruptedException {
        deploy();
        String key = KEY + "_forkjump";
        assertNotNull(deployModel(key, BILL, withShapes(key, "Before", auditShape("Before", "FlowF", "Fork") + shape("Fork", "InclusiveGateway",
                ", \"fork\": true, \"outSet\": \"leavewhenallmeet\"", "FlowB", "BranchB", "FlowC", "BranchC")
                + auditShape("BranchB", "FlowBJ", "Audit") + auditShape("BranchC", "FlowCJ", "Audit"))
                .replace("\"name\": \"审批\",", "\"name\": \"审批\", \"join\": true, \"inSet\": \"enterwhenallarrive\",")));
        long forked = startProcess(key);
        taskService.completeWithCheck(taskAt(forked, "Before"), APPROVER, agree());
        assertTrue(waitFor(() -> taskAt(forked, "BranchC") != 0L));
        // out of a branch back before the fork: the other branch ends with it
        engine.getManagementService().jumpToNode(forked, "Before", "BranchB");
        assertTrue(waitFor(() -> taskAt(forked, "Before") != 0L));
        assertEquals(0L, taskAt(forked, "BranchC"));
        assertEquals(1, QueryServiceHelper.query("wf_execution", "id", new QFilter[]{new QFilter("processinstanceid", "=", forked),
                new QFilter("parentid", "!=", 0L)}).size());
        // away from a countersign: its summary and members' tasks end, the process goes on at the check and ends after it
        long signed = startProcess(KEY9);
        engine.getManagementService().jumpToNode(signed, "Check", "Audit");
        assertTrue(waitFor(() -> taskAt(signed, "Check") != 0L));
        assertEquals(0L, taskAt(signed, "Audit"));
        taskService.completeWithCheck(taskAt(signed, "Check"), SECOND, agree());
        assertEquals("End", ended(signed).getEndActivityId());
    }

    @Test
    void aProcessHungUpByAFailingJobIsResumedAndGoesOnOnceTheFaultIsGone() throws InterruptedException {
        FaultyCondition.faulty = true;
        long[] started = start(KEY7);
        assertTrue(JSON.parseObject(taskService.completeWithCheck(started[1], APPROVER, agree())).getBooleanValue("success"));
        // the job leaving the audit node fails on each retry and is given up to the dead-letter table, on its execution
        QFilter[] ofInstance = {new QFilter("processinstanceid", "=", started[0])};
        assertTrue(waitFor(() -> QueryServiceHelper.exists("wf_deadletterjob", ofInstance)), "the failing job was not given up");
        DynamicObject dead = QueryServiceHelper.queryOne("wf_deadletterjob", "executionid,jobtype", ofInstance);
        DynamicObject atAudit = QueryServiceHelper.queryOne("wf_execution", "id", new QFilter[]{ofInstance[0], new QFilter("activityid", "=", "Audit")});
        assertEquals(atAudit.getLong("id"), dead.getLong("executionid"));
        // the fault put right, the administrator resumes the hung-up process: the job runs again and the process ends
        FaultyCondition.faulty = false;
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        workflow.revokeSuspendProcessInstancesByIds(started[0]);
        assertNotNull(ended(started[0]).getEndTime(), "the resumed process did not go on");
        assertFalse(QueryServiceHelper.exists("wf_deadletterjob", ofInstance));
        // an unknown instance is refused
        KDException unknown = assertThrows(KDException.class, () -> workflow.revokeSuspendProcessInstancesByIds(424242L));
        assertEquals("36001", unknown.getErrorCode().getCode());
    }

    @Test
    void aBillDeletedOutsideItsProcessEndsItByTheBillExceptionSettingsWhileASaveLeavesItRunning() throws InterruptedException {
        long[] deleted = start(KEY8);
        long[] saved = start(KEY8);
        String deletedKey = engine.getHistoryService().getHistoricProcessInstance(deleted[0]).getBusinessKey();
        String savedKey = engine.getHistoryService().getHistoricProcessInstance(saved[0]).getBusinessKey();
        // the bills' operations reach the workflow as every bill operation does, the delete through the bill's route (which looks the operation up first)
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        workflow.tryTriggerProcess(new DynamicObject[]{BusinessDataServiceHelper.loadSingle(savedKey, BILL)}, "save", new HashMap<>());
        workflow.tryTriggerProcess(deletedKey, "delete", BILL, new HashMap<>());
        assertEquals("50", ended(deleted[0]).getEndType(), "the deleted bill's process did not end as a bill exception");
        assertEquals(0L, taskAt(deleted[0], "Audit"));
        // an operation the settings do not name leaves the process where it stood
        assertTrue(waitFor(() -> QueryServiceHelper.exists("wf_runtimeparselog", new QFilter[]{new QFilter("businesskey", "=", savedKey)})));
        assertEquals(saved[1], taskAt(saved[0], "Audit"));
    }

    @Test
    void aWorkTransferMovesTheTasksAndALeaversApplications() {
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        // the approver's tasks go to the receiver, and the answer counts them
        long[] started = start();
        Map<String, String> result = workflow.batchWorkTransferTasks(Arrays.asList(started[1]), APPROVER,
                Arrays.asList(SECOND), null);
        assertTrue(String.valueOf(result.get("title")).contains("成功数：1，失败数：0"), String.valueOf(result));
        assertEquals(List.of(SECOND), participants(started[1]));
        // to a receiver the platform does not know, the answer says why and the task stays
        long[] kept = start();
        result = workflow.batchWorkTransferTasks(Arrays.asList(kept[1]), APPROVER, Arrays.asList(424242L), null);
        assertEquals("paramError", result.get("status"), String.valueOf(result));
        assertTrue(result.get("details").contains("请传入有效的接收人参数"), String.valueOf(result));
        assertEquals(List.of(APPROVER), participants(kept[1]));
        // a leaver's application is handed to the receiver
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
        result = workflow.batchTransferWorkflowExecutions(List.of(procInstId), leaver, SECOND);
        assertTrue(result.get("title").contains("成功1条"), String.valueOf(result));
        assertEquals(SECOND, QueryServiceHelper.queryOne("wf_execution", "creatorid",
                new QFilter[]{new QFilter("id", "=", procInstId)}).getLong("creatorid"));
    }

    @Test
    void aUsersWorkflowRoleEntryChosenGoesToTheReceiversAndARoleWithoutHimIsCountedFailed() {
        long holder = 7105L;
        for (long user : new long[]{holder, 7106L, 7107L}) {
            save("bos_user", "id", user, "number", "u" + user, "name", new LocaleString("角色移交" + user), "enable", Boolean.TRUE);
        }
        // his role in two orgs, and a role he is no member of
        DynamicObject role = BusinessDataServiceHelper.newDynamicObject("wf_role");
        role.set("number", "tst_transferrole");
        role.set("enable", "1");
        for (long org : new long[]{3900L, 3901L}) {
            DynamicObject entry = role.getDynamicObjectCollection("roleentry").addNew();
            entry.set("user", holder);
            entry.set("org", org);
        }
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("wf_role");
        other.set("number", "tst_otherrole");
        other.set("enable", "1");
        other.getDynamicObjectCollection("roleentry").addNew().set("user", SECOND);
        DynamicObject[] saved = SaveServiceHelper.save(new DynamicObject[]{role, other});
        Object chosen = saved[0].getDynamicObjectCollection("roleentry").get(0).getPkValue();
        // his entry of the first org to two receivers: that entry theirs, the other org's entry left to him
        Map<String, String> result = engine.getRuntimeService().batchTransferWorkflowRoles(saved[0].getPkValue() + ","
                + saved[1].getPkValue(), String.valueOf(chosen), String.valueOf(holder), "7106,7107");
        assertTrue(result.get("title").contains("成功1条，失败1条"), String.valueOf(result));
        List<String> members = BusinessDataServiceHelper.loadSingle(saved[0].getPkValue(), "wf_role")
                .getDynamicObjectCollection("roleentry").stream()
                .map(e -> e.getLong("user_id") + "@" + e.getLong("org_id")).sorted().collect(Collectors.toList());
        assertEquals(List.of("7105@3901", "7106@3900", "7107@3900"), members);
    }

    @Test
    void allOfAUsersWorksGoToTheReceiverInOneTransfer() {
        long holder = 7104L;
        save("bos_user", "id", holder, "number", "u7104", "name", new LocaleString("移交人"), "enable", Boolean.TRUE);
        long[] started = start();
        engine.getRuntimeService().batchTransferTasks(String.valueOf(started[1]), String.valueOf(APPROVER),
                String.valueOf(holder), null, Boolean.FALSE, Boolean.FALSE);
        // to a receiver the platform does not know: refused, the task kept
        assertEquals("false", engine.getRuntimeService().worksBatchTransfer(holder, "987654321").get("status"));
        assertEquals(List.of(holder), participants(started[1]));
        Map<String, String> result = engine.getRuntimeService().worksBatchTransfer(holder, String.valueOf(SECOND));
        assertEquals("success", result.get("status"), String.valueOf(result));
        assertEquals(List.of(SECOND), participants(started[1]));
    }

    @Test
    void theToDoAndTheNoticesGoOutThroughEachChannelSwitchedOn() throws InterruptedException {
        // the host has its mail channel on: the to-do of a new task goes out by mail, and the unread count per bill type grows
        System.setProperty("msgchannel.email.enable", "true");
        String[] mail = {"smtphost", "smtp.mail.test", "smtpport", "25", "mobileappconfig", "{\"auth\":\"false\"}"};
        try {
            long since = System.currentTimeMillis();
            start();
            assertTrue(waitFor(() -> Outbox.all().stream().anyMatch(m -> "email".equals(m.get("channel"))
                    && ((Date) m.get("time")).getTime() >= since
                    && JSON.toJSONString(m.get("message")).contains("approver1@mail.test"))),
                    "no to-do mail for the approver in the outbox: " + JSON.toJSONString(Outbox.all()));
            QFilter[] counts = {new QFilter("userid", "=", APPROVER), new QFilter("datatype", "=", "tohandle"),
                    new QFilter("billtype", "=", BILL), new QFilter("quantitysum", ">", 0)};
            assertTrue(waitFor(() -> QueryServiceHelper.exists("msg_quantitysum", counts)), "no unread to-do count");
            // a mail notice naming no users, only the addresses in its params, goes to those addresses
            switchOn("email", mail);
            MessageInfo raw = new MessageInfo();
            raw.getParams().put("email", new ArrayList<>(List.of("raw1@mail.test")));
            int before = Outbox.all().size();
            send(raw, "email");
            assertTrue(JSON.toJSONString(kept("email", before)).contains("raw1@mail.test"));
        } finally {
            switchOff("email", mail);
            System.clearProperty("msgchannel.email.enable");
        }

        // a notice through yunzhijia goes to the flow assistant's public account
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
        // WeLink, the CI channel and the system notice keep theirs in the outbox
        save("bos_user", "id", 2602L, "number", "u2602", "username", "wl1", "enable", true);
        save("bas_immapping", "imtypeid", 4L, "userid", 2602L, "openid", "wl-2602");
        sent = notice("welink", "http", 2602L, "mobileappconfig",
                "{\"wlappid\":\"a\",\"wlappsecret\":\"s\",\"wlcorpid\":\"c\",\"wlpubaccid\":\"p\"}");
        assertEquals(1, sent.size());
        // the notice's link, given with no query, gets the account and WeLink's device marks as its query
        request = JSON.toJSONString(sent.get(0).get("message"));
        assertTrue(request.contains("http://erp.test/mob?accountId=" + RequestContext.get().getAccountId() + "&apptype=wl&device=mob"), request);
        assertEquals(1, notice("ci26", "isc", 2602L, "serviceclass", "kd.bos.workflow.engine.msg.handler.CIServiceHandler",
                "mobileappconfig", "{\"cichannel\":{\"sendMessage\":{\"service_number\":\"svc_ci26\"}}}").size());
        assertEquals(1, notice("sysnotice", "push", 2602L).size());
    }

    @Test
    void aNodesMessageNotSentAsynchronouslyIsSentAtOnce() {
        // the node's message built from its task, the command told not to go async: the message centre has it on return
        long task = start()[1];
        MessageSendModel model = JSON.parseObject("{\"sendevt\":\"start\",\"messagetype\":\"notify\",\"notifytype\":\"mcenter\","
                + "\"notify\":true,\"content\":\"{\\\"zh_CN\\\":\\\"同步通知\\\"}\",\"receiver\":[{\"type\":\"person\",\"value\":\""
                + SECOND + "\"}]}", MessageSendModel.class);
        engine.getProcessEngineConfiguration().getCommandExecutor().execute(commandContext -> new SendTextMessageForNodeCmd(
                commandContext.getTaskEntityManager().findById(task), "Audit", List.of(model), "start", false).execute(commandContext));
        assertTrue(QueryServiceHelper.query("wf_msg_receiver", "content_summary", new QFilter[]{new QFilter("receiverid", "=", SECOND)})
                .stream().anyMatch(r -> String.valueOf(r.get("content_summary")).contains("同步通知")), "no message for the receiver");
    }

    @Test
    void aNoticeIsBuiltFromTheMessageCentresTemplateOfItsSceneWithTheBillsValues() {
        // the template of the notice's type, scene and bill on the mail channel: title and content filled from the bill,
        // a decimal as its value, a field the bill lacks left empty
        deploy();
        String bill = "tst_tplbill";
        EntityMetadataCache.defineEntities(BILL_META.replace(BILL, bill).replace("\"billstatus\": {",
                "\"amount\": {\"column\": \"famount\", \"type\": \"decimal\"}, \"billstatus\": {"));
        Object billId = save(bill, "billno", "TPL-1", "amount", new BigDecimal("188")).getPkValue();
        save("msg_template", "number", "tst_tpl", "msgchannel", "sms,email", "msgtype", "message", "msgscene", "tst_tpl", "entitynumber", bill,
                "tplcontent", JSON.toJSONString(Map.of("zh_CN", JSON.toJSONString(Map.of("title", "通知 ${billno}", "content", "金额 ${amount} [${nosuch}]")))));
        MessageInfo info = new MessageInfo();
        info.setUserIds(List.of(APPROVER));
        info.setTplScene("tst_tpl");
        info.setEntityNumber(bill);
        info.setBizDataId((Long) billId);
        int before = Outbox.all().size();
        String[] mail = {"smtphost", "smtp.mail.test", "smtpport", "25", "mobileappconfig", "{\"auth\":\"false\"}"};
        switchOn("email", mail);
        try {
            send(info, "email");
        } finally {
            switchOff("email", mail);
        }
        String sent = JSON.toJSONString(kept("email", before));
        assertTrue(sent.contains("\"title\":\"通知 TPL-1\"") && sent.contains("金额 188 []") && !sent.contains("到账"), sent);
    }

    @Test
    void anotherAppMarksAProcesssMessagesDealtForSomeUsersOnTheChannelThatDealsThem() {
        // a notice of a process in the message centre and on the enterprise WeChat to both approvers, dealt for the first:
        // his alone is dealt on the WeChat
        save("bas_immapping", "imtypeid", 3L, "userid", APPROVER, "openid", "wx-7101");
        save("bas_immapping", "imtypeid", 3L, "userid", SECOND, "openid", "wx-7102");
        MessageContext ctx = new MessageContext();
        ctx.setProcessInstanceId(start()[0]);
        MessageInfo info = new MessageInfo();
        info.setUserIds(List.of(APPROVER, SECOND));
        info.getParams().put("messageContext", SerializationUtils.toJsonString(ctx));
        String[] weixin = {"corpid", "corp-tst", "appsecret", "secret-tst", "agentid", "1000"};
        switchOn("weixinqy", weixin);
        try {
            send(info, "mcenter,weixinqy");
            int before = Outbox.all().size();
            // nothing is dealt for a process with no messages
            MessageServiceUtil.getMessageService().dealMessage(List.of(APPROVER), "424242", 1L, true);
            assertTrue(kept("weixinqy", before).isEmpty());
            MessageServiceUtil.getMessageService().dealMessage(List.of(APPROVER), String.valueOf(ctx.getProcessInstanceId()), 1L, true);
            List<Map<String, Object>> dealt = kept("weixinqy", before);
            assertTrue(dealt.size() == 1 && "todo.deal".equals(dealt.get(0).get("action"))
                    && JSON.toJSONString(dealt.get(0).get("message")).contains("wx-7101"), JSON.toJSONString(dealt));
        } finally {
            switchOff("weixinqy", weixin);
        }
    }

    @Test
    void aYunzhijiaToDoDealtOnAgreementPassesItsCheck() throws InterruptedException {
        String[] yzj = {"mobileappconfig", "[{\"pubaccnumber\":\"flowassist\",\"pubaccid\":\"p\",\"pubacckey\":\"k\","
                + "\"pubaccapiurl\":\"http://yzj.test/p\",\"accrediturl\":\"http://yzj.test/a\",\"appid\":\"app-71\",\"appkey\":\"k\","
                + "\"createtodourl\":\"http://yzj.test/c\",\"handletodourl\":\"http://yzj.test/h\",\"checktodourl\":\"http://yzj.test/k\"}]"};
        switchOn("yunzhijia", yzj);
        try {
            long[] started = start();
            QFilter task = new QFilter("taskid", "=", started[1]);
            assertTrue(waitFor(() -> QueryServiceHelper.exists("msg_yzjtodo", new QFilter[]{task})), "no Yunzhijia to-do");
            taskService.completeWithCheck(started[1], APPROVER, agree());
            // the check after the deal finds the to-do dealt on the server: kept as checked, no job given up
            assertTrue(waitFor(() -> QueryServiceHelper.exists("msg_yzjtodo", new QFilter[]{task, new QFilter("msgstate", "=", "check"),
                    new QFilter("msgresult", "=", "success")})), "the to-do check after the deal failed");
            assertFalse(QueryServiceHelper.exists("wf_deadletterjob", new QFilter[]{new QFilter("processinstanceid", "=", started[0])}));
            // a task of two approvers: the to-do's request gives each his own status, read as a reader other than fastjson reads it
            save("bos_user", "id", 7109L, "number", "u7109", "name", new LocaleString("审批人丙"), "useropenid", "yzj-7109", "enable", Boolean.TRUE);
            String key = KEY + "_yzj2";
            deployModel(key, BILL, GRAPH.replace(KEY, key).replace("\"value\": \"" + APPROVER + "\"", "\"value\": \"" + APPROVER + ",7109\""));
            String two = String.valueOf(start(key)[1]);
            Function<Map<String, Object>, JsonNode> body = r -> {
                try {
                    return new ObjectMapper().readTree(String.valueOf(r.get("body")));
                } catch (Exception e) {
                    return null;
                }
            };
            assertTrue(waitFor(() -> HttpClientUtils.SENT.stream().map(body).anyMatch(b -> b != null && two.equals(b.path("sourceId").asText()))));
            JsonNode params = HttpClientUtils.SENT.stream().map(body).filter(b -> b != null && two.equals(b.path("sourceId").asText()))
                    .findFirst().get().get("params");
            Set<String> statuses = new HashSet<>();
            params.forEach(p -> statuses.add(p.path("openId").asText() + " READ " + p.path("status").path("READ").asText()
                    + " DO " + p.path("status").path("DO").asText()));
            assertEquals(Set.of("yzj-7101 READ 0 DO 0", "yzj-7109 READ 0 DO 0"), statuses, params.toString());
        } finally {
            switchOff("yunzhijia", yzj);
        }
    }

    @Test
    void aDingdingToDoIsDealtByItsIdAndAWithdrawnAgreementLeavesANewOne() throws InterruptedException {
        for (long user : new long[]{1L, APPROVER, SECOND}) {
            save("bas_immapping", "imtypeid", 2L, "userid", user, "openid", "dd-" + user);
        }
        String[] ding = {"corpid", "ding-corp", "agentid", "2001", "appkey", "dk", "appsecret", "ds"};
        switchOn("dingding", ding);
        try {
            int from = Outbox.all().size();
            long[] started = start(KEY3);
            QFilter[] todo = {new QFilter("taskid", "=", started[1]), new QFilter("userid", "=", APPROVER)};
            assertTrue(waitFor(() -> QueryServiceHelper.exists("wf_msg_dingtodo", todo)), "no Dingding to-do");
            String id = QueryServiceHelper.query("wf_msg_dingtodo", "dtodoid", todo).get(0).getString("dtodoid");
            taskService.completeWithCheck(started[1], APPROVER, agree());
            assertTrue(waitFor(() -> taskAt(started[0], "Check") != 0L));
            // the deal names the to-do Dingding made
            assertTrue(waitFor(() -> kept("dingding", from).stream().anyMatch(m -> "todo.deal".equals(m.get("action"))
                    && JSON.toJSONString(m.get("message")).contains("\"taskId\":" + id))), JSON.toJSONString(kept("dingding", from)));
            // withdrawn: the dealt to-do deleted by its id, then a new one made that stays
            ((WorkflowServiceImpl) registered("service.WorkflowService")).withdrawTaskByBusinessKeyAndUserId(billOf(started[0]).getPkValue().toString(), APPROVER);
            assertTrue(waitFor(() -> QueryServiceHelper.query("wf_msg_dingtodo", "dtodoid,todostate", todo).stream()
                    .anyMatch(r -> !id.equals(r.getString("dtodoid")) && "tohandle".equals(r.getString("todostate")))));
            Thread.sleep(1000);
            List<Map<String, Object>> sent = kept("dingding", from).stream()
                    .filter(m -> JSON.toJSONString(m.get("message")).contains("\"userId\":\"dd-" + APPROVER + "\"")).collect(Collectors.toList());
            assertTrue("todo.create".equals(sent.get(sent.size() - 1).get("action")) && sent.stream().anyMatch(m -> "todo.delete".equals(m.get("action"))
                    && JSON.toJSONString(m.get("message")).contains("\"taskId\":" + id)), JSON.toJSONString(sent));
        } finally {
            switchOff("dingding", ding);
        }
    }

    @Test
    void aMessagesEntryTableGivesARowForEachEntryRowOfTheBill() {
        // a content row naming the entry's fields is repeated for each entry row, with a 序号 column
        String bill = "tst_loopbill";
        EntityMetadataCache.defineEntities(BILL_META.replace(BILL, bill).replace("\"bos_user\"} } } }", "\"bos_user\"} },"
                + " \"entries\": {\"entryentity\": {\"table\": \"t_tst_loopbill_e\", \"parent\": \"fid\", \"properties\": {"
                + " \"id\": {\"column\": \"fentryid\", \"type\": \"long\"}, \"material\": {\"column\": \"fmaterial\", \"type\": \"string\"},"
                + " \"amount\": {\"column\": \"famount\", \"type\": \"decimal\"} } } } } }"));
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject(bill);
        b.set("billno", "LOOP-1");
        for (String material : new String[]{"钢板", "螺栓"}) {
            DynamicObject row = b.getDynamicObjectCollection("entryentity").addNew();
            row.set("material", material);
            row.set("amount", new BigDecimal("2.345"));
        }
        RepositoryService repo = ProcessEngines.getDefaultProcessEngine().getRepositoryService();
        String content = repo.getMsgTemplateParseValuesCmd("<table><tbody><tr><td>物料</td></tr><tr><td>loop:{(" + bill
                + ".entryentity.material)}</td></tr></tbody></table>单据 ${billno}", b, null, new HashMap<>()).getParsedContent();
        assertTrue(!content.contains("loop:") && content.split("<tr").length == 4 && content.contains("序号")
                && content.indexOf(">钢板<") > 0 && content.indexOf(">钢板<") < content.indexOf(">螺栓<") && content.contains("单据 LOOP-1"), content);
        // shown as the user's format, an amount of 2.345 is rounded half up to two decimals
        content = repo.getMsgTemplateParseValuesCmd("<table><tbody><tr><td>loop:{(" + bill + ".entryentity.amount)}</td></tr></tbody></table>",
                b, null, new HashMap<>(), true).getParsedContent();
        assertTrue(content.contains(">2.35<") && !content.contains("2.34"), content);
        // a loop naming an entry the bill lacks is taken out, the rest kept
        content = repo.getMsgTemplateParseValuesCmd("<table><tbody><tr><td>loop:{(" + bill + ".noentry.material)}</td></tr></tbody></table>"
                + "单据 ${billno}", b, null, new HashMap<>()).getParsedContent();
        assertTrue(!content.contains("loop:") && content.contains("单据 LOOP-1"), content);
    }

    /** A notice to the user through the message centre on one channel set up by the settings; what it kept in the outbox. */
    private static List<Map<String, Object>> notice(String channel, String kept, long userId, String... settings) {
        int before = Outbox.all().size();
        MessageInfo info = new MessageInfo();
        info.setUserIds(Collections.singletonList(userId));
        info.setMobContentUrl("http://erp.test/mob");
        info.getParams().put("systemNotice", JSON.parseObject("{\"showType\":\"1\",\"noticeType\":\"notice\"}"));
        switchOn(channel, settings);
        try {
            send(info, channel);
        } finally {
            switchOff(channel, settings);
        }
        return kept(kept, before);
    }

    /** The channel switched on with its settings (name, value, ...), as the host's channel settings hold them. */
    private static void switchOn(String channel, String... settings) {
        System.setProperty("msgchannel." + channel + ".enable", "true");
        for (int i = 0; i < settings.length; i += 2) {
            System.setProperty("msgchannel." + channel + "." + settings[i], settings[i + 1]);
        }
    }

    private static void switchOff(String channel, String... settings) {
        System.clearProperty("msgchannel." + channel + ".enable");
        for (int i = 0; i < settings.length; i += 2) {
            System.clearProperty("msgchannel." + channel + "." + settings[i]);
        }
    }

    /** Sends the message (titled 到账 unless its template says otherwise) through the message centre on the channels. */
    private static void send(MessageInfo info, String channels) {
        info.setType("message");
        info.setNotifyType(channels);
        info.setSenderId(1L);
        info.setTitle("到账");
        info.setContent("金额88已到账");
        ((IMessageCenterService) registered("service.MessageCenterService")).sendMessage(info);
    }

    @Test
    @SuppressWarnings("unchecked")
    void rolesFindASuperiorAndRefuseAQueryAndADelegationPutsTheTrusteeOnTheTask() throws InterruptedException {
        // the workflow user service finds the manager of a user's superior; a query without its type finds nobody and says why
        save("bos_org", "id", 3100L, "number", "tst3100", "name", new LocaleString("总部"), "enable", Boolean.TRUE);
        save("bos_org", "id", 3101L, "number", "tst3101", "name", new LocaleString("销售部"), "enable", Boolean.TRUE, "parent", 3100L);
        save("bos_user", "id", 3001L, "number", "u3001", "name", new LocaleString("职员"), "enable", Boolean.TRUE);
        save("bos_user", "id", 3002L, "number", "u3002", "name", new LocaleString("经理"), "enable", Boolean.TRUE);
        save("bos_userposition", "user", 3002L, "org", 3101L, "position", new LocaleString("经理"), "isincharge", Boolean.TRUE);
        save("bos_userposition", "user", 3001L, "org", 3101L, "position", new LocaleString("职员"), "superior", 3002L);
        WorkflowUserService users = registered("service.WorkflowUserService");
        PersonQueryParam param = new PersonQueryParam();
        param.setUserId(3001L);
        param.setOrgId(3101L);
        param.setQueryType(PersonQueryType.MANAGER_OF_SUPERIOR);
        assertEquals(List.of(3002L), users.getPerson(param));
        param.setQueryType(null);
        assertTrue(users.getPerson(param).isEmpty());
        assertNotNull(param.getErrorMsg());
        // an OpenAPI controller refuses a user without the role that holds the query permission
        CustomApiResult<?> refused = ((ModelController) registered("apicontroller.3")).getProcElementsByProcDefId(1L);
        assertFalse(refused.isStatus());
        assertEquals("37003", refused.getErrorCode());

        // a delegation puts the trustee on the assignor's task; a mutual one and one to an unknown trustee are refused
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
            // the delegation recovered on the task: its listeners told of each delegate (assignor, trustee, setting)
            List<String> told = new ArrayList<>();
            ActivitiEventListener listener = new ActivitiEventListener() {
                @Override
                public void onEvent(ActivitiEvent event) {
                    ((ActivitiDelegateTaskEventImpl) event).getProperties()
                            .forEach(p -> told.add(p.getAssignorId() + ":" + p.getTrusteeId() + ":" + p.getDelegateSettingId()));
                }

                @Override
                public boolean isFailOnException() {
                    return true;
                }
            };
            ActivitiEventDispatcher dispatcher = engine.getProcessEngineConfiguration().getEventDispatcher();
            dispatcher.addEventListener(listener, ActivitiEventType.TASK_DELEGATE);
            long delegated = taskOf(procInstId, APPROVER);
            try {
                engine.getProcessEngineConfiguration().getCommandExecutor().execute(commandContext -> {
                    TaskDelegateUtil.recoverTaskDelegate(commandContext, delegated, true, TaskDelegateUtil.RECOVERTASK);
                    return null;
                });
            } finally {
                dispatcher.removeEventListener(listener);
            }
            assertEquals(List.of(APPROVER + ":" + SECOND + ":" + id), told);
            // the approval records show the open task as delegated, then the trustee's agreement on the assignor's behalf
            WorkflowServiceImpl workflow = registered("service.WorkflowService");
            String bill = engine.getHistoryService().getHistoricProcessInstance(procInstId).getBusinessKey();
            String open = JSON.toJSONString(workflow.getApprovalRecords(BILL, bill, true));
            assertTrue(open.contains("\"assignee\":\"审批人 委托 转办人\""), open);
            taskService.completeWithCheck(taskOf(procInstId, APPROVER), SECOND, agree());
            assertTrue(waitFor(() -> JSON.toJSONString(workflow.getApprovalRecords(BILL, bill, true)).contains("\"assignee\":\"转办人 代 审批人\"")),
                    JSON.toJSONString(workflow.getApprovalRecords(BILL, bill, true)));
        } finally {
            management.deleteDelegateSettings(List.of(id));
        }
    }

    @Test
    void aNodesApproversAreFoundThroughAnExtensionExpressionAnOrgRelationAndRelativeToThePreviousHandler() throws InterruptedException {
        deploy();
        // the users of the superior orgs of the bill's org (an extension expression, mc_), then the previous handler's superior
        save("bos_org", "id", 3600L, "number", "tst3600", "name", new LocaleString("集团"), "enable", Boolean.TRUE);
        save("bos_org", "id", 3601L, "number", "tst3601", "name", new LocaleString("分部"), "enable", Boolean.TRUE, "parent", 3600L);
        save("bos_user", "id", 3610L, "number", "u3610", "name", new LocaleString("主管"), "enable", Boolean.TRUE);
        save("bos_user", "id", 3612L, "number", "u3612", "name", new LocaleString("上级"), "enable", Boolean.TRUE);
        save("bos_userposition", "user", 3610L, "org", 3600L, "position", new LocaleString("主管"), "superior", 3612L);
        save("wf_expressionext", "number", "mc_tstsuperorg", "classname", "kd.bos.workflow.engine.rule.ext.BSOrgParseImpl",
                "methodname", "parseExpression");
        DynamicObject relations = BusinessDataServiceHelper.newDynamicObject("wf_cooperation_def");
        relations.set("number", "tst_rel");
        relations.set("servicename", "AdminOrgRelationParser");
        for (String[] type : new String[][]{{"equal", "parseEqual"}, {"superior", "parseSuperior"}}) {
            DynamicObject row = relations.getDynamicObjectCollection("relationtypeentry").addNew();
            row.set("reltypenum", type[0]);
            row.set("apimethod", type[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{relations});
        String relation = "{\"type\": \"relation\", \"reportType\": \"tst_rel\", \"referencePerson\": \"";
        String graph = GRAPH3.replace(KEY, KEY + "_rel")
                .replace("{\"type\": \"person\", \"value\": \"" + APPROVER + "\"}", relation
                        + "ENTI_creator\", \"personRelation\": \"equal\", \"referenceOrg\": \"ENTI_org.mc_tstsuperorg\"}")
                .replace("{\"type\": \"person\", \"value\": \"" + SECOND + "\"}", relation
                        + "PROC_lastAssignee\", \"personRelation\": \"superior\"}");
        deployModel(KEY + "_rel", BILL, graph);
        DynamicObject bill = save(BILL, "billno", "TOP-REL", "billstatus", "B", "creator", 1L, "org", 3601L);
        long procInstId = engine.getRuntimeService().startProcessInstanceByKey(KEY + "_rel", String.valueOf(bill.getPkValue()),
                new HashMap<>()).getId();
        long audit = taskAt(procInstId, "Audit");
        assertEquals(List.of(3610L), participants(audit));
        assertTrue(JSON.parseObject(taskService.completeWithCheck(audit, 3610L, agree())).getBooleanValue("success"));
        assertTrue(waitFor(() -> taskAt(procInstId, "Check") != 0L), "no task after the previous handler agreed");
        assertEquals(List.of(3612L), participants(taskAt(procInstId, "Check")));
        // the previous handler named proc.lastAssignee: a relation's reference person (his superior), a person value (himself)
        String byPrefix = relation + "PROC_lastAssignee\", \"personRelation\": \"superior\"}";
        String[][] forms = {{relation + "proc.lastAssignee\", \"personRelation\": \"superior\"}", "3612"},
                {"{\"type\": \"person\", \"value\": \"${proc.lastAssignee}\"}", "3610"}};
        for (int i = 0; i < forms.length; i++) {
            deployModel(KEY + "_last" + i, BILL, graph.replace(KEY + "_rel", KEY + "_last" + i).replace(byPrefix, forms[i][0]));
            long last = engine.getRuntimeService().startProcessInstanceByKey(KEY + "_last" + i, String.valueOf(save(BILL, "billno",
                    "TOP-LAST" + i, "billstatus", "B", "creator", 1L, "org", 3601L).getPkValue()), new HashMap<>()).getId();
            taskService.completeWithCheck(taskAt(last, "Audit"), 3610L, agree());
            assertTrue(waitFor(() -> taskAt(last, "Check") != 0L), forms[i][0]);
            assertEquals(List.of(Long.valueOf(forms[i][1])), participants(taskAt(last, "Check")));
        }
        // an extension expression with no row is refused
        deployModel(KEY + "_relnone", BILL, graph.replace(KEY + "_rel", KEY + "_relnone").replace("mc_tstsuperorg", "mc_tstnone"));
        Exception refused = assertThrows(Exception.class, () -> engine.getRuntimeService().startProcessInstanceByKey(KEY + "_relnone",
                String.valueOf(save(BILL, "billno", "TOP-RELNONE", "org", 3601L).getPkValue()), new HashMap<>()));
        assertTrue(refused.getMessage().contains("mc_tstnone"), refused.getMessage());
        // the users of the bill's org itself, and of its creator's main department (an mc_ expression answering one org)
        save("bos_user", "id", 3613L, "number", "u3613", "name", new LocaleString("专员"), "enable", Boolean.TRUE);
        save("bos_userposition", "user", 3613L, "org", 3601L, "position", new LocaleString("专员"));
        save("wf_expressionext", "number", "mc_tstmaindept", "classname", "kd.bos.workflow.engine.rule.ext.MainDeptParseImpl",
                "methodname", "parseExpression");
        Object[][] references = {{"ENTI_org", 1L, 3610L}, {"ENTI_creator.mc_tstmaindept", 3613L, 3613L}};
        for (int i = 0; i < references.length; i++) {
            deployModel(KEY + "_orgrel" + i, BILL, GRAPH.replace(KEY, KEY + "_orgrel" + i).replace("{\"type\": \"person\", \"value\": \""
                    + APPROVER + "\"}", "{\"type\": \"relation\", \"referenceOrg\": \"" + references[i][0] + "\", \"orgRelation\": \"direct\"}"));
            long orgrel = engine.getRuntimeService().startProcessInstanceByKey(KEY + "_orgrel" + i, String.valueOf(
                    save(BILL, "billno", "TOP-ORGREL" + i, "creator", references[i][1], "org", 3600L).getPkValue()), new HashMap<>()).getId();
            assertEquals(List.of(references[i][2]), participants(taskAt(orgrel, "Audit")), String.valueOf(references[i][0]));
        }
    }

    @Test
    void aNodesApproversAreTheHoldersOfTheCreatorsSuperiorPost() {
        deploy();
        // posts 3701 and 3703 report to 3702 under report type 3720; the creator of each bill finds the holder of 3702
        for (long[] holder : new long[][]{{3711L, 3701L}, {3712L, 3702L}, {3713L, 3703L}}) {
            save("bos_position", "id", holder[1], "number", "tst" + holder[1], "name", new LocaleString("岗位" + holder[1]));
            save("bos_user", "id", holder[0], "number", "u" + holder[0], "name", new LocaleString("岗位人"), "enable", Boolean.TRUE);
            save("bos_userposition", "user", holder[0], "org", 3600L, "post", holder[1], "ispartjob", Boolean.FALSE);
            if (holder[1] != 3702L) {
                save("bos_reportrelation", "reporttype", 3720L, "position", holder[1], "superiorposition", 3702L);
            }
        }
        DynamicObject relations = BusinessDataServiceHelper.newDynamicObject("wf_cooperation_def");
        relations.set("number", "tst_posrel");
        relations.set("servicename", "PositionRelationParser");
        DynamicObject row = relations.getDynamicObjectCollection("relationtypeentry").addNew();
        row.set("reltypenum", "superior");
        row.set("apimethod", "parseSuperior");
        SaveServiceHelper.save(new DynamicObject[]{relations});
        deployModel(KEY + "_posrel", BILL, GRAPH.replace(KEY, KEY + "_posrel").replace("{\"type\": \"person\", \"value\": \"" + APPROVER
                + "\"}", "{\"type\": \"relation\", \"reportType\": \"tst_posrel\", \"referencePerson\": \"ENTI_creator\", "
                + "\"personRelation\": \"superior\", \"reportTo\": \"3720\", \"referenceOrg\": \"ENTI_org\"}"));
        for (long creator : new long[]{3711L, 3713L}) {
            long procInstId = engine.getRuntimeService().startProcessInstanceByKey(KEY + "_posrel", String.valueOf(
                    save(BILL, "billno", "TOP-POS" + creator, "creator", creator, "org", 3601L).getPkValue()), new HashMap<>()).getId();
            assertEquals(List.of(3712L), participants(taskAt(procInstId, "Audit")));
        }
        // a creator with no post finds nobody: the first node falls to the starter (the request's user 1)
        save("bos_user", "id", 3714L, "number", "u3714", "name", new LocaleString("无岗位"), "enable", Boolean.TRUE);
        long none = engine.getRuntimeService().startProcessInstanceByKey(KEY + "_posrel",
                String.valueOf(save(BILL, "billno", "TOP-POSNONE", "creator", 3714L, "org", 3601L).getPkValue()), new HashMap<>()).getId();
        assertEquals(List.of(1L), participants(taskAt(none, "Audit")));
        // reference persons in a start variable, one of them with no post: the other's superior post is still found
        deployModel(KEY + "_posvar", BILL, GRAPH.replace(KEY, KEY + "_posvar").replace("{\"type\": \"person\", \"value\": \"" + APPROVER
                + "\"}", "{\"type\": \"relation\", \"reportType\": \"tst_posrel\", \"referencePerson\": \"PROC_tstrefs\", "
                + "\"personRelation\": \"superior\", \"reportTo\": \"3720\", \"referenceOrg\": \"ENTI_org\"}"));
        long two = engine.getRuntimeService().startProcessInstanceByKey(KEY + "_posvar", String.valueOf(save(BILL, "billno",
                "TOP-POSTWO", "creator", 3714L, "org", 3601L).getPkValue()), new HashMap<>(Map.of("tstrefs", "3714,3711"))).getId();
        assertEquals(List.of(3712L), participants(taskAt(two, "Audit")));
    }

    @Test
    void aNodesApproversAreTheMembersOfAWorkflowRoleForTheBillsOrgAndDimension() {
        deploy();
        // a role of org 3800 with the creator as its dimension: 3801 for bills created by 3811, 3802 for those by 3812
        save("bos_org", "id", 3800L, "number", "tst3800", "name", new LocaleString("角色部"), "enable", Boolean.TRUE);
        for (long user : new long[]{3801L, 3802L, 3811L, 3812L}) {
            save("bos_user", "id", user, "number", "u" + user, "name", new LocaleString("角色人" + user), "enable", Boolean.TRUE);
        }
        DynamicObject role = BusinessDataServiceHelper.newDynamicObject("wf_role");
        role.set("number", "tst_dimrole");
        role.set("enable", "1");
        role.set("orgunit", 3800L);
        role.set("roletype", "user");
        role.set("roledimension", "[{\"index\": \"dimension1\", \"entityNumber\": \"bos_user\", \"name\": \"创建人\"}]");
        for (long[] member : new long[][]{{3801L, 3811L}, {3802L, 3812L}}) {
            DynamicObject entry = role.getDynamicObjectCollection("roleentry").addNew();
            entry.set("user", member[0]);
            entry.set("org", 3800L);
            entry.set("dimension1", String.valueOf(member[1]));
        }
        Object roleId = SaveServiceHelper.save(new DynamicObject[]{role})[0].getPkValue();
        String dimension = JSON.toJSONString(Map.of("creator", "{\"entityNumber\": \"bos_user\", \"showName\": \"创建人\","
                + " \"selectType\": \"businessfield\", \"parseInfo\": \"ENTI_creator\"}"));
        deployModel(KEY + "_role", BILL, GRAPH.replace(KEY, KEY + "_role").replace("{\"type\": \"person\", \"value\": \"" + APPROVER
                + "\"}", "{\"type\": \"role\", \"value\": \"" + roleId + "\", \"roleId\": " + roleId + ", \"businessOrgField\": "
                + JSON.toJSONString("{\"selectType\": \"businessfield\", \"parseInfo\": \"ENTI_org\", \"showName\": \"组织\"}")
                + ", \"dimensionField\": " + JSON.toJSONString(dimension) + "}"));
        for (long[] member : new long[][]{{3801L, 3811L}, {3802L, 3812L}}) {
            long procInstId = engine.getRuntimeService().startProcessInstanceByKey(KEY + "_role", String.valueOf(
                    save(BILL, "billno", "TOP-ROLE" + member[1], "creator", member[1], "org", 3800L).getPkValue()), new HashMap<>()).getId();
            assertEquals(List.of(member[0]), participants(taskAt(procInstId, "Audit")));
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
    void theEnginesJobsAreSentAfterTheCommitSentAgainOnceLostAndRunAnAsynchronousNode() throws InterruptedException {
        // a task agreed inside the caller's transaction moves on once it commits
        long[] inTransaction = start();
        try (TXHandle tx = TX.required()) {
            String result = taskService.completeWithCheck(inTransaction[1], APPROVER, agree());
            assertTrue(JSON.parseObject(result).getBooleanValue("success"), result);
            // a job sent before the commit would reach the host's worker, which finds no row and drops it
            Thread.sleep(300);
        }
        assertNotNull(ended(inTransaction[0]).getEndTime(), "the completion job was lost");

        // a job whose dispatch failed waits, locked; the acquire task sends it again once its lock expires
        long[] lost = start();
        String dispatcher = HostRegistry.get("host.service.JobDispatcher");
        HostRegistry.register("host.service.JobDispatcher", "no.such.JobDispatcher");
        try {
            assertTrue(JSON.parseObject(taskService.completeWithCheck(lost[1], APPROVER, agree())).getBooleanValue("success"));
        } finally {
            HostRegistry.register("host.service.JobDispatcher", dispatcher);
        }
        QFilter[] waiting = new QFilter[]{new QFilter("processinstanceid", "=", lost[0]), new QFilter("state", "=", "created")};
        DynamicObjectCollection jobs = QueryServiceHelper.query("wf_job", "id,lockexpirationtime", waiting);
        assertFalse(jobs.isEmpty());
        Date lock = jobs.get(0).getDate("lockexpirationtime");
        assertTrue(lock != null && lock.after(new Date()), "the waiting job has no lock: " + lock);
        // still locked: the acquire task leaves a job that may be on its way alone
        HostScheduler.runTask("AcquireAsyncJobsDueTask", new HashMap<>());
        assertEquals(lock, QueryServiceHelper.queryOne("wf_job", "lockexpirationtime",
                new QFilter[]{new QFilter("id", "=", jobs.get(0).getLong("id"))}).getDate("lockexpirationtime"));
        DB.update(DBRoute.workflow, "UPDATE t_wf_jobrecord SET flockexptime = ? WHERE fprocessinstanceid = ? AND fstate = 'created'",
                new Object[]{new Date(System.currentTimeMillis() - 1000), lost[0]});
        HostScheduler.runTask("AcquireAsyncJobsDueTask", new HashMap<>());
        assertNotNull(ended(lost[0]).getEndTime(), "the acquire task did not send the waiting job");

        // an asynchronous audit node makes its task in a continuation job
        long procInstId = startProcess(ASYNC_KEY);
        QFilter[] ofInstance = new QFilter[]{new QFilter("processinstanceid", "=", procInstId)};
        DynamicObjectCollection continuations = QueryServiceHelper.query("wf_job", "jobhandlertype,elementid", ofInstance);
        assertTrue(continuations.stream().anyMatch(j -> "async-continuation".equals(j.getString("jobhandlertype"))
                && "Audit".equals(j.getString("elementid"))), String.valueOf(continuations));
        assertTrue(waitFor(() -> QueryServiceHelper.exists("wf_task", ofInstance)), "the continuation job made no audit task");
    }

    @Test
    void eachBillsJobsAreTheirOwnRootsSoTheyRunUnderTheirOwnLocks() throws InterruptedException {
        deploy();
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        // a bill triggered by its operation (its start job saved with the trigger) and one by the number of the model whose
        // audit node is asynchronous (its start job and the continuation job inserted in commands): each job its own root
        String byOperation = String.valueOf(save(BILL, "billno", "TOP-ROOT1", "billstatus", "B", "creator", 1L).getPkValue());
        String byNumber = String.valueOf(save(BILL, "billno", "TOP-ROOT2", "billstatus", "B", "creator", 1L).getPkValue());
        workflow.tryTriggerProcess(byOperation, "submit", BILL, new HashMap<>());
        workflow.tryTriggerProcessByProcNumber(byNumber, ASYNC_KEY, BILL, new HashMap<>());
        QFilter[] ofBills = new QFilter[]{new QFilter("businesskey", "in", Arrays.asList(byOperation, byNumber))};
        assertTrue(waitFor(() -> QueryServiceHelper.query("wf_task", "id", ofBills).size() == 2), "the bills' jobs made no audit tasks");
        DynamicObjectCollection jobs = QueryServiceHelper.query("wf_job", "id,rootjobid,createdate,jobhandlertype", ofBills);
        assertTrue(jobs.stream().anyMatch(j -> "async-continuation".equals(j.getString("jobhandlertype"))), String.valueOf(jobs));
        for (DynamicObject job : jobs) {
            assertEquals(job.getLong("id"), job.getLong("rootjobid"), String.valueOf(job));
            assertNotNull(job.getDate("createdate"), String.valueOf(job));
        }
        // an unknown bill is refused and writes no job
        assertThrows(KDBizException.class, () -> workflow.tryTriggerProcess("424242", "submit", BILL, new HashMap<>()));
        assertFalse(QueryServiceHelper.exists("wf_job", new QFilter[]{new QFilter("businesskey", "=", "424242")}));
    }

    @Test
    void aTaskPastItsTimeLimitWarnsItsApproverThenGoesToAnotherWhileOneHandledInTimeGetsNothing() throws InterruptedException {
        String[] mail = {"enable", "true", "smtphost", "smtp.mail.test", "smtpport", "25", "mobileappconfig", "{\"auth\":\"false\"}"};
        for (int i = 0; i < mail.length; i += 2) {
            System.setProperty("msgchannel.email." + mail[i], mail[i + 1]);
        }
        try {
            long[] late = start(KEY6);
            long[] inTime = start(KEY6);
            DynamicObject task = QueryServiceHelper.queryOne("wf_task", "createdate,duedate,billno", new QFilter[]{new QFilter("id", "=", late[1])});
            assertEquals(60_000L, task.getDate("duedate").getTime() - task.getDate("createdate").getTime());
            String inTimeBill = QueryServiceHelper.queryOne("wf_task", "billno", new QFilter[]{new QFilter("id", "=", inTime[1])}).getString("billno");
            QFilter[] expiry = {new QFilter("processinstanceid", "in", List.of(late[0], inTime[0])),
                    new QFilter("jobhandlertype", "=", "expireModelJobHandler")};
            assertEquals(4, QueryServiceHelper.query("wf_timerjob", "id", expiry).size());
            assertTrue(JSON.parseObject(taskService.completeWithCheck(inTime[1], APPROVER, agree())).getBooleanValue("success"));
            assertNotNull(ended(inTime[0]).getEndTime());

            // nothing is due yet: the acquire task sends nothing and keeps the timers
            HostScheduler.runTask("AcquireAsyncJobsDueTask", new HashMap<>());
            assertEquals(4, QueryServiceHelper.query("wf_timerjob", "id", expiry).size());
            // the warnings fall due: the late bill's approver is mailed and keeps his task; then the transfers fall due
            String moveDue = "UPDATE t_wf_timerjob SET fduedate = ? WHERE fhandlertype = 'expireModelJobHandler' AND fhandlercfg LIKE ? AND fprocessinstanceid IN (?, ?)";
            DB.update(DBRoute.workflow, moveDue, new Object[]{new Date(System.currentTimeMillis() - 1000), "%sendMessageExpire%", late[0], inTime[0]});
            HostScheduler.runTask("AcquireAsyncJobsDueTask", new HashMap<>());
            String warning = "超期 " + task.getString("billno");
            assertTrue(waitFor(() -> kept("email", 0).stream().map(JSON::toJSONString).anyMatch(m -> m.contains(warning) && m.contains("approver1@mail.test"))),
                    "no warning to the approver: " + JSON.toJSONString(kept("email", 0)));
            assertEquals(List.of(APPROVER), participants(late[1]));
            DB.update(DBRoute.workflow, moveDue, new Object[]{new Date(System.currentTimeMillis() - 1000), "%transferExpire%", late[0], inTime[0]});
            HostScheduler.runTask("AcquireAsyncJobsDueTask", new HashMap<>());
            assertTrue(waitFor(() -> participants(late[1]).equals(List.of(SECOND))), "not transferred: " + participants(late[1]));
            assertTrue(QueryServiceHelper.query("wf_timerjob", "id", expiry).isEmpty());
            assertFalse(JSON.toJSONString(kept("email", 0)).contains("超期 " + inTimeBill));
        } finally {
            for (int i = 0; i < mail.length; i += 2) {
                System.clearProperty("msgchannel.email." + mail[i]);
            }
        }
    }

    @Test
    void aTaskPastItsTimeLimitRunsThePlugInItsControlNamesWhileAControlNamingNoneLeavesItAlone() throws InterruptedException {
        deploy();
        String expire = EXPIRE_MODEL.substring(0, EXPIRE_MODEL.indexOf("  {\"id\": \"warn\"")) + "{\"id\": \"plugin\", \"controlType\": \"onDuration\","
                + " \"timeType\": \"minute\", \"duration\": 0, \"operation\": {\"operationNumber\": \"pluginExpire\", \"config\": %s}}]},";
        String plugin = JSON.toJSONString("{\"type\":\"class\",\"value\":\"" + ExpirePlugin.class.getName() + "\"}");
        String[] keys = {KEY + "_expireplugin", KEY + "_expirenoplugin"};
        String[] configs = {"{\"plugin\":" + plugin + "}", "{\"plugin\":\"\"}"};
        long[][] started = new long[2][];
        for (int i = 0; i < 2; i++) {
            deployModel(keys[i], BILL, GRAPH.replace(KEY, keys[i]).replace("\"countersigned\": true,",
                    "\"countersigned\": true, " + String.format(expire, JSON.toJSONString(configs[i]))));
            started[i] = start(keys[i]);
        }
        DB.update(DBRoute.workflow, "UPDATE t_wf_timerjob SET fduedate = ? WHERE fprocessinstanceid IN (?, ?)",
                new Object[]{new Date(System.currentTimeMillis() - 1000), started[0][0], started[1][0]});
        HostScheduler.runTask("AcquireAsyncJobsDueTask", new HashMap<>());
        QFilter[] done = {new QFilter("processinstanceid", "in", List.of(started[0][0], started[1][0])),
                new QFilter("jobhandlertype", "=", "expireModelJobHandler"), new QFilter("state", "=", "completed")};
        assertTrue(waitFor(() -> QueryServiceHelper.query("wf_job", "id", done).size() == 2), "the expire jobs did not complete");
        String businessKey = engine.getHistoryService().getHistoricProcessInstance(started[0][0]).getBusinessKey();
        assertEquals(List.of(businessKey + "@Audit"), ExpirePlugin.CALLS);
        assertEquals(List.of(APPROVER), participants(started[0][1]));
        assertEquals(List.of(APPROVER), participants(started[1][1]));
    }

    @Test
    void anAutomaticNodeRunsItsPlugInAsItsServiceExecutorAndAuditsTheBillWhileAnOperationTheBillLacksIsRefused() {
        deploy();
        String plugin = JSON.toJSONString("{\"type\":\"class\",\"value\":\"" + AutoNodePlugin.class.getName() + "\"}");
        String operation = "{\"type\":\"operation\",\"value\":{\"forward\":\"%s\",\"forward_name\":\"审核\"}}";
        String executor = JSON.toJSONString("{\"selectType\":\"constant\",\"parseInfo\":\"" + SECOND + "\",\"entityNumber\":\"bos_user\"}");
        String auto = "\"name\": \"自动\", \"entityId\": \"" + BILL + "\", \"serviceExecutor\": " + executor + ", \"extItf\": [" + plugin + ", ";
        assertNotNull(deployModel(KEY + "_auto", BILL, withNodeBeforeAudit(KEY + "_auto", "AutoTask", auto + JSON.toJSONString(String.format(operation, "audit")) + "]")));
        assertNotNull(deployModel(KEY + "_autonone", BILL, withNodeBeforeAudit(KEY + "_autonone", "AutoTask", auto + JSON.toJSONString(String.format(operation, "nosuchop")) + "]")));

        // the plug-in runs as the service executor, the bill is audited, and the process goes on to the audit node as its caller
        long procInstId = start(KEY + "_auto")[0];
        String businessKey = engine.getHistoryService().getHistoricProcessInstance(procInstId).getBusinessKey();
        assertEquals(List.of(businessKey + "/" + SECOND), AutoNodePlugin.CALLS);
        assertEquals("C", BusinessDataServiceHelper.loadSingle(Long.valueOf(businessKey), BILL).getString("billstatus"));
        assertEquals("1", RequestContext.get().getUserId());
        // an operation the bill lacks is refused back to the caller
        Exception refused = assertThrows(Exception.class, () -> startProcess(KEY + "_autonone"));
        assertTrue(refused.getMessage().contains("执行操作nosuchop失败"), refused.getMessage());
    }

    @Test
    void anAutomaticNodesPlugInSavingItsBillWithOneThatDoesNotExistIsRefusedWithTheOperationsResult() {
        deploy();
        String plugin = JSON.toJSONString("{\"type\":\"class\",\"value\":\"" + OperationNodePlugin.class.getName() + "\"}");
        deployModel(KEY + "_autoop", BILL, withNodeBeforeAudit(KEY + "_autoop", "AutoTask", "\"name\": \"自动\", \"entityId\": \"" + BILL + "\", \"extItf\": [" + plugin + "]"));
        long procInstId = start(KEY + "_autoop")[0];
        // the refusal carries the operation's result: the bill's id done, the other not
        String businessKey = engine.getHistoryService().getHistoricProcessInstance(procInstId).getBusinessKey();
        assertEquals(List.of("[" + businessKey + "]"), OperationNodePlugin.DONE);
    }

    @Test
    void aNodesPlugInsNamedAsTheDesignerNamesThemRunAfterTheTasksCreationAndWithTheExecutionsOfChangedTasks() throws InterruptedException {
        deploy();
        String plugin = JSON.toJSONString("{\"type\":\"class\",\"value\":\"" + NodeListenerPlugin.class.getName() + "\"}");
        String key = KEY + "_listeners";
        deployModel(key, BILL, GRAPH.replace(KEY, key).replace("\"name\": \"审批\",", "\"name\": \"审批\", \"taskListeners\": ["
                + "{\"event\": \"afterCreate\", \"implementationType\": \"class\", \"implementation\": " + plugin + "},"
                + "{\"event\": \"approverModify\", \"implementationType\": \"class\", \"implementation\": " + plugin + "}],"));
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        List<TaskAndParticipantBatchUpdateParams> changes = new ArrayList<>();
        List<String> told = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            long[] started = start(key);
            String task = engine.getHistoryService().getHistoricProcessInstance(started[0]).getBusinessKey() + "@" + started[1];
            // told of the new task's approvers with its execution, then of its creation after the commit (whose failure leaves it open)
            assertTrue(waitFor(() -> NodeListenerPlugin.CALLS.contains("afterCreate:" + task)), NodeListenerPlugin.CALLS.toString());
            assertTrue(NodeListenerPlugin.CALLS.contains("approverModify:" + task), NodeListenerPlugin.CALLS.toString());
            assertEquals(List.of(APPROVER), participants(started[1]));
            TaskAndParticipantBatchUpdateParams change = new TaskAndParticipantBatchUpdateParams();
            change.setTaskInfo(workflow.findTaskById(started[1]));
            change.setUserIds(List.of(SECOND));
            changes.add(change);
            told.add(":" + task);
        }
        // the two tasks moved to another approver: the plug-in gets both tasks' executions; an empty batch is refused, telling none
        NodeListenerPlugin.CALLS.clear();
        workflow.batchUpdateTaskInfoAndParticipant(changes);
        assertEquals(Set.copyOf(told), NodeListenerPlugin.CALLS.stream().map(c -> c.substring(c.indexOf(':'))).collect(Collectors.toSet()));
        assertThrows(KDException.class, () -> workflow.batchUpdateTaskInfoAndParticipant(new ArrayList<>()));
        assertEquals(2, NodeListenerPlugin.CALLS.size());
    }

    @Test
    void anAuditNodeRecordsItsSensitiveFieldsThroughTheListenerItsTypesBuiltInConfigurationNames() {
        deploy();
        save("wf_dynmodelconfig", "stenciltype", "AuditTask", "isv", "kingdee", "builtin", Boolean.TRUE, "mandatory", Boolean.FALSE,
                "customruntimeconfig", "{\"properties\":{\"executionListeners\":[{\"event\":\"start\",\"implementationtype\":\"class\","
                + "\"implementation\":\"" + SensitiveFieldRecordListener.class.getName() + "\"}]}}");
        String key = KEY + "_sensitive";
        deployModel(key, BILL, GRAPH.replace(KEY, key).replace("\"name\": \"审批\",", "\"name\": \"审批\", \"sensitiveField\": {\"sensitiveFieldData\": "
                + JSON.toJSONString("[{\"fieldkey\":\"billno\",\"fieldname\":\"单据编号\"}]") + "}, \"billSetting\": {\"operationWhenSave\": \"save\"},"));
        // each bill's values of the node's sensitive fields kept when it reaches the node; none for a node naming no sensitive field
        for (String model : new String[]{key, key, KEY}) {
            long procInstId = start(model)[0];
            String businessKey = engine.getHistoryService().getHistoricProcessInstance(procInstId).getBusinessKey();
            VariableInstance recorded = engine.getRuntimeService().getVariableInstances(procInstId).get(businessKey + "auditsensitivefieldinfo");
            assertEquals(model.equals(key), recorded != null && String.valueOf(recorded.getValue()).contains("TOP-" + bills));
        }
    }

    @Test
    void anAuditNodePassesByItselfWhenItsAutoAuditConditionHoldsForTheSameApproverAgainOrForTheStarter() throws InterruptedException {
        deploy();
        String condition = JSON.toJSONString("{\"type\":\"class\",\"value\":\"" + AutoAuditCondition.class.getName() + "\"}");
        String autoAudit = "\"name\": \"复核\", \"autoAudit\": {\"autoAuditWhenMatch\": true, \"autoDecisionWhenMatch\": \"%s\","
                + " \"autoAuditCondition\": {\"type\": \"autoAudit\", \"plugin\": " + condition + "}},";
        String[] keys = {KEY + "_autoaudit", KEY + "_autoaudit_nooption", KEY + "_repeater", KEY + "_samestarter", KEY + "_repeaterfar", KEY + "_neighbour"};
        String graph = GRAPH3.replace("\"entityNumber\": \"" + BILL + "\",", "\"entityNumber\": \"" + BILL + "\", \"billSetting\": {\"dataSignedVerify\": false},");
        deployModel(keys[0], BILL, graph.replace(KEY, keys[0]).replace("\"name\": \"复核\",", String.format(autoAudit, "Consent")));
        deployModel(keys[1], BILL, graph.replace(KEY, keys[1]).replace("\"name\": \"复核\",", String.format(autoAudit, "NoSuchDecision")));
        deployModel(keys[2], BILL, graph.replace(KEY, keys[2]).replace("\"value\": \"" + SECOND + "\"", "\"value\": \"" + APPROVER + "\"")
                .replace("\"name\": \"复核\",", "\"name\": \"复核\", \"repeaterbtn\": true, \"repeaterModel\": \"auto\", \"adjacentnodeonly\": true,"));
        deployModel(keys[3], BILL, graph.replace(KEY, keys[3]).replace("\"triggerMode\": \"submit\"",
                "\"triggerMode\": \"submit\", \"whenSamePerson\": {\"whenSamePersonBtn\": true, \"whenSamePersonPange\": \"autoAuditWhenSamePerson\"}"));
        deployModel(keys[4], BILL, withShapes(keys[4], "Before", auditShape("Before", "FlowB", "Mid") + auditShape("Mid", "FlowM", "Audit")
                .replace(String.valueOf(APPROVER), String.valueOf(SECOND))).replace("\"name\": \"审批\",", "\"name\": \"审批\", \"repeaterbtn\": true,"
                + " \"repeaterModel\": \"auto\", \"adjacentnodeonly\": true, \"billSetting\": {\"dataSignedVerify\": false},"));
        deployModel(keys[5], BILL, graph.replace(KEY, keys[5]).replace("\"value\": \"" + SECOND + "\"", "\"value\": \"" + APPROVER + "\"")
                .replace("\"triggerMode\": \"submit\"", "\"triggerMode\": \"submit\", \"processMode\": \"auto\""));
        // Check passes by itself (the process ends) when the plug-in condition holds, or when its approver agreed at Audit just
        // before (repeater auto); it waits for its approver when the condition fails or the auto decision names no option of Check
        for (String[] run : new String[][]{{keys[0], "true", "byAuto"}, {keys[0], "false", ""}, {keys[1], "true", ""}, {keys[2], "false", "byAuto"}}) {
            AutoAuditCondition.holds = Boolean.parseBoolean(run[1]);
            long[] started = start(run[0]);
            taskService.completeWithCheck(started[1], APPROVER, agree());
            if (run[2].isEmpty()) {
                assertTrue(waitFor(() -> taskAt(started[0], "Check") != 0L), String.join(" ", run));
            } else {
                assertNotNull(ended(started[0]).getEndTime(), String.join(" ", run));
            }
            assertEquals(run[2], QueryServiceHelper.queryOne("wf_hiactinst", "executiontype", new QFilter[]{
                    new QFilter("processinstanceid", "=", started[0]), new QFilter("activityid", "=", "Check")}).getString("executiontype"), String.join(" ", run));
        }
        // adjacent only: the approver agreed at Before, but the second user at Mid lies between, so Audit waits for the approver
        long[] far = start(keys[4]);
        taskService.completeWithCheck(far[1], APPROVER, agree());
        assertTrue(waitFor(() -> taskAt(far[0], "Mid") != 0L), "Mid did not open");
        taskService.completeWithCheck(taskAt(far[0], "Mid"), SECOND, agree());
        assertTrue(waitFor(() -> taskAt(far[0], "Audit") != 0L), "Audit passed by itself past Mid");
        // the process's rule for the same approver on adjacent nodes (auto), no repeater on Check: Check passes by itself
        long[] neighbour = start(keys[5]);
        taskService.completeWithCheck(neighbour[1], APPROVER, agree());
        assertNotNull(ended(neighbour[0]).getEndTime(), "Check waited for the approver who agreed at Audit just before");
        // the starter is Audit's approver: Audit is approved by itself, Check opens
        RequestContext.get().setUserId(String.valueOf(APPROVER));
        long sameStarter;
        try {
            sameStarter = startProcess(keys[3]);
        } finally {
            RequestContext.get().setUserId("1");
        }
        assertTrue(waitFor(() -> taskAt(sameStarter, "Check") != 0L), "Audit did not pass for the starter");
        assertEquals(0L, taskAt(sameStarter, "Audit"));
    }

    @Test
    void aWaitingNodeWaitsForItsEventAndGoesOnWhenItArrives() throws InterruptedException {
        deploy();
        String key = KEY + "_wait";
        assertNotNull(deployModel(key, BILL, withNodeBeforeAudit(key, "WaitTask", "\"name\": \"等待付款\", \"event\": \"tst_paid\", \"eventType\": \"custom\"")));
        long procInstId = startProcess(key);
        QFilter[] ofInstance = {new QFilter("processinstanceid", "=", procInstId)};
        long executionId = QueryServiceHelper.queryOne("wf_eventsubscription", "executionid,eventtype",
                new QFilter[]{ofInstance[0], new QFilter("eventtype", "=", "waitevent"), new QFilter("eventname", "=", "tst_paid")}).getLong("executionid");
        Map<String, Object> payload = new HashMap<>();
        payload.put("processInstanceId", procInstId);
        // an event the node does not wait for leaves it waiting; its own event moves it on to the audit node
        engine.getRuntimeService().waitEventReceivedAsync("tst_other", executionId, payload);
        Thread.sleep(300);
        assertFalse(QueryServiceHelper.exists("wf_task", ofInstance));
        engine.getRuntimeService().waitEventReceivedAsync("tst_paid", executionId, payload);
        assertTrue(waitFor(() -> taskAt(procInstId, "Audit") != 0L), "the event did not move the process on");
    }

    @Test
    void branchesForkedToTwoNodesJoinOnceOnTheAuditNodeTheyMeetAndTheProcessEndsAfterIt() throws InterruptedException {
        deploy();
        String key = KEY + "_join";
        assertNotNull(deployModel(key, BILL, withShapes(key, "Fork", shape("Fork", "InclusiveGateway", ", \"fork\": true, \"outSet\": \"leavewhenallmeet\"",
                "FlowB", "BranchB", "FlowC", "BranchC") + auditShape("BranchB", "FlowBJ", "Audit") + auditShape("BranchC", "FlowCJ", "Audit"))
                .replace("\"name\": \"审批\",", "\"name\": \"审批\", \"join\": true, \"inSet\": \"enterwhenallarrive\",")));
        long procInstId = startProcess(key);
        long branchB = taskAt(procInstId, "BranchB"), branchC = taskAt(procInstId, "BranchC");
        assertTrue(branchB != 0L && branchC != 0L, "the fork did not open both branches");
        // the first branch in waits at the audit node; once the second is in, the node opens one task
        taskService.completeWithCheck(branchC, APPROVER, agree());
        assertTrue(waitFor(() -> taskAt(procInstId, "BranchC") == 0L));
        Thread.sleep(300);
        assertEquals(0L, taskAt(procInstId, "Audit"), "the audit node did not wait for the other branch");
        taskService.completeWithCheck(branchB, APPROVER, agree());
        assertTrue(waitFor(() -> taskAt(procInstId, "Audit") != 0L));
        assertEquals(1, QueryServiceHelper.query("wf_task", "id", new QFilter[]{new QFilter("processinstanceid", "=", procInstId)}).size());
        // agreed there, the process ends: no execution of a branch is left behind
        taskService.completeWithCheck(taskAt(procInstId, "Audit"), APPROVER, agree());
        assertEquals("End", ended(procInstId).getEndActivityId());
        assertFalse(QueryServiceHelper.exists("wf_execution", new QFilter[]{new QFilter("processinstanceid", "=", procInstId)}));
    }

    @Test
    void aRejectOutOfABranchEndsTheOtherBranchOrKeepsItsAgreementWhenTheForkRedoesOnlyTheRejectedOnes() throws InterruptedException {
        deploy();
        for (String passType : new String[]{"all", "reject"}) {
            String key = KEY + "_forkreject_" + passType;
            assertNotNull(deployModel(key, BILL, withShapes(key, "Before", auditShape("Before", "FlowF", "Fork") + shape("Fork", "InclusiveGateway",
                    ", \"fork\": true, \"outSet\": \"leavewhenallmeet\", \"passTypeAfterInnerReject\": \"" + passType + "\"", "FlowB", "BranchB", "FlowC", "BranchC")
                    + auditShape("BranchB", "FlowBJ", "Audit").replace("true}]", "true}, {\"id\": \"Reject\", \"number\": \"Reject\", \"auditType\": \"reject\"}]")
                    + auditShape("BranchC", "FlowCJ", "Audit")).replace("\"name\": \"审批\",", "\"name\": \"审批\", \"join\": true, \"inSet\": \"enterwhenallarrive\",")));
            long procInstId = startProcess(key);
            taskService.completeWithCheck(taskAt(procInstId, "Before"), APPROVER, agree());
            assertTrue(waitFor(() -> taskAt(procInstId, "BranchC") != 0L));
            taskService.completeWithCheck(taskAt(procInstId, "BranchC"), APPROVER, agree());
            assertTrue(waitFor(() -> taskAt(procInstId, "BranchC") == 0L));
            // BranchC waits at the join when BranchB rejects back before the fork: "all" ends that arrival, "reject" keeps it
            taskService.completeWithCheck(taskAt(procInstId, "BranchB"), APPROVER, reject("Before"));
            assertTrue(waitFor(() -> taskAt(procInstId, "Before") != 0L), passType);
            assertEquals("all".equals(passType), !QueryServiceHelper.exists("wf_execution", new QFilter[]{
                    new QFilter("processinstanceid", "=", procInstId), new QFilter("activityid", "=", "Audit")}), passType);
            // passed again, the fork redoes both branches, or only the rejected one
            taskService.completeWithCheck(taskAt(procInstId, "Before"), APPROVER, agree());
            assertTrue(waitFor(() -> taskAt(procInstId, "BranchB") != 0L), passType);
            assertEquals("all".equals(passType), taskAt(procInstId, "BranchC") != 0L, passType);
            for (String branch : new String[]{"BranchB", "BranchC"}) {
                if (taskAt(procInstId, branch) != 0L) {
                    taskService.completeWithCheck(taskAt(procInstId, branch), APPROVER, agree());
                }
            }
            // the join lets one execution on: one task at the audit node, and the process ends after it
            assertTrue(waitFor(() -> taskAt(procInstId, "Audit") != 0L), passType);
            assertEquals(1, QueryServiceHelper.query("wf_task", "id", new QFilter[]{new QFilter("processinstanceid", "=", procInstId)}).size());
            taskService.completeWithCheck(taskAt(procInstId, "Audit"), APPROVER, agree());
            assertEquals("End", ended(procInstId).getEndActivityId(), passType);
        }
    }

    @Test
    void aBranchTaskWithdrawnAfterItsJoinPassedIsOpenAgainAndTheJoinWaitsForItAlone() throws InterruptedException {
        WorkflowServiceImpl workflow = registered("service.WorkflowService");
        String key = KEY + "_joinback";
        assertNotNull(deployModel(key, BILL, withShapes(key, "Fork", shape("Fork", "InclusiveGateway", ", \"fork\": true, \"outSet\": \"leavewhenallmeet\"",
                "FlowB", "BranchB", "FlowC", "BranchC") + auditShape("BranchB", "FlowBJ", "Join") + auditShape("BranchC", "FlowCJ", "Join")
                + shape("Join", "InclusiveGateway", ", \"join\": true, \"inSet\": \"enterwhenallarrive\"", "FlowJ", "Audit"))));
        long procInstId = startProcess(key);
        long branchB = taskAt(procInstId, "BranchB"), branchC = taskAt(procInstId, "BranchC");
        taskService.completeWithCheck(branchB, APPROVER, agree());
        assertTrue(waitFor(() -> taskAt(procInstId, "BranchB") == 0L));
        Thread.sleep(300);
        taskService.completeWithCheck(branchC, APPROVER, agree());
        assertTrue(waitFor(() -> taskAt(procInstId, "Audit") != 0L));
        // the branch in last, then the one in first, withdrawn by their handler: only that branch is open again, the join waits for it
        for (long branch : new long[]{branchC, branchB}) {
            String node = branch == branchC ? "BranchC" : "BranchB";
            workflow.withdrawTask(branch, APPROVER);
            assertEquals(branch, taskAt(procInstId, node));
            assertEquals(1, QueryServiceHelper.query("wf_task", "id", new QFilter[]{new QFilter("processinstanceid", "=", procInstId)}).size());
            taskService.completeWithCheck(branch, APPROVER, agree());
            assertTrue(waitFor(() -> taskAt(procInstId, "Audit") != 0L), node + " agreed again did not pass the join");
            assertEquals(1, QueryServiceHelper.query("wf_task", "id", new QFilter[]{new QFilter("processinstanceid", "=", procInstId)}).size());
        }
        taskService.completeWithCheck(taskAt(procInstId, "Audit"), APPROVER, agree());
        assertEquals("End", ended(procInstId).getEndActivityId());
        assertFalse(QueryServiceHelper.exists("wf_execution", new QFilter[]{new QFilter("processinstanceid", "=", procInstId)}));
    }

    @Test
    void aNodeLeavingByTheFirstFlowThatHoldsAsksItsJudgeNodesInOrderAndOneLeavingByOnlyOneRefusesTwo() {
        deploy();
        // Choice leaves by the first flow that holds, its judge nodes asked in their order: J1 (its plug-in) before J2 (no condition)
        String key = KEY + "_judge";
        String judge1 = ", \"seq\": 1, \"condition\": {\"type\": \"judgeTask\", \"plugin\": " + JSON.toJSONString(
                "{\"type\":\"class\",\"value\":\"" + JudgeCondition.class.getName() + "\"}") + "}";
        assertNotNull(deployModel(key, BILL, withShapes(key, "Choice", shape("Choice", "InclusiveGateway", ", \"outSet\": \"leavewhenfristone\"",
                "FlowJ2", "J2", "FlowJ1", "J1") + shape("J2", "JudgeTask", ", \"seq\": 2", "FlowJ2b", "Audit")
                + shape("J1", "JudgeTask", judge1, "FlowJ1b", "Other") + auditShape("Other", "FlowO", "End"))));
        for (boolean holds : new boolean[]{true, false}) {
            JudgeCondition.holds = holds;
            long procInstId = startProcess(key);
            assertEquals(holds, taskAt(procInstId, "Other") != 0L);
            assertEquals(!holds, taskAt(procInstId, "Audit") != 0L);
        }
        // a node that may leave by only one flow, where two hold, is refused
        String only = KEY + "_onlyone";
        assertNotNull(deployModel(only, BILL, withShapes(only, "Only", shape("Only", "InclusiveGateway", ", \"outSet\": \"leavewhenonlyone\"",
                "FlowO1", "Audit", "FlowO2", "Other") + auditShape("Other", "FlowO", "End"))));
        Exception refused = assertThrows(Exception.class, () -> startProcess(only));
        assertTrue(refused.getMessage().contains("只能从一条线流出"), refused.getMessage());
    }

    @Test
    void aBillNodeOfABusinessFlowWaitsForItsBillsCloseEventOrTheOperationItWaitsFor() throws InterruptedException {
        deploy();
        String key = KEY + "_bizflow";
        String node = "\"name\": \"单据节点\", \"entityNumber\": \"" + BILL + "\", \"processingPage\": \"" + BILL + "\", \"processingMobilePage\": \"" + BILL + "\","
                + " \"participant\": {\"participant\": [{\"type\": \"person\", \"value\": \"" + APPROVER + "\"}]},"
                + " \"billCloseConfig\": {\"billCloseCondition\": {\"expression\": \"${billstatus == 'C'}\"},"
                + " \"waitActions\": {\"operations\": [{\"number\": \"audit\", \"name\": \"审核\"}], \"closeEvent\": {\"name\": \"tst_closed\"}}}";
        // the bill's operations on the business flow at its node: submit starts it, save and audit reach it there
        String bizFlow = "\"processType\": \"BizFlow\", \"startItems\": [{\"nodeid\": \"Node\", \"entitynumber\": \"" + BILL + "\","
                + " \"entityname\": \"单据\", \"allowstart\": true, \"operation\": "
                + JSON.toJSONString("[{\"number\":\"submit\"},{\"number\":\"save\"},{\"number\":\"audit\"}]") + "}]";
        assertNotNull(deployModel(key, BILL, nodeBeforeAudit(GRAPH4.replace(KEY4, key), "BillTask", node).replace("\"processType\": \"AuditFlow\"", bizFlow), "BizFlow"));
        WorkflowServiceImpl service = registered("service.WorkflowService");
        String[] bill = new String[2];
        long[] procInstId = new long[2];
        for (int i = 0; i < 2; i++) {
            bill[i] = String.valueOf(save(BILL, "billno", "TOP-" + (++bills), "billstatus", "B", "creator", 1L).getPkValue());
            service.tryTriggerProcess(bill[i], "submit", BILL, new HashMap<>());
            QFilter[] atNode = {new QFilter("businesskey", "=", bill[i]), new QFilter("taskdefinitionkey", "=", "Node")};
            assertTrue(waitFor(() -> QueryServiceHelper.exists("wf_task", atNode)), "the business flow did not reach the bill node");
            procInstId[i] = QueryServiceHelper.queryOne("wf_task", "processinstanceid", atNode).getLong("processinstanceid");
        }
        // the close event to the first bill's subscription moves it on, its to-do at the node removed
        long subscription = QueryServiceHelper.queryOne("wf_eventsubscription", "id", new QFilter[]{new QFilter("processinstanceid", "=", procInstId[0]),
                new QFilter("eventtype", "=", "waitactions"), new QFilter("eventname", "=", "tst_closed")}).getLong("id");
        engine.getRuntimeService().waitActionsEventReceived(subscription, new HashMap<>());
        assertTrue(taskAt(procInstId[0], "Audit") != 0L && taskAt(procInstId[0], "Node") == 0L, "the close event did not move the process on");
        // an operation of the bill the node does not wait for leaves the second bill there; the one it waits for moves it on
        service.tryTriggerProcess(bill[1], "save", BILL, new HashMap<>());
        Thread.sleep(500);
        assertEquals(0L, taskAt(procInstId[1], "Audit"));
        service.tryTriggerProcess(bill[1], "audit", BILL, new HashMap<>());
        assertTrue(waitFor(() -> taskAt(procInstId[1], "Audit") != 0L && taskAt(procInstId[1], "Node") == 0L), "the awaited operation did not move the process on");
    }

    /** A start item of a business flow: its node, its bill, whether the bill's operations (numbers joined by commas) start the flow. */
    private static String startItem(String node, String bill, boolean start, String operations) {
        return "{\"nodeid\": \"" + node + "\", \"entitynumber\": \"" + bill + "\", \"allowstart\": " + start + ", \"operation\": " + JSON.toJSONString(
                Arrays.stream(operations.split(",")).map(o -> "{\"number\":\"" + o + "\"}").collect(Collectors.joining(",", "[", "]"))) + "}";
    }

    /** GRAPH4 of a new bill entity deployed as a business flow with its start items, a BillTask (the approver's, for the node's bill, its further
     * properties given) before the audit node; a new bill's operation starts it: {the bill, the process instance waiting at the node}. */
    private long[] bizFlowAtNode(String bill, String nodeBill, String node, String items, String operation) throws InterruptedException {
        EntityMetadataCache.defineEntities(BILL_META.replace(BILL, bill));
        node = "\"name\": \"单据节点\", \"entityNumber\": \"" + nodeBill + "\", \"processingPage\": \"" + nodeBill + "\", \"processingMobilePage\": \""
                + nodeBill + "\", \"participant\": {\"participant\": [{\"type\": \"person\", \"value\": \"" + APPROVER + "\"}]}, " + node;
        assertNotNull(deployModel(KEY4.replace(BILL, bill), bill, nodeBeforeAudit(GRAPH4.replace(BILL, bill), "BillTask", node)
                .replace("\"processType\": \"AuditFlow\"", "\"processType\": \"BizFlow\", \"startItems\": [" + items + "]"), "BizFlow"));
        String key = String.valueOf(save(bill, "billno", "TOP-" + (++bills), "billstatus", "B", "creator", 1L).getPkValue());
        HostTestSupport.<WorkflowServiceImpl>registered("service.WorkflowService").tryTriggerProcess(key, operation, bill, new HashMap<>());
        QFilter[] atNode = {new QFilter("businesskey", "=", key), new QFilter("taskdefinitionkey", "=", "Node")};
        assertTrue(waitFor(() -> QueryServiceHelper.exists("wf_task", atNode)), "the business flow did not reach the bill node");
        return new long[]{Long.parseLong(key), QueryServiceHelper.queryOne("wf_task", "processinstanceid", atNode).getLong("processinstanceid")};
    }

    @Test
    void aBillMadeFromABusinessFlowsBillMountsAtItsBillNodeAndItsAwaitedOperationMovesTheFlowOn() throws InterruptedException {
        deploy();
        String src = "tst_bizsrc", tgt = "tst_biztgt";
        EntityMetadataCache.defineEntities(BILL_META.replace(BILL, tgt));
        // the source bill's submit starts the flow at Submit; Node is the target bill's, made from the source bill, waiting for its audit
        long[] started = bizFlowAtNode(src, tgt, "\"sourceEntityNumber\": \"" + src + "\", \"billCloseConfig\": {\"billCloseCondition\":"
                + " {\"expression\": \"${billstatus == 'C'}\"}, \"waitActions\": {\"operations\": [{\"number\": \"audit\"}]}}",
                startItem("Submit", src, true, "submit") + ", " + startItem("Node", tgt, false, "submit,audit"), "submit");
        long procInstId = started[1];
        // a target bill pushed down from the source bill (the host's bill tracker) and one made from nothing, both submitted
        Object srcTable = save("botp_tabledefine", "entitynumber", src, "entitykey", src).getPkValue();
        Object tgtTable = save("botp_tabledefine", "entitynumber", tgt, "entitykey", tgt).getPkValue();
        String target = String.valueOf(save(tgt, "billno", "TOP-" + (++bills), "billstatus", "B", "creator", 1L).getPkValue());
        String orphan = String.valueOf(save(tgt, "billno", "TOP-" + (++bills), "billstatus", "B", "creator", 1L).getPkValue());
        save("botp_billtracker", "smaintableid", srcTable, "sbillid", started[0], "stableid", srcTable, "sentryid", 0L,
                "tmaintableid", tgtTable, "tbillid", Long.valueOf(target), "ttableid", tgtTable, "tentryid", 0L);
        WorkflowServiceImpl service = registered("service.WorkflowService");
        service.tryTriggerProcess(orphan, "submit", tgt, new HashMap<>());
        service.tryTriggerProcess(target, "submit", tgt, new HashMap<>());
        // the target bill is mounted at the node (waiting there, the node's to-do the source bill's), the source bill's task gone; its audit moves the flow on, which ends
        assertTrue(waitFor(() -> QueryServiceHelper.exists("wf_execution", new QFilter[]{new QFilter("businesskey", "=", target),
                new QFilter("processinstanceid", "=", procInstId), new QFilter("activityid", "=", "Node"), new QFilter("active", "=", true)})), "the target bill was not mounted");
        assertFalse(QueryServiceHelper.exists("wf_task", new QFilter[]{new QFilter("processinstanceid", "=", procInstId)}));
        service.tryTriggerProcess(target, "audit", tgt, new HashMap<>());
        assertTrue(waitFor(() -> taskAt(procInstId, "Audit") != 0L), "the awaited operation did not move the flow on");
        taskService.completeWithCheck(taskAt(procInstId, "Audit"), APPROVER, agree());
        assertNotNull(ended(procInstId).getEndTime());
        assertFalse(QueryServiceHelper.exists("wf_hiprocinst", new QFilter[]{new QFilter("businesskey", "=", orphan)}));
    }

    @Test
    void aBusinessFlowsBillDeletedOutsideItAbandonsTheFlowWhenItIsItsOnlyBillOrSendsTheFlowBackToItsSourceBill() throws InterruptedException {
        deploy();
        String src = "tst_bizexc", tgt = "tst_bizexctgt";
        EntityMetadataCache.defineEntities(BILL_META.replace(BILL, tgt));
        // the start items close the list, the bill-exception settings follow them (delete of either bill -> procinstiddelete)
        String exceptions = "], \"billExceptionOp\": [{\"billnumber\": \"" + src + "\", \"oper\": \"delete\", \"procaction\": \"procinstiddelete\"},"
                + " {\"billnumber\": \"" + tgt + "\", \"oper\": \"delete\", \"procaction\": \"procinstiddelete\"}";
        long[] only = bizFlowAtNode(src, tgt, "\"sourceEntityNumber\": \"" + src + "\"",
                startItem("Submit", src, true, "submit") + ", " + startItem("Node", tgt, false, "submit") + exceptions, "submit");
        WorkflowServiceImpl service = registered("service.WorkflowService");
        // a second flow, and a target bill pushed down from its bill mounted at the node: waiting there, no to-do of its own
        String source = String.valueOf(save(src, "billno", "TOP-" + (++bills), "billstatus", "B", "creator", 1L).getPkValue());
        service.tryTriggerProcess(source, "submit", src, new HashMap<>());
        assertTrue(waitFor(() -> QueryServiceHelper.exists("wf_task", new QFilter[]{new QFilter("businesskey", "=", source)})));
        long procInstId = QueryServiceHelper.queryOne("wf_task", "processinstanceid", new QFilter[]{new QFilter("businesskey", "=", source)}).getLong("processinstanceid");
        Object srcTable = save("botp_tabledefine", "entitynumber", src, "entitykey", src).getPkValue();
        Object tgtTable = save("botp_tabledefine", "entitynumber", tgt, "entitykey", tgt).getPkValue();
        String target = String.valueOf(save(tgt, "billno", "TOP-" + (++bills), "billstatus", "B", "creator", 1L).getPkValue());
        save("botp_billtracker", "smaintableid", srcTable, "sbillid", Long.valueOf(source), "stableid", srcTable, "sentryid", 0L,
                "tmaintableid", tgtTable, "tbillid", Long.valueOf(target), "ttableid", tgtTable, "tentryid", 0L);
        service.tryTriggerProcess(target, "submit", tgt, new HashMap<>());
        assertTrue(waitFor(() -> QueryServiceHelper.exists("wf_execution", new QFilter[]{new QFilter("businesskey", "=", target),
                new QFilter("activityid", "=", "Node"), new QFilter("active", "=", true)})), "the target bill was not mounted");
        assertEquals(0L, taskAt(procInstId, "Node"));
        // the first flow's only bill and the target bill deleted, as the platform's delete hands them to the workflow
        for (String[] deleted : new String[][]{{src, String.valueOf(only[0])}, {tgt, target}}) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(deleted[1], deleted[0]);
            DeleteServiceHelper.delete(deleted[0], new QFilter[]{new QFilter("id", "=", Long.valueOf(deleted[1]))});
            service.tryTriggerProcess(new DynamicObject[]{bill}, "delete", new HashMap<>());
        }
        // the first flow abandoned, none of its executions left
        assertEquals("50", ended(only[1]).getEndType());
        assertFalse(QueryServiceHelper.exists("wf_execution", new QFilter[]{new QFilter("processinstanceid", "=", only[1])}));
        // the target bill deleted: its executions gone, the node's to-do back with the source bill
        assertTrue(waitFor(() -> QueryServiceHelper.exists("wf_task", new QFilter[]{new QFilter("processinstanceid", "=", procInstId),
                new QFilter("businesskey", "=", source), new QFilter("taskdefinitionkey", "=", "Node")})), "the flow was not sent back to the source bill");
        assertFalse(QueryServiceHelper.exists("wf_execution", new QFilter[]{new QFilter("businesskey", "=", target)}));
        assertFalse(QueryServiceHelper.exists("wf_task", new QFilter[]{new QFilter("businesskey", "=", target)}));
    }

    @Test
    void aBillNodesCallActivityRunsTheBillsApprovalAsItsSubProcessAndTheFlowGoesOnWhenItEnds() throws InterruptedException {
        deploy();
        String bill = "tst_bizcall", approval = KEY.replace(BILL, bill);
        // a flow started by the bill's save at Node, whose call activity runs the bill's approval (its submit goes to Audit of the approver)
        long[] started = bizFlowAtNode(bill, bill, "\"decisionOptions\": [{\"id\": \"submit\", \"number\": \"submit\", \"name\": \"提交\"}],"
                + " \"billTaskCallActivity\": {\"enableCallActivity\": true, \"calledWay\": \"bindByProdefId\", \"callProcessNumber\": \"" + approval + "\"}",
                startItem("Node", bill, true, "save,submit"), "save");
        assertNotNull(deployModel(approval, bill, GRAPH4.replace(BILL, bill).replace(KEY4.replace(BILL, bill), approval)));
        // the submit reaches the node: one approval runs, as the node's sub-process
        HostTestSupport.<WorkflowServiceImpl>registered("service.WorkflowService").tryTriggerProcess(String.valueOf(started[0]), "submit", bill, new HashMap<>());
        QFilter[] approving = {new QFilter("businesskey", "=", String.valueOf(started[0])), new QFilter("taskdefinitionkey", "=", "Audit")};
        assertTrue(waitFor(() -> QueryServiceHelper.exists("wf_task", approving)), "the call activity started no sub-process");
        Thread.sleep(500);
        DynamicObjectCollection tasks = QueryServiceHelper.query("wf_task", "id,processinstanceid", approving);
        assertEquals(1, tasks.size());
        long sub = tasks.get(0).getLong("processinstanceid");
        assertEquals(started[1], QueryServiceHelper.queryOne("wf_hiprocinst", "superprocessinstanceid", new QFilter[]{new QFilter("id", "=", sub)})
                .getLong("superprocessinstanceid"));
        // the approval agreed and ended, the node is left for the flow's audit node
        taskService.completeWithCheck(tasks.get(0).getLong("id"), APPROVER, agree());
        assertNotNull(ended(sub).getEndTime());
        assertTrue(waitFor(() -> taskAt(started[1], "Audit") != 0L), "the flow did not go on when its sub-process ended");
    }

    @Test
    void anRpaNodeSendsItsTaskToTheRpaServiceAndWaitsWhileOneWithoutProcessCodeSendsNone() throws InterruptedException {
        deploy();
        String rpa = "\"name\": \"RPA录入\", \"entityNumber\": \"" + BILL + "\", \"rpaProcId\": \"80\", \"rpaRobotId\": \"R-80\","
                + " \"rpaProcParams\": [{\"paramNumber\": \"billno\", \"paramName\": \"单号\", \"paramType\": \"String\", \"paramValue\": \"{billno}\"}],"
                + " \"rpaProcCode\": ";
        assertNotNull(deployModel(KEY + "_rpa", BILL, withNodeBeforeAudit(KEY + "_rpa", "RPATask", rpa + "\"P-80\"")));
        assertNotNull(deployModel(KEY + "_rpanone", BILL, withNodeBeforeAudit(KEY + "_rpanone", "RPATask", rpa + "\"\"")));
        int from = Outbox.all().size();
        // the task goes to the RPA service with the bill's parameter, and the process waits at the node for the robot
        long procInstId = startProcess(KEY + "_rpa");
        String billNo = "TOP-" + bills;
        assertTrue(waitFor(() -> !kept("rpa", from).isEmpty()), "no task sent to the RPA service");
        String task = JSON.toJSONString(kept("rpa", from).get(0).get("message"));
        assertTrue(task.contains("\"procCode\":\"P-80\"") && task.contains("\"robotId\":\"R-80\"") && task.contains("\"Value\":\"" + billNo + "\""), task);
        assertFalse(QueryServiceHelper.exists("wf_task", new QFilter[]{new QFilter("processinstanceid", "=", procInstId)}));
        // without a process code no task is sent: the job fails (dead letter) and the process stays at the node
        long none = startProcess(KEY + "_rpanone");
        QFilter[] failed = {new QFilter("processinstanceid", "=", none), new QFilter("jobhandlertype", "=", "start-rpa-process")};
        assertTrue(waitFor(() -> QueryServiceHelper.exists("wf_deadletterjob", failed)), "the RPA node without a process code was not refused");
        assertEquals(1, kept("rpa", from).size());
        assertFalse(QueryServiceHelper.exists("wf_task", new QFilter[]{new QFilter("processinstanceid", "=", none)}));
    }

    @Test
    void aBroadcastNodeBroadcastsItsEventToTheNodeWaitingForItAndGoesOn() throws InterruptedException {
        deploy();
        String key = KEY + "_broadcast";
        // the start forks: one way waits at W for the event, the other broadcasts it at the node before the audit node
        String waiting = shape("W", "WaitTask", ", \"event\": \"tst_shipped\"", "FlowW2", "End")
                + "  {\"resourceId\": \"FlowW\", \"stencil\": {\"id\": \"SequenceFlow\"}, \"properties\": {}, \"outgoing\": [{\"resourceId\": \"W\"}], \"target\": {\"resourceId\": \"W\"}},";
        assertNotNull(deployModel(key, BILL, withNodeBeforeAudit(key, "BroadcastTask", "\"name\": \"发货广播\", \"event\": \"tst_shipped\", \"eventType\": \"cusevent\"")
                .replace("\"outgoing\": [{\"resourceId\": \"Flow1\"}]}", "\"outgoing\": [{\"resourceId\": \"Flow1\"}, {\"resourceId\": \"FlowW\"}]}")
                .replace("  {\"resourceId\": \"End\",", waiting + "  {\"resourceId\": \"End\",")));
        long procInstId = startProcess(key);
        QFilter ofInstance = new QFilter("processinstanceid", "=", procInstId);
        assertNotEquals(0L, taskAt(procInstId, "Audit"));
        // the delay-broadcast job runs after the start's commit and moves W on: its subscription gone, W ended in the history
        assertTrue(waitFor(() -> !QueryServiceHelper.exists("wf_eventsubscription", new QFilter[]{ofInstance})), "W still waits");
        assertTrue(QueryServiceHelper.exists("wf_job", new QFilter[]{ofInstance, new QFilter("jobhandlertype", "=", "delay-broadcast"), new QFilter("elementid", "=", "Node")}));
        assertTrue(waitFor(() -> QueryServiceHelper.exists("wf_hiactinst", new QFilter[]{ofInstance, new QFilter("activityid", "=", "W"), new QFilter("endtime", "is not null", null)})));
    }

    @Test
    void aCompensateNodeWaitsForItsCompensationWhichMovesItOnAndOnlyACompensateBoundaryEventLeadsToItInABusinessFlow() {
        deploy();
        String key = KEY + "_compensate";
        String graph = withNodeBeforeAudit(key, "CompensateTask", "\"name\": \"反审核补偿\", \"entityNumber\": \"" + BILL + "\", \"operation\": \"unaudit\"");
        assertNotNull(deployModel(key, BILL, graph));
        long procInstId = startProcess(key);
        DynamicObject subscription = QueryServiceHelper.queryOne("wf_eventsubscription", "id,eventname,activityid",
                new QFilter[]{new QFilter("processinstanceid", "=", procInstId), new QFilter("eventtype", "=", "compensate")});
        assertEquals("unaudit/Node", subscription.getString("eventname") + "/" + subscription.getString("activityid"));
        assertEquals(0L, taskAt(procInstId, "Audit"));
        // the compensation arrives: the compensate event handler moves the process on to the audit node
        engine.getRuntimeService().waitEventReceived(subscription.getLong("id"), new HashMap<>());
        assertNotEquals(0L, taskAt(procInstId, "Audit"));
        // validation: in a business flow a compensate node reached other than from a compensate boundary event is a fault
        List<ValidationError> errors = engine.getRepositoryService().validateProcesses(
                ProcessDefinitionUtil.getBpmnModel(graph.replace("\"AuditFlow\"", "\"BizFlow\"").replace("\"process_id\":", "\"number\": \"" + key + "\", \"process_id\":")), null);
        assertTrue(errors.stream().anyMatch(e -> e.getInfo().contains("补偿服务节点只能同补偿事件连在一起")), errors.toString());
    }

    @Test
    void aCancelBoundaryEventIsArmedWhileItsNodeRunsAndRemovedWhenTheNodeIsLeft() throws InterruptedException {
        deploy();
        String key = KEY + "_boundary";
        String boundary = shape("Cancel", "BoundaryCancelEvent", ", \"attachedToRefId\": \"Audit\"", "FlowCancel2", "End");
        assertNotNull(deployModel(key, BILL, GRAPH.replace(KEY, key).replace("  {\"resourceId\": \"End\",", boundary + "  {\"resourceId\": \"End\",")));
        long[] started = start(key);
        QFilter ofInstance = new QFilter("processinstanceid", "=", started[0]);
        // the audit node's execution holds a child execution at its cancel boundary event
        DynamicObject armed = QueryServiceHelper.queryOne("wf_execution", "parentid", new QFilter[]{ofInstance, new QFilter("activityid", "=", "Cancel")});
        assertNotNull(armed);
        assertTrue(QueryServiceHelper.exists("wf_execution", new QFilter[]{new QFilter("id", "=", armed.getLong("parentid")), new QFilter("activityid", "=", "Audit")}));
        // agreed: the node is left, its boundary event removed with it, and the process ends
        taskService.completeWithCheck(started[1], APPROVER, agree());
        assertNotNull(ended(started[0]).getEndTime());
        assertFalse(QueryServiceHelper.exists("wf_execution", new QFilter[]{ofInstance}));
    }
}
