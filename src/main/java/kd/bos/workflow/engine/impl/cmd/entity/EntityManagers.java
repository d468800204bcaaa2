/*
 * Maps entity numbers to the no-argument CommandContext getters that return entity managers,
 * finding them by reflection on the first miss and caching the getter, not the manager, in a
 * static map shared by every context. get calls each manager getter on the current context to
 * learn its entity name, then invokes the cached getter so each call returns the current context's
 * manager. A second table covers entities with no manager, building them straight from a loaded
 * data object; isUnmanaged decides, once per listed entity number, whether to use it by trying
 * get.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntityImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.exception.WFEngineException;

/**
 * Finds the entity manager of an entity number among the managers the command context offers.
 */
final class EntityManagers {

    private static final Log LOG = LogFactory.getLog(EntityManagers.class);
    /**
     * Keyed by entity name; the values are Method objects usable on any CommandContext instance.
     */
    private static final Map<String, Method> GETTERS = new ConcurrentHashMap<>();

    private EntityManagers() {
    }

    /**
     * Managers that cannot be made are left out; their entities are then not found.
     */
    private static void register(CommandContext commandContext, Method getter) {
        try {
            EntityManager<?> manager = (EntityManager<?>) getter.invoke(commandContext);
            if (manager != null) {
                // putIfAbsent keeps the first getter found for a name, so when two getters serve
                // one entity the winner depends on getMethods order, which is unspecified.
                GETTERS.putIfAbsent(manager.getEntityName(), getter);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.warn(String.format("entity manager %s skipped: %s", getter.getName(), e.getMessage()));
        }
    }

    /**
     * Entities that no manager of the command context keeps, made straight from their data object.
     */
    private static final Map<String, Function<DynamicObject, Entity>> UNMANAGED = new ConcurrentHashMap<>();

    /**
     * Per entity number listed in UNMANAGED, whether the context lacks a manager for it; filled
     * lazily by isUnmanaged and never cleared.
     */
    private static final Map<String, Boolean> UNMANAGED_FOUND = new ConcurrentHashMap<>();

    static {
        // wf_deployment is built as DeploymentEntityImpl from its data object, the same way
        // DeployCmd wraps its new deployment row.
        UNMANAGED.put("wf_deployment", DeploymentEntityImpl::new);
    }

    /**
     * Loads an entity that no manager keeps; null when the entity or its mapping is unknown.
     */
    @SuppressWarnings("unchecked")
    static <T extends Entity> T loadUnmanaged(String entityNumber, Long id, String fields) {
        Function<DynamicObject, Entity> maker = UNMANAGED.get(entityNumber);
        if (maker == null || id == null) {
            return null;
        }
        // A null or blank field list loads the whole object; otherwise only the named fields are
        // loaded.
        DynamicObject obj = fields == null || fields.trim().isEmpty()
            ? BusinessDataServiceHelper.loadSingle(id, entityNumber)
            : BusinessDataServiceHelper.loadSingle(id, entityNumber, fields);
        return obj == null ? null : (T) maker.apply(obj);
    }

    static boolean isUnmanaged(CommandContext commandContext, String entityNumber) {
        // Entity numbers not listed in UNMANAGED count as managed without any lookup.
        if (!UNMANAGED.containsKey(entityNumber)) {
            return false;
        }
        // Computed once per number: get finding a manager means managed, get throwing
        // WFEngineException means unmanaged; with no getter for wf_deployment the first call
        // caches TRUE and later calls skip the scan.
        return UNMANAGED_FOUND.computeIfAbsent(entityNumber, n -> {
            try {
                get(commandContext, n);
                return Boolean.FALSE;
            } catch (WFEngineException e) {
                return Boolean.TRUE;
            }
        });
    }

    @SuppressWarnings("unchecked")
    static <T extends Entity> EntityManager<T> get(CommandContext commandContext, String entityNumber) {
        try {
            Method getter = GETTERS.get(entityNumber);
            // A number no manager serves is never cached, so each call for it repeats the full
            // scan.
            if (getter == null) {
                for (Method m : CommandContext.class.getMethods()) {
                    // Only public no-argument methods returning EntityManager or a subtype
                    // qualify.
                    if (m.getParameterCount() == 0 && EntityManager.class.isAssignableFrom(m.getReturnType())) {
                        register(commandContext, m);
                    }
                }
                getter = GETTERS.get(entityNumber);
            }
            if (getter == null) {
                throw new WFEngineException(String.format("No entity manager of entity %s.", entityNumber));
            }
            // Invoked on this call's context, so the manager returned belongs to it even when the
            // getter was found through another context.
            return (EntityManager<T>) getter.invoke(commandContext);
        } catch (ReflectiveOperationException e) {
            throw new WFEngineException(e.getMessage(), e);
        }
    }
}
