/*
 * Defines the error codes for the message and to-do notification channels. Each constant pairs a
 * five-digit code string with a MultiLangEnumBridge that holds a Chinese message template, a
 * resource key and the project name "bos-wf-engine". Codes are grouped by prefix: 490xx for
 * general checks, 493xx through 499xx for individual channels, and 500xx for custom channels.
 * getCode returns the raw code. getDesc returns whatever the bridge's loadKDString yields, and
 * because it takes no arguments, callers fill any placeholders in the text themselves.
 */
package kd.bos.workflow.exception;

import kd.bos.workflow.engine.MultiLangEnumBridge;

/**
 * @Description 消息通知异常编码
 */
public enum TodoErrorCodeEnum {

    /**
     * The single %s is meant to take the channel name. Each code in this enum appears once, so a
     * code found in a log maps back to exactly one constant.
     */
    CHANNEL_DISABLED_ERROR("49001", new MultiLangEnumBridge(
            "%s渠道未启用，请至“消息渠道”检查是否启用对应渠道。",
            "TodoErrorCodeEnum_1", "bos-wf-engine")),

    CHANNEL_CONFIG_ERROR("49002", new MultiLangEnumBridge("%s渠道配置错误，请至“消息渠道”检查。",
            "TodoErrorCodeEnum_2", "bos-wf-engine")),

    TASK_IS_NULL("49003", new MultiLangEnumBridge("任务不存在。", "TodoErrorCodeEnum_3",
            "bos-wf-engine")),

    MESSAGE_CONTENT_IS_NULL("49004", new MultiLangEnumBridge(
            "消息内容为空，请检查节点配置或模板配置。",
            "TodoErrorCodeEnum_4", "bos-wf-engine")),

    MESSAGECONTEXT_IS_NULL("49005", new MultiLangEnumBridge(
            "消息体参数中messageContext为空，请检查参数配置。",
            "TodoErrorCodeEnum_20", "bos-wf-engine")),

    /**
     * The template names the parameter messagecenter.linkwhitelist and has no placeholder, so it
     * needs no formatting arguments.
     */
    MESSAGEURL_VERIFY_ERROR("49006", new MultiLangEnumBridge(
            "消息链接未通过白名单配置，请检查参数配置：messagecenter.linkwhitelist。",
            "TodoErrorCodeEnum_32", "bos-wf-engine")),


    //SMS,类型短信

    SMS_SEND_MSG_ERROR("49301", new MultiLangEnumBridge("短信服务异常：%s",
            "TodoErrorCodeEnum_5", "bos-wf-engine")),

    /**
     * This licence error has no placeholder, unlike SMS_SEND_MSG_ERROR just above, so its
     * description can be shown as returned.
     */
    SMS_LICENCE_ERROR("49302", new MultiLangEnumBridge(
            "短信发送失败，企业尚未购买短信服务产品许可，请联系管理员。",
            "TodoErrorCodeEnum_6", "bos-wf-engine")),

    SMS_OPENID_IS_NULL("49303", new MultiLangEnumBridge(
            "接收人手机号码为空或者格式错误，请检查人员信息。排查指引：%s",
            "TodoErrorCodeEnum_7", "bos-wf-engine")),

    /**
     * The MORE_USER variants use positional placeholders. %1$s takes the receiver, and %2$s takes
     * the troubleshooting guide that the single-user form takes as its only %s. For example,
     * String.format(desc, "A,B", guide) names both receivers ahead of the guide.
     */
    SMS_OPENID_IS_NULL_MORE_USER("49304", new MultiLangEnumBridge(
            "接收人%1$s手机号码为空或者格式错误，请检查人员信息。排查指引：%2$s",
            "TodoErrorCodeEnum_36", "bos-wf-engine")),

    //EMAIL,类型邮件

    EMAIL_SEND_MSG_ERROR("49401", new MultiLangEnumBridge(
            "邮件服务异常：发送消息失败，%s",
            "TodoErrorCodeEnum_8", "bos-wf-engine")),

    EMAIL_SEND_TODO_ERROR("49402", new MultiLangEnumBridge(
            "邮件服务异常：创建待办失败，%s",
            "TodoErrorCodeEnum_9", "bos-wf-engine")),

    EMAIL_OPENID_IS_NULL("49403", new MultiLangEnumBridge(
            "接收人邮箱地址为空或者格式错误，请检查人员信息。排查指引：%s",
            "TodoErrorCodeEnum_10", "bos-wf-engine")),

    EMAIL_OPENID_IS_NULL_MORE_USER("49404", new MultiLangEnumBridge(
            "接收人%1$s邮箱地址为空或者格式错误，请检查人员信息。排查指引：%2$s",
            "TodoErrorCodeEnum_35", "bos-wf-engine")),

    //DINGDING,类型钉钉

    DINGDING_SEND_MSG_ERROR("49501", new MultiLangEnumBridge(
            "创建钉钉消息失败，原因：%s",
            "TodoErrorCodeEnum_11", "bos-wf-engine")),

    DINGDING_OPENID_IS_NULL("49502", new MultiLangEnumBridge(
            "接收人钉钉账号openid为空，请检查是否与钉钉完成人员关系映射。排查指引：%s",
            "TodoErrorCodeEnum_12","bos-wf-engine")),

    /**
     * This constant concerns the initiator's openid rather than the receiver's. Its code sits
     * between the receiver's single-user and multi-user codes.
     */
    DINGDING_STARTER_OPENID_IS_NULL("49503", new MultiLangEnumBridge(
            "发起人钉钉账号openid为空，请检查是否与钉钉完成人员关系映射。排查指引：%s",
            "TodoErrorCodeEnum_17", "bos-wf-engine")),

    DINGDING_OPENID_IS_NULL_MORE_USER("49504", new MultiLangEnumBridge(
        "接收人%1$s钉钉账号openid为空，请检查是否与钉钉完成人员关系映射。排查指引：%2$s",
        "TodoErrorCodeEnum_18", "bos-wf-engine")),

    //WEIXIN,类型企业微信

    WEIXIN_SEND_TODO_ERROR("49601", new MultiLangEnumBridge("微信渠道服务异常，%s",
            "TodoErrorCodeEnum_13", "bos-wf-engine")),

    WEIXIN_OPENID_IS_NULL("49602", new MultiLangEnumBridge(
            "接收人企业微信账号openid为空，请检查是否与企业微信完成人员关系映射。排查指引：%s",
            "TodoErrorCodeEnum_14", "bos-wf-engine")),

    /**
     * This constant is separate from WEIXIN_OPENID_IS_NULL, so a missing encryopenid can be told
     * apart from a missing openid.
     */
    WEIXIN_ENCRYOPENID_IS_NULL("49603", new MultiLangEnumBridge(
            "接收人企业微信账号encryopenid为空，请检查是否与企业微信完成人员关系映射。排查指引：%s",
            "TodoErrorCodeEnum_19", "bos-wf-engine")),

    WEIXIN_OPENID_IS_NULL_MORE_USER("49604", new MultiLangEnumBridge(
            "接收人%1$s企业微信账号openid为空，请检查是否与企业微信完成人员关系映射。排查指引：%2$s",
            "TodoErrorCodeEnum_37", "bos-wf-engine")),

    WEIXIN_ENCRYOPENID_IS_NULL_MORE_USER("49605", new MultiLangEnumBridge(
            "接收人%1$s企业微信账号encryopenid为空，请检查是否与企业微信完成人员关系映射。排查指引：%2$s",
            "TodoErrorCodeEnum_38", "bos-wf-engine")),

    //WELINKE,类型微链

    WELINKE_OPENID_IS_NULL("49701", new MultiLangEnumBridge(
            "接收人WeLink账号openid为空，请检查是否与WeLink完成人员关系映射。排查指引：%s",
            "TodoErrorCodeEnum_15", "bos-wf-engine")),

    WELINKE_OPENID_IS_NULL_MORE_USER("49702", new MultiLangEnumBridge(
            "接收人%1$sWeLink账号openid为空，请检查是否与WeLink完成人员关系映射。排查指引：%2$s",
            "TodoErrorCodeEnum_33", "bos-wf-engine")),


    //YUNZHIJIA,类型云之家

    YUNZHIJIA_OPENID_IS_NULL("49801", new MultiLangEnumBridge(
            "接收人云之家账号openid为空，请检查是否与云之家完成人员关系映射。排查指引：%s",
            "TodoErrorCodeEnum_16", "bos-wf-engine")),

    YUNZHIJIA_OPENID_IS_NULL_MORE_USER("49802", new MultiLangEnumBridge(
            "接收人%1$s云之家账号openid为空，请检查是否与云之家完成人员关系映射。排查指引：%2$s",
            "TodoErrorCodeEnum_34", "bos-wf-engine")),


    //NEWSMS,新版短信

    NEWSMS_TEMPLATE_CODE_IS_NULL("49901", new MultiLangEnumBridge("未找到短信运营商的短信模板，请前往短信模板中新增或者修改。",
        "TodoErrorCodeEnum_21", "bos-wf-engine")),

    /**
     * The NEWSMS templates have no placeholder; they point the user to the SMS template or to the
     * provider's required parameters.
     */
    NEWSMS_TPLNUMBER_IS_NULL("49902", new MultiLangEnumBridge(
        "请检查短信服务商发送短信的必传参数。",
        "TodoErrorCodeEnum_22", "bos-wf-engine")),

    //自定义渠道,类型自定义
    CI_CREATETODO_SERVICENUMBER_IS_NULL("50001", new MultiLangEnumBridge(
            "自定义渠道(编码：%s)的“创建任务”类型服务流程编码为空，请检查参数配置。",
            "TodoErrorCodeEnum_23", "bos-wf-engine")),

    /**
     * The 50001 to 50008 codes each name one service type of a custom channel, with %s taking the
     * channel code. CI_UNKNOWN_SERVICENUMBER_IS_NULL (50009) covers any other type.
     */
    CI_DEALTODO_SERVICENUMBER_IS_NULL("50002", new MultiLangEnumBridge(
            "自定义渠道(编码：%s)的“处理任务”类型服务流程编码为空，请检查参数配置。",
            "TodoErrorCodeEnum_24", "bos-wf-engine")),

    CI_DELETETODO_SERVICENUMBER_IS_NULL("50003", new MultiLangEnumBridge(
            "自定义渠道(编码：%s)的“删除任务”类型服务流程编码为空，请检查参数配置。",
            "TodoErrorCodeEnum_25", "bos-wf-engine")),

    CI_CHECKTODO_SERVICENUMBER_IS_NULL("50004", new MultiLangEnumBridge(
            "自定义渠道(编码：%s)的“检验任务状态”类型服务流程编码为空，请检查参数配置。",
            "TodoErrorCodeEnum_26", "bos-wf-engine")),

    CI_SENDMESSAGE_SERVICENUMBER_IS_NULL("50005", new MultiLangEnumBridge(
            "自定义渠道(编码：%s)的“推送消息”类型服务流程编码为空，请检查参数配置。",
        "TodoErrorCodeEnum_27", "bos-wf-engine")),

    CI_STARTPPROCINS_SERVICENUMBER_IS_NULL("50006", new MultiLangEnumBridge(
        "自定义渠道(编码：%s)的“创建流程”类型服务流程编码为空，请检查参数配置。",
        "TodoErrorCodeEnum_28", "bos-wf-engine")),

    CI_DELETEPROCINS_SERVICENUMBER_IS_NULL("50007",new MultiLangEnumBridge(
        "自定义渠道(编码：%s)的“删除流程”类型服务流程编码为空，请检查参数配置。",
        "TodoErrorCodeEnum_29",  "bos-wf-engine")),

    CI_COMPLETEPROCINS_SERVICENUMBER_IS_NULL("50008", new MultiLangEnumBridge(
            "自定义渠道(编码：%s)的“结束流程”类型服务流程编码为空，请检查参数配置。",
            "TodoErrorCodeEnum_30", "bos-wf-engine")),

    /**
     * This is the only custom-channel entry without a %s, so it carries no channel code.
     */
    CI_UNKNOWN_SERVICENUMBER_IS_NULL("50009", new MultiLangEnumBridge(
            "自定义渠道的服务流程编码为空，请检查参数配置。",
            "TodoErrorCodeEnum_31", "bos-wf-engine"));

    /**
     * The code is a string such as "49301", not a number, so callers compare it as text.
     */
    private String code;

    public String getCode() {
        return code;
    }

    /**
     * The bridge is stored rather than resolved text, so getDesc loads the text again on each
     * call.
     */
    private MultiLangEnumBridge multiLangEnumBridge;

    /**
     * The returned text may still hold %s or %1$s/%2$s placeholders, which callers must format
     * before display.
     */
    public String getDesc() {
        return multiLangEnumBridge.loadKDString();
    }

    /**
     * Enum constructors are implicitly private. This one is used only by the constant declarations
     * above, so code and bridge are set once per constant.
     */
    private TodoErrorCodeEnum(String code, MultiLangEnumBridge multiLangEnumBridge) {
        this.code = code;
        this.multiLangEnumBridge = multiLangEnumBridge;
    }

}
