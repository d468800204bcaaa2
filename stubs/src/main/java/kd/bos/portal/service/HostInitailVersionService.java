/* Stand-in for the host platform's product version service: the initial version number is the setting "portal.initialVersion". */
package kd.bos.portal.service;

public class HostInitailVersionService implements InitailVersionService {
    @Override
    public boolean isInitailVersion(int version) {
        Integer v = Integer.getInteger("portal.initialVersion");
        return v != null && v == version;
    }
}
