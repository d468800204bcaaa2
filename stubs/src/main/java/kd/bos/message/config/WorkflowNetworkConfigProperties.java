/* Stand-in for the host platform's outward addresses: system properties, pointing at 127.0.0.1 unless set. */
package kd.bos.message.config;

public class WorkflowNetworkConfigProperties {
    private static String get(String key, String path) {
        return System.getProperty(key, "http://127.0.0.1/" + path);
    }

    public static String getTodoErrorDocumentUrl() { return get("workflow.todoErrorDocumentUrl", "doc/todo-error"); }
    public static String getWelinkAddTaskUrl() { return get("workflow.welink.addTaskUrl", "welink/todo/add"); }
    public static String getWelinkDealTaskUrl() { return get("workflow.welink.dealTaskUrl", "welink/todo/deal"); }
    public static String getWelinkSendMsgUrl() { return get("workflow.welink.sendMsgUrl", "welink/message/send"); }
}
