/*
 * Keeps an entity's id, dates and other fields in a wrapped DynamicObject and works out which
 * entity number that object belongs to. The number comes from the object itself when one is held.
 * Otherwise it comes from a static map, filled by four built-in entries and by each manager as it
 * is constructed, and failing that from the manager the engine configuration finds for the class.
 * The no-argument constructor relies on that lookup, so if no number is found the entity holds no
 * DynamicObject. It also carries inserted and deleted flags and a per-attribute log of changed
 * values.
 */
package kd.bos.workflow.engine.impl.persistence.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.task.AttributeModifyRecord;

/**
 * Base of every entity: all state is kept in the wrapped DynamicObject.
 */
public abstract class AbstractEntity implements Entity, Serializable {

    private static final long serialVersionUID = 1L;

    protected static final Log logger = LogFactory.getLog(AbstractEntity.class);

    /** Entity number of each implementation class by class name, registered by its manager. */
    private static final Map<String, String> ENTITY_NUMBERS = new ConcurrentHashMap<>();

    static {
        // Implementations that name no entity of their own.
        ENTITY_NUMBERS.put("ProcTemplateEntityImpl", "wf_proctemplate");
        // Keyed by simple class name, so implementation classes with the same simple name in
        // different packages share one entry.
        ENTITY_NUMBERS.put("ProcessDefinitionEntityImpl", "wf_processdefinition");
        ENTITY_NUMBERS.put("BillSubjectModelEntityImpl", "wf_billsubjectmodel");
        ENTITY_NUMBERS.put("DeadLetterJobEntityImpl", "wf_deadletterjob");
    }

    protected DynamicObject dynamicObject;

    protected boolean isInserted;

    protected boolean isDeleted;

    private Map<String, AttributeModifyRecord> attributeModifyRecords = new HashMap<>();

    /** Creates an empty record of the entity named by {@link #getDynObjTypeName()}. */
    protected AbstractEntity() {
        // Runs while dynamicObject is still null, so getDynObjTypeName skips its first branch and
        // uses the map or the configuration; a null result leaves dynamicObject null.
        String typeName = getDynObjTypeName();
        if (typeName != null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(typeName);
        }
    }

    protected AbstractEntity(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    /**
     * putIfAbsent keeps the first number registered for a simple name, so a later manager for the
     * same class name does not replace it; a null class or number is ignored.
     */
    static void registerEntityNumber(Class<?> entityClass, String entityNumber) {
        if (entityClass != null && entityNumber != null) {
            ENTITY_NUMBERS.putIfAbsent(entityClass.getSimpleName(), entityNumber);
        }
    }

    /** The entity number; by default the one registered for this class or a superclass. */
    @Override
    public String getDynObjTypeName() {
        if (dynamicObject != null) {
            return dynamicObject.getDataEntityType().getName();
        }
        // Walks up the class chain, so a subclass of ProcessDefinitionEntityImpl that registers
        // nothing resolves to "wf_processdefinition" through its parent's entry.
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            String name = ENTITY_NUMBERS.get(c.getSimpleName());
            if (name != null) {
                return name;
            }
        }
        // Not registered yet: the manager named after the class (XxxEntityImpl -> XxxEntityManager) knows it.
        ProcessEngineConfigurationImpl configuration = Context.getProcessEngineConfiguration();
        // When the context holds no configuration, the default engine's is used once engines are
        // initialized; if neither exists the method returns null.
        if (configuration == null && ProcessEngines.isInitialized()) {
            configuration = ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
        }
        if (configuration != null) {
            try {
                // An IllegalStateException from the manager lookup is turned into null rather than
                // failing construction.
                return configuration.getEntityManagerByEntityClass(getClass()).getEntityName();
            } catch (IllegalStateException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public void setDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    @Override
    public Long getId() {
        // A stored 0 and a missing value both come back as null through normalizeId; getLong
        // giving 0 yields null, 42 yields 42.
        return normalizeId(dynamicObject.getLong("id"));
    }

    @Override
    public void setId(Long id) {
        dynamicObject.set("id", id);
    }

    @Override
    public Object getPersistentState() {
        // The snapshot holds only modifyDate; addToCreateAndModifyDate lets a subclass put both
        // dates into its own snapshot.
        Map<String, Object> state = new HashMap<>();
        state.put("modifyDate", getModifyDate());
        return state;
    }

    @Override
    public Date getCreateDate() {
        return dynamicObject.getDate("createDate");
    }

    @Override
    public void setCreateDate(Date createDate) {
        dynamicObject.set("createDate", createDate);
    }

    @Override
    public Date getModifyDate() {
        return dynamicObject.getDate("modifyDate");
    }

    @Override
    public void setModifyDate(Date modifyDate) {
        dynamicObject.set("modifyDate", modifyDate);
    }

    /** Adds the create and modify dates to a persistent-state snapshot. */
    protected void addToCreateAndModifyDate(Map<String, Object> persistentState) {
        persistentState.put("createDate", getCreateDate());
        persistentState.put("modifyDate", getModifyDate());
    }

    /** A stored id of 0 means no id. */
    protected Long normalizeId(Long id) {
        return id == null || id == 0L ? null : id;
    }

    @Override
    public boolean isInserted() {
        return isInserted;
    }

    @Override
    public void setInserted(boolean isInserted) {
        this.isInserted = isInserted;
    }

    @Override
    public boolean isDeleted() {
        return isDeleted;
    }

    @Override
    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public Map<String, AttributeModifyRecord> getAttributesModifyRecords() {
        return attributeModifyRecords;
    }

    public void clearAttributesModifyRecords() {
        // Replaces the map rather than emptying it, so a map obtained earlier from
        // getAttributesModifyRecords keeps its old records.
        attributeModifyRecords = new HashMap<>();
    }

    /** Records a change of the attribute when the new value differs from the one held in dynObj. */
    protected void gatherAttributeModifyRecord(DynamicObject dynObj, String attribute, Object newValue) {
        // The old value is read from dynObj, so this must run before the new value is written
        // there; written first, the two are equal and nothing is recorded.
        Object oldValue = dynObj.get(attribute);
        if (Objects.equals(oldValue, newValue)) {
            return;
        }
        Map<String, AttributeModifyRecord> records = getAttributesModifyRecords();
        // Keeps the earliest old value across repeated changes: changing "a" to "b" records (a,
        // b), then changing to "c" records (a, c).
        AttributeModifyRecord first = records.get(attribute);
        records.put(attribute, new AttributeModifyRecord(attribute,
            first != null ? first.getOldValue() : oldValue, newValue));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + (dynamicObject != null ? dynamicObject.get("id") : null) + "]";
    }
}
