/*
 * Supplies the workflow engine's user-facing texts: each static getter reads one entry of the
 * bos-wf-engine project by its resource key and returns it as a plain String, an ILocaleString, a
 * LocaleString or a MultiLangEnumBridge. The class keeps no state, so every call repeats the
 * lookup. Some getters return templates whose %s placeholders the caller must fill. A few fill in
 * the coordinate or transfer name from WfConfigurationUtil themselves. Several keys are read by
 * two getters, so editing one entry changes both results.
 */
package kd.bos.workflow.engine;

import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * Holds only static getters and a private constructor, so every member is called through the class
 * name.
 */
public class WFMultiLangConstants {
    /**
     * Private and empty, so the class cannot be created from outside; there are no fields to set
     * up.
     */
    private WFMultiLangConstants() {
    }
    /**
     * 自动审批
     */
    public static String getAutoAuditDefaultMessage() {
    	  // Passes an empty argument array, so the text comes back unformatted; the next getter
    	  // reads the same key WFMultiLangConstants_1 as a locale string, so editing that entry
    	  // changes both.
    	  return ResManager.loadKDString("自动审批", "WFMultiLangConstants_1", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * Builds an ILocaleString through WfUtils.getPromptWordLocaleString from the same text, key
     * and project as getAutoAuditDefaultMessage, for callers that need a locale string rather than
     * a single resolved String.
     */
    public static ILocaleString getAutoAuditDefaultMessageLocaleString() {
        return  WfUtils.getPromptWordLocaleString("自动审批", "WFMultiLangConstants_1", "bos-wf-engine");
    }
    
    /**
     * 离开节点事件名称
     */
    public static String getSentEvtOutName() {
    	// Reads key _2; getTextWhenNodeLeaves has similar wording under its own key _20, so the
    	// two entries can be translated independently.
    	return ResManager.loadKDString("离开节点时", "WFMultiLangConstants_2", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 消息类型=待办
     */
    public static String getMessageTypeTodoName() {
    	return ResManager.loadKDString("待办", "WFMultiLangConstants_3", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 消息类型=通知
     */
    public static String getMessageTypeNotifyName() {
    	return ResManager.loadKDString("通知", "WFMultiLangConstants_4", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 正常进入节点事件名称
     */
    public static String getSentEvtInName() {
    	// Key suffixes need not run in order: this getter reads _5, the reject one _6 and the
    	// task-received one _93; only the exact key string matters to the lookup.
    	return ResManager.loadKDString("正常进入时", "WFMultiLangConstants_5", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 驳回节点事件名称
     */
    public static String getSentEvtInrejectName() {
    	return ResManager.loadKDString("驳回时", "WFMultiLangConstants_6", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 收到待办节点事件名称
     */
    public static String getSentEvtIntaskReceivedName() {
    	return ResManager.loadKDString("收到待办时", "WFMultiLangConstants_93", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 无
     */
    public static String getNoSolutionTip() {
    	return ResManager.loadKDString("无", "WFMultiLangConstants_7", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 姓名不能为空，请重新选择人员。
     */
    public static String getTipsForUsernameIsNull() {
    	// Returned as a complete sentence ending in a full-width full stop, with no placeholder to
    	// fill.
    	return ResManager.loadKDString("姓名不能为空，请重新选择人员。", "WFMultiLangConstants_8", "bos-wf-engine", new Object[0]);
    }

    /**
     * 同意
     */
    public static String getApproveMsgTip() {
    	// Reads key WFMultiLangConstants_9 as a String; getAgreeName reads the same key as an
    	// ILocaleString, so both show the same word.
    	return ResManager.loadKDString("同意", "WFMultiLangConstants_9", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * Deprecated; it returns whatever StandardTips.notSelectRowTips() returns, and no key of this
     * class is involved.
     */
    @Deprecated
    public static String getNoDataSelectedTip() {
        return StandardTips.notSelectRowTips();
    }
    
    /**
     * Deprecated; it returns StandardTips.selectMultiRowTips() unchanged, and no key of this class
     * is read.
     */
    @Deprecated
    public static String getMoreDataSelectedTip() {
        return StandardTips.selectMultiRowTips();
    }
    
    /**
     * 单据不存在，可能已被删除。
     */
    public static String getBillNotExistTip() {
    	return ResManager.loadKDString("单据不存在，可能已被删除。", "WFMultiLangConstants_12", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 请%s
     */
    public static String getCoordinateMsgDefaultTip() {
    	// Resolves the template 请%s。 first, then substitutes
    	// WfConfigurationUtil.getCoordinateName(); a coordinate name X gives 请X。. A translated
    	// entry with more than one %s throws MissingFormatArgumentException, and one without %s
    	// drops the name without error.
    	return String.format(ResManager.loadKDString("请%s。", "WFMultiLangConstants_13", "bos-wf-engine", new Object[0]), WfConfigurationUtil.getCoordinateName());
    }
    
    /**
     * 处理中
     */
    public static String getDefaultStateName() {
    	// Key WFMultiLangConstants_14 is also read by getSSCStateName1, so both state names always
    	// show the same text.
    	return ResManager.loadKDString("处理中", "WFMultiLangConstants_14", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 已挂起
     */
    public static String getHangUpStateName() {
    	// Plain, abnormal and manual suspension use three separate keys (_15, _44, _45), so
    	// callers can tell them apart in the text.
    	return ResManager.loadKDString("已挂起", "WFMultiLangConstants_15", "bos-wf-engine", new Object[0]);
    }
    
    public static String getAbnormalHangUpStateName(){
    	return ResManager.loadKDString("已异常挂起", "WFMultiLangConstants_44", "bos-wf-engine", new Object[0]);
    }
    
    public static String getAbnormalErrorStateName(){
    	// Error state text under key _91, separate from the abnormal-suspension text of the getter
    	// above.
    	return ResManager.loadKDString("发生异常", "WFMultiLangConstants_91", "bos-wf-engine", new Object[0]);
    }
    public static String getManualHangUpStateName(){
    	return ResManager.loadKDString("已手动挂起", "WFMultiLangConstants_45", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 待分配
     */
    public static String getSSCStateName0() {
    	// The SSC state getters are numbered by method suffix, not by key: state 0 reads _16,
    	// state 1 reuses _14, state 2 reads _17 and state 3 reads _18.
    	return ResManager.loadKDString("待分配", "WFMultiLangConstants_16", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 处理中
     */
    public static String getSSCStateName1() {
    	// Reuses key _14 of getDefaultStateName rather than a key of its own.
    	return ResManager.loadKDString("处理中", "WFMultiLangConstants_14", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 已完成
     */
    public static String getSSCStateName2() {
    	// Key _17 is shared with getOverStateName, so changing that entry changes both.
    	return ResManager.loadKDString("已完成", "WFMultiLangConstants_17", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 待影像上传
     */
    public static String getSSCStateName3() {
    	return ResManager.loadKDString("待影像上传", "WFMultiLangConstants_18", "bos-wf-engine", new Object[0]);
    }
    
   
    /**
     * 请选择下一步处理人
     */
    public static String getBOSUserModifyCaption() {
    	return ResManager.loadKDString("请选择下一步处理人", "WFMultiLangConstants_19", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 节点离开时
     */
    public static String getTextWhenNodeLeaves() {
    	// Key _20; its wording overlaps getSentEvtOutName (_2), but the entries are separate, so
    	// changing one leaves the other as it is.
    	return ResManager.loadKDString("节点离开时", "WFMultiLangConstants_20", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 处理人改变
     */
    public static String getTextWhenNodeRun() {
    	// Despite the method name, the text it reads under key _21 is the participant-changed
    	// label.
    	return ResManager.loadKDString("处理人改变", "WFMultiLangConstants_21", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 请[协办]。
     */
    public static String getTipsForRequestCoordinate() {
    	// Same template, key and substitution as getCoordinateMsgDefaultTip, so the two return
    	// equal strings for the same coordinate name.
    	return String.format(ResManager.loadKDString("请%s。","WFMultiLangConstants_13", "bos-wf-engine", new Object[0]),WfConfigurationUtil.getCoordinateName());
    }
    
    /**
     * 查看的数据不存在，请刷新重试。
     */
    public static String getNotExistTryRefreshTip() {
    	return ResManager.loadKDString("查看的数据不存在，请刷新重试。", "WFMultiLangConstants_22", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 启用流程
     */
    public static String getEnableProcessName() {
    	return ResManager.loadKDString("启用流程", "WFMultiLangConstants_23", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * Builds a new MultiLangEnumBridge on every call from the same text, key and project as
     * getEnableProcessName, so the bridge and the plain String resolve the same entry.
     */
    public static MultiLangEnumBridge getEnableProcessBridgeName() {
        return new MultiLangEnumBridge("启用流程","WFMultiLangConstants_23","bos-wf-engine");
    }
    
    /**
     * 禁用流程
     */
    public static String getDisableProcessName() {
    	return ResManager.loadKDString("禁用流程", "WFMultiLangConstants_24", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * Counterpart of getEnableProcessBridgeName for key _24, sharing that key with
     * getDisableProcessName; it also creates a new object on each call.
     */
    public static MultiLangEnumBridge getDisableProcessBridgeName() {
    	return new MultiLangEnumBridge("禁用流程", "WFMultiLangConstants_24","bos-wf-engine");
    }
    
    /**
     *  流程-当前节点参与人
     */
    public static String getCurrentParticipantName() {
    	// Reads a key with the WorkflowMsgNotifyConfigurePlugin prefix rather than
    	// WFMultiLangConstants, so the text is maintained under that key.
    	return ResManager.loadKDString("流程-当前节点参与人", "WorkflowMsgNotifyConfigurePlugin_8", "bos-wf-engine", new Object[0]);
    }
    
    /**
     *  流程-任务接收人
     */
    public static String getTaskReceiverName() {
    	// Same WorkflowMsgNotifyConfigurePlugin prefix as the previous getter, with suffix _9.
    	return ResManager.loadKDString("流程-任务接收人", "WorkflowMsgNotifyConfigurePlugin_9", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * %1$s节点(%2$s) 属性配置界面初始化失败。
     */
    public static String getNodePropConfigInitErrorTip() {
    	// Returns the raw template; callers fill %1$s and %2$s by position, e.g.
    	// String.format(tip, "A", "B") gives A节点(B) 属性配置界面初始化失败。. Fewer than two arguments make
    	// String.format throw MissingFormatArgumentException.
    	return ResManager.loadKDString("%1$s节点(%2$s) 属性配置界面初始化失败。" , "WFMultiLangConstants_25", "bos-wf-engine",new Object[0]);
    }

    /**
     * “%s”连线属性配置界面初始化失败。
     */
    public static String getSequenceFlowConfigInitErrorTip(){
    	// Template with one %s inside the quotation marks; formatting it with the flow name N
    	// gives “N”连线属性配置界面初始化失败。.
    	return ResManager.loadKDString("“%s”连线属性配置界面初始化失败。" , "WFMultiLangConstants_26", "bos-wf-engine",new Object[0]);
    }

    /**
     * %1$s的源节点%2$s在模型中不存在，节点属性复制失败。
     */
    public static String getCellSourceTip(){
    	// Two positional placeholders, %1$s before 的源节点 and %2$s after it, so the order of the
    	// caller's arguments decides which value lands where.
    	return ResManager.loadKDString("%1$s的源节点%2$s在模型中不存在，节点属性复制失败。", "WFMultiLangConstants_27", "bos-wf-engine",new Object[0]);
    }
    
    /**
     * 处理人：
     */
    public static String getParticipantsNameLabel(){
    	return ResManager.loadKDString("处理人：", "WFMultiLangConstants_28", "bos-wf-engine",new Object[0]);
    }
    
    /**
     * 通过规则：任一人审批。
     */
    public static String getApprovalByAnyoneName(){
    	return ResManager.loadKDString("通过规则：任一人审批。", "WFMultiLangConstants_29", "bos-wf-engine",new Object[0]);
    }

    /**
     * 加签
     */
    public static String getTitleAddSign(){
    	// Key _31 is also read by getAddSignName as an ILocaleString.
    	return ResManager.loadKDString("加签", "WFMultiLangConstants_31", "bos-wf-engine",new Object[0]);
    }

    /**
     * 加签成功。
     */
    public static String getTitleAddSignSuccess(){
    	return ResManager.loadKDString("加签成功。", "WFMultiLangConstants_32", "bos-wf-engine",new Object[0]);
    }

    /**
     * 请选择一行。
     */
    public static String getPleaseSelectALineTip(){
    	return ResManager.loadKDString("请选择一行。", "WFMultiLangConstants_33", "bos-wf-engine",new Object[0]);
    }

    /**
     * 转换错误。
     */
    public static String getCloneFieldError(){
    	return ResManager.loadKDString("转换错误。", "WFMultiLangConstants_34", "bos-wf-engine",new Object[0]);
    }

    /**
     * 实体ID不能为空。
     */
    public static String getEntityNullTip(){
    	return ResManager.loadKDString("实体ID不能为空。", "WFMultiLangConstants_35", "bos-wf-engine",new Object[0]);
    }

    /**
     * 人工
     */
    public static ILocaleString getUserTaskName() {
        // This getter and those that follow, up to getParentProcessWithdrawText, build their
        // ILocaleString through WfUtils.getPromptWordLocaleString from a text, key and project
        // triple with no argument array.
        return  WfUtils.getPromptWordLocaleString("人工", "WFMultiLangConstants_36", "bos-wf-engine");
    }
    
    /**
     * 审批
     */
    public static ILocaleString getAddSignAuditName() {
    	return  WfUtils.getPromptWordLocaleString("审批", "WFMultiLangConstants_37", "bos-wf-engine");
    }

    /**
     * 会审
     */
    public static ILocaleString getAddSignYzjAuditName() {
        return  WfUtils.getPromptWordLocaleString("会审", "WFMultiLangConstants_38", "bos-wf-engine");
    }
    
    /**
     * 驳回
     */
    public static ILocaleString getRejectName() {
    	return WfUtils.getPromptWordLocaleString("驳回", "WFMultiLangConstants_39", "bos-wf-engine");
    }
    
    /**
     * 不同意
     */
    public static ILocaleString getNotAgreeName() {
    	// Not-agree (_99), force reject (_100) and veto (_103) are keys separate from the plain
    	// reject label (_39).
    	return WfUtils.getPromptWordLocaleString("不同意", "WFMultiLangConstants_99", "bos-wf-engine");
    }

    /**
     * 强制驳回
     */
    public static ILocaleString getForceRejectName() {
    	return WfUtils.getPromptWordLocaleString("强制驳回", "WFMultiLangConstants_100", "bos-wf-engine");
    }
    
    /**
     * 否决
     */
    public static ILocaleString getRejectTerminalName() {
    	return WfUtils.getPromptWordLocaleString("否决", "WFMultiLangConstants_103", "bos-wf-engine");
    }
    /**
     * 驳回至加签人
     */
    public static ILocaleString getRejectToAddSignName() {
    	return WfUtils.getPromptWordLocaleString("驳回至加签人", "WFMultiLangConstants_55", "bos-wf-engine");
    }
    /**
     * 同意
     */
    public static ILocaleString getAgreeName() {
    	// Same key _9 as getApproveMsgTip, returned as an ILocaleString instead of a String.
    	return WfUtils.getPromptWordLocaleString("同意", "WFMultiLangConstants_9", "bos-wf-engine");
    }

    /**
     * 加签 
     */
    public static ILocaleString getAddSignName() {
    	// Same key _31 as getTitleAddSign, so the title and this locale string share one entry.
    	return WfUtils.getPromptWordLocaleString("加签", "WFMultiLangConstants_31", "bos-wf-engine");
    }


    /**
     * 终止
     */
    public static ILocaleString getAbandonName() {
    	return WfUtils.getPromptWordLocaleString("终止", "WFMultiLangConstants_40", "bos-wf-engine");
    }
    
    /**
     * 系统
     */
    public static ILocaleString getSystem() {
    	return WfUtils.getPromptWordLocaleString("系统", "WFMultiLangConstants_41", "bos-wf-engine");
    }

    /**
     * 父流程跳转 
     */
    public static ILocaleString getParentProcessJumpText() {
    	return WfUtils.getPromptWordLocaleString("父流程跳转", "WFMultiLangConstants_42", "bos-wf-engine");
    }

    /**
     * 父流程终止 
     */
    public static ILocaleString getParentProcessAbortText() {
    	return WfUtils.getPromptWordLocaleString("父流程终止", "WFMultiLangConstants_43", "bos-wf-engine");
    }
    
    /**
     * 父流程整单撤回
     */
    public static ILocaleString getParentProcessWithdrawText() {
    	return WfUtils.getPromptWordLocaleString("父流程整单撤回", "WFMultiLangConstants_102", "bos-wf-engine");
    }
    /**
     * 驳回至父流程
     */
    public static ILocaleString getRejectToParentProcessAbortText() {
    	// Unlike its neighbours, it builds the locale string with ResManager.getLocaleString
    	// instead of WfUtils.getPromptWordLocaleString, while its declared return type is still
    	// ILocaleString.
    	return ResManager.getLocaleString("驳回至父流程", "WFMultiLangConstants_110", "bos-wf-engine");
    }
    
    /**
     * 无法撤回。
     */
    public static String getUnallowedWithdrawText() {
    	// Reads a key with the WithdrawTaskCmd prefix, not this class's own prefix.
    	return ResManager.loadKDString("无法撤回。", "WithdrawTaskCmd_2", "bos-wf-engine", new Object[0]);
    }
    
    public static String getFlowChartName() {
    	// This getter and the others up to getTaskCoordinateMsgName read keys with the
    	// ApprovalPluginNew prefix, except getCoTransferName, which reads no key at all.
    	return ResManager.loadKDString("流程图", "ApprovalPluginNew_39", "bos-wf-engine", new Object[0]);
    }

    public static String getPreComputatorName() {
    	return ResManager.loadKDString("流程预测", "ApprovalPluginNew_62", "bos-wf-engine", new Object[0]);
    }
    
    public static String getAllApprovalRecordName() {
        return ResManager.loadKDString("全部审批记录", "ApprovalPluginNew_70", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 群组讨论
     */
    public static String getGroupDiscussName(){
    	return ResManager.loadKDString("群组讨论", "ApprovalPluginNew_45", "bos-wf-engine",new Object[0]);
    }
    
    /**
     * 会审讨论
     */
    public static String getReviewDiscussName(){
    	return ResManager.loadKDString("会审讨论", "ApprovalPluginNew_46", "bos-wf-engine",new Object[0]);
    }
    
    /**
     * %1$s%2$s
     */
    public static String getCoTransferName(){
    	// Reads no resource: it joins the coordinate and transfer names from WfConfigurationUtil
    	// with nothing between them, so names C and T give CT, and String.format writes a null
    	// name as the text null.
    	return String.format("%1$s%2$s", WfConfigurationUtil.getCoordinateName(),WfConfigurationUtil.getTransferName());
    }
    
    /**
     * 任务已处理，无法再次提交。
     */
    public static String getTaskAlreadyDealName(){
    	// The suffix _2_1 is part of the key string as written, and the lookup matches it exactly.
    	return ResManager.loadKDString("任务已处理，无法再次提交。", "ApprovalPluginNew_2_1", "bos-wf-engine",new Object[0]);
    }
    
    public static String getToDoTextName(){
    	return  ResManager.loadKDString("待定","ApprovalPluginNew_1","bos-wf-engine",new Object[0]);
    }
    
    /**
     * 请按要求填写“%s意见”。
     */
    public static String getTaskCoordinateMsgName() {
    	// Substitutes the coordinate name into the quoted label, so name X gives 请按要求填写“X意见”。. The
    	// same one-%s rule as in getCoordinateMsgDefaultTip applies to translations.
    	return String.format(ResManager.loadKDString("请按要求填写“%s意见”。", "ApprovalPluginNew_4", "bos-wf-engine",new Object[0]), WfConfigurationUtil.getCoordinateName());
    }
    
    public static String getProcessNodeNoInfo() {
    	return ResManager.loadKDString("该单据所在流程没有节点流转信息。", "WFMultiLangConstants_46", "bos-wf-engine", new Object[0]);
    }
    
    public static String getViewFlowChartErrorInfo() {
    	// Template with one %s for the error detail, which is left for the caller to fill.
    	return ResManager.loadKDString("查看流程图出错：%s。", "WFMultiLangConstants_47", "bos-wf-engine", new Object[0]);
    }
    
    public static String getBillRelationNoDatasTip() {
    	return ResManager.loadKDString("暂无相关数据，无法查看单据关系图。", "WFMultiLangConstants_84", "bos-wf-engine", new Object[0]);
    }

    /**
     * 当前值不是表达式，表达式页面将显示默认值。
     */
    public static String getValueIsNotExpressionTip() {
    	return ResManager.loadKDString("当前值不是表达式，表达式页面将显示默认值。", "WFMultiLangConstants_30", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 任务创建之后
     */
    public static String getTextAfterCreateTask() {
    	// The five after-event labels read separate keys _48, _49, _51, _52 and _53.
    	return ResManager.loadKDString("任务创建之后", "WFMultiLangConstants_48", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 任务转交之后
     */
    public static String getTextAfterTransferTask() {
    	return ResManager.loadKDString("任务转交之后", "WFMultiLangConstants_49", "bos-wf-engine", new Object[0]);
    }
    /**
     * 请求协办之后
     */
    public static String getTextAfterCoordinateReq() {
    	return ResManager.loadKDString("请求协办之后", "WFMultiLangConstants_51", "bos-wf-engine", new Object[0]);
    }
    /**
     * 回复协办之后
     */
    public static String getTextAfterCoordinateReply() {
    	return ResManager.loadKDString("回复协办之后", "WFMultiLangConstants_52", "bos-wf-engine", new Object[0]);
    }
    /**
     * 协办取消之后
     */
    public static String getTextAfterCoordinateCancel() {
    	return ResManager.loadKDString("协办取消之后", "WFMultiLangConstants_53", "bos-wf-engine", new Object[0]);
    }
    
    public static String getUpdating() {
    	return ResManager.loadKDString("正在更新", "WFMultiLangConstants_54", "bos-wf-engine", new Object[0]);
    }
    
    public static String getWaiting() {
        return ResManager.loadKDString("等待", "WFMultiLangConstants_109", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 测试计划已被删除。
     */
    public static String getTestingPlanDeleted() {
    	return ResManager.loadKDString("测试计划已被删除。", "WFMultiLangConstants_62", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 强制终止
     */
    public static ILocaleString getAbandonCause() {
    	// Returns an ILocaleString under key _63; getAbandonCauseSuccess reads the separate key
    	// _64 for the success message.
    	return WfUtils.getPromptWordLocaleString("强制终止", "WFMultiLangConstants_63", "bos-wf-engine");
    }
    
    public static String getAutoTaskInfo(){
    	// Two positional placeholders, the task id in %1$s and the assignee id in %2$s, which the
    	// caller fills in that order.
    	return ResManager.loadKDString("自动审批：TaskId:%1$s  AssigneeId:%2$s", "WFMultiLangConstants_68", "bos-wf-engine", new Object[0]);
    }

    public static String getTaskTodoLang(){
    	return ResManager.loadKDString("待办任务批量处理请求缺少任务ID参数。", "WFMultiLangConstants_69", "bos-wf-engine", new Object[0]);
    }
    
    public static String getBillFilterNname() {
    	return ResManager.loadKDString("单据类型", "WFMultiLangConstants_70", "bos-wf-engine", new Object[0]);
    }
    
    public static ILocaleString getBill() {
    	return WfUtils.getPromptWordLocaleString("单据", "WFMultiLangConstants_56", "bos-wf-engine");
    }
    
    public static String getManualPush() {
    	return ResManager.loadKDString("手动下推", "WFMultiLangConstants_57", "bos-wf-engine", new Object[0]);
    }
    
    public static String getAutoConvert() {
    	return ResManager.loadKDString("自动", "WFMultiLangConstants_58", "bos-wf-engine", new Object[0]);
    }
    
    public static String getUndefineConvertMethod() {
    	return ResManager.loadKDString("未定义转换规则。", "WFMultiLangConstants_59", "bos-wf-engine", new Object[0]);
    }
    
    public static String getUnConfigSourceEntityNumber() {
    	return ResManager.loadKDString("请先配置“基本信息”中的“来源单据”。", "WFMultiLangConstants_60", "bos-wf-engine", new Object[0]);
    }
   
    public static String getBasicInfo() {
    	return ResManager.loadKDString("基本信息", "WFMultiLangConstants_61", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * The start, complete and terminate labels of a process instance read keys _71, _72 and _73.
     */
    public static String getProcInstStratName() {
    	return ResManager.loadKDString("流程实例启动时", "WFMultiLangConstants_71", "bos-wf-engine", new Object[0]);
    }
    
    public static String getProcInstCompleteName() {
    	return ResManager.loadKDString("流程实例完成时", "WFMultiLangConstants_72", "bos-wf-engine", new Object[0]);
    }
    
    public static String getProcInstAbanName() {
    	return ResManager.loadKDString("流程实例终止时", "WFMultiLangConstants_73", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 强制终止成功。
     */
    public static String getAbandonCauseSuccess() {
    	return ResManager.loadKDString("强制终止成功。", "WFMultiLangConstants_64", "bos-wf-engine", new Object[0]);
    }
    
    public static String getProcessAbandonMsg() {
        return ResManager.loadKDString("流程终止", "WFMultiLangConstants_65", "bos-wf-engine", new Object[0]);
    }

    public static String getProcessDeleteMsg() {
        return ResManager.loadKDString("流程删除", "WFMultiLangConstants_66", "bos-wf-engine", new Object[0]);
    }

    public static String getProcessInstanceDeleteMsg() {
        return ResManager.loadKDString("有源单则回退到源单，否则终止流程", "WFMultiLangConstants_67", "bos-wf-engine", new Object[0]);
    }
    
    public static String getBillDeleteMsg() {
        return ResManager.loadKDString("清除当前单据信息", "WFMultiLangConstants_90", "bos-wf-engine", new Object[0]);
    }

    public static String getFlowBillInfo() {
        return ResManager.loadKDString("流程单据信息", "WFMultiLangConstants_78", "bos-wf-engine", new Object[0]);
    }


    public static String getNotAdminForOperation() {
        // First of three variants of the out-of-scope message: organisation only (_79),
        // application only (_121) and both (_1000); the caller chooses the one that applies.
        return ResManager.loadKDString("“所属组织”不在您的管辖组织范围内，不能进行操作。", "WFMultiLangConstants_79", "bos-wf-engine", new Object[0]);
    }
    
    public static String getNotAdminAppForOperation() {
        return ResManager.loadKDString("单据所属应用不在您的管辖范围内，不能进行操作。", "WFMultiLangConstants_121", "bos-wf-engine", new Object[0]);
    }
    
    
    public static String getNotAdminForOperationNew() {
        return ResManager.loadKDString("“所属组织”和单据所属应用均不在您的管辖范围内，不能进行操作。", "WFMultiLangConstants_1000", "bos-wf-engine", new Object[0]);
    }
    
    public static String getTaskIsNotExist() {
        return ResManager.loadKDString("当前任务不存在，可能已被处理。", "WFMultiLangConstants_76", "bos-wf-engine", new Object[0]);
    }

    public static String getTaskIdIsNull() {
        // Key _74; the text contains the literal identifier taskId.
        return ResManager.loadKDString("taskId为空，不能进行操作。", "WFMultiLangConstants_74", "bos-wf-engine", new Object[0]);
    }

    public static String getIsNotTaskParticipant() {
        return ResManager.loadKDString("不能操作，当前任务已处理或您不是任务处理人。", "WFMultiLangConstants_75", "bos-wf-engine", new Object[0]);
    }

    public static String getDealTodoFail() {
        // One %s for the failure reason, which the caller must fill with String.format.
        return ResManager.loadKDString("处理异常待办失败。原因：%s", "WFMultiLangConstants_77", "bos-wf-engine", new Object[0]);
    }

    public static String flowOverText() {
        // Reads a key with the UpgradeWithdrawTaskCmd prefix.
        return ResManager.loadKDString("流程已结束。", "UpgradeWithdrawTaskCmd_2", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 任务已挂起，不能下推。请稍后再试，或联系管理员。
     */
    public static String getTaskSuspendedInfo() {
        return ResManager.loadKDString("任务已挂起，不能下推。请稍后再试，或联系管理员。", "WFMultiLangConstants_80", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 请按要求填写“节点单据”。
     */
    public static String getNodeBillNotNull() {
        return ResManager.loadKDString("请按要求填写“节点单据”。", "WFMultiLangConstants_81", "bos-wf-engine", new Object[0]);
    }
    
    public static LocaleString getSubProcessTerminateText() {
        // Declared to return the concrete LocaleString rather than ILocaleString; it is built by
        // ResManager.getLocaleString.
        return ResManager.getLocaleString("子流程终止", "WFMultiLangConstants_112", "bos-wf-engine");
    }
    
    /**
     * 单据节点的来源单据不能为空。
     */
    public static String getBillTaskSourceBillNotNull() {
    	return ResManager.loadKDString("单据节点的来源单据不能为空。", "WFMultiLangConstants_82", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 您选择的操作过多，已超过最大限制，部分操作已取消选择。
     */
    public static String getOperationOverlengthTip() {
        return ResManager.loadKDString("您选择的操作过多，已超过最大限制，部分操作已取消选择。", "WFMultiLangConstants_83", "bos-wf-engine", new Object[0]);
    }
    
    /**
     * 单据实例终止时
     */
    public static String getBillProcInstCompleteName() {
        return ResManager.loadKDString("单据实例终止时", "WFMultiLangConstants_85", "bos-wf-engine", new Object[0]);
    }
    
    /** 
    *委托格式: (第一个参数为委托人, 第二个参数为被委托人)
    */
    public static ILocaleString getDelegateLocaleString() {
        // The caller substitutes both positional placeholders itself, e.g. A and B give A 委托 B.
        return WfUtils.getPromptWordLocaleString("%1$s 委托 %2$s", "WFMultiLangConstants_86", "bos-wf-engine");
    }
    
    public static ILocaleString getOveredName() {
        // Completed (_87) and running (_88) are locale strings separate from the String state name
        // under key _17.
        return WfUtils.getPromptWordLocaleString("已完成", "WFMultiLangConstants_87", "bos-wf-engine");
    }
    
    public static ILocaleString getRuningName() {
        return WfUtils.getPromptWordLocaleString("正在运行", "WFMultiLangConstants_88", "bos-wf-engine");
    }
    
    public static String getManualDraw() {
        return ResManager.loadKDString("手动上拉", "WFMultiLangConstants_89", "bos-wf-engine", new Object[0]);
    }
    
    public static String getParamsErrorName() {
        return ResManager.loadKDString("参数错误，请检查。", "WFMultiLangConstants_92", "bos-wf-engine", new Object[0]);
    }
    
    public static String getCulcParticipant() {
        return ResManager.loadKDString("计算任务参与人时", "WFMultiLangConstants_94", "bos-wf-engine", new Object[0]);
    }
    
    public static String getOperateIsNotAdminName() {
        return ResManager.loadKDString("调用者不是流程管理员，不能调用该接口。", "WFMultiLangConstants_95", "bos-wf-engine", new Object[0]);
    }
    
    public static String getNotExistName() {
        return ResManager.loadKDString("不存在", "WFMultiLangConstants_96", "bos-wf-engine", new Object[0]);
    }
    public static String getNotEnableName() {
        return ResManager.loadKDString("没有启用", "WFMultiLangConstants_97", "bos-wf-engine", new Object[0]);
    }
    
    public static String getOperateIsNotAdminAndNoPermName() {
        return ResManager.loadKDString("调用者不是流程管理员，且无相应功能权限。", "WFMultiLangConstants_98", "bos-wf-engine", new Object[0]);
    }
    
    /**
    *该会审任务已被其他人强制驳回，您无需处理。
    */
   public static String getTaskIsForceRejectName() {
       return ResManager.loadKDString("该会审任务已被其他人强制驳回，您无需处理。", "WFMultiLangConstants_101", "bos-wf-engine", new Object[0]);
   }
   /**
   * 异常终止
   */
    public static ILocaleString getAbendText() {
        return WfUtils.getPromptWordLocaleString("异常终止", "WFMultiLangConstants_104", "bos-wf-engine");
    }
    /**
    * 废弃流程
    */
     public static ILocaleString getDiscardProcessText() {
         return WfUtils.getPromptWordLocaleString("废弃流程", "WFMultiLangConstants_105", "bos-wf-engine");
     }
     
     /**
      * States 5 and 6 read keys _106 and _107.
      */
     public static String getSSCStateName5() {
         return ResManager.loadKDString("任务删除", "WFMultiLangConstants_106", "bos-wf-engine", new Object[0]);
     }

     public static String getSSCStateName6() {
         return ResManager.loadKDString("流程废弃", "WFMultiLangConstants_107", "bos-wf-engine", new Object[0]);
     }
     
     public static String getWaitingForProcessingStateName() {
         return ResManager.loadKDString("等待前置任务处理中", "WFMultiLangConstants_108", "bos-wf-engine", new Object[0]);
     }
    
    public static ILocaleString getForceAbortText() {
        // Built with ResManager.getLocaleString, like getRejectToParentProcessAbortText, under key
        // _111.
        return ResManager.getLocaleString("管理员终止", "WFMultiLangConstants_111", "bos-wf-engine");
    }
    
    public static String getOverStateName() {
        // Same key _17 as getSSCStateName2, so both return the same text.
        return ResManager.loadKDString("已完成", "WFMultiLangConstants_17", "bos-wf-engine", new Object[0]);
    }
    
    public static String getApprovedStateName() {
    	// Reads a key with the ApprovalRecordCmd prefix.
    	return ResManager.loadKDString("已审核", "ApprovalRecordCmd_10", "bos-wf-engine", new Object[0]);
    }
    
    public static String getNotSupportSign() {
        // A single tip with no placeholders, read under key _122.
        return ResManager.loadKDString("该节点启动了“数字签名”以防数据篡改，请前往PC端处理，不支持移动端处理。","WFMultiLangConstants_122", "bos-wf-engine", new Object[0]);
    }
}
