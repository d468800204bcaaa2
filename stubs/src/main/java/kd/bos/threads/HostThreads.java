/* Stand-in for the host platform's worker threads: runs work on pooled threads with the caller's request context. */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public final class HostThreads {
    private static final AtomicInteger SEQ = new AtomicInteger();
    private static final ScheduledExecutorService DELAYED = Executors.newScheduledThreadPool(1, r -> daemon(r, "host-delay"));

    private HostThreads() {
    }

    public static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name + "-" + SEQ.incrementAndGet());
        t.setDaemon(true);
        return t;
    }

    public static ExecutorService newPool(String name, int threads) {
        return Executors.newFixedThreadPool(Math.max(1, threads), r -> daemon(r, name));
    }

    public static ScheduledExecutorService delayed() {
        return DELAYED;
    }

    /** The runnable run under a copy of the current thread's request context. */
    public static Runnable withContext(Runnable r) {
        RequestContext c = RequestContext.get();
        String tenant = c.getTenantId(), account = c.getAccountId(), user = c.getUserId(), userName = c.getUserName();
        long org = c.getOrgId();
        kd.bos.lang.Lang lang = c.getLang();
        return () -> {
            RequestContext n = RequestContext.create();
            n.setTenantId(tenant);
            n.setAccountId(account);
            n.setUserId(user);
            n.setUserName(userName);
            n.setOrgId(org);
            n.setLang(lang);
            r.run();
        };
    }
}
