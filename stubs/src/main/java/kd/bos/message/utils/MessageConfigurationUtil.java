/* Stand-in for the host platform's message configuration (system properties). */
package kd.bos.message.utils;

public class MessageConfigurationUtil {
    public static String getMsgYzjVirtualCreator() {
        return System.getProperty("msg.yzj.virtualCreator");
    }

    public static boolean isMessageTitleValueSetTemplate() {
        return Boolean.getBoolean("msg.title.template");
    }

    public static boolean isProcessTitleValueSetBill() {
        return Boolean.getBoolean("msg.processTitle.bill");
    }
}
