/*
 * Builds the links, message contexts and to-do models that the workflow engine attaches to
 * notifications, and works out which domain, notify types and retry settings those messages use.
 * Every link is built on the current domain context URL as a query string with the form ids,
 * business key, source and account id. An activity id or a task id and type follows, plus extras
 * such as processInstanceId, type=dynApply or bizTask=true. Task- and process-based entry points
 * first pick an activity id (withdrawn activity, passed id, or history lookup) and captions, then
 * call those builders. Several methods read the command context from Context and must run inside
 * an engine command; buildWebPageUrlForMyApplyed(Long) and getMessageService fall back when there
 * is none. Domain rewriting reads the msg.domain entry in wf_confcenter or a channel's msgDomain
 * setting, which is either one domain or a JSON map from original to replacement domain.
 */
package kd.bos.workflow.engine.msg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.RevProxyUtil;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ITaskMsg;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public final class MessageServiceUtil {
    /**
     * Shared by every method here; URL builders log each finished link at debug level under the
     * BUILDWEBPAGEURLPART prefix.
     */
    private static Log logger = LogFactory.getLog(MessageServiceUtil.class);

    /**
     * The class holds only static members, so the private constructor stops instances from being
     * made.
     */
    private MessageServiceUtil() {
    }

    public final static String FLOWASSISTS = "flowassist";

    public final static String PCAPTION = "pCaption";
    public final static String MCAPTION = "mCaption";

    public final static String EMAILTITLE = "emailTitle";
    public final static String EMAILCONTENT = "emailContent";


    /**
     * Prefix for the debug line written after each link is built, so every built URL can be found
     * in the log by one search.
     */
    private static final String BUILDWEBPAGEURLPART = "buildWebPageUrl:";


    private static final String MESSAGESERVICEUTIL1 = "MessageServiceUtil_1";

    /**
     * Key read from a message channel's JSON config by getReplacedUrl to find that channel's
     * domain mapping.
     */
    private static final String MSGDOMAIN = "msgDomain";

    /**
     * Full URL builder used by the activity- and task-based overloads. The isUserTask argument is
     * unboxed, so it must not be null. pCaption and mCaption are accepted but do not feed into the
     * URL built here.
     */
    public static String buildWebPageUrl(String formId, String mobileFormId, Long activityId, String businessKey, Boolean isUserTask,
                                         Long taskId, String taskType, String pCaption, String mCaption) {
        // For non-user tasks an empty page id, or the plain approval page, is swapped for the
        // default approval pages before encoding. User tasks keep exactly the ids they were given.
        if (!isUserTask) {
            formId = getRealProcessingPage(formId);
            mobileFormId = getRealProcessingMobilePage(mobileFormId);
        }
        // Runs after the mapping above, so a conversion-operation form is sent to the default PC
        // approval page even for user tasks.
        if ("botp_convertop".equals(formId)) {
            formId = "wf_approvalpage_bac";
        }
        String clientUrl = UrlService.getDomainContextUrl();
        StringBuilder urlWithEncodedParams = new StringBuilder(clientUrl);
        // Adds a separator only when the context URL lacks a trailing slash, so the path that
        // follows never gets a doubled or missing slash.
        if (!clientUrl.trim().endsWith("/"))
            urlWithEncodedParams.append('/');
        urlWithEncodedParams
                .append("integration/yzjShareOpen.do?")
                .append("formId=")
                .append(YunzhijiaCommonUtil.encode(formId))
                .append("&mb_formId=")
                .append(YunzhijiaCommonUtil.encode(mobileFormId))
                .append("&pkId=")
                .append(YunzhijiaCommonUtil.encode(businessKey))
                .append("&src=")
                .append(YunzhijiaCommonUtil.encode("wf"))
                .append("&accountId=")
                .append(RequestContext.get().getAccountId());
        // An activity id, when set, takes the place of the taskId and type parameters. A null or
        // empty activity id falls back to whichever of taskId and taskType is non-null; both may
        // be absent.
        if (activityId != null && WfUtils.isNotEmpty(activityId)) {
            urlWithEncodedParams
                    .append("&activityId=")
                    .append(YunzhijiaCommonUtil.encode(activityId.toString()));
        } else {
            if (taskId != null)
                urlWithEncodedParams.append("&taskId=").append(YunzhijiaCommonUtil.encode(taskId.toString()));
            if (taskType != null)
                urlWithEncodedParams.append("&type=").append(YunzhijiaCommonUtil.encode(taskType));
        }
        // tId is added whenever the task id is non-empty, even when activityId was chosen above.
        // Because of this, a task id can appear twice, as taskId and as tId.
        if (WfUtils.isNotEmpty(taskId)) {
            urlWithEncodedParams.append("&tId=")
                    .append(taskId);
        }
        String url = urlWithEncodedParams.toString();
        logger.debug(BUILDWEBPAGEURLPART + url);
        return url;
    }

    /**
     * Process-level link: the shared base query followed by processInstanceId, with no activity or
     * task parameters. A null processInstanceId is appended as the text "null".
     */
    public static String buildWebPageUrl(String formId, String mobileFormId, String businessKey, Boolean isUserTask, String pCaption, String mCaption, Long processInstanceId) {
        StringBuilder urlWithEncodedParams = getBaseWebPageUrl(formId, mobileFormId, businessKey, isUserTask, pCaption, mCaption);
        urlWithEncodedParams
                .append("&processInstanceId=")
                .append(processInstanceId);
        String url = urlWithEncodedParams.toString();
        logger.debug(BUILDWEBPAGEURLPART + url);
        return url;
    }

    /**
     * Builds the part that every link shares and returns the open builder so callers can append
     * their own parameters. The page mapping for non-user tasks is the same as in the full
     * builder, but the conversion-operation remap is not applied here.
     */
    private static StringBuilder getBaseWebPageUrl(String formId, String mobileFormId, String businessKey, Boolean isUserTask, String pCaption, String mCaption) {
        if (!isUserTask) {
            formId = getRealProcessingPage(formId);
            mobileFormId = getRealProcessingMobilePage(mobileFormId);
        }
        String clientUrl = UrlService.getDomainContextUrl();
        StringBuilder urlWithEncodedParams = new StringBuilder(clientUrl);
        if (!clientUrl.trim().endsWith("/"))
            urlWithEncodedParams.append('/');
        urlWithEncodedParams
                .append("integration/yzjShareOpen.do?")
                .append("formId=")
                .append(YunzhijiaCommonUtil.encode(formId))
                .append("&mb_formId=")
                .append(YunzhijiaCommonUtil.encode(mobileFormId))
                .append("&pkId=")
                .append(YunzhijiaCommonUtil.encode(businessKey))
                .append("&src=")
                .append(YunzhijiaCommonUtil.encode("wf"))
                .append("&accountId=")
                .append(RequestContext.get().getAccountId());
        return urlWithEncodedParams;
    }

    /**
     * 构建url
     */
    public static String buildWebPageUrl(String formId, String mobileFormId, Long activityId, String businessKey, Boolean isUserTask,
                                         String pCaption, String mCaption) {
        // Passes null for taskId and taskType, so the link carries only activityId when one is
        // set, and no tId.
        return buildWebPageUrl(formId, mobileFormId, activityId, businessKey, isUserTask, null, null, pCaption, mCaption);
    }

    /**
     * 构建url
     */
    public static String buildWebPageUrlForTaskEntity(TaskEntity task) {
        // Picks the activity id in this order: first a withdrawn historic activity held by the
        // command context for this task, then the historic activity found for the task in reverse
        // order. Needs an active command context.
        HistoricActivityInstanceEntity activityEntity = Context.getCommandContext().getWithdrawHistActInst(String.valueOf(task.getId()));
        Long activityId = 0L;
        if (activityEntity == null) {
            activityId = Context.getCommandContext().getHistoricActivityInstanceEntityManager().findActivityIdByTaskReverse(task.getId());
        } else
            activityId = activityEntity.getId();

        String webPageUrl = getWebPageUrl(task, activityId);

        // Biz tasks must not carry tId, so the URL is split on '&', every part that starts with
        // "tId=" is dropped, and the rest are joined again. For example "…?formId=f&pkId=9&tId=5"
        // becomes "…?formId=f&pkId=9&bizTask=true". Each kept part gets a trailing '&', and that
        // is what joins bizTask=true onto the end.
        if (task.isBizTask()) {
            StringBuilder url = new StringBuilder();
            String[] urls = webPageUrl.split("&");
            List<String> urlParts = Arrays.stream(urls).filter((u) -> !u.startsWith("tId=")).collect(Collectors.toList());
            urlParts.stream().forEach((up) -> {
                url.append(up).append("&");
            });
            url.append("bizTask=true");
            webPageUrl = url.toString();
        }

        return webPageUrl;
    }

    /**
     * 构建url
     */
    public static String buildWebPageUrlForMyInitiation(Long processInstanceId) {
        // Returns null when the history manager finds no task for the process instance. The mobile
        // form is fixed to the default mobile approval page instead of being taken from the task.
        String url = null;
        TaskInfo task = Context.getCommandContext().getHistoricTaskInstanceEntityManager()
                .findEntityForMyInitiation(processInstanceId);
        if (null != task) {
            String pCatpion = getPCCaption(task);
            String mCatpion = getMBCaption(task);

            // Whether the task counts as a user task is worked out from its category. For non-user
            // tasks the base builder remaps an empty PC page to the default one.
            url = buildWebPageUrl(task.getProcessingPage(), "wf_approvalpagemobile_bac", task.getBusinessKey(),
                    BpmnModelUtil.instanceofUserTaskOnly(task.getCategory()), pCatpion, mCatpion, processInstanceId);
        }
        logger.debug(BUILDWEBPAGEURLPART + url);
        return url;
    }

    /**
     * 构建url
     */
    public static String buildWebPageUrlForMyApplyed(Long processInstanceId) {
        // Outside an engine command there is no command context, so the historic process instance
        // is read through the WorkflowService from ServiceFactory. Inside a command, the context's
        // entity manager reads it directly.
        CommandContext commandContext = Context.getCommandContext();
        HistoricProcessInstanceEntity entity = null;
        if (WfUtils.isNullObject(commandContext)) {
            WorkflowService service = (WorkflowService) ServiceFactory.getService("WorkflowService");
            entity = service.getHistoryService().getHistoricProcessInstance(processInstanceId);
        } else
            entity = commandContext.getHistoricProcessInstanceEntityManager().findById(processInstanceId);
        return buildWebPageUrlForMyApplyed(entity);
    }

    public static String buildWebPageUrlForMyApplyed(HistoricProcessInstanceEntity entity) {
        // A throwaway TaskEntityImpl carries only the bill name and starter name, so that the
        // caption helpers, which take a task, can be reused for a process instance.
        if (null == entity) return null;
        TaskEntity taskEntity = new TaskEntityImpl();
        taskEntity.setEntityName(entity.getEntraBillName());
        taskEntity.setStartName(entity.getStartName());

        // A null task makes getViewFormId skip the biz-task and "_view" lookups, so these come
        // from the configured approval view pages or the user-task view defaults.
        String formIdForPc = getViewFormId(null, true);
        String formIdForMob = getViewFormId(null, false);
        String businessKey = entity.getBusinessKey();
        String pCatpion = getPCCaption(taskEntity);
        String mCatpion = getMBCaption(taskEntity);

        // Passes isUserTask as false, so an empty or plain approval view id is remapped to the
        // default approval page. The type=dynApply marker is appended after processInstanceId.
        String url = buildWebPageUrl(formIdForPc, formIdForMob, businessKey, false, pCatpion, mCatpion, entity.getId())
                + "&type=dynApply";
        logger.debug(BUILDWEBPAGEURLPART + url);
        return url;
    }

    /**
     * 构建url
     */
    public static String buildDealToDoUrlForTaskEntity(TaskEntity task, Long actId) {
        // Picks the activity id in this order: withdrawn activity first, then the caller's actId
        // when it is non-empty, then a wf_hiactinst row whose taskId matches. If none of these is
        // found, it stays 0L.
        HistoricActivityInstanceEntity activityEntity = Context.getCommandContext().getWithdrawHistActInst(String.valueOf(task.getId()));
        Long activityId = 0L;
        if (activityEntity != null) {
            activityId = activityEntity.getId();
        } else if (WfUtils.isNotEmpty(actId)) {
            activityId = actId;
        } else {
            QFilter[] filters = new QFilter[]{new QFilter("taskId", "=", (Object) task.getId())};
            DynamicObject entity = QueryServiceHelper.queryOne("wf_hiactinst", "id", filters);
            if (entity != null)
                activityId = entity.getLong("id");
        }
        return getWebPageUrl(task, activityId);
    }

    /**
     * Shared tail of the task-entity link builders. It computes both captions and calls the full
     * builder with the task id but no task type. Because of this, tId is always added when the
     * task id is non-empty.
     */
    private static String getWebPageUrl(TaskEntity task, Long activityId) {
        String pCatpion = getPCCaption(task);
        String mCatpion = getMBCaption(task);

        String url = buildWebPageUrl(task.getProcessingPage(), task.getProcessingMobilePage(), activityId,
                task.getBusinessKey(), BpmnModelUtil.instanceofUserTaskOnly(task.getCategory()), task.getId(), null, pCatpion, mCatpion);
        logger.debug(BUILDWEBPAGEURLPART + url);
        return url;
    }

    /**
     * 获取单据的移动端名称
     */
    public static String getMBCaption(TaskInfo task) {
        // Uses the entity name in the current locale, or "" when the task has no entity name.
        return task.getEntityName() == null ? "" : task.getEntityName().getLocaleValue();
    }

    /**
     * 获取单据的移动端名称
     */
    public static ILocaleString getMBCaptionLocale(TaskInfo task) {
        // Locale-aware version of the mobile caption: when the entity name is missing it returns a
        // multi-language value built from "", not null.
        return task.getEntityName() == null ? WfUtils.getMultiLangValue("") : task.getEntityName();
    }

    /**
     * 获取单据的移动端名称
     */
    public static String getMBCaption(String entityName) {
        // Returns the name unchanged; the mobile caption is only the entity name.
        return entityName;
    }

    /**
     * 获取单据的pc端名称，xxx的xxx单
     */
    public static String getPCCaption(TaskInfo task) {
        // Joins the starter name, formatted through the localized pattern under key
        // MessageServiceUtil_4, with the entity name. An empty starter name leaves only the entity
        // name. getStartName() must not be null, because its locale value is read directly.
        ILocaleString entityNameLocal = task.getEntityName();
        String entityName = WfUtils.isNotEmptyString(entityNameLocal) ? entityNameLocal.getLocaleValue() : "";
        String bizApplier = task.getStartName().getLocaleValue();
        return (WfUtils.isNotEmptyString(bizApplier) ? String.format(ResManager.loadKDString("%s的", "MessageServiceUtil_4", "bos-wf-engine", new Object[0]), bizApplier) : "") + entityName;
    }

    /**
     * 获取单据的pc端名称，xxx的xxx单
     */
    public static ILocaleString getPCCaptionLocale(TaskInfo task) {
        // Combining starter and entity name is handed to WfMultiLangUtils so that every language
        // is filled in, not only the current one.
        ILocaleString entityNameLocal = task.getEntityName();
        ILocaleString entityName = WfUtils.isNotEmptyString(entityNameLocal) ? entityNameLocal : WfUtils.getMultiLangValue("");
        ILocaleString bizApplier = task.getStartName();
        return WfMultiLangUtils.getMultiLangValueCaption(bizApplier, entityName);
    }

    /**
     * 获取单据的pc端名称，xxx的xxx单
     */
    public static String getPCCaption(String startName, String entityName) {
        // Unlike the TaskInfo version, this does not check for an empty starter name, so the
        // formatted prefix is always present.
        return String.format(ResManager.loadKDString("%s的", "MessageServiceUtil_4", "bos-wf-engine", new Object[0]), startName)
                + entityName;
    }

    /**
     * 构建url
     */
    public static String buildWebPageForTaskUrl(String formId,
                                                String mobileFormId,
                                                Long taskId, String taskType,
                                                String businessKey, Boolean isUserTask,
                                                String pCaption, String mCaption) {
        // With a null activity id, the full builder always takes the taskId/type branch, and it
        // also adds tId when the task id is non-empty.
        Long activityId = null;
        return buildWebPageUrl(formId, mobileFormId, activityId, businessKey, isUserTask, taskId, taskType, pCaption, mCaption);
    }

    /**
     * 构建url
     */
    public static String buildWebPageForTaskEntity(TaskEntity task, String taskType) {
        // Uses the task's own PC and mobile processing pages; the task type is passed through as
        // the URL's type parameter.
        return buildWebPage(task, task.getProcessingPage(), task.getProcessingMobilePage(), taskType);
    }

    /**
     * 构建抄送url
     */
    public static String buildWebPageForTaskEntityAndCirculation(TaskEntity task, String taskType) {
        // Hands off to the single-argument version; taskType plays no part in the link built.
        return buildWebPageForTaskEntityAndCirculation(task);
    }

    /**
     * 构建url
     */
    public static String buildWebPageForTaskInfoAndCirculation(TaskInfo task) {
        // A null task gives "", not null, so callers may concatenate the result without a check.
        if (null == task) {
            return "";
        }

        // Circulation links open the view pages from getViewFormId, not the processing pages.
        String formIdForPc = getViewFormId(task, true);
        String formIdForMob = getViewFormId(task, false);
        // Here the captions are the JSON of the multi-language values, unlike the plain
        // current-locale strings used by the other task builders.
        String pCaption = SerializationUtils.toJsonString(getPCCaptionLocale(task));
        String mCaption = SerializationUtils.toJsonString(getMBCaptionLocale(task));
        Long activityId = null;
        HistoricActivityInstanceEntity activityEntity = Context.getCommandContext()
                .getHistoricActivityInstanceEntityManager()
                .findActivityByTaskId(task.getId());
        if (null != activityEntity)
            activityId = activityEntity.getId();
        // With no historic activity, the link uses the task id with type "circulation". With an
        // activity, it uses the activity-only overload, which passes a null task id, so neither
        // taskId nor tId is written.
        if (WfUtils.isEmpty(activityId)) {
            return buildWebPageForTaskUrl(formIdForPc, formIdForMob, task.getId(), "circulation", task.getBusinessKey(),
                    BpmnModelUtil.instanceofUserTaskOnly(task.getCategory()), pCaption, mCaption);
        } else {
            boolean isUserTask = BpmnModelUtil.instanceofUserTaskOnly(task.getCategory());
            String businessKey = task.getBusinessKey();
            return buildWebPageUrl(formIdForPc, formIdForMob, activityId, businessKey, isUserTask, pCaption, mCaption);
        }
    }

    /**
     * 构建抄送url
     */
    public static String buildWebPageForTaskEntityAndCirculation(TaskEntity task) {
        return buildWebPageForTaskInfoAndCirculation(task);
    }

    /**
     * 真实构建url
     */
    private static String buildWebPage(TaskEntity task, String processingPage, String processingMobilePage, String taskType) {

        // Captions are worked out here so that the public callers only have to pick the pages and
        // the task type.
        String pCatpion = getPCCaption(task);
        String mCatpion = getMBCaption(task);

        return buildWebPageForTaskUrl(processingPage, processingMobilePage, task.getId(), taskType,
                task.getBusinessKey(), BpmnModelUtil.instanceofUserTaskOnly(task.getCategory()), pCatpion, mCatpion);
    }

    /**
     * A null execution gives an empty context, not null. Element id is set only when a current
     * flow element exists. Bill number is copied only for ExecutionEntity, since AgentExecution
     * alone does not offer it.
     */
    public static MessageContext buildMessageContext(AgentExecution execution) {
        MessageContext ctx = new MessageContext();
        if (null != execution) {
            ctx.setBusinessKey(execution.getBusinessKey());
            if (execution.getCurrentFlowElement() != null) {
                ctx.setElementId(execution.getCurrentFlowElement().getId());
            }
            ctx.setEntityNumber(execution.getEntityNumber());
            ctx.setProcessDefinitionId(execution.getProcessDefinitionId());
            ctx.setExecutionId(execution.getId());
            ctx.setProcessInstanceId(execution.getProcessInstanceId());
            ctx.setTaskId(execution.getCurrentTaskId());
            if (execution instanceof ExecutionEntity) {
                ctx.setBillNo(((ExecutionEntity) execution).getBillNo());
            }
        }
        return ctx;
    }

    /**
     * A null task gives an empty context. The entity name must be non-null, because its locale
     * value is read directly. isBizTask goes into the params map, not into a dedicated field.
     */
    public static MessageContext buildMessageContext(TaskInfo task) {
        MessageContext ctx = new MessageContext();
        if (task != null) {
            ctx.setBusinessKey(task.getBusinessKey());
            ctx.setElementId(task.getTaskDefinitionKey());
            ctx.setEntityNumber(task.getEntityNumber());
            ctx.setProcessDefinitionId(task.getProcessDefinitionId());
            ctx.setProcessInstanceId(task.getProcessInstanceId());
            ctx.setExecutionId(task.getExecutionId());
            ctx.setTaskId(task.getId());
            ctx.setCreateDate(task.getCreateDate());
            ctx.setStartUserId(task.getStarterId());
            ctx.setEntityName(task.getEntityName().getLocaleValue());
            ctx.setBillNo(task.getBillNo());
            ctx.getParams().put("isBizTask", task.isBizTask());
        }
        return ctx;
    }

    /**
     * 根据taskEntity构造MessageContext
     *
     * @param taskEntity taskEntity实体
     * @return 消息上下文实体
     */
    public static MessageContext buildMessageContext(TaskEntity taskEntity) {
        // Unlike the TaskInfo and AgentExecution overloads, a null entity gives null here, so
        // callers must check the result.
        if (taskEntity == null) {
            return null;
        }
        MessageContext ctx = new MessageContext();

        ctx.setBusinessKey(taskEntity.getBusinessKey());
        ctx.setElementId(taskEntity.getTaskDefinitionKey());
        ctx.setEntityNumber(taskEntity.getEntityNumber());
        ctx.setProcessDefinitionId(taskEntity.getProcessDefinitionId());
        ctx.setProcessInstanceId(taskEntity.getProcessInstanceId());
        ctx.setExecutionId(taskEntity.getExecutionId());
        ctx.setTaskId(taskEntity.getId());
        ctx.setCreateDate(taskEntity.getCreateDate());
        ctx.setStartUserId(taskEntity.getStarterId());
        ctx.setEntityName(taskEntity.getEntityName().getLocaleValue());
        ctx.setBillNo(taskEntity.getBillNo());
        ctx.getParams().put("isBizTask", taskEntity.isBizTask());

        return ctx;
    }

    /**
     * Looks for the runtime task first and falls back to the historic task with the same field
     * mapping. If neither exists, the result is an empty context with no task id. Needs an active
     * command context.
     */
    public static MessageContext buildMessageContext(Long taskId) {
        MessageContext ctx = new MessageContext();

        TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);

        if (task != null) {
            ctx = buildMessageContext(task);
        } else {
            HistoricTaskInstanceEntity hisTask = Context.getCommandContext().getHistoricTaskInstanceEntityManager().findById(taskId);
            if (hisTask != null) {
                ctx.setTaskId(taskId);
                ctx.setProcessInstanceId(hisTask.getProcessInstanceId());
                ctx.setProcessDefinitionId(hisTask.getProcessDefinitionId());
                ctx.setElementId(hisTask.getTaskDefinitionKey());
                ctx.setBusinessKey(hisTask.getBusinessKey());
                ctx.setEntityNumber(hisTask.getEntityNumber());
                ctx.setExecutionId(hisTask.getExecutionId());
                ctx.setCreateDate(hisTask.getCreateDate());
                ctx.setStartUserId(hisTask.getStarterId());
                ctx.setEntityName(hisTask.getEntityName().getLocaleValue());
                ctx.setBillNo(hisTask.getBillNo());
                ctx.getParams().put("isBizTask", hisTask.isBizTask());
            }
        }
        return ctx;
    }

    /**
     * 创建messageinfo
     */
    public static MessageInfo buildMessageInfo(Long proInstId, String actId) {
        // Only the notify type is filled in, from the default for the "message" node; proInstId
        // and actId do not affect the result.
        MessageInfo info = new MessageInfo();
        info.setNotifyType(getNotifyTypeByNode("message"));
        return info;
    }

    /**
     * 创建告警 message info
     *
     * @param proInstId 流程实例id
     * @return 消息实体
     */
    public static MessageInfo buildAlarmMessageInfo(Long proInstId, String actId) {
        // Same as buildMessageInfo, but the notify type comes from the "alarm" default.
        MessageInfo info = new MessageInfo();
        info.setNotifyType(getNotifyTypeByNode("alarm"));
        return info;
    }

    // 获取指定类型的默认通知类型
    public static String getNotifyTypeByNode(String type) {
        // Delegates to whichever MessageService getMessageService resolves, so the result follows
        // that service's configured defaults.
        MessageService service = getMessageService();
        return service.getDefaultNotifyType(type);
    }

    public static MessageService getMessageService() {
        // Within a command, the service bound to the command context is used. Otherwise the
        // default process engine's configured service is used.
        MessageService service = (Context.getCommandContext() == null ? null : Context.getCommandContext().getMessageService());
        if (service == null) {
            service = ProcessEngines.getDefaultProcessEngine()
                    .getProcessEngineConfiguration()
                    .getMessageService();
        }
        return service;
    }

    public static MessageQuantitySummaryServcie getMessageQuantitySummaryService() {
        // A new summary service from the factory on each call; nothing is cached here.
        return MessageQuantitySummaryServcie.create();
    }

    /**
     * Builds a DEAL-state to-do for one user. taskInfo must be non-null. The link is set only when
     * taskInfo is a TaskEntity, because only that path can resolve the activity and build the URL.
     */
    public static ToDoInfo buildDealToDoModel(CommandContext commandContext, Long userId, Long actId, TaskInfo taskInfo) {
        ToDoInfo model = new ToDoInfo();
        model.setTaskId(taskInfo.getId());
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        model.setUserIds(userIds);

        Object approvalResult = null;
        // The approval result is a transient local variable, so it lives only on the in-memory
        // runtime entity. Non-entity task infos have to fetch that entity through the command
        // context. If it is gone, approvalResult stays null.
        if (taskInfo instanceof TaskEntity) {
            model.setUrl(buildDealToDoUrlForTaskEntity((TaskEntity) taskInfo, actId));
            approvalResult = ((TaskEntity) taskInfo).getTransientVariableLocal("approvalResult");
        } else {
            //taskInfo不是TaskEntity时，从runtime表中取审批意见
            TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskInfo.getId());
            if (taskEntity != null) {
                approvalResult = taskEntity.getTransientVariableLocal("approvalResult");
            }
        }

        // Makes sure a params map exists before writing, so the later getParams().put calls cannot
        // hit null.
        Map<String, Object> params = model.getParams();
        if (params == null) {
            params = new HashMap<>();
            model.setParams(params);
        }
        params.put("approvalResult", approvalResult);
        // Starter, entity name and subject are stored as JSON of their multi-language values. A
        // null subject becomes "" so the key is always present.
        params.put("startname", SerializationUtils.toJsonString(taskInfo.getStartName()));
        params.put("entityname", SerializationUtils.toJsonString(taskInfo.getEntityName()));
        params.put("subject", taskInfo.getSubject() == null ? "" : SerializationUtils.toJsonString(taskInfo.getSubject()));
        model.setState(ToDoInfo.State.DEAL);
        model.setNotifyType(getNotifyTypeByNode("task"));
        model.setCheck(true);
        model.setBillNo(taskInfo.getBillNo());
        model.getParams().put("isBizTask", taskInfo.isBizTask());
        return model;
    }

    /**
     * Starts from the default "task" notify types. When taskEndType is "pc", only channels whose
     * cached category is email or shortMsg are kept. Example: "a,b,c" with a as email and c as
     * shortMsg gives "a,c," with a trailing comma, and "" when none match.
     */
    public static String getChangeNotifyType(String taskEndType) {
        String notifyType = getNotifyTypeByNode("task");
        if (WfUtils.isNotEmpty(notifyType)) {
            if ("pc".equals(taskEndType)) {
                String[] types = notifyType.split(",");
                StringBuilder sb = new StringBuilder();
                for (String type : types) {
                    // Types with no cached channel are dropped, the same as types of any other
                    // category.
                    MsgChannelInfo msgChannel = MsgServiceCache.getMsgChannel(type);
                    if (msgChannel != null &&
                            (StringUtils.equals("email", msgChannel.getCategory()) || StringUtils.equals("shortMsg", msgChannel.getCategory()))) {
                        sb.append(type).append(',');
                    }
                }
                return sb.toString();
            }
            return notifyType;
        }
        return notifyType;
    }

    /**
     * 按消息模板更新待办消息内容
     *
     * @param config 消息配置
     * @param messageInfo 消息实体
     */
    public static void updateToDoMsgContent(MessageServiceConfig config, MessageInfo messageInfo) {
        // A null messageInfo is only logged; the template is not applied and nothing is thrown.
        if (messageInfo != null) {
            MessageTemplateCalculate.updateToDoMsgContent(config, messageInfo, null);
        } else {
            logger.warn("updateMsgContent--function parameter is error and not use template");
        }
    }

    public static void updateToDoMsgContent(MessageServiceConfig config, ITaskMsg taskMsg) {
        // The template is applied only when the config is present and the task message carries a
        // positive task id. Otherwise a warning is logged and nothing changes.
        if (config != null && taskMsg != null && taskMsg.getTaskId() != null && taskMsg.getTaskId() > 0) {
            MessageTemplateCalculate.updateToDoMsgContent(config, null, taskMsg);
        } else {
            logger.warn("updateToDoContent--function parameter is error and not use template");
        }
    }

    /**
     * 更新待办消息内容，并返回模板计算结果供云之家待办使用
     */
    public static Map<String, Object> updateToDoMsgContentForYunzhijia(MessageServiceConfig config, ITaskMsg taskMsg) {
        // Begins with an empty map, so invalid input gives an empty result, not null. The template
        // calculation's returned map is handed back for use by the to-do channel.
        Map<String, Object> resultMap = new HashMap<>();
        if (config != null && taskMsg != null && taskMsg.getTaskId() != null && taskMsg.getTaskId() > 0) {
            resultMap = MessageTemplateCalculate.updateToDoMsgContent(config, null, taskMsg);
        } else {
            logger.warn("updateToDoContent--function parameter is error and not use template");
        }
        return resultMap;
    }

    /**
     * 获取审批环节移动端展示页面Id
     *
     * @param processingMobilePage 业务单据的移动端处理页面
     * @return 处理页面
     */
    public static String getRealProcessingMobilePage(String processingMobilePage) {
        // An empty mobile page falls back to the default mobile approval page. Any other value,
        // including the plain approval page, is kept.
        if (WfUtils.isEmptyString(processingMobilePage)) {
            // 默认返回移动端审批展示页面
            return "wf_approvalpagemobile_bac";
        }
        return processingMobilePage;
    }

    /**
     * 获取审批环节PC端展示页面Id
     *
     * @param processingPage 业务单据的PC端处理页面
     * @return 处理页面
     */
    public static String getRealProcessingPage(String processingPage) {
        // Both an empty id and the plain approval page are redirected to the default PC approval
        // page.
        if (WfUtils.isEmptyString(processingPage) || "wf_approvalpage".equals(processingPage)) {
            // 默认返回PC端审批展示页面
            return "wf_approvalpage_bac";
        }
        return processingPage;
    }

    /**
     * 构建url即使业务页面为审核页面
     *
     * @param taskId       任务Id
     * @param taskType     类型
     * @param businessKey  业务单据标识
     * @return 返回url
     */
    public static String buildWebPageForAuditTaskUrl(Long taskId, String taskType, String businessKey) {
        // Null pages with isUserTask false make the full builder pick both default approval pages.
        // Captions are left null.
        return buildWebPageForTaskUrl(null, null, taskId, taskType, businessKey, false, null, null);
    }

    /**
     * Parses a serialized message. Every value that arrives as a map is turned into a
     * LocaleString. Plain tag, title, content and sender name are kept only as fallbacks. msgStr
     * must parse to a JSON object, since the map is used without a null check.
     */
    public static MessageInfo getMessageInfoFromString(String msgStr) {
        final String TAG = "tag";
        final String TITLE = "title";
        final String CONTENT = "content";
        final String SENDERNAME = "senderName";
        final String MESSAGETAG = "messageTag";
        final String MESSAGECONTENT = "messageContent";
        final String MESSAGETITLE = "messageTitle";
        final String MESSAGESENDERNAME = "messageSenderName";
        final String SMSTPLNUMBER = "smsTplNumber";
        final String SMSTPLVARIABLE = "smsTplVariable";
        Map<String, Object> msg = (Map<String, Object>) SerializationUtils.fromJsonString(msgStr, Map.class);

        String tag = (String) msg.get(TAG);
        String title = (String) msg.get(TITLE);
        String content = (String) msg.get(CONTENT);
        String senderName = (String) msg.get(SENDERNAME);

        // These keys are removed before the fastjson round-trip below, so they are applied only
        // through the explicit setters after it.
        msg.remove(TAG);
        msg.remove(TITLE);
        msg.remove(CONTENT);
        msg.remove(SENDERNAME);
        Object messageContent = msg.get(MESSAGECONTENT);
        ILocaleString multiContent = null;
        // A multi-language field is taken out of the map only when it is a Map. A value of any
        // other type stays in the map and goes through the generic JSON binding.
        if (messageContent instanceof Map) {
            msg.remove(MESSAGECONTENT);
            multiContent = LocaleString.fromMap((Map) messageContent);
        }
        Object desensMessageContent = msg.get("desensMessageContent");
        ILocaleString multiDesensContent = null;
        if (desensMessageContent instanceof Map) {
            msg.remove("desensMessageContent");
            multiDesensContent = LocaleString.fromMap((Map) desensMessageContent);
        }
        Object messageTitle = msg.get(MESSAGETITLE);
        ILocaleString multiTitle = null;
        if (messageTitle instanceof Map) {
            msg.remove(MESSAGETITLE);
            multiTitle = LocaleString.fromMap((Map) messageTitle);
        }
        Object messageTag = msg.get(MESSAGETAG);
        ILocaleString multiTag = null;
        if (messageTag instanceof Map) {
            msg.remove(MESSAGETAG);
            multiTag = LocaleString.fromMap((Map) messageTag);
        }

        Object messageSenderName = msg.get(MESSAGESENDERNAME);
        ILocaleString multiSenderName = null;
        if (messageSenderName instanceof Map) {
            msg.remove(MESSAGESENDERNAME);
            multiSenderName = LocaleString.fromMap((Map) messageSenderName);
        }

        Object smsTplNumber = msg.get(SMSTPLNUMBER);
        ILocaleString multiSmsTplNumber = null;
        if (smsTplNumber instanceof Map) {
            msg.remove(SMSTPLNUMBER);
            multiSmsTplNumber = LocaleString.fromMap((Map) smsTplNumber);
        }

        Object smsTplVariable = msg.get(SMSTPLVARIABLE);
        ILocaleString multiSmsTplVariable = null;
        if (smsTplVariable instanceof Map) {
            msg.remove(SMSTPLVARIABLE);
            multiSmsTplVariable = LocaleString.fromMap((Map) smsTplVariable);
        }

        // The map is serialized and parsed again with fastjson, so whatever keys are left bind
        // onto MessageInfo properties by name.
        MessageInfo info = JSON.parseObject(JSON.toJSONString(msg), MessageInfo.class);

        // For title, content, tag and sender name, the multi-language value wins over the plain
        // one. Desensitized content and the SMS template fields have no plain fallback and are set
        // only when a map was present.
        if (multiTitle != null) {
            info.setMessageTitle(multiTitle);
        } else {
            info.setTitle(title);
        }
        if (multiContent != null) {
            info.setMessageContent(multiContent);
        } else {
            info.setContent(content);
        }
        if (multiDesensContent != null) {
            info.setDesensMessageContent(multiDesensContent);
        }
        if (multiTag != null) {
            info.setMessageTag(multiTag);
        } else {
            info.setTag(tag);
        }
        if (multiSenderName != null) {
            info.setMessageSenderName(multiSenderName);
        } else {
            info.setSenderName(senderName);
        }
        if (multiSmsTplNumber != null) {
            info.setSmsTplNumber(multiSmsTplNumber);
        }
        if (multiSmsTplVariable != null) {
            info.setSmsTplVariable(multiSmsTplVariable);
        }
        return info;
    }

    /**
     * Cuts content to at most 2000 characters with no marker; 2500 characters become the first
     * 2000. content must not be null.
     */
    public static String getContent(String content) {
        int MAX_CONTENT = 2000;
        if (content.length() > MAX_CONTENT) {
            return content.substring(0, MAX_CONTENT);
        }
        return content;
    }

    /**
     * Titles over 200 characters are cut to 197 and "..." is added, so the result is exactly 200.
     * For example, 250 becomes 197 plus 3. title must not be null.
     */
    public static String getTitle(String title) {
        int MAX_TITLE = 200;
        if (title.length() > MAX_TITLE) {
            return title.substring(0, MAX_TITLE - 3).concat("...");
        }
        return title;
    }

    public static boolean canUseYunzhijia(String notifyType) {
        // notifyType must be non-null. Empty entries from doubled or trailing commas are skipped.
        String[] types = notifyType.split(",");
        for (String type : types) {
            if (WfUtils.isNotEmpty(type)) {
                // The first type matches on its name alone, case-insensitively. The eco variant
                // also has to be enabled in WfConfigurationUtil.
                if ("yunzhijia".equalsIgnoreCase(type) ||
                        ("yunzhijiaeco".equalsIgnoreCase(type) && WfConfigurationUtil.isEnabled(type))) {
                    return true;
                }
            }
        }
        logger.debug("no yunzhijia:" + notifyType);
        return false;
    }

    public static int getJobEntityRestries(AbstractJobEntity job, String channelNumber, int retries) {
        if (job != null && StringUtils.isBlank(channelNumber)) {
            String jobHandlerConfiguration = job.getJobHandlerConfiguration();
            Map<String, Object> payload = SerializationUtils.fromJsonString(jobHandlerConfiguration, Map.class);
            String model = (String) payload.get("model");
            if (!StringUtils.isNotBlank(model)) {
                return retries;
            } else {
                ToDoInfo todoInfo = SerializationUtils.fromJsonString(model, ToDoInfo.class);
                if (StringUtils.isNotBlank(todoInfo.getTodoType()) && "todo".equals(todoInfo.getTodoType())) {
                    channelNumber = (String) payload.get("service");
                } else {
                    return retries;
                }
            }
        }
        // The channel's "retries" setting, when present and non-blank, replaces the default. It is
        // cast to Integer, so it must have been stored as an integer.
        Map<String, Object> config = MessageChannelUtils.getChannelRetryConfig(channelNumber);
        if (config != null && !config.isEmpty()) {
            Object retry = config.get("retries");
            if (StringUtils.isNotBlank(retry)) {
                retries = (Integer) retry;
            }
        }
        return retries;
    }

    public static int getJobWaitTime(AbstractJobEntity job, int waitTime) {
        String jobHandlerConfiguration = job.getJobHandlerConfiguration();
        Map<String, Object> payload = SerializationUtils.fromJsonString(jobHandlerConfiguration, Map.class);
        String model = (String) payload.get("model");
        if (StringUtils.isNotBlank(model)) {
            ToDoInfo todoInfo = SerializationUtils.fromJsonString(model, ToDoInfo.class);
            if (StringUtils.isNotBlank(todoInfo.getTodoType()) && "todo".equals(todoInfo.getTodoType())) {
                String channelNumber = (String) payload.get("service");
                Map<String, Object> config = MessageChannelUtils.getChannelRetryConfig(channelNumber);
                if (config != null && !config.isEmpty()) {
                    Object timeStep = config.get("timestep");
                    if (StringUtils.isNotBlank(timeStep)) {
                        waitTime = (Integer) timeStep;
                    }
                }
            }
        }
        return waitTime;
    }

    /**
     * 包装域名
     * @param url 原始url
     * @return 包装后的url
     */
    @Deprecated
    public static String wrapSystemDomain(String url) {
        // Same as passing no notify type, so only the system-wide message domain is applied.
        return wrapSystemDomain(url, null);
    }

    /**
     * URLs that do not contain the current domain are returned unchanged. If the configured
     * message domain differs from the current one, the current domain is replaced by it. If it is
     * the same, the channel-specific mapping for notifyType is applied when one is given.
     */
    public static String wrapSystemDomain(String url, String notifyType) {
        String wrapUrl = "";
        String domain = RevProxyUtil.addSlash(UrlService.getDomainContextUrl());
        if (url.indexOf(domain) >= 0) {
            String d = getMsgDomain(url);
            if (d.equals(domain)) {
                if (WfUtils.isNotEmpty(notifyType)) {
                    wrapUrl = getReplacedUrl(url, notifyType);
                }else{
                    wrapUrl = url;
                }

            } else {
                // String.replace swaps every occurrence of the current domain, not only the
                // leading one.
                wrapUrl = url.replace(domain, d);
            }
        } else {
            wrapUrl = url;
        }
        return wrapUrl;
    }

    public static String getMsgDomain(String url) {
        // Starts from the current domain and returns it when msg.domain is not configured. Both
        // the default and any configured value pass through RevProxyUtil.addSlash, so they compare
        // in the same form in wrapSystemDomain.
        String domain = RevProxyUtil.addSlash(UrlService.getDomainContextUrl());
        Object configDomain = getConfigCenterProperty("message", "msg.domain");
        if (configDomain == null)
            return domain;
        // A JSON value maps URL fragments to domains: the first key found in the url picks its
        // value, and if none matches the current domain is kept. Any other value is used as the
        // single message domain.
        if (WfUtils.isJSONFormat(configDomain)) {
            JSONObject obj = JSONObject.parseObject((String) configDomain);
            if (obj != null && WfUtils.isNotEmpty(url))
                for (Map.Entry<String, Object> entry : obj.entrySet()) {
                    if (url.indexOf(entry.getKey()) >= 0) {
                        domain = RevProxyUtil.addSlash(String.valueOf(entry.getValue()));
                        break;
                    }
                }
        } else {
            domain = RevProxyUtil.addSlash(String.valueOf(configDomain));
        }
        logger.debug("getMsgDomain : " + domain);
        return domain;
    }

    /**
     * 获取工作流消息url解析域名
     */
    @Deprecated
    public static String getSystemDomain() {
        // Unlike getMsgDomain, a configured value is cast to String and returned raw, without JSON
        // handling or slash normalization.
        String domain = UrlService.getDomainContextUrl();
        Object configDomain = getConfigCenterProperty("message", "msg.domain");
        if (configDomain != null)
            domain = (String) configDomain;
        return domain;
    }

    /**
     * 从wf_confcenter获取配置属性值
     *
     * @param type 配置类型
     * @param key 配置键
     * @return Object
     */
    public static Object getConfigCenterProperty(String type, String key) {
        // Loads the wf_confcenter row with matching type and key and returns its value field, or
        // null when there is no row. Any exception is logged at info level and also gives null.
        Object propertyValue = null;
        try {
            QFilter f1 = new QFilter("type", "=", type);
            QFilter f2 = new QFilter("key", "=", key);
            DynamicObject configCenterObj = BusinessDataServiceHelper
                    .loadSingle("wf_confcenter", "value", new QFilter[]{f1, f2});

            if (configCenterObj != null) {
                propertyValue = configCenterObj.get("value");
            }
        } catch (Exception e) {
            logger.info("getConfigCenterProperty:" + e.getMessage());
        }
        return propertyValue;
    }

    /**
     * 返回单据查看页
     *
     * @param task 任务
     * @param isPC 是否为pc端
     * @return String
     */
    public static String getViewFormId(TaskInfo task, boolean isPC) {
        // Biz tasks open their own processing page for the device, with no config lookup and no
        // remapping.
        if (task != null && task.isBizTask())
            return isPC ? task.getProcessingPage() : task.getProcessingMobilePage();
        String viewFormId = null;
        String queryKey = null;
        if (isPC) {
            queryKey = "approvalviewpage_pc";
        } else {
            queryKey = "approvalviewpage_mob";
        }
        // A view page configured for the device type wins over any page derived from the task.
        viewFormId = WfConfigurationUtil.getApprovalViewPageByDeviceType(queryKey);
        if (WfUtils.isNotEmpty(viewFormId)) {
            return viewFormId;
        }
        String formId = null;
        boolean exist = false;
        if (null != task) {
            if (isPC) {
                formId = task.getProcessingPage();
            } else {
                formId = task.getProcessingMobilePage();
            }
            // Next, a form named after the processing page plus "_view" is used if it exists. For
            // example, page "x" looks for "x_view".
            if (WfUtils.isNotEmpty(formId)) {
                viewFormId = formId + "_view";
                exist = BillPagePluginUtil.isExistForFormId(viewFormId);
            }
        }

        if (exist) {
            return viewFormId;
        }
        // Fallbacks: with a null task or a user task, the approval bill views are used. Otherwise
        // the PC side uses the default approval page view. On mobile, the plain mobile approval
        // page maps to its own view, and anything else maps to the default mobile view.
        boolean userTask = (null == task) ? true : BpmnModelUtil.instanceofUserTaskOnly(task.getCategory());
        return isPC ? userTask ? "wf_approvalbill_view" : "wf_approvalpageview_bac"
                : userTask ? "wf_approvalbillmob_view" : ("wf_approvalpage_mob".equals(formId) ? "wf_approvalpageview_mob"
                : "wf_approvalmobileview_bac");
    }

    /**
     * 判断url是否当前域名
     */
    public static final boolean isCurrentDomain(String url) {
        // True when a non-blank url contains the message domain resolved for that same url. A
        // blank url gives false.
        if (StringUtils.isNotBlank(url) && (url.indexOf(getMsgDomain(url)) >= 0))
            return true;
        return false;
    }

    public static boolean isAllowSendTodo(TaskInfo task) {
        // Only the bill tasks of biz-flow processes are kept out of to-dos; every other
        // combination of process type and category may send one.
        return !(ProcessType.BizFlow.name().equals(task.getProcessType())
                && "BillTask".equals(task.getCategory()));
    }

    /**
     * 获取转换后的url
     */
    public static String getReplacedUrl(String url, String notifyType) {
        // 在渠道配置缓存中获取
        MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel(notifyType);
        // 获取不到配置直接返回
        if (msgChannelInfo == null) {
            return url;
        }
        String config = msgChannelInfo.getConfig();
        logger.info("AbstractServiceHandler_wrappMessageUrlDomain config");
        // 配置为空直接返回
        if (WfUtils.isEmpty(config)) {
            return url;
        }
        try {
            // A config that does not parse, or any other failure, is logged with its stack trace
            // and the original URL is returned, so a bad channel config never blocks sending.
            JSONObject jsonConfig = JSONObject.parseObject(config);
            String configDomain = jsonConfig.getString(MSGDOMAIN);
            return replaceUrl(url, configDomain);
        } catch (Exception e) {
            logger.error(
                    String.format("AbstractServiceHandler_wrappMessageUrlDomain has error: %s", WfUtils.getExceptionStacktrace(e)));
            return url;
        }
    }

    /**
     * 转换地址
     */
    private static String replaceUrl(String originalUrl, String configDomain) {
        // An empty URL or an empty domain mapping gives the URL unchanged.
        if (WfUtils.isEmpty(originalUrl) || WfUtils.isEmpty(configDomain))
            return originalUrl;
        String url = originalUrl;
        String replacedDomain = "";
        // In a JSON mapping, only the first original domain found in the URL is replaced, and
        // every occurrence of it is replaced. Keys are checked in the map's iteration order.
        if (WfUtils.isJSONFormat(configDomain)) {
            logger.info("AbstractServiceHandler_replaceUrl is multiple domain");
            JSONObject obj = JSONObject.parseObject(configDomain);
            if (obj != null && !WfUtils.isEmptyForMap(obj))
                for (Map.Entry<String, Object> entry : obj.entrySet()) {
                    String originalDomain = entry.getKey();
                    if (originalUrl.contains(originalDomain)) {
                        replacedDomain = String.valueOf(entry.getValue());
                        url = originalUrl.replace(originalDomain, replacedDomain);
                        logger.info(String.format("AbstractServiceHandler_getReplacedUrl originalDomain[%s], replacedDomain[%s]",
                                entry.getKey(), replacedDomain));
                        return url;
                    }
                }
        } else {
            logger.info(String.format("AbstractServiceHandler_replaceUrl danyuming configDomain[%s]", configDomain));
            // With a single domain value, only the current domain context URL is replaced, and the
            // value is slash-normalized first. A URL without the current domain is returned as it
            // was.
            String domain = RevProxyUtil.addSlash(UrlService.getDomainContextUrl());
            if (originalUrl.contains(domain)) {
                replacedDomain = RevProxyUtil.addSlash(configDomain);
                url = originalUrl.replace(domain, replacedDomain);
                logger.info(String.format("AbstractServiceHandler_getReplacedUrl originalDomain[%s], replacedDomain[%s]",
                        domain, replacedDomain));
                return url;
            }
        }
        return url;
    }
}
