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

    /** The runnable run under a copy of the current thread's request context; the worker's context is cleared after. */
    public static Runnable withContext(Runnable r) {
        RequestContext c = RequestContext.get();
        String tenant = c.getTenantId(), tenantCode = c.getTenantCode(), account = c.getAccountId(), user = c.getUserId();
        String userName = c.getUserName(), client = c.getClient(), clientUrl = c.getClientUrl(), path = c.getClientFullContextPath();
        String ip = c.getLoginIP(), session = c.getGlobalSessionId(), trace = c.getTraceId();
        long org = c.getOrgId();
        kd.bos.lang.Lang lang = c.getLang();
        return () -> {
            RequestContext n = RequestContext.create();
            n.setTenantId(tenant);
            n.setTenantCode(tenantCode);
            n.setAccountId(account);
            n.setUserId(user);
            n.setUserName(userName);
            n.setOrgId(org);
            n.setLang(lang);
            n.setClient(client);
            n.setClientUrl(clientUrl);
            n.setClientFullContextPath(path);
            n.setLoginIP(ip);
            n.setGlobalSessionId(session);
            n.setTraceId(trace);
            try {
                r.run();
            } finally {
                RequestContext.set(null);
            }
        };
    }
}
