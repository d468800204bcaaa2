/*
 * Serializable holder for three string settings of a bill card: the push status plugin, the
 * permissions plugin and a reserved configuration string, each exposed through a plain getter and
 * setter with no checks.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.io.Serializable;

/**
 * 插件设置
 */
public class BillCardPlugin implements Serializable {
    /**
     * Fixed serialization id; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 3155077932983266913L;
    /**
     * 推送插件
     */
    private String pushStatusPlugin;
    /**
     * 权限插件
     */
    private String permissionsPlugin;
    /**
     * 预留扩展
     */
    private String configStr;


    public String getPushStatusPlugin() {
        return pushStatusPlugin;
    }

    public void setPushStatusPlugin(String pushStatusPlugin) {
        this.pushStatusPlugin = pushStatusPlugin;
    }

    public String getPermissionsPlugin() {
        return permissionsPlugin;
    }

    public void setPermissionsPlugin(String permissionsPlugin) {
        this.permissionsPlugin = permissionsPlugin;
    }

    public String getConfigStr() {
        return configStr;
    }

    public void setConfigStr(String configStr) {
        this.configStr = configStr;
    }
}
