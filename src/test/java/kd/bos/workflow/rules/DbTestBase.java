package kd.bos.workflow.rules;

import org.junit.jupiter.api.BeforeAll;

import kd.bos.context.RequestContext;
import kd.bos.db.HostDatabase;

/** Opens the stand-in database and sets a request context, as the host does before it calls the project. */
public abstract class DbTestBase {

    @BeforeAll
    public static void openHost() {
        HostDatabase.open();
        RequestContext rc = RequestContext.create();
        rc.setTenantId("kd");
        rc.setAccountId("1");
        rc.setUserId("1");
        RequestContext.set(rc);
    }
}
