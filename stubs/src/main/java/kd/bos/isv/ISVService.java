/* Stand-in for the host platform's developer (ISV) identity: setting "isv.id". */
package kd.bos.isv;

import kd.bos.entity.ISVInfo;

public class ISVService {
    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("isv.id", "local"));
    }
}
