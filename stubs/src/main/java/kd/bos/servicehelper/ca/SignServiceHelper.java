/* Stand-in for the host platform's signature service: none is reached, so checks fail; each request is kept in SENT. */
package kd.bos.servicehelper.ca;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.entity.ca.VerifySignInfo;

public final class SignServiceHelper {
    /** The verifications that would have been asked for: entity number and bill id. */
    public static final List<String[]> SENT = new CopyOnWriteArrayList<>();

    private SignServiceHelper() {
    }

    /** Keeps the request; without a signature service no signature can be verified, so the check fails. */
    public static VerifySignInfo verifySignById(String entityNumber, String billId) {
        SENT.add(new String[] {entityNumber, billId});
        return new VerifySignInfo(false, "no signature service: the signature cannot be verified");
    }
}
