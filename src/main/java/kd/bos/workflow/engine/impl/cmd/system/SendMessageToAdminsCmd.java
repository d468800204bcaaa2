/*
 * Alerts workflow administrators that a job's process was suspended or hit an error. execute
 * gathers recipient ids, falling back from admin-level data to process-definition admins plus
 * app-entry users. If no recipient is found, it appends a note to the job's exception message.
 * Otherwise it sends one alarm message whose text comes from getMessage and whose link comes from
 * getContentUrl. Exceptions raised after the null check are logged as warnings and not rethrown,
 * so the command returns null either way.
 */
package kd.bos.workflow.engine.impl.cmd.system;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.admin.AdminLevelControlManager;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.WFMessageServiceHelper;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 向流程管理员发送消息
 */
public class SendMessageToAdminsCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 3421698460468102069L;
    private static Log logger = LogFactory.getLog(SendMessageToAdminsCmd.class);

    private JobEntity job;
    /**
     * When true, the message reports a suspension; when false, it reports an error using
     * engineException's message.
     */
    private boolean suspend;
    /**
     * May be null; an empty text is then used as the error message.
     */
    private WFEngineException engineException;

    public SendMessageToAdminsCmd(JobEntity job, boolean suspend, WFEngineException engineException){
        this.job = job;
        this.suspend = suspend;
        this.engineException = engineException;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // A null job only logs a warning; no recipients are looked up and nothing is sent.
        if (job == null) {
            logger.warn("向流程管理员发送消息前参数Job为null");
            return null;
        }

        try {
            Set<Long> userIds = new HashSet<>();

            // First source: admin-level control data for the job's process definition and
            // execution.
            userIds.addAll(AdminLevelControlManager.get().getWfAdminDateUserIds(job.getProcessDefinitionId(), job.getExecutionId()));
            if (userIds.isEmpty()) {
                // The fallback below runs only when wf_admin_group_detail has no rows of type "0"
                // other than the one with id 100000. If such groups exist, an empty result from
                // the first source stays empty.
                QFilter QFilter1 = new QFilter("id", "!=", Long.valueOf(100000L));
                QFilter QFilter2 = new QFilter("type", "=", "0");
                int groupSize = ORM.create().count("WfAdminDataUpdater-countGroup", "wf_admin_group_detail", new QFilter[]{QFilter1, QFilter2});
                if(groupSize == 0) {
                    // The set returned here replaces the collected one and is then extended in
                    // place with users from the process's app entry.
                    userIds = commandContext.getAdministratorEntityManager().findAdminsByProcessDefinitionId(job.getProcessDefinitionId());

                    List<Long> userIdsFromAppEntry = WfAdminUtil.getUserIdsFromAppEntry(job.getProcessDefinitionId());
                    userIds.addAll(userIdsFromAppEntry);
                }
            }

            // If no source yields a recipient, the job keeps its earlier exception message with
            // this note appended after a space, or gets the note alone if it had none, and no
            // message is sent.
            if (userIds.isEmpty()) {
                String errorPerson = String.format(ResManager.loadKDString("Job“%s”没有找到相关流程管理员。",
                        "SendMessageToAdminsCmd_1", "bos-wf-engine", new Object[0]), job.getId());
                String errorOld = job.getExceptionMessage();//获取原错误
                String errorMsg = WfUtils.isEmptyString(errorOld) ? errorPerson : errorOld + " " + errorPerson;
                logger.debug(errorMsg);
                job.setExceptionMessage(errorMsg);
                return null;
            }

            MessageContext ctx = new MessageContext();
            ctx.setBusinessKey(job.getBusinessKey());
            ctx.setElementId(job.getElementId());
            ctx.setEntityNumber(job.getEntityNumber());
            ctx.setProcessDefinitionId(job.getProcessDefinitionId());
            ctx.setProcessInstanceId(job.getProcessInstanceId());
            // The alarm message starts from the process instance and element; recipients, content,
            // link and type are set on it afterwards.
            MessageInfo msg = MessageServiceUtil.buildAlarmMessageInfo(job.getProcessInstanceId(), job.getElementId());
            msg.setUserIds(new ArrayList<>(userIds));
            msg.setMessageContent(getMessage(commandContext));
            // 消息实体为流程管理员消息实体，不是Job实体
            msg.setEntityNumber("wf_deadletterjob");
            ctx.setEntityNumber("wf_deadletterjob");
            msg.setContentUrl(getContentUrl());// 设置查看的跳转地址
            // The business data id is the rootjobid field of the job's dynamic object, not the job
            // id used in the link.
            msg.setBizDataId(job.getDynamicObject().getLong("rootjobid"));
            msg.setType("alarm");
            msg.setTplScene(MessageTypeEnum.ADMINALARM.getNumber());
            WFMessageServiceHelper.sendMessageToAdmins(ctx, msg);

            logger.debug(String.format("%s%s%s", "向流程管理员【", userIds.toString(), "】发送消息成功"));
        } catch (Exception e) {
            // Any failure, including one in message building or sending, is logged with the job id
            // and swallowed.
            logger.warn(
                    String.format("job[%s]向流程管理员发送消息失败,异常信息[%s]", job.getId(), e.getMessage()), e);
        }

        return null;
    }

    /**
     * Picks the most specific template available. A generic suspended or error text is the
     * default. It is overridden by a text naming the subject, bill name and activity when an
     * execution with a subject is found, or else by one naming the process key and version when
     * the definition exists. Example: not suspended, no subject, definition key k, version 2 and
     * error "x" give the key-version error text filled with k, 2 and x.
     */
    private ILocaleString getMessage(CommandContext commandContext) {
        ILocaleString message = new LocaleString();
        String errMsg = (engineException == null) ? "" : engineException.getMessage();
        if (suspend) {
            message = WfUtils.getPromptWordLocaleString("流程已挂起，请及时处理。",
                    "SendMessageToAdminsCmd_7", "bos-wf-engine");
        } else {
            ILocaleString multiLangValue = WfUtils.getPromptWordLocaleString("流程在执行过程中出错“%s”，请及时处理。",
                    "SendMessageToAdminsCmd_9", "bos-wf-engine");
            message = WfMultiLangUtils.getMultiLangValue(multiLangValue, new LocaleString(errMsg));
        }
        // 审批流停在子流程节点且没有主题时，找父流程
        ExecutionEntity executionEntity = commandContext.getExecutionEntityManager().findById(job.getExecutionId());
        if (executionEntity != null){
            // For an audit flow stopped on a call activity with no subject, the parent execution
            // is used instead, so its subject can fill the message.
            if(ProcessType.AuditFlow.name().equals(executionEntity.getProcessType())) {
                if (executionEntity.getCurrentFlowElement() != null
                        && "CallActivity".equals(executionEntity.getCurrentFlowElement().getType())
                        && WfUtils.isEmpty(executionEntity.getSubject())
                        && WfUtils.isNotEmpty(executionEntity.getParentId())) {
                    executionEntity = commandContext.getExecutionEntityManager().findById(executionEntity.getParentId());
                }
            }
        }
        // A null execution and one with an empty subject both fall through to the definition
        // lookup.
        if (executionEntity != null && WfUtils.isNotEmpty(executionEntity.getSubject())) {
            ILocaleString subject = executionEntity.getSubject();
            ILocaleString billName = executionEntity.getEntraBillName();
            ILocaleString activityName = executionEntity.getActivityName();
            if (suspend) {
                ILocaleString multiLangValue = WfUtils.getPromptWordLocaleString("主题为“%1$s”的“%2$s”已在“%3$s”挂起，请及时处理。",
                        "SendMessageToAdminsCmd_11", "bos-wf-engine");
                message = WfMultiLangUtils.getMultiLangValue(multiLangValue, subject, billName, activityName);
            } else {
                ILocaleString multiLangValue = WfUtils.getPromptWordLocaleString("主题为“%1$s”的“%2$s”，在执行“%3$s”过程中出错“%4$s”，请及时处理。",
                        "SendMessageToAdminsCmd_13", "bos-wf-engine");
                message = WfMultiLangUtils.getMultiLangValue(multiLangValue, subject, billName, activityName, new LocaleString(errMsg));
            }
        } else {
            ProcessDefinitionEntity processDefinitionEntity =
                    commandContext.getProcessDefinitionEntityManager().findById(job.getProcessDefinitionId());

            // With no definition either, the generic text chosen at the start of the method is
            // returned.
            if (processDefinitionEntity != null) {
                String key = processDefinitionEntity.getKey();
                String version = processDefinitionEntity.getVersion();

                if (suspend) {
                    ILocaleString multiLangValue = WfUtils.getPromptWordLocaleString("流程“%1$s：%2$s”已挂起，请尽快处理。",
                            "SendMessageToAdminsCmd_15", "bos-wf-engine");
                    message = WfMultiLangUtils.getMultiLangValue(multiLangValue, new LocaleString(key), new LocaleString(version));
                } else {
                    ILocaleString multiLangValue = WfUtils.getPromptWordLocaleString("流程“%1$s：%2$s”执行过程中出错“%3$s”，请及时处理。",
                            "SendMessageToAdminsCmd_17", "bos-wf-engine");
                    message = WfMultiLangUtils.getMultiLangValue(multiLangValue, new LocaleString(key), new LocaleString(version), new LocaleString(errMsg));
                }
            }
        }
        return message;
    }

    // 设置查看的跳转地址
    private String getContentUrl() {
        // The link opens the dead-letter job form in view mode, with the job id encoded as pkId.
        String clientUrl = UrlService.getDomainContextUrl();
        StringBuilder urlWithEncodedParams = new StringBuilder(clientUrl);
        // The trimmed value is only checked; the untrimmed base is what gets extended, so a slash
        // is added only when one is missing.
        if (!clientUrl.trim().endsWith("/"))
            urlWithEncodedParams.append("/");
        urlWithEncodedParams.append("index.html?")
                .append("&formId=wf_deadletterjob#/dform?formId=wf_deadletterjob")
                .append("&pkId=").append(YunzhijiaCommonUtil.encode(String.valueOf(job.getId())))
                .append("&operationStatus=view");
        return urlWithEncodedParams.toString();
    }

}
