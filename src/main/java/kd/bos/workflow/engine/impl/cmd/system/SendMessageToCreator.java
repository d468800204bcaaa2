/*
 * Sends a suspension notice about a dead-letter job to the user who started its process, and only
 * when the process model's main process asks for submitters to be reminded. execute reads the
 * process definition from the exception, the initiator from the job's JSON handler configuration,
 * and the message channels from the message templates. buildContent reads the dead-letter job and
 * the business bill to fill the text. The message goes to the message-center service, linked to
 * the job's id.
 */
package kd.bos.workflow.engine.impl.cmd.system;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.system.entity.HandlerConfig;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.QueryWrapper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.runtime.Job;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.message.api.IMessageCenterService;

public class SendMessageToCreator implements Command<Void> {

    private static final Log log = LogFactory.getLog(SendMessageToCreator.class);
    /**
     * Supplies the JSON handler configuration, the id used as the message's business data id, and
     * the business key of the bill.
     */
    private final Job job;

    // 异常信息，包含数据
    private final WFEngineException exception;
    /**
     * Marker that findTplChannel returns when no template matches. It makes execute fall back to
     * the "mcenter" notify type.
     */
    public final static String EMPTY = "empty";
    /**
     * May be null. buildContent then sends the default text with empty subject, bill type and bill
     * number.
     */
    DeadLetterJobEntity deadLetterJob;

    public SendMessageToCreator(Job job, DeadLetterJobEntity deadLetterJob, WFEngineException e) {
        this.job = job;
        this.exception = e;
        this.deadLetterJob = deadLetterJob;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Without a process definition id there is no model to check for the remind flag, so
        // nothing is sent.
        Long processDefId = exception.getProcessDefId();
        if (null == processDefId) {
            return null;
        }
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefId, null, null);
        if (null == bpmnModel) {
            return null;
        }
        kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
        boolean isRemind = process.getSuspendRemindSubmitter();
        // Chooses the business-flow content, which includes the trace number, and the
        // business-flow tag. Any other process type gets the workflow variant.
        boolean isBizFlow = ModelType.BizFlow.name().equals(process.getProcessType()) ? true : false;
        if (!isRemind) {
            return null;
        }

        String configuration = job.getJobHandlerConfiguration();
        ObjectMapper JSON = new ObjectMapper();
        // Extra fields in the stored configuration are ignored rather than failing, since
        // HandlerConfig maps only the fields it needs.
        JSON.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        HandlerConfig handlerConfig = new HandlerConfig();
        try {
            handlerConfig = JSON.readValue(configuration, HandlerConfig.class);
        } catch (JsonProcessingException e) {
            log.debug("json解析异常，尚未覆盖当前场景");
            return null;
        }
        // 找到流程发起人，如果json中variables中initiator无信息，则找到requestcontext的userid
        String initiator = "";
        if (handlerConfig.getVariables() != null && handlerConfig.getVariables().getInitiator() != null) {
            initiator = handlerConfig.getVariables().getInitiator();
        } else if (handlerConfig.getRequestcontext() != null) {
            initiator = handlerConfig.getRequestcontext().getUserid();
        }
        // A blank initiator ends the command quietly. A non-blank one must be numeric, because
        // Long.valueOf on it later throws otherwise.
        if (initiator == null || initiator.trim().isEmpty()) {
            return null;
        }
        MessageInfo messageInfo = new MessageInfo();
        String channels = findTplChannel("alarmNotation");
        // 发送消息title==content
        ILocaleString content = buildContent(isBizFlow);
        messageInfo.setMessageTitle(content);
        messageInfo.setMessageContent(content);
        // With no matching templates the default message-center channel is used. Otherwise the
        // joined channel list becomes the notify type, and the template scene is set so the
        // templates apply.
        if (EMPTY.equals(channels)) {
            messageInfo.setNotifyType("mcenter");
        } else {
            messageInfo.setNotifyType(channels);
            messageInfo.setTplScene("alarmNotation");
            // For example, "email,yunzhijia" matches here and gets the "flowassist" public
            // account.
            if (channels.contains("yunzhijia")) {
                messageInfo.setPubaccNumber("flowassist");
            }
        }
        // Links the message to the dead-letter job entity, using the job's id as the record id.
        messageInfo.setEntityNumber("wf_deadletterjob");
        messageInfo.setBizDataId(job.getId());
        messageInfo.setUserIds(Lists.newArrayList(Long.valueOf(initiator)));
        if (isBizFlow) {
            messageInfo.setMessageTag(WfUtils.getPromptWordLocaleString("业务流", "MessageScheduleHelper_0", "bos-wf-engine"));
        } else {
            messageInfo.setMessageTag(WfUtils.getPromptWordLocaleString("工作流", "MessageScheduleHelper_1", "bos-wf-engine"));
        }

        IMessageCenterService service = ServiceFactory.getService(IMessageCenterService.class);
        service.sendMessage(messageInfo);
        return null;
    }

    /**
     * Fills each value in turn: subject and trace number from the dead-letter job, the bill type
     * name from bos_entityobject by entity number, then the bill number from the bill loaded by
     * the job's business key. Any exception keeps the values already filled and leaves the rest
     * empty. For example, if loading the bill fails, the subject and bill type are still sent with
     * an empty bill number.
     */
    private ILocaleString buildContent(boolean isBizFlow) {
        ILocaleString subject = new LocaleString("");
        ILocaleString billType = new LocaleString("");
        String billno = "";

        if (deadLetterJob == null) {
            return DefaultMessageBuilder.build(subject, billType, billno);
        }
        String bizTraceNo = "";
        try {
            subject = deadLetterJob.getSubject();
            bizTraceNo = deadLetterJob.getBizTraceNo();
            String entityNumber = deadLetterJob.getEntityNumber();
            DynamicObject entityObject = BusinessDataServiceHelper.loadSingle("bos_entityobject", "name", new QFilter[] {new QFilter("number", "=", entityNumber)});
            billType = entityObject.getLocaleString("name");
            // The business key must parse as a Long id of a record in the dead-letter job's
            // entity.
            DynamicObject entity = BusinessDataServiceHelper.loadSingle(entityNumber, new QFilter[] {new QFilter("id", "=", Long.valueOf(job.getBusinessKey()))});
            billno = entity.getString("billno");

            if (isBizFlow) {
                return DefaultMessageBuilder.build(subject, billType, billno, bizTraceNo);
            }
            return DefaultMessageBuilder.build(subject, billType, billno);
        } catch (Exception e) {
            if (isBizFlow) {
                return DefaultMessageBuilder.build(subject, billType, billno, bizTraceNo);
            }
            return DefaultMessageBuilder.build(subject, billType, billno);
        }
    }

    /**
     * Collects the msgchannel of every message template for the scene and joins them with commas,
     * e.g. rows "email" and "sms" give "email,sms". No rows gives EMPTY.
     */
    private String findTplChannel(String tplScene) {
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("msgscene", tplScene).eq("msgtype", "message");
        QFilter[] qFilters = queryWrapper.getQFilters();
        DynamicObjectCollection channels = QueryServiceHelper.query("msg_template", "msgchannel", qFilters);
        if (channels.isEmpty()) {
            return EMPTY;
        }

        List<String> msgChannels = channels.stream().map((item) -> {
            return item.getString("msgchannel");
        }).collect(Collectors.toList());

        return Joiner.on(',').join(msgChannels);
    }
}
