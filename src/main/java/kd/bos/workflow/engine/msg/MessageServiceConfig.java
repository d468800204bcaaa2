/*
 * Serializable bean describing one message channel: its code, localized name, handler class name
 * and whether it can be used. MessageServiceImpl builds one per channel with the channel code as
 * both id and service key. It matches handlers to a config by service key and skips channels whose
 * flag is false.
 */
package kd.bos.workflow.engine.msg;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 消息服务（渠道）配置：编码、名称、处理器类及是否可用
 */
public class MessageServiceConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String serviceKey;
    private ILocaleString messageServiceName;
    private String serviceClass;
    private boolean avaliable;

    /**
     * The no-argument constructor leaves every field null or false, for filling through setters.
     */
    public MessageServiceConfig() {
    }

    public MessageServiceConfig(String id, String serviceKey, ILocaleString messageServiceName, String serviceClass, boolean avaliable) {
        this.id = id;
        this.serviceKey = serviceKey;
        this.messageServiceName = messageServiceName;
        this.serviceClass = serviceClass;
        this.avaliable = avaliable;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getServiceKey() {
        return serviceKey;
    }

    public void setServiceKey(String serviceKey) {
        this.serviceKey = serviceKey;
    }

    public ILocaleString getMessageServiceName() {
        return messageServiceName;
    }

    public void setMessageServiceName(ILocaleString messageServiceName) {
        this.messageServiceName = messageServiceName;
    }

    public String getServiceClass() {
        return serviceClass;
    }

    public void setServiceClass(String serviceClass) {
        this.serviceClass = serviceClass;
    }

    public boolean isAvaliable() {
        return avaliable;
    }

    public void setAvaliable(boolean avaliable) {
        this.avaliable = avaliable;
    }

    @Override
    public String toString() {
        // Only the service key, class and flag are printed; the id and localized name are left
        // out.
        return String.format("MessageServiceConfig[%s, %s, avaliable=%s]", serviceKey, serviceClass, avaliable);
    }
}
