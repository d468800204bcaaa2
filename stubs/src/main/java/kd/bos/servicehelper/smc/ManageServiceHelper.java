/* Stand-in for the host platform's app management: the ids of the apps marked "disable" in bos_devportal_bizapp. */
package kd.bos.servicehelper.smc;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ManageServiceHelper {
    private ManageServiceHelper() {
    }

    public static Set<String> getDisabledAppIds() {
        Set<String> ret = new HashSet<>();
        for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id",
                new QFilter[] {new QFilter("disable", "=", Boolean.TRUE)})) {
            ret.add(app.getString("id"));
        }
        return ret;
    }
}
