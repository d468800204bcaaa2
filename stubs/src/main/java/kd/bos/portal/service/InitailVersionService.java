/* Stand-in for the host platform's product version service. */
package kd.bos.portal.service;

public interface InitailVersionService {
    boolean isInitailVersion(int version);
}
