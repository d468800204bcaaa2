/* Stand-in for the host platform's SMS providers (new channel). */
package kd.bos.message.utils;

public class NewSMSProvider {
    public static boolean isAliyun(String provider) {
        return "aliyun".equalsIgnoreCase(provider);
    }
}
