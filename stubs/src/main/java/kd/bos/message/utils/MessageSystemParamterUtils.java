/* Stand-in for the host platform's message centre parameters (system properties msg.taskType, msg.recordUnDealTask, msg.showSubmitLog). */
package kd.bos.message.utils;

public class MessageSystemParamterUtils {
    /** How task titles are made: "bybillname" or "bytemplate". */
    public static String getTaskType() {
        return System.getProperty("msg.taskType", "bytemplate");
    }

    public static boolean recordUnDealTask() {
        return Boolean.parseBoolean(System.getProperty("msg.recordUnDealTask", "true"));
    }

    public static boolean showSubmitLog() {
        return Boolean.parseBoolean(System.getProperty("msg.showSubmitLog", "true"));
    }
}
