/* Stand-in for the host platform's SMS providers. */
package kd.bos.message.utils;

public class SMSProvider {
    public static boolean isCloudPlat(String provider) {
        return "cloudplat".equalsIgnoreCase(provider);
    }

    public static boolean isWeiGouTong(String provider) {
        return "weigoutong".equalsIgnoreCase(provider);
    }
}
