package kd.bos.workflow.engine.impl.cmd.entity;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.exception.WFEngineException;

/**
 * Finds the entity manager of an entity number among the managers the command context offers.
 */
final class EntityManagers {

    private static final Map<String, Method> GETTERS = new ConcurrentHashMap<>();

    private EntityManagers() {
    }

    @SuppressWarnings("unchecked")
    static <T extends Entity> EntityManager<T> get(CommandContext commandContext, String entityNumber) {
        try {
            Method getter = GETTERS.get(entityNumber);
            if (getter == null) {
                for (Method m : CommandContext.class.getMethods()) {
                    if (m.getParameterCount() == 0 && EntityManager.class.isAssignableFrom(m.getReturnType())) {
                        EntityManager<?> manager = (EntityManager<?>) m.invoke(commandContext);
                        if (manager != null) {
                            GETTERS.putIfAbsent(manager.getEntityName(), m);
                        }
                    }
                }
                getter = GETTERS.get(entityNumber);
            }
            if (getter == null) {
                throw new WFEngineException(String.format("No entity manager of entity %s.", entityNumber));
            }
            return (EntityManager<T>) getter.invoke(commandContext);
        } catch (ReflectiveOperationException e) {
            throw new WFEngineException(e.getMessage(), e);
        }
    }
}
