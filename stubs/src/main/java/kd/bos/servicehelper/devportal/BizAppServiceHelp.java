/* Stand-in for the host platform's business application service: apps read from bos_devportal_bizapp, forms from bos_formmeta in H2 (or the entity metadata). */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BizAppServiceHelp {
    private static final String APP = "bos_devportal_bizapp";
    private static final String APP_FIELDS = "id,number,name,masterid,bizcloud";

    private BizAppServiceHelp() {
    }

    private static String appField(String field, String byField, Object value) {
        if (value == null) {
            return null;
        }
        DynamicObject app = QueryServiceHelper.queryOne(APP, field, new QFilter[] {new QFilter(byField, "=", value)});
        return app == null ? null : app.getString(field);
    }

    public static String getAppNumByAppId(String appId) {
        return appField("number", "id", appId);
    }

    public static String getAppIdByAppNumber(String appNumber) {
        return appField("id", "number", appNumber);
    }

    /** The id of the app the form belongs to: its bos_formmeta row, else the "app" of the entity's metadata. */
    public static String getAppIdByFormNum(String formNumber) {
        if (formNumber == null) {
            return null;
        }
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "bizappid",
                new QFilter[] {new QFilter("number", "=", formNumber)});
        String appId = form == null ? null : form.getString("bizappid");
        if ((appId == null || appId.isEmpty()) && EntityMetadataCache.exists(formNumber)) {
            appId = EntityMetadataCache.getDataEntityType(formNumber).getAppId();
        }
        return appId;
    }

    public static DynamicObject getBizAppByID(String appId) {
        return appId == null ? null
                : BusinessDataServiceHelper.loadSingle(APP, APP_FIELDS, new QFilter[] {new QFilter("id", "=", appId)});
    }

    /** The app the form belongs to. */
    public static DynamicObject getBizAppByFormID(String formNumber) {
        return getBizAppByID(getAppIdByFormNum(formNumber));
    }
}
