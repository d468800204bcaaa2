/* Stand-in for the host platform's parameter organisation: the root organisation (setting "org.rootId"). */
package kd.bos.param;

public class ParameterOrgUtils {
    public static long getParamRootOrgId() {
        return Long.getLong("org.rootId", 100000L);
    }
}
