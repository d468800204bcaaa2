/* Stand-in for the host platform's developer (ISV) service: the ISV of this host, from setting "isv.id". */
package kd.bos.servicehelper;

import kd.bos.entity.ISVInfo;

public final class ISVServiceHelper {
    private ISVServiceHelper() {
    }

    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("isv.id", "local"));
    }
}
