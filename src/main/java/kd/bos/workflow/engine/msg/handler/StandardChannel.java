/*
 * Lists the message channels that have a built-in handler, pairing each channel code with its
 * handler class and a display name. getStandardChannel resolves a code by trimming it and
 * comparing it without regard to case, in declaration order, so the first match wins.
 */
package kd.bos.workflow.engine.msg.handler;

/**
 * 工作流自带处理器的标准消息渠道：渠道编码、处理器与名称
 */
public enum StandardChannel {
    MCENTER(MCenterServiceHandler.TYPE, MCenterServiceHandler.class, "消息中心"),
    SMS(SMSServiceHandler.TYPE, SMSServiceHandler.class, "短信"),
    /**
     * Some entries give their code as a literal instead of a handler's TYPE. YUNZHIJIA and
     * YUNZHIJIAECO both use YunzhijiaServiceHandler, so one handler class can serve more than one
     * channel code.
     */
    NEWSMS("newshortMsg", NewSMSServiceHandler.class, "短信（新）"),
    EMAIL(EmailServiceHandler.TYPE, EmailServiceHandler.class, "邮件"),
    YUNZHIJIA(YunzhijiaServiceHandler.TYPE, YunzhijiaServiceHandler.class, "云之家"),
    YUNZHIJIAECO("yunzhijiaeco", YunzhijiaServiceHandler.class, "云之家生态"),
    YUNZHIJIAUP(YunzhijiaNewEditionServiceHandler.TYPE, YunzhijiaNewEditionServiceHandler.class, "云之家（新版）"),
    DINGDING(DingdingServiceHandler.TYPE, DingdingServiceHandler.class, "钉钉"),
    WEIXINQY(WeixinqyServiceHandler.TYPE, WeixinqyServiceHandler.class, "企业微信"),
    KINGDEESKY("kingdee_sky", WeixinqyPublicServiceHandler.class, "微信公众号"),
    WELINK(WeLinkServiceHandler.TYPE, WeLinkServiceHandler.class, "WeLink"),
    SYSNOTICE(SysNoticeServiceHandler.TYPE, SysNoticeServiceHandler.class, "系统公告");

    private final String number;
    private final Class<? extends AbstractServiceHandler> handlerClass;
    private final String name;

    StandardChannel(String number, Class<? extends AbstractServiceHandler> handlerClass, String name) {
        this.number = number;
        this.handlerClass = handlerClass;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public Class<? extends AbstractServiceHandler> getHandlerClass() {
        return handlerClass;
    }

    public String getName() {
        return name;
    }

    /**
     * 按渠道编码（不区分大小写）取标准渠道，非标准渠道为 null
     */
    public static StandardChannel getStandardChannel(String number) {
        if (number == null) {
            return null;
        }
        // Surrounding spaces are dropped so that a padded code still matches; an empty or unknown
        // code returns null.
        String n = number.trim();
        for (StandardChannel channel : values()) {
            if (channel.number.equalsIgnoreCase(n)) {
                return channel;
            }
        }
        return null;
    }
}
