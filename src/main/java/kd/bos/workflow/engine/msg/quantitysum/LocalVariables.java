/*
 * Per-thread holder for settings that last through one operation. get only reads the current
 * thread's instance and may return null, while getOrCreate builds and binds one on first use. When
 * a command context is active at that moment, a close listener removes the instance from the
 * thread as the context closes, so the next command starts fresh; created outside a command, it
 * stays bound to the thread until something removes it.
 */
package kd.bos.workflow.engine.msg.quantitysum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;

/**
 * 当前线程一次操作内的数量汇总参数（如多级转交标记、查看操作的补偿数据类型）。
 * 在命令中创建时，命令上下文关闭后清除。
 */
public class LocalVariables {

    /**
     * Static, so one slot is shared by all callers on a thread.
     */
    private static final ThreadLocal<LocalVariables> CURRENT = new ThreadLocal<>();

    /**
     * Both collections are final and handed out directly, so callers change them in place.
     */
    private final Map<String, String> params = new HashMap<>();
    private final List<String> compensationDataTypes = new ArrayList<>();
    /**
     * False by default until setViewOperate is called.
     */
    private boolean viewOperate;

    public static LocalVariables get() {
        return CURRENT.get();
    }

    public static LocalVariables getOrCreate() {
        LocalVariables variables = CURRENT.get();
        if (variables == null) {
            variables = new LocalVariables();
            CURRENT.set(variables);
            CommandContext commandContext = Context.getCommandContext();
            if (commandContext != null) {
                // Registered only once, when the instance is created; later getOrCreate calls in
                // the same command reuse the instance and add no listener.
                commandContext.addCloseListener(new DefaultCommandContextCloseListener("msg-localvariables") {
                    @Override
                    public void closed(CommandContext commandContext) {
                        // remove rather than set(null) drops the thread's entry entirely.
                        CURRENT.remove();
                    }
                });
            }
        }
        return variables;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void putParams(String key, String value) {
        params.put(key, value);
    }

    public boolean isViewOperate() {
        return viewOperate;
    }

    public void setViewOperate(boolean viewOperate) {
        this.viewOperate = viewOperate;
    }

    /**
     * 查看操作需补偿的数据类型（tohandle、handled…）
     */
    public List<String> getCompensationDataTypes() {
        return compensationDataTypes;
    }
}
