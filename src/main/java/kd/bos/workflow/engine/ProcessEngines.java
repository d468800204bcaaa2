package kd.bos.workflow.engine;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 流程引擎入口: builds the default engine once and hands it out.
 */
public class ProcessEngines {

    private static final Log log = LogFactory.getLog(ProcessEngines.class);

    private static volatile ProcessEngine defaultProcessEngine;

    private static final Map<Class<?>, Object> IMPLEMENTATIONS = new ConcurrentHashMap<>();

    public static boolean isInitialized() {
        return defaultProcessEngine != null;
    }

    public static synchronized void init() {
        if (defaultProcessEngine == null) {
            defaultProcessEngine = new ProcessEngineConfigurationImpl().buildProcessEngine();
            log.info("流程引擎已初始化：" + defaultProcessEngine.getName());
        }
    }

    /**
     * The default engine, built on first use.
     */
    public static ProcessEngine getDefaultProcessEngine() {
        if (defaultProcessEngine == null) {
            init();
        }
        return defaultProcessEngine;
    }

    /**
     * The implementation of a service type: the class named after it with "Impl" in its package's
     * impl package or in its own package, else the type itself when it can be made.
     */
    static <T> T getImplementation(Class<T> type) {
        return type.cast(IMPLEMENTATIONS.computeIfAbsent(type, t -> {
            String name = t.getSimpleName() + "Impl";
            String pkg = t.getPackage().getName();
            for (String candidate : new String[]{pkg + ".impl." + name, pkg + "." + name}) {
                try {
                    return Class.forName(candidate).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    log.debug(String.format("no implementation %s of %s", candidate, t.getName()));
                }
            }
            try {
                if (!t.isInterface() && !Modifier.isAbstract(t.getModifiers())) {
                    return t.getDeclaredConstructor().newInstance();
                }
            } catch (ReflectiveOperationException e) {
                throw new WFEngineException(String.format("cannot create %s", t.getName()), e);
            }
            throw new WFEngineException(String.format("no implementation of %s", t.getName()));
        }));
    }
}
