/*
 * Runs background work on fixed-size daemon thread pools, one pool for each task type, created on
 * first use and kept in a concurrent map for the life of the class. A task runs either as given or
 * wrapped so that it uses the submitting thread's request context, after which the worker's
 * previous context is restored.
 */
package kd.bos.workflow.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

/**
 * 流程后台线程池：按任务类型分池执行
 */
public class WorkFlowThreadPool {

    private static final Map<WorkFlowThreadTaskType, ExecutorService> POOLS = new ConcurrentHashMap<>();

    private WorkFlowThreadPool() {
    }

    public static void execute(Runnable task, WorkFlowThreadTaskType type) {
        pool(type).execute(task);
    }

    /**
     * 带上当前请求上下文执行
     */
    public static void executeIncludeRequestContext(Runnable task, WorkFlowThreadTaskType type) {
        // The context is read on the caller's thread, because the pool thread would otherwise see
        // its own context.
        final RequestContext rc = RequestContext.get();
        pool(type).execute(() -> {
            final RequestContext previous = RequestContext.get();
            RequestContext.set(rc);
            try {
                task.run();
            } finally {
                RequestContext.set(previous);
            }
        });
    }

    private static ExecutorService pool(WorkFlowThreadTaskType type) {
        // computeIfAbsent builds each type's pool once. Its threads are named from the type and a
        // counter kept for each pool, so they come out as wf-<type>-1, wf-<type>-2 and so on.
        return POOLS.computeIfAbsent(type, t -> {
            AtomicInteger seq = new AtomicInteger();
            return Executors.newFixedThreadPool(t.getPoolSize(), r -> {
                Thread th = new Thread(r, "wf-" + t.name().toLowerCase() + "-" + seq.incrementAndGet());
                th.setDaemon(true);
                return th;
            });
        });
    }
}
