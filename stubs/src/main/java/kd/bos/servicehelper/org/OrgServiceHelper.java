/* Stand-in for the host platform's organisation service: organisations read from bos_org and bos_adminorg_structure in H2. */
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class OrgServiceHelper {
    private OrgServiceHelper() {
    }

    /** Every superior of the org in the administrative view, the nearest first. */
    public static List<Long> getSuperiorOrgs(Long orgId) {
        return OrgUnitServiceHelper.getAllSuperiorOrgs(OrgUnitServiceHelper.ADMIN_VIEW, orgId);
    }

    /** id, number and name (in the current language) of the org; null when there is none. */
    public static Map<String, Object> getOrgLongProperty(String orgFunc, Long orgId) {
        DynamicObject org = orgId == null ? null
                : BusinessDataServiceHelper.loadSingle("bos_org", "id,number,name",
                        new QFilter[] {new QFilter("id", "=", orgId)});
        if (org == null) {
            return null;
        }
        Map<String, Object> ret = new HashMap<>();
        ret.put("id", org.getLong("id"));
        ret.put("number", org.getString("number"));
        ILocaleString name = org.getLocaleString("name");
        ret.put("name", name == null ? null : name.getLocaleValue());
        return ret;
    }
}
