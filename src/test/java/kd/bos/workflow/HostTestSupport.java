package kd.bos.workflow;

import org.junit.jupiter.api.BeforeAll;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.HostDatabase;
import kd.bos.service.HostRegistry;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Opens the host stand-in's database and request context, as the launcher does, and reaches the
 * project's registered classes by the names in src/main/resources/registrations.
 */
public abstract class HostTestSupport {

    @BeforeAll
    static void openHost() {
        HostDatabase.open();
        RequestContext rc = RequestContext.create();
        rc.setTenantId("kd");
        rc.setAccountId("1");
        rc.setUserId("1");
        rc.setUserName("admin");
        RequestContext.set(rc);
    }

    @SuppressWarnings("unchecked")
    protected static <T> T registered(String key) {
        return (T) HostRegistry.newInstance(HostRegistry.get(key));
    }

    protected static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{obj})[0];
    }
}
