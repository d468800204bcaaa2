/*
 * Supplies ready-made ErrorCode values for the workflow engine. Each public factory pairs a short
 * code name with a message template and passes both to a private helper, which prefixes the code
 * with a namespace such as bos.wf., bos.wf.task. or bos.wf.msg. Most templates come from
 * ResManager as multi-language text. The ILocaleString helpers flatten that text to a single
 * string through getAdminLangError, which uses the admin-configured language while a traced job is
 * running and toString() otherwise. Format specifiers such as %s or %1$s are mostly left unfilled,
 * though a few factories fill them at once with String.format. Nothing is cached, so every call
 * builds a new ErrorCode.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.lang.Lang;
import kd.bos.workflow.engine.WFLicenseUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;
import kd.bos.workflow.service.WfTraceType;
import kd.sdk.annotation.SdkPublic;

/**
 * A static-only catalogue of error codes. The full code string is the helper's prefix plus the
 * literal passed in, so renaming a literal here changes the code that anything matching on it will
 * see.
 */
@SdkPublic
public class WFErrorCode {

    public static final String DEFAULTINNERCODE = "WF_INNER_CODE";

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private WFErrorCode() {

    }

    /**
     * Engine-state group: the code becomes "bos.wf.engineState.engineStartErrored". The single %s
     * for the failure reason is left in the resolved message.
     */
    public static ErrorCode engineStartErrored() {
        return createEngineStateErrorCode("engineStartErrored", ResManager.getLocaleString(
            "流程引擎启动失败，原因：“%s”。如果无法定位，请联系管理员。", "WFErrorCode_1", "bos-wf-engine"));
    }

    /**
     * Same shape as engineStartErrored, giving "bos.wf.engineState.engineStopErrord" with one open
     * %s.
     */
    public static ErrorCode engineStopErrord() {
        return createEngineStateErrorCode("engineStopErrord", ResManager.getLocaleString(
            "流程引擎停止失败，原因：“%s”。如果无法定位，请联系管理员。", "WFErrorCode_2", "bos-wf-engine"));
    }

    /**
     * The positional placeholders mean argument 1 fills the tenant slot and argument 2 fills the
     * engine slot, whatever language the template was resolved in.
     */
    public static ErrorCode workflowEngineNotInService() {
        return createEngineStateErrorCode("workflowEngineNotInService", ResManager.getLocaleString(
            "当前租户“%1$s”不属于流程引擎“%2$s”的服务范围。", "WFErrorCode_3", "bos-wf-engine"));
    }

    public static ErrorCode scheduleNotInService() {
        return createEngineStateErrorCode("scheduleNotInService",
            ResManager.getLocaleString("依赖的后台事务未启动或者启动失败，原因：%s", "WFErrorCode_4", "bos-wf-engine"));
    }

    /**
     * A fixed message with no placeholder, so the resolved text is complete as returned.
     */
    public static ErrorCode workflowEngineNotConfiguration() {
        return createEngineStateErrorCode("workflowEngineNotConfiguration",
            ResManager.getLocaleString("流程服务不可用，未配置流程引擎。", "WFErrorCode_5", "bos-wf-engine"));
    }

    public static ErrorCode workflowEngineUnStarted() {
        return createEngineStateErrorCode("workflowEngineUnStarted",
            ResManager.getLocaleString("流程服务不可用，未配置流程引擎或流程引擎启动时出现异常。", "WFErrorCode_6", "bos-wf-engine"));
    }

    /**
     * The RPA helper gives "bos.wf.rpa.startRPAProcessError". The reason goes into %1$s.
     */
    public static ErrorCode startRPAProcessError() {
        return createRPAErrorCode("startRPAProcessError",
            ResManager.getLocaleString("启动RPA流程异常，原因：%1$s", "WFErrorCode_156", "bos-wf-engine"));
    }

    /**
     * The generic ILocaleString helper adds only "bos.wf.", so the code is
     * "bos.wf.ormQuerySetErrord".
     */
    public static ErrorCode ormQuerySetErrord() {
        return create("ormQuerySetErrord",
            ResManager.getLocaleString("ORM Query SET查询失败，原因：%s", "WFErrorCode_7", "bos-wf-engine"));
    }

    public static ErrorCode dbQueryErrord() {
        // A plain String literal selects the String overload of create, so this message is not
        // localized and is never passed through getAdminLangError. Its two %s slots take a target
        // and then a message, in that order.
        return create("dbQueryErrord", "DB Query Error occurs on %s, msg is %s");
    }

    /**
     * The message text comes from WFLicenseUtil.getVersionTooLowNotice(). Which create overload
     * runs depends on that method's declared return type.
     */
    public static ErrorCode licenseVerifyException() {
        return create("licenseVerifyException", WFLicenseUtil.getVersionTooLowNotice());
    }

    /**
     * Participant group: the helper prefixes "bos.wf.participant.". The message has no
     * placeholder.
     */
    public static ErrorCode participantParserNotFoundError() {
        return createParticipantErrorCode("participantParserNotFoundError",
            ResManager.getLocaleString("参与人解析失败，原因：参与人解析类未找到。", "WFErrorCode_9", "bos-wf-engine"));
    }

    public static ErrorCode saveParticipantModelError() {
        return createParticipantErrorCode("saveParticipantModelError",
            ResManager.getLocaleString("参与人模型保存失败，原因：%s", "WFErrorCode_10", "bos-wf-engine"));
    }

    public static ErrorCode pluginParticipantParserError() {
        return createParticipantErrorCode("pluginParticipantParserError",
            ResManager.getLocaleString("插件类参与人解析失败，原因：%s", "WFErrorCode_11", "bos-wf-engine"));
    }

    /**
     * The code literal is "participantNull", not the method name, so the full code is
     * "bos.wf.participant.participantNull".
     */
    public static ErrorCode participantIsNull() {
        return createParticipantErrorCode("participantNull",
            ResManager.getLocaleString("当前节点参与人为空。", "WFErrorCode_12", "bos-wf-engine"));
    }

    /**
     * Falls under the generic "bos.wf." prefix even though it concerns sub-processes.
     */
    public static ErrorCode findNotSubProcess() {
        return create("findNotSubProcess",
            ResManager.getLocaleString("启动子流程失败，没有找到子流程。", "WFErrorCode_119", "bos-wf-engine"));
    }

    /**
     * The message is a bare "%s", so the whole visible text must come from whatever later fills
     * the specifier.
     */
    public static ErrorCode compensateError() {
        return create("compensateerror ", "%s");
    }

    public static ErrorCode subprocessDisabled() {
        return create("subprocessDisabled",
            ResManager.getLocaleString("启动子流程失败，子流程未启用。", "WFErrorCode_120", "bos-wf-engine"));
    }

    /**
     * The one %s carries the parse failure reason.
     */
    public static ErrorCode participantParseError() {
        return createParticipantErrorCode("participantParseError",
            ResManager.getLocaleString("参与人解析发生错误，原因：%s", "WFErrorCode_13", "bos-wf-engine"));
    }

    /**
     * The code literal is "participantEnabledError". The %s names the participant that was not
     * found or is disabled.
     */
    public static ErrorCode participantEnabled() {
        return createParticipantErrorCode("participantEnabledError",
            ResManager.getLocaleString("参与人“%s”不存在、使用状态已禁用或用户状态已禁用。", "WFErrorCode_14", "bos-wf-engine"));
    }

    /**
     * The template is resolved to a plain string first and only then formatted, because
     * String.format needs a String, not an ILocaleString. The %s is filled right away with
     * WfConfigurationUtil.getTransferName(), so the returned message has no open specifier and
     * callers must not format it again.
     */
    public static ErrorCode participantExistForTransferError() {
        LocaleString msg = ResManager.getLocaleString("该人员已经为任务的参与人，不可以“%s”给此人。", "WFErrorCode_15", "bos-wf-engine");
        String errorMsg = getAdminLangError(msg);

        return createTaskErrorCode("participantExistForTransferError",
            String.format(errorMsg, WfConfigurationUtil.getTransferName()));
    }

    /**
     * Fixed text with no placeholder, under "bos.wf.task.".
     */
    public static ErrorCode participantExistForWorksTransferError() {
        return createTaskErrorCode("participantExistForWorksTransferError",
            ResManager.getLocaleString("该人员已经为任务的参与人或协办人，不可以移交给此人。", "WFErrorCode_139", "bos-wf-engine"));
    }

    /**
     * This passes the same literal, "participantExistForWorksTransferError", as the method above.
     * Both therefore produce "bos.wf.task.participantExistForWorksTransferError", and only the
     * message text tells them apart.
     */
    public static ErrorCode coordinateRequestNotContainsParticipantError() {
        return createTaskErrorCode("participantExistForWorksTransferError",
            ResManager.getLocaleString("无法发起协办，您不是当前任务的参与人。", "WFErrorCode_141", "bos-wf-engine"));
    }

    /**
     * Same resolve-then-format order as participantExistForTransferError, here filling %s with
     * WfConfigurationUtil.getCoordinateName().
     */
    public static ErrorCode participantExistForCoordinateError() {
        LocaleString msg = ResManager.getLocaleString("选择的人员已经为任务的参与人，不可以“%s”。", "WFErrorCode_16", "bos-wf-engine");
        String errorMsg = getAdminLangError(msg);

        return createTaskErrorCode("participantExistForCoordinateError",
            String.format(errorMsg, WfConfigurationUtil.getCoordinateName()));
    }

    /**
     * Uses resource key WFErrorCode_17, which withdrawErrorWithMessage also uses. This one yields
     * code "bos.wf.canNotWithdraw" and the other yields "bos.wf.withdrawError".
     */
    public static ErrorCode canNotWithdraw() {
        return create("canNotWithdraw", ResManager.getLocaleString("撤回失败，%s", "WFErrorCode_17", "bos-wf-engine"));
    }

    /**
     * One %s for the reason the concurrent update failed.
     */
    public static ErrorCode concurrentUpdateError() {
        return create("concurrentUpdateError",
            ResManager.getLocaleString("并发更新失败，原因：%s", "WFErrorCode_144", "bos-wf-engine"));
    }

    /**
     * Task prefix. The %s names the default decision item that could not be found.
     */
    public static ErrorCode withoutDefaultDecisionError() {
        return createTaskErrorCode("withoutDefaultDecisionError",
            ResManager.getLocaleString("没有找到默认决策项：“%s”。", "WFErrorCode_18", "bos-wf-engine"));
    }

    /**
     * Biz group: the code becomes "bos.wf.biz.businessUnknowOperationError".
     */
    public static ErrorCode businessUnknowOperationError() {
        return createBizErrorCode("businessUnknowOperationError",
            ResManager.getLocaleString("执行业务插件时发生异常，原因： %s", "WFErrorCode_106", "bos-wf-engine"));
    }

    /**
     * The String overload of createBizErrorCode, so the message is the bare "%s" with no language
     * lookup.
     */
    public static ErrorCode businessBizOperationError() {
        return createBizErrorCode("businessBizOperationError", "%s");
    }

    /**
     * The same bare-"%s" pattern as businessBizOperationError, under code
     * "bos.wf.biz.verifySignError".
     */
    public static ErrorCode verifySignError() {
        return createBizErrorCode("verifySignError", "%s");
    }

    /**
     * Unlike nearly every other factory, this one calls the ErrorCode constructor directly, so the
     * code is just "bizOperationValidateError" with no "bos.wf." prefix.
     */
    public static ErrorCode businessBizOperationValidateError() {
        return new ErrorCode("bizOperationValidateError", "%s");
    }

    /**
     * Lets the caller choose the code. When WfUtils.isEmpty judges it empty, the code falls back
     * to the same literal as the no-argument overload. For example, "myCheck" gives
     * ErrorCode("myCheck", "%s"). No prefix is added in either case.
     */
    public static ErrorCode businessBizOperationValidateError(String code) {
        if (WfUtils.isEmpty(code)) {
            code = "bizOperationValidateError";
        }
        return new ErrorCode(code, "%s");
    }

    /**
     * One %s for the reason bill calculation failed.
     */
    public static ErrorCode billCalculateError() {
        return create("billCalculateError",
            ResManager.getLocaleString("单据计算错误，原因：%s", "WFErrorCode_130", "bos-wf-engine"));
    }

    public static ErrorCode saveBillPageAttributeConfigError() {
        return create("saveBillPageAttributeConfigError",
            ResManager.getLocaleString("单据界面属性设置保存失败，原因：%s", "WFErrorCode_20", "bos-wf-engine"));
    }

    public static ErrorCode invalidateResourceContentError() {
        // The %s carries the reason publishing failed to convert a resource to UTF-8.
        return create("invalidateResourceContentError",
            ResManager.getLocaleString("发布时资源转化为UTF-8时出错，原因:%s", "WFErrorCode_21", "bos-wf-engine"));
    }

    public static ErrorCode billExceptionError() {
        return create("billExceptionError",
            ResManager.getLocaleString("单据例外异常，原因：%s", "WFErrorCode_142", "bos-wf-engine"));
    }

    /**
     * The single %s takes the node ID where more than one outgoing line was computed.
     */
    public static ErrorCode getNextNodeErrorProcessDesigenEr() {
        return create("getNextNodeErrorProcessDesigenEr",
            ResManager.getLocaleString("计算下一步参与人异常，流程设计问题，节点没有拆分，但是算出有多条线能够流出，节点ID：%s。",
                "WFErrorCode_22", "bos-wf-engine"));
    }

    public static ErrorCode modelSaveError() {
        return create("modelSaveError",
            ResManager.getLocaleString("模型保存失败，原因：%s", "WFErrorCode_23", "bos-wf-engine"));
    }

    public static ErrorCode modelConvertError() {
        return create("modelConvertError",
            ResManager.getLocaleString("模型转换出错，原因：%s", "WFErrorCode_24", "bos-wf-engine"));
    }

    public static ErrorCode jsonConvertError() {
        return create("jsonConvertError",
            ResManager.getLocaleString("JSON转换出错，原因：%s", "WFErrorCode_25", "bos-wf-engine"));
    }

    public static ErrorCode startEventInitError() {
        return create("startEventInitError",
            ResManager.getLocaleString("开始节点初始化出错，原因：%s", "WFErrorCode_26", "bos-wf-engine"));
    }

    public static ErrorCode publishSubProcessError() {
        return create("publishSubProcessError",
            ResManager.getLocaleString("子流程发布失败，原因：%s", "WFErrorCode_27", "bos-wf-engine"));
    }

    /**
     * Generic prefix. One %s for the detail of which ID was empty.
     */
    public static ErrorCode procInstIdOrBillIdIsNullError() {
        return create("procInstIdOrBillIdIsNullError",
            ResManager.getLocaleString("流程实例ID或业务单据ID不能为空，原因：%s", "WFErrorCode_28", "bos-wf-engine"));
    }

    public static ErrorCode idIsNull() {
        return create("idIsNull",
            ResManager.getLocaleString("SQL过滤条件错误，原因：%s", "WFErrorCode_29", "bos-wf-engine"));
    }

    /**
     * Marked final like addressProcessUnknowException. That has no effect on callers, because the
     * class cannot be instantiated.
     */
    public static final ErrorCode transferToEntityError() {
        return create("transferToEntityError",
            ResManager.getLocaleString("转换实体时出错，原因：%s", "WFErrorCode_30", "bos-wf-engine"));
    }

    public static ErrorCode findBussinessObjectError() {
        return create("findBussinessObjectError",
            ResManager.getLocaleString("查询业务对象时出错，原因：%s", "WFErrorCode_31", "bos-wf-engine"));
    }

    /**
     * Resolves the template through getAdminLangError and then passes the resulting String to
     * create. Both positional slots, %1$s and %2$s, stay open for later formatting.
     */
    public static ErrorCode circulateParserError() {
        LocaleString msg = ResManager.getLocaleString("自动%1$s消息发送失败，原因：%2$s", "WFErrorCode_104", "bos-wf-engine");
        String errorMsg = getAdminLangError(msg);
        return create("circulateParserError", errorMsg);
    }

    /**
     * Addressing group: the helper prefixes "bos.wf.addressing.". The %s takes the business
     * object.
     */
    public static ErrorCode processInContinuingFlow() {
        return createAddressingProcessErrorCode("processInContinuingFlow", ResManager.getLocaleString(
            "当前业务对象“%s”对应的流程正在流转中，或者已经发生异常。", "WFErrorCode_32", "bos-wf-engine"));
    }

    public static ErrorCode wrongParameterOnAddressProcess() {
        return createAddressingProcessErrorCode("wrongParameterOnAddressProcess",
            ResManager.getLocaleString("流程寻址时输入参数存在空值，原因：%s", "WFErrorCode_33", "bos-wf-engine"));
    }

    /**
     * Although this is about tasks, it uses the addressing prefix, giving
     * "bos.wf.addressing.taskHasBeenHandled".
     */
    public static ErrorCode taskHasBeenHandled() {
        return createAddressingProcessErrorCode("taskHasBeenHandled",
            ResManager.getLocaleString("任务“%s”可能已处理完成。", "WFErrorCode_34", "bos-wf-engine"));
    }

    public static ErrorCode getMainProcessFromBpmnModel() {
        return create("getMainProcessFromBpmnModel",
            ResManager.getLocaleString("从BpmnModel中解析主流程失败，原因：%s", "WFErrorCode_35", "bos-wf-engine"));
    }

    public static final ErrorCode addressProcessUnknowException() {
        return create("addressProcessUnknowException",
            ResManager.getLocaleString("流程寻址时发送异常，原因：%s", "WFErrorCode_36", "bos-wf-engine"));
    }

    /**
     * The %s takes the business key of the process that is currently running.
     */
    public static ErrorCode processIsRunningException() {
        return create("processIsRunningException", ResManager.getLocaleString(
            "当前流程正在运行，定时等待运行完成后执行，业务主键:%s", "WFErrorCode_37", "bos-wf-engine"));
    }

    /**
     * Like processIsRunningException, but for a process that is still starting. The %s again takes
     * the business key.
     */
    public static ErrorCode processIsStartingException() {
        return create("processIsStartingException", ResManager.getLocaleString(
            "当前流程正在启动中，定时等待完成之后才能运行。业务主键：“%s”。", "WFErrorCode_38", "bos-wf-engine"));
    }

    /**
     * 寻址时已经有一个寻址消息在执行中
     */
    public static ErrorCode addressMsgAddJobException() {
        // The %s takes the business key of the bill whose addressing message is already queued.
        return create("addressMsgAddJobException", ResManager
            .getLocaleString("当前寻址消息正在运行中，定时等待完成之后才能运行，业务主键:%s", "WFErrorCode_39", "bos-wf-engine"));
    }

    /**
     * 当前单据已存在另一个正在处理的工作流消息
     */
    public static ErrorCode addressMsgOtherOperationJobException() {
        // The %s is the business key. The code ends in "JobException" although the class name says
        // error.
        return create("addressMsgOtherOperationJobException", ResManager.getLocaleString(
            "当前单据的另外一个工作流消息正在处理中，定时等待完成之后才能运行，业务主键:%s", "WFErrorCode_40", "bos-wf-engine"));
    }

    /**
     * 异步创建云之家群组时发生异常
     */
    public static ErrorCode asyncYunzhijiaGroupJobException() {
        // Fixed text with no placeholder, under the generic prefix.
        return create("asyncYunzhijiaGroupJobException",
            ResManager.getLocaleString("YunzhijiaGroupJob尝试创建群组时发生异常。", "WFErrorCode_41", "bos-wf-engine"));
    }

    /**
     * Passes the literal "conditionParseError", the same one conditionParseError() uses. Both
     * yield "bos.wf.conditionParseError" and differ only in message.
     */
    public static ErrorCode eventArgsParseJsonError() {
        return create("conditionParseError",
            ResManager.getLocaleString("业务事件中心参数格式化异常，原因：%s", "WFErrorCode_116", "bos-wf-engine"));
    }

    public static ErrorCode bizEventError() {
        return create("bizEventError",
            ResManager.getLocaleString("业务事件中心异常，原因：%s", "WFErrorCode_117", "bos-wf-engine"));
    }

    /**
     * Shares its full code with eventArgsParseJsonError, so code-based matching cannot separate
     * the two.
     */
    public static ErrorCode conditionParseError() {
        return create("conditionParseError",
            ResManager.getLocaleString("条件规则表达式解析错误，原因：%s", "WFErrorCode_42", "bos-wf-engine"));
    }

    public static ErrorCode conditionSaveError() {
        return create("conditionSaveError",
            ResManager.getLocaleString("条件规则表达式保存错误，原因：%s", "WFErrorCode_43", "bos-wf-engine"));
    }

    /**
     * A general runtime failure that still uses the generic "bos.wf." prefix rather than
     * "bos.wf.runtime.".
     */
    public static ErrorCode engineError() {
        return create("engineError",
            ResManager.getLocaleString("工作流运行错误，原因：%s", "WFErrorCode_103", "bos-wf-engine"));
    }

    /**
     * Takes its message straight from node.getErrMsg().getLocaleValue() and goes through the
     * String overload, so getAdminLangError is not applied. The node and its error message must be
     * non-null, or a NullPointerException is raised here.
     */
    public static ErrorCode precomputorError(IPreComputorRecordItem node) {
        return create("precomputorError", node.getErrMsg().getLocaleValue());
    }

    /**
     * The code literal is "viewFlowchartBillIdIsNull", which differs from the method name.
     */
    public static ErrorCode viewFlowchartBillIdError() {
        return create("viewFlowchartBillIdIsNull",
            ResManager.getLocaleString("使用查看流程图接口必须传递billID参数。", "WFErrorCode_45", "bos-wf-engine"));
    }

    public static ErrorCode illegAlargumentException() {
        return create("illegAlargumentException",
            ResManager.getLocaleString("非法参数，原因：%s", "WFErrorCode_46", "bos-wf-engine"));
    }

    /**
     * Uses code "bos.wf.withdrawError". withdrawErrorWithMessage produces the same code with a
     * template that has an open %s.
     */
    public static ErrorCode withdrawError() {
        return create("withdrawError",
            ResManager.getLocaleString("单据已经进入流程，且后续任务已处理，不能撤回。", "WFErrorCode_47", "bos-wf-engine"));
    }

    /**
     * Reuses resource key WFErrorCode_17 with the withdrawError code, so it has the same message
     * template as canNotWithdraw but a different code.
     */
    public static ErrorCode withdrawErrorWithMessage() {
        return create("withdrawError",
            ResManager.getLocaleString("撤回失败，%s", "WFErrorCode_17", "bos-wf-engine"));
    }

    public static ErrorCode findhiActivitInstanceIsNull() {
        return create("findhiActivitInstanceIsNull",
            ResManager.getLocaleString("历史活动实例为空，原因：%s", "WFErrorCode_49", "bos-wf-engine"));
    }

    /**
     * A fixed message asking for a retry later, under the generic prefix.
     */
    public static ErrorCode withdrawLater() {
        return create("withdrawLater",
            ResManager.getLocaleString("流程仍在执行中，请稍后撤回。", "WFErrorCode_50", "bos-wf-engine"));
    }

    // 流程已经挂起时的错误
    public static ErrorCode processSuspend() {
        // The template starts with a fixed clause and leaves a %s for extra detail.
        return create("processSuspend",
            ResManager.getLocaleString("流程已经挂起，%s", "WFErrorCode_51", "bos-wf-engine"));
    }
    
    /**
     * A variant without a placeholder and with its own code, "bos.wf.processSuspendSimple", for
     * callers that have no detail to add.
     */
    public static ErrorCode processSuspendSimple() {
        return create("processSuspendSimple",
            ResManager.getLocaleString("流程已经挂起。", "WFErrorCode_51_1", "bos-wf-engine"));
    }


    // 流程结束时撤回出现的错误
    public static ErrorCode processend() {
        // The code literal is "processSuspend", so this produces the same full code as
        // processSuspend() despite its different message.
        return create("processSuspend",
            ResManager.getLocaleString("流程已经结束，不能撤回。", "WFErrorCode_52", "bos-wf-engine"));
    }

    public static ErrorCode findPreActivitInstance() {
        return create("findPreActivitInstance",
            ResManager.getLocaleString("查找上一活动实例节点异常，当前活动实例节点：%s。", "WFErrorCode_53", "bos-wf-engine"));
    }

    /**
     * Code "bos.wf.emptyErrorCode" with a bare "%s", so the whole message is supplied when it is
     * formatted.
     */
    public static ErrorCode emptyErrorCode() {
        return create("emptyErrorCode", "%s");
    }

    /**
     * One %s for why sending the to-do failed.
     */
    public static ErrorCode dispatchToDoError() {
        return create("dispatchToDoError",
            ResManager.getLocaleString("发送待办失败，原因：%s", "WFErrorCode_54", "bos-wf-engine"));
    }

    public static ErrorCode updateBpmnModelDynamicPartialError() {
        return create("updateBpmnModelDynamicPartialError",
            ResManager.getLocaleString("更新BpmnModel动态模型出错，原因：%s", "WFErrorCode_55", "bos-wf-engine"));
    }

    /**
     * Generic prefix. The %s takes the reason the configuration diff could not be computed.
     */
    public static ErrorCode generateDiffsError() {
        return create("generateDiffsError",
            ResManager.getLocaleString("计算配置方案差量出错，原因：%s", "WFErrorCode_56", "bos-wf-engine"));
    }

    public static ErrorCode mergeDiffsError() {
        return create("mergeDiffsError",
            ResManager.getLocaleString("配置方案合成差量出错，原因：%s", "WFErrorCode_57", "bos-wf-engine"));
    }

    public static ErrorCode fixArrayElementIdError() {
        return create("fixArrayElementIdError",
            ResManager.getLocaleString("修复配置方案差量ID失败，原因：%s", "WFErrorCode_58", "bos-wf-engine"));
    }

    public static ErrorCode jsonPatchToBpmnPatchError() {
        return create("jsonPatchToBpmnPatchError",
            ResManager.getLocaleString("JsonPatch转BpmnPatch失败，原因：%s", "WFErrorCode_59", "bos-wf-engine"));
    }

    public static ErrorCode sendMQException() {
        return create("sendMQException", ResManager.getLocaleString(
            "发送异步消息失败,可能反馈异常，也可能发送异常，错误原因:%s", "WFErrorCode_60", "bos-wf-engine"));
    }

    /**
     * The code literal is "deleteJobException", so the full code differs from the method name.
     */
    public static ErrorCode deleteJobError() {
        return create("deleteJobException",
            ResManager.getLocaleString("删除Job发生异常，原因：%s", "WFErrorCode_61", "bos-wf-engine"));
    }

    /**
     * Likewise, the code is "bos.wf.updateJobException".
     */
    public static ErrorCode updateJobError() {
        return create("updateJobException",
            ResManager.getLocaleString("更新Job发生异常，原因：%s", "WFErrorCode_62", "bos-wf-engine"));
    }

    public static ErrorCode autoTaskError() {
        return create("autoTaskError",
            ResManager.getLocaleString("自动节点在执行过程中发生错误，原因：%s", "WFErrorCode_63", "bos-wf-engine"));
    }

    /**
     * Fixed text with no placeholder, raised when voting mode has fewer than two participants.
     */
    public static ErrorCode voteParticipantError() {
        return create("voteParticipantError",
            ResManager.getLocaleString("会签投票模式时，参与人至少需要两个。", "WFErrorCode_64", "bos-wf-engine"));
    }

    /**
     * The single %s names the operation during which the bill ID was empty.
     */
    public static ErrorCode businessKeynullError() {
        return create("businessKeynullError",
            ResManager.getLocaleString("“%s”时,传入单据ID不能为空。", "WFErrorCode_65", "bos-wf-engine"));
    }

    public static ErrorCode cannotFindSignal() {
        return create("cannotFindSignal",
            ResManager.getLocaleString("找不到对应的流程信号，原因：%s", "WFErrorCode_66", "bos-wf-engine"));
    }

    public static ErrorCode taskRuleAnalysisError() {
        return create("taskRuleAnalysisError",
            ResManager.getLocaleString("计算任务规则时出错，原因：%s", "WFErrorCode_67", "bos-wf-engine"));
    }

    /**
     * 节点出口设置为只能从一条线流出，但存在多条满足条件的线。
     **/
    public static ErrorCode outSetError() {
        // Runtime group: the helper prefixes "bos.wf.runtime.". The %s takes the node name.
        return createRuntimeErrorCode("outSetError", ResManager.getLocaleString(
            "请检查线上条件配置。节点“%s”出口设置为“只能从一条线流出，当有满足条件的多条线时，停止流转”，现在存在多条满足条件的线。",
            "WFErrorCode_68", "bos-wf-engine"));
    }

    /**
     * One %s for the flow-continuation failure reason, under the runtime prefix.
     */
    public static ErrorCode continueError() {
        return createRuntimeErrorCode("continueError",
            ResManager.getLocaleString("流转异常，原因:%s", "WFErrorCode_69", "bos-wf-engine"));
    }

    /**
     * Config group. The literal starts with a capital C, giving
     * "bos.wf.config.ConfigurationError".
     */
    public static ErrorCode configurationError() {
        return createConfigErrorCode("ConfigurationError",
            ResManager.getLocaleString("获取配置信息失败，原因：%s", "WFErrorCode_70", "bos-wf-engine"));
    }

    /**
     * Message group: the helper prefixes "bos.wf.msg.".
     */
    public static ErrorCode getMessageServiceError() {
        return createErrorCodeForMessage("getMessageServiceError",
            ResManager.getLocaleString("解析消息服务发生错误，原因：%s", "WFErrorCode_71", "bos-wf-engine"));
    }

    public static ErrorCode buildMessageModelError() {
        return createErrorCodeForMessage("buildMessageModelError",
            ResManager.getLocaleString("构建消息模型时发生错误，原因：%s", "WFErrorCode_72", "bos-wf-engine"));
    }

    public static ErrorCode messageJobHandlerException() {
        return createErrorCodeForMessage("messageJobHandlerUnknownException",
            ResManager.getLocaleString("在执行异步消息时出现异常，原因：%s", "WFErrorCode_73", "bos-wf-engine"));
    }

    /**
     * A plain-string literal picks the String overload of createErrorCodeForMessage, so the
     * message is "%s" with no language lookup.
     */
    public static ErrorCode httpRequestError() {
        return createErrorCodeForMessage("httpRequestError", "%s");
    }

    public static ErrorCode encodingException() {
        return createErrorCodeForMessage("encodingException",
            ResManager.getLocaleString("URL参数编码或解码错误，原因：%s", "WFErrorCode_74", "bos-wf-engine"));
    }

    public static ErrorCode yzjAuthError() {
        return createErrorCodeForMessage("yzjAuthError",
            ResManager.getLocaleString("云之家获取授权失败，原因：%s", "WFErrorCode_75", "bos-wf-engine"));
    }

    public static ErrorCode yzjDataError() {
        return createErrorCodeForMessage("yzjDataError",
            ResManager.getLocaleString("云之家获取data失败，原因：%s", "WFErrorCode_76", "bos-wf-engine"));
    }

    public static ErrorCode yzjTicketInvalidError() {
        return createErrorCodeForMessage("yzjTicketInvalidError",
            ResManager.getLocaleString("云之家ticket无效，原因：%s", "WFErrorCode_77", "bos-wf-engine"));
    }

    public static ErrorCode httpRequestException() {
        return createErrorCodeForMessage("httpRequestException",
            ResManager.getLocaleString("网络请求失败，执行过程中发生异常，原因：%s", "WFErrorCode_78", "bos-wf-engine"));
    }

    public static ErrorCode httpRequestWrongResponse() {
        return createErrorCodeForMessage("httpRequestWrongResponse",
            ResManager.getLocaleString("网络请求失败，未返回预期的响应，原因：%s", "WFErrorCode_79", "bos-wf-engine"));
    }

    public static ErrorCode yzjSendMessageError() {
        return createErrorCodeForMessage("yzjSendMessageError",
            ResManager.getLocaleString("发送云之家消息失败，原因：%s", "WFErrorCode_80", "bos-wf-engine"));
    }

    public static ErrorCode yzjCreateGroupError() {
        return createErrorCodeForMessage("yzjCreateGroupError",
            ResManager.getLocaleString("创建云之家群组失败，原因：%s", "WFErrorCode_81", "bos-wf-engine"));
    }

    public static ErrorCode yzjAddToGroupError() {
        return createErrorCodeForMessage("yzjAddToGroupError",
            ResManager.getLocaleString("往群组中添加新成员失败，原因：%s", "WFErrorCode_82", "bos-wf-engine"));
    }

    public static ErrorCode yzjSendTodoError() {
        return createErrorCodeForMessage("yzjSendTodoError",
            ResManager.getLocaleString("云之家待办创建失败，原因：%s", "WFErrorCode_83", "bos-wf-engine"));
    }

    public static ErrorCode yzjdealTodoError() {
        return createErrorCodeForMessage("yzjdealTodoError",
            ResManager.getLocaleString("云之家更改为“已办”状态失败，原因：%s", "WFErrorCode_84", "bos-wf-engine"));
    }

    public static ErrorCode yzjdeleteTodoError() {
        return createErrorCodeForMessage("yzjdeleteTodoError",
            ResManager.getLocaleString("云之家待办删除失败，原因：%s", "WFErrorCode_85", "bos-wf-engine"));
    }

    public static ErrorCode yzjcheckTodoError() {
        return createErrorCodeForMessage("yzjcheckTodoError",
            ResManager.getLocaleString("云之家异常，原因：%s", "WFErrorCode_86", "bos-wf-engine"));
    }

    /**
     * The code literal is "yzjsendTxtMsgError", not the method name.
     */
    public static ErrorCode yzjsendMsgError() {
        return createErrorCodeForMessage("yzjsendTxtMsgError",
            ResManager.getLocaleString("云之家发送文本消息失败，原因：%s", "WFErrorCode_87", "bos-wf-engine"));
    }

    /**
     * The %s takes the user who lacks an openID.
     */
    public static ErrorCode yzjCheckUserOpenIdError() {
        return createErrorCodeForMessage("yzjCheckUserOpenIdError",
            ResManager.getLocaleString("用户“%s”没有云之家账号openID。", "WFErrorCode_122", "bos-wf-engine"));
    }

    /**
     * This and the next few channel factories all use the bare "%s" String overload. Each has its
     * own code under "bos.wf.msg.".
     */
    public static ErrorCode emailSendMsgError() {
        return createErrorCodeForMessage("emailSendMsgError", "%s");
    }

    public static ErrorCode emailSendTodoError() {
        return createErrorCodeForMessage("emailSendTodoError", "%s");
    }

    public static ErrorCode smsSendMsgError() {
        return createErrorCodeForMessage("smsSendMsgError", "%s");
    }

    public static ErrorCode smsSendTodoError() {
        return createErrorCodeForMessage("smsSendTodoError", "%s");
    }

    /**
     * The code literal is "dingdingSendMsgError".
     */
    public static ErrorCode dingdingMsgError() {
        return createErrorCodeForMessage("dingdingSendMsgError", "%s");
    }

    public static ErrorCode ciMsgError() {
        return createErrorCodeForMessage("ciMsgError", "%s");
    }

    /**
     * The code literal is "weixinqySendMsgError".
     */
    public static ErrorCode weixinqyMsgError() {
        return createErrorCodeForMessage("weixinqySendMsgError", "%s");
    }

    /**
     * The code is built from the argument. For example, msgType "sms" gives "bos.wf.msg.[sms]
     * SendMsgError", and a null msgType gives "[null] SendMsgError" under the same prefix. The
     * message is the bare "%s".
     */
    public static ErrorCode sendMsgErrorCode(String msgType) {
        return createErrorCodeForMessage(String.format("[%s] SendMsgError", msgType), "%s");
    }

    public static ErrorCode weLinkCreateTodoError() {
        return createErrorCodeForMessage("weLinkCreateTodoError",
            ResManager.getLocaleString("welink创建待办异常：%s", "WFErrorCode_111", "bos-wf-engine"));
    }

    public static ErrorCode weLinkDealTodoError() {
        return createErrorCodeForMessage("weLinkDealTodoError",
            ResManager.getLocaleString("welink处理待办异常：%s", "WFErrorCode_112", "bos-wf-engine"));
    }

    public static ErrorCode weLinkDeleteTodoError() {
        return createErrorCodeForMessage("weLinkDeleteTodoError",
            ResManager.getLocaleString("welink删除待办异常：%s", "WFErrorCode_113", "bos-wf-engine"));
    }

    public static ErrorCode weLinkSendMsgError() {
        return createErrorCodeForMessage("weLinkSendMsgError",
            ResManager.getLocaleString("welink推送消息异常：%s", "WFErrorCode_114", "bos-wf-engine"));
    }

    public static ErrorCode sendMsgWithoutContentError() {
        return createErrorCodeForMessage("sendMsgWithoutContentError",
            TodoErrorCodeEnum.MESSAGE_CONTENT_IS_NULL.getDesc());
    }

    /**
     * Two positional slots: %1$s is the channel and %2$s is the reason marking as read failed.
     */
    public static ErrorCode dealMessageError() {
        return createErrorCodeForMessage("dealMessageError",
            ResManager.getLocaleString("%1$s渠道标记已读失败，原因：%2$s", "WFErrorCode_150", "bos-wf-engine"));
    }

    /**
     * Message-sending failure filed under the generic "bos.wf." prefix rather than "bos.wf.msg.".
     */
    public static ErrorCode sendWorkflowMsgError() {
        return create("sendWorkflowMsgError", ResManager
            .getLocaleString("创建工作流消息时出错，请重新进行业务操作。原因：%s", "WFErrorCode_88", "bos-wf-engine"));
    }

    /**
     * Runtime prefix. One %s for why the job lock failed.
     */
    public static ErrorCode lockError() {
        return createRuntimeErrorCode("lockError",
            ResManager.getLocaleString("锁定job失败，原因:%s", "WFErrorCode_89", "bos-wf-engine"));
    }

    /**
     * The %s takes the node that has no usable outgoing line.
     */
    public static ErrorCode noOutgoingSequenceError() {
        return createRuntimeErrorCode("noOutgoingSequenceError",
            ResManager.getLocaleString("节点“%s”没有定义出口线或无法计算出口线。", "WFErrorCode_90", "bos-wf-engine"));
    }

    /**
     * Job group: the helper prefixes "bos.wf.job.", and the literal "handledError" gives
     * "bos.wf.job.handledError". Argument 1 is the job and argument 2 is the reason.
     */
    public static ErrorCode jobHandledError() {
        return createJobErrorCode("handledError",
            ResManager.getLocaleString("Job“%1$s”处理时出错，原因：%2$s", "WFErrorCode_91", "bos-wf-engine"));
    }

    /**
     * The code is "bos.wf.job.executeError". The job fills %1$s and the error text fills %2$s.
     */
    public static ErrorCode jobExecutingError() {
        return createJobErrorCode("executeError", ResManager.getLocaleString(
            "Job“%1$s”执行过程中出错，错误信息：%2$s。", "WFErrorCode_92", "bos-wf-engine"));
    }

    public static ErrorCode jobUnKnowError() {
        return createJobErrorCode("unknowError",
            ResManager.getLocaleString("Job执行过程中发生未知错误，原因：%s", "WFErrorCode_93", "bos-wf-engine"));
    }

    /**
     * Role deletion is filed under the job prefix, giving "bos.wf.job.deleteWfRoleError".
     */
    public static ErrorCode deleteWfRoleError() {
        return createJobErrorCode("deleteWfRoleError",
            ResManager.getLocaleString("删除工作流角色错误，原因：%s", "WFErrorCode_94", "bos-wf-engine"));
    }

    public static ErrorCode getToHandleTasksMessageError() {
        return createJobErrorCode("getToHandleTasksMessageError",
            ResManager.getLocaleString("获取待办任务消息出错“%s”。", "WFErrorCode_95", "bos-wf-engine"));
    }

    /**
     * Task group with a fixed message. The code is "bos.wf.task.taskLockError".
     */
    public static ErrorCode taskLockError() {
        return createTaskErrorCode("taskLockError",
            ResManager.getLocaleString("当前任务正在被别的用户处理。", "WFErrorCode_96", "bos-wf-engine"));
    }

    public static ErrorCode taskNotFound() {
        return createTaskErrorCode("taskNotFound",
            ResManager.getLocaleString("未找到相关任务，任务可能已处理。", "WFErrorCode_97", "bos-wf-engine"));
    }

    /**
     * Separate from taskNotFound: a fixed message with code "bos.wf.task.taskCompleted".
     */
    public static ErrorCode taskCompleted() {
        return createTaskErrorCode("taskCompleted",
            ResManager.getLocaleString("任务已被处理。", "WFErrorCode_164", "bos-wf-engine"));
    }

    public static ErrorCode completedTaskError() {
        return createTaskErrorCode("completedTaskError",
            ResManager.getLocaleString("任务异常，%s", "WFErrorCode_148", "bos-wf-engine"));
    }

    /**
     * The node name goes into %1$s and the task into %2$s.
     */
    public static ErrorCode taskUnFinished() {
        return createTaskErrorCode("taskUnFinished", ResManager.getLocaleString(
            "“%1$s”节点的任务“%2$s”还未完成。", "WFErrorCode_98", "bos-wf-engine"));
    }

    /**
     * The node fills [%1$s] and the task fills [%2$s].
     */
    public static ErrorCode taskRepeated() {
        return createTaskErrorCode("taskRepeated", ResManager.getLocaleString(
            "节点[%1$s]的任务[%2$s]还存在任务，不能重复生成。", "WFErrorCode_99", "bos-wf-engine"));
    }

    public static ErrorCode taskNotExist() {
        return createTaskErrorCode("taskNotExist",
            ResManager.getLocaleString("未找到相关任务，数据已经被删除。", "WFErrorCode_100", "bos-wf-engine"));
    }

    public static ErrorCode decisionOptionsNotExist() {
        return createTaskErrorCode("decisionOptionsNotExist",
            ResManager.getLocaleString("决策项为空，请检查设置。", "WFErrorCode_126", "bos-wf-engine"));
    }

    /**
     * Filed under the biz prefix even though it concerns a jump. The message is fixed.
     */
    public static ErrorCode sscApproverJumpError() {
        return createBizErrorCode("sscApproverJumpError", ResManager
            .getLocaleString("共享节点暂时不支持跳转，可以在共享中心打回处理。", "WFErrorCode_101", "bos-wf-engine"));
    }

    /**
     * The template is a fixed word followed by %s, so the caller's detail completes the sentence.
     */
    public static ErrorCode subProcessException() {
        return create("subProcessError",
            ResManager.getLocaleString("子流程 %s", "WFErrorCode_118", "bos-wf-engine"));
    }

    /**
     * Meta group: the prefix is only "bos.", with no "wf", and the message is the empty string.
     * The full code is "bos.metaNotFound".
     */
    public static ErrorCode metaNotFoundError() {
        return createMetaErrorCode("metaNotFound", "");
    }

    /**
     * Gives "bos.entityMetaDataNotExist" with an empty message.
     */
    public static ErrorCode entityMetaDataNotExistError() {
        return createMetaErrorCode("entityMetaDataNotExist", "");
    }

    /**
     * Gives "bos.appMetaDataNotExist" with an empty message.
     */
    public static ErrorCode appMetaDataNotExistError() {
        return createMetaErrorCode("appMetaDataNotExist", "");
    }

    /**
     * Fixed text with no placeholder. The code literal carries an "Error" suffix the method name
     * lacks.
     */
    public static ErrorCode concurrentExecutingExtItf() {
        return create("concurrentExecutingExtItfError",
            ResManager.getLocaleString("并发执行外部接口", "WFErrorCode_137", "bos-wf-engine"));
    }

    // -- private methods

    private static ErrorCode create(String code, String msg) {
        // The String overload only prefixes the code. The message is stored exactly as given, with
        // no language selection.
        return new ErrorCode("bos.wf." + code, msg);
    }

    /**
     * The ILocaleString overload first flattens the message through getAdminLangError, so the
     * language is fixed at creation time. A null message becomes "".
     */
    private static ErrorCode create(String code, ILocaleString msg) {
        String errorMsg = getAdminLangError(msg);
        return new ErrorCode("bos.wf." + code, errorMsg);
    }

    /**
     * No "wf" segment in the prefix, unlike every other helper.
     */
    private static ErrorCode createMetaErrorCode(String code, String msg) {
        return new ErrorCode("bos." + code, msg);
    }

    /**
     * Job helper. This and the RPA, config, engine-state, addressing and participant helpers below
     * differ only in their prefix.
     */
    private static ErrorCode createJobErrorCode(String code, ILocaleString msg) {
        String errorMsg = getAdminLangError(msg);
        return new ErrorCode("bos.wf.job." + code, errorMsg);
    }

    private static ErrorCode createRPAErrorCode(String code, ILocaleString msg) {
        String errorMsg = getAdminLangError(msg);
        return new ErrorCode("bos.wf.rpa." + code, errorMsg);
    }

    /**
     * Overload resolution picks this one when the message argument is a String. A LocaleString
     * from ResManager.getLocaleString picks the ILocaleString version below.
     */
    private static ErrorCode createErrorCodeForMessage(String code, String msg) {
        return new ErrorCode("bos.wf.msg." + code, msg);
    }

    /**
     * Flattens the message through getAdminLangError before applying the "bos.wf.msg." prefix.
     */
    private static ErrorCode createErrorCodeForMessage(String code, ILocaleString msg) {
        String errorMsg = getAdminLangError(msg);
        return new ErrorCode("bos.wf.msg." + code, errorMsg);
    }

    private static ErrorCode createConfigErrorCode(String code, ILocaleString msg) {
        String errorMsg = getAdminLangError(msg);
        return new ErrorCode("bos.wf.config." + code, errorMsg);
    }

    /**
     * The runtime String overload keeps the message unchanged.
     */
    private static ErrorCode createRuntimeErrorCode(String code, String msg) {
        return new ErrorCode("bos.wf.runtime." + code, msg);
    }

    private static ErrorCode createRuntimeErrorCode(String code, ILocaleString msg) {
        String errorMsg = getAdminLangError(msg);
        return new ErrorCode("bos.wf.runtime." + code, errorMsg);
    }

    /**
     * Engine-state helper; all six engine factories at the top of the class route through it.
     */
    private static ErrorCode createEngineStateErrorCode(String code, ILocaleString msg) {
        String errorMsg = getAdminLangError(msg);
        return new ErrorCode("bos.wf.engineState." + code, errorMsg);
    }

    private static ErrorCode createAddressingProcessErrorCode(String code, ILocaleString msg) {
        String errorMsg = getAdminLangError(msg);
        return new ErrorCode("bos.wf.addressing." + code, errorMsg);
    }

    private static ErrorCode createParticipantErrorCode(String code, ILocaleString msg) {
        String errorMsg = getAdminLangError(msg);
        return new ErrorCode("bos.wf.participant." + code, errorMsg);
    }

    /**
     * The biz String overload is used for the bare "%s" codes.
     */
    private static ErrorCode createBizErrorCode(String code, String msg) {
        return new ErrorCode("bos.wf.biz." + code, msg);
    }

    private static ErrorCode createBizErrorCode(String code, ILocaleString msg) {
        String errorMsg = getAdminLangError(msg);
        return new ErrorCode("bos.wf.biz." + code, errorMsg);
    }

    /**
     * The task String overload receives messages that have already been formatted, such as the
     * transfer and coordinate ones.
     */
    private static ErrorCode createTaskErrorCode(String code, String msg) {
        return new ErrorCode("bos.wf.task." + code, msg);
    }

    private static ErrorCode createTaskErrorCode(String code, ILocaleString msg) {
        String errorMsg = getAdminLangError(msg);
        return new ErrorCode("bos.wf.task." + code, errorMsg);
    }

    /**
     * The operation name fills %1$s and the reason fills %2$s.
     */
    public static ErrorCode businessOperationError() {
        return createBizErrorCode("businessOperationError", ResManager.getLocaleString(
            "执行业务操作“%1$s”时发生异常，原因：%2$s。", "WFErrorCode_105", "bos-wf-engine"));
    }

    /**
     * Task prefix with a fixed message about the free-flow model.
     */
    public static ErrorCode parseFreeFlowProcessError() {
        return createTaskErrorCode("parseFreeFlowProcessError",
            ResManager.getLocaleString("自由流程模型出错，请检查流程参数是否正确。", "WFErrorCode_115", "bos-wf-engine"));
    }

    /**
     * Two positional slots for the identifiers of the object that could not be found.
     */
    public static ErrorCode objectNotFoundError() {
        return create("objectNotFoundError", ResManager.getLocaleString(
            "业务对象可能已经被删除，查询不到：%1$s，%2$s。", "WFErrorCode_121", "bos-wf-engine"));
    }

    public static ErrorCode stopProcessWhenNextPersonEmptyConfigError() {
        // Runtime prefix with a fixed message.
        return createRuntimeErrorCode("stopProcessWhenNextPersonEmptyConfigError",
            ResManager.getLocaleString("流程指定节点参与人配置有误。", "WFErrorCode_127", "bos-wf-engine"));
    }

    public static ErrorCode stopProcessWhenNextPersonEmptyError() {
        // The code literal starts with an uppercase S, giving
        // "bos.wf.runtime.StopProcessWhenNextPersonEmptyError". The process number fills %1$s and
        // the node name fills %2$s.
        return createRuntimeErrorCode("StopProcessWhenNextPersonEmptyError", ResManager.getLocaleString(
            "下一步节点参与人为空，不能进入流程，请联系流程管理员。详细信息：流程编码“%1$s”，节点名称“%2$s”。", "WFErrorCode_123",
            "bos-wf-engine"));
    }

    public static ErrorCode stopProcessWhenAfterPersonStrategyNotNodes() {
        // This and the next two factories all pass "checkAssignPersonRul", so all three produce
        // "bos.wf.runtime.checkAssignPersonRul". Only the message shows which rule failed.
        return createRuntimeErrorCode("checkAssignPersonRul",
            ResManager.getLocaleString("当前节点未配置要指定人员的后续节点，请联系流程管理员。", "WFErrorCode_136", "bos-wf-engine"));
    }

    public static ErrorCode stopProcessWhenAfterPersonStrategyNotSingle() {
        return createRuntimeErrorCode("checkAssignPersonRul",
            ResManager.getLocaleString("节点参与人多于一人时不能提交，请联系管理员修改节点参与人控制策略。", "WFErrorCode_125", "bos-wf-engine"));
    }

    public static ErrorCode stopProcessWhenAfterPersonStrategyIsEmpty() {
        return createRuntimeErrorCode("checkAssignPersonRul",
            ResManager.getLocaleString("节点参与人不能为空，请联系管理员修改节点参与人控制策略。", "WFErrorCode_128", "bos-wf-engine"));
    }

    /**
     * The %s names the object whose metadata must be configured.
     */
    public static ErrorCode billPageAttributeConfigErrorForMetadataNotExist() {
        return create("billPageAttributeConfigErrorForMetadataNotExist",
            ResManager.getLocaleString("请配置“%s”的元数据。", "WFErrorCode_129", "bos-wf-engine"));
    }

    /**
     * Formats at once: the resolved template's %s takes cfgNumbers. For example, "CFG01" yields a
     * finished message with no open specifier. The code literal is
     * "sameEntityMobileBillSummaryCfgExist".
     */
    public static ErrorCode existsSameEntityMBSummaryError(String cfgNumbers) {
        LocaleString msg = ResManager.getLocaleString("单据摘要设置“%s”已经存在。", "WFErrorCode_131", "bos-wf-engine");
        String errorMsg = getAdminLangError(msg);
        return create("sameEntityMobileBillSummaryCfgExist", String.format(errorMsg, cfgNumbers));
    }

    /**
     * Same resolve-then-format pattern, with code "notSameEntityMobileBillSummaryCfgExist".
     */
    public static ErrorCode existsNotSameEntityMBSummaryError(String cfgNumbers) {
        LocaleString msg = ResManager.getLocaleString("单据摘要设置“%s”已经存在，但对应的单据实体或摘要模板不相同。", "WFErrorCode_132",
            "bos-wf-engine");
        String errorMsg = getAdminLangError(msg);
        return create("notSameEntityMobileBillSummaryCfgExist", String.format(errorMsg, cfgNumbers));
    }

    /**
     * Resolves the message and passes it through String.format with the coordinate name before the
     * task String overload is called.
     */
    public static ErrorCode participantIsNullForCoordinateError() {
        LocaleString msg = ResManager.getLocaleString("协办参与人为空。", "WFErrorCode_133", "bos-wf-engine");
        String errorMsg = getAdminLangError(msg);

        return createTaskErrorCode("participantIsNullForCoordinateError",
            String.format(errorMsg, WfConfigurationUtil.getCoordinateName()));
    }

    /**
     * Fills three positional slots from two arguments: %1$s is assignorName, and both %2$s and
     * %3$s are entrustName. For example, ("A", "B") gives A, B, B in that order.
     */
    public static ErrorCode existsMutualDelegateError(String assignorName, String entrustName) {
        LocaleString msg = ResManager.getLocaleString("“%1$s”已经是“%2$s”的受托人，不能再委托“%3$s”", "WFErrorCode_134",
            "bos-wf-engine");
        String errorMsg = getAdminLangError(msg);
        return create("existsMutualDelegate",
            String.format(errorMsg, assignorName, entrustName, entrustName));
    }

    /**
     * %1$s is the assignor and %2$s is the delegate. The example chain in the text is fixed
     * wording, not data.
     */
    public static ErrorCode existsDelegateRingError(String assignorName, String entrustName) {
        LocaleString msg = ResManager.getLocaleString("“%1$s”不能委托“%2$s”，原因：委托设置不能形成委托关系之间的闭环，"
            + "如：A委托B，B委托C，此时C不能委托A。", "WFErrorCode_135", "bos-wf-engine");
        String errorMsg = getAdminLangError(msg);
        return create("existsDelegateRing", String.format(errorMsg, assignorName, entrustName));
    }

    /**
     * Three positional slots, filled in order by entity number, business key and trace number.
     */
    public static ErrorCode bizTraceNoDuplicated() {
        return create("bizTraceNoDuplicated",
            ResManager.getLocaleString("业务跟踪号重复，请在单据流程属性设置中检查业务跟踪号设置。entityNumber:%1$s,businessKey:%2$s,bizTraceNo:%3$s。",
                "WFErrorCode_124", "bos-wf-engine"));
    }

    /**
     * Passes "botpCalcExcpetion", so it produces the same code, "bos.wf.botpCalcExcpetion", as
     * botpCalcExcpetion(). The single %s carries the reason.
     */
    public static ErrorCode aggregationError() {
        return create("botpCalcExcpetion", ResManager.getLocaleString("数据聚合出现异常，原因%s",
            "WFErrorCode_163", "bos-wf-engine"));
    }

    public static ErrorCode botpCalcExcpetion() {
        // Seven positional slots, in order: conversion type, source bill (two parts), target bill,
        // source node, target node and reason.
        return create("botpCalcExcpetion", ResManager.getLocaleString(
            "BOTP转换时出现异常。转换类型“%1$s”，源单“%2$s-%3$s”，目标单“%4$s”，源节点“%5$s”，目标节点“%6$s”。错误原因：%7$s",
            "WFErrorCode_151", "bos-wf-engine"));
    }

    public static ErrorCode billCalcExcpetion() {
        // The same seven-slot layout as botpCalcExcpetion, under code "bos.wf.billCalcExcpetion".
        return create("billCalcExcpetion", ResManager.getLocaleString(
            "单据计算时出现异常。转换类型“%1$s”，源单“%2$s-%3$s”，目标单“%4$s”，源节点“%5$s”，目标节点“%6$s”。错误原因:%7$s。",
            "WFErrorCode_152", "bos-wf-engine"));
    }
    
    /**
     * Five positional slots: calculation type, filter entity, filter, count before and count
     * after.
     */
    public static ErrorCode targetBillFilterException() {
        return create("targetBillFilterException", ResManager.getLocaleString(
            "目标单过滤异常，没有找到符合条件的单据，请检查目标单过滤条件配置。单据计算类型“%1$s”，过滤条件实体编码“%2$s”，过滤条件“%3$s”，过滤之前的数量“%4$s”，过滤后的数量“%5$s”。",
            "WFErrorCode_162", "bos-wf-engine"));
    }

    /**
     * Three slots: the flowing bill, the target node and that node's bill.
     */
    public static ErrorCode entityNotMatchError() {
        return create("entityNotMatchError",
            ResManager.getLocaleString(
                "流转单据“%1$s”和目标节点“%2$s”的单据“%3$s”不一致，可能未配置单据计算或单据转换。",
                "WFErrorCode_153", "bos-wf-engine"));
    }

    public static ErrorCode taskSuspendedError() {
        // The message comes from WFMultiLangConstants.getTaskSuspendedInfo(). Its return type
        // decides which create overload applies.
        return create("taskSuspendedError", WFMultiLangConstants.getTaskSuspendedInfo());
    }

    public static ErrorCode createProcessNotExistError() {
        // The code literal is "processNotExistError". The node fills %1$s and the sub-process
        // fills %2$s.
        return create("processNotExistError",
            ResManager.getLocaleString("节点“%1$s”绑定的子流程“%2$s”不存在。", "WFErrorCode_154", "bos-wf-engine"));
    }

    public static ErrorCode createProcessEmptyError() {
        return create("createProcessEmptyError",
            ResManager.getLocaleString("节点[%s]未绑定流程.", "WFErrorCode_140", "bos-wf-engine"));
    }

    public static ErrorCode createEngineSuspendError() {
        return create("createEngineSuspendError",
            ResManager.getLocaleString("流程已经挂起，不能添加信息。", "WFErrorCode_143", "bos-wf-engine"));
    }

    public static ErrorCode billCalcEmptyExcpetion() {
        // The same seven-slot layout as the BOTP and bill-calculation factories.
        return create("billCalcEmptyExcpetion",
            ResManager.getLocaleString(
                "未计算出目标单，转换类型“%1$s”，源单“%2$s-%3$s”，目标单“%4$s”，源节点“%5$s”，目标节点“%6$s”，错误原因:“%7$s”。",
                "WFErrorCode_155", "bos-wf-engine"));
    }

    public static ErrorCode cannotCloseAuditFlowTask() {
        return create("cannotCloseAuditFlowTask", ResManager.getLocaleString(
            "单据“%s”的审批流人工任务不能关闭。", "WFErrorCode_145", "bos-wf-engine"));
    }

    /**
     * Four slots: three parts of the bill identity, then the failure reason.
     */
    public static ErrorCode getMountException() {
        return create("mountException",
            ResManager.getLocaleString("单据“%1$s-%2$s-%3$s”尝试挂载失败，失败原因“%4$s”。",
                "WFErrorCode_146", "bos-wf-engine"));
    }

    public static ErrorCode getMountRelationException() {
        return create("mountRelationException", ResManager.getLocaleString(
            "单据“%1$s-%2$s”挂载关系图时失败，失败原因“%3$s”。", "WFErrorCode_147", "bos-wf-engine"));
    }

    public static ErrorCode createCycleNumbersExceedError() {
        // Three slots: the process, the loop count reached and the node where it was suspended.
        return create("createCycleNumbersExceedError", ResManager.getLocaleString(
            "流程“%1$s”驳回成圈循环次数已经达到%2$s次，超过阈值。在节点“%3$s”异常挂起。",
            "WFErrorCode_149", "bos-wf-engine"));
    }

    public static ErrorCode licenseExceedLimitException() {
        // The message is WFLicenseUtil.getExceedLimitNotice(), paired with the generic prefix.
        return create("licenseExceedLimitException", WFLicenseUtil.getExceedLimitNotice());
    }

    public static ErrorCode executeLifecycleListenerException() {
        return create("executeLifecycleListenerException", ResManager
            .getLocaleString("执行生命周期监听失败，原因：%s", "WFErrorCode_160", "bos-wf-engine"));
    }

    public static ErrorCode executeCleanerException() {
        return create("executeCleanerException", ResManager
            .getLocaleString("框架清理执行失败，错误原因：%s", "WFErrorCode_161", "bos-wf-engine"));
    }

    /**
     * The code literal is "errorJSONFormat". The %s takes the offending text.
     */
    public static ErrorCode createErrorJSONFormat() {
        return create("errorJSONFormat",
            ResManager.getLocaleString("错误的JSON格式[%s].", "WFErrorCode_165", "bos-wf-engine"));
    }

    public static ErrorCode verifyNotPassError() {
        // Task prefix, but the resource key comes from the TaskErrorCode series rather than
        // WFErrorCode. Three positional slots.
        return createTaskErrorCode("verifyNotPassError",
            ResManager.getLocaleString("[%1$s]任务[%2$s]未通过校验，原因[%3$s]。", "TaskErrorCode_21",
                "bos-wf-engine"));
    }
    
    public static ErrorCode crossTenantTokenCheckError() {
        // This, crossTenantTokenGetError, crossTenantError and returnDataNullError all pass
        // "crossTenant", so each yields "bos.wf.crossTenant".
        return create("crossTenant",
            ResManager.getLocaleString("跨租户校验token有效性出错，错误原因：%s", "WFErrorCode_166", "bos-wf-engine"));
    }

    public static ErrorCode crossTenantTokenGetError() {
        return create("crossTenant",
            ResManager.getLocaleString("跨租户获取token出错，错误原因：%s", "WFErrorCode_167", "bos-wf-engine"));
    }
    
    public static ErrorCode sendMessageLimitedError() {
        // Fixed text with no placeholder, under code "bos.wf.sendMessageLimited".
        return create("sendMessageLimited",
            ResManager.getLocaleString("系统内业务发送消息并发数量超过上限，请稍后重试。", "WFErrorCode_168", "bos-wf-engine"));
    }
    
    public static ErrorCode isNotFlowTask() {
        // %1$s is the item and %2$s is the operation that is not allowed.
        return create("isNotFlowTask", ResManager.getLocaleString("[%1$s]不是流程任务，不允许%2$s。", "WFErrorCode_169", "bos-wf-engine"));
    }

    public static ErrorCode bizProcessHasExist() {
        // The code literal is "bizProcessHasExistError", under the task prefix.
        return createTaskErrorCode("bizProcessHasExistError",
            ResManager.getLocaleString("发起的流程[%s]已经存在。", "WFErrorCode_173", "bos-wf-engine"));
    }

    /**
     * Turns multi-language text into one string. It returns "" for null. It returns the message's
     * toString() when there is no trace context or the trace carries no job. Inside a job, it
     * looks up the admin-configured language, falling back to Lang.defaultLang(), and returns that
     * translation or toString() if it is missing.
     */
    public static String getAdminLangError(ILocaleString languageMsg) {
        if (languageMsg == null) {
            return "";
        }
        // The trace object is fetched fresh on each call, so the result depends on the thread's
        // current trace state at the moment an ErrorCode is built.
        WfTraceType wfTraceType = WfTraceType.getOrCreate();
        if (wfTraceType == null) {
            return languageMsg.toString();
        }
        // The admin language applies only when a job is attached to the trace; ordinary requests
        // keep the default toString() text.
        if (wfTraceType.getJobInfo() == null) {
            return languageMsg.toString();
        }
        // A null admin setting is replaced by the platform default language, so adminLang.name()
        // below cannot be called on null.
        Lang adminLang = WfConfigurationUtil.getWFAdminLang();
        if (adminLang == null) {
            adminLang = Lang.defaultLang();
        }
        // getOrDefault keys on the language name. For example, if the admin language has no entry,
        // the toString() text is returned instead of null.
        return languageMsg.getOrDefault(adminLang.name(), languageMsg.toString());
    }

    public static ErrorCode conditonSaveError() {
        // Uses ResManager.loadKDString instead of getLocaleString. The runtime overload chosen
        // follows that method's declared return type.
        return createRuntimeErrorCode("conditonSaveError", ResManager.loadKDString(
            "数据更新失败，此Job可能已经被执行或被删除。", "WFConditonSaveException_1", "bos-wf-engine"));
    }

    public static ErrorCode nextNodeWhenRejectToParentGetError() {
        // The code literal is "getNextNodeWhenRejectToParent". One %s carries the reason the
        // cross-tenant call failed.
        return create("getNextNodeWhenRejectToParent",
            ResManager.getLocaleString("通过api跨租户获取可驳回节点出错，错误原因：%s", "WFErrorCode_171", "bos-wf-engine"));
    }

    public static ErrorCode crossTenantError() {
        // Also uses loadKDString and the shared "crossTenant" code literal.
        return create("crossTenant",
            ResManager.loadKDString("跨租户出现异常，错误原因：%s", "WFErrorCode_172", "bos-wf-engine"));
    }
    
    public static ErrorCode returnDataNullError() {
        return create("crossTenant",
            ResManager.loadKDString("api返回数据为空：%s", "WFErrorCode_170", "bos-wf-engine"));
    }

    public static ErrorCode callActivityInstNumbsZeroError() {
        // Fixed text with no placeholder, raised when zero instances can be created.
        return create("callActivityInstNumbsZeroError",
            ResManager.getLocaleString("子流程节点可创建的流程实例个数为0。", "WFErrorCode_174", "bos-wf-engine"));
    }

    public static ErrorCode exceedingMaxNumError() {
        // The limit of 1000 appears only in the message text; nothing in this method checks a
        // count.
        return create("exceedingMaxNumError", ResManager.getLocaleString(
            "列表组织所选数据不能超过1000条。", "WFErrorCode_175", "bos-wf-engine"));
    }

    public static ErrorCode getParticipantLimitError() {
        // The single %s takes the participant limit.
        return create("getParticipantLimitError", ResManager.getLocaleString(
            "参与人数量超出限制数量（%s）。", "WFErrorCode_176", "bos-wf-engine"));
    }
}
