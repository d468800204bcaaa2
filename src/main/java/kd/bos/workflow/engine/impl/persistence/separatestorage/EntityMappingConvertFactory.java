/*
 * A singleton that picks the entity number for history data according to a storage key. For the
 * no-code key it looks the number up in a fixed table filled once in the constructor, and returns
 * the mapped number or the input if there is no entry. For any other key it returns the input
 * unchanged, because SeparateStorageType.fromKey resolves an unknown or null key to ORIGINAL.
 */
package kd.bos.workflow.engine.impl.persistence.separatestorage;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.EntityNumberConstant;

/**
 * Maps an entity number of the history data to the entity of the storage named by a key.
 */
public class EntityMappingConvertFactory {

    private static final EntityMappingConvertFactory INSTANCE = new EntityMappingConvertFactory();

    /**
     * Keyed by the history entity number, valued by its no-code counterpart; it is only read after
     * construction.
     */
    private final Map<String, String> nocodeEntities = new HashMap<>();

    private EntityMappingConvertFactory() {
        nocodeEntities.put(EntityNumberConstant.HIPROCINST, EntityNumberConstant.NOCODE_HIPROCINST);
        nocodeEntities.put(EntityNumberConstant.HITASKINST, EntityNumberConstant.NOCODE_HITASKINST);
        nocodeEntities.put(EntityNumberConstant.HIACTINST, EntityNumberConstant.NOCODE_HIACTINST);
        nocodeEntities.put(EntityNumberConstant.HIIDENTITYLINK, EntityNumberConstant.NOCODE_HIIDENTITYLINK);
        nocodeEntities.put(EntityNumberConstant.HIVARIABLEINST, EntityNumberConstant.NOCODE_HIVARIABLEINST);
        nocodeEntities.put(EntityNumberConstant.WF_HIUSERACTINST, EntityNumberConstant.NOCODE_HIUSERACTINST);
        nocodeEntities.put(EntityNumberConstant.HICOMMENT, EntityNumberConstant.NOCODE_HICOMMENT);
        nocodeEntities.put(EntityNumberConstant.HIDYNAMICRESOURCE, EntityNumberConstant.NOCODE_HIDYNAMICRESOURCE);
        nocodeEntities.put(EntityNumberConstant.TASKJOB, EntityNumberConstant.NOCODE_TASKJOB);
    }

    public static EntityMappingConvertFactory get() {
        return INSTANCE;
    }

    /** The entity of the original storage: the number itself. */
    public String convertEntityNumber(String entityNumber) {
        return convertEntityNumber(entityNumber, SeparateStorageType.ORIGINAL.getKey());
    }

    /**
     * Example: ("HITASKINST" constant, "NOCODE") matches "nocode" ignoring case and gives
     * NOCODE_HITASKINST; a number missing from the table, or any key other than nocode, returns
     * the number itself.
     */
    public String convertEntityNumber(String entityNumber, String separateStorageKey) {
        if (SeparateStorageType.fromKey(separateStorageKey) == SeparateStorageType.NOCODE) {
            String mapped = nocodeEntities.get(entityNumber);
            return mapped != null ? mapped : entityNumber;
        }
        return entityNumber;
    }
}
