package kd.bos.workflow.engine;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;

/**
 * Table names of the engine's history entities. Each name is the table of the entity that
 * EntityNumberConstant picks, so a separate-storage key leads to the table of its own entity.
 */
public class TableNameConstant {

    private static final Map<String, String> TABLE_ENTITIES = new HashMap<>(8);

    static {
        TABLE_ENTITIES.put("t_wf_hicomment", EntityNumberConstant.HICOMMENT);
        TABLE_ENTITIES.put("t_wf_trdhicomment", EntityNumberConstant.TRDHICOMMENT);
        TABLE_ENTITIES.put("t_wf_hiprocinst", EntityNumberConstant.HIPROCINST);
        TABLE_ENTITIES.put("t_wf_hitaskinst", EntityNumberConstant.HITASKINST);
    }

    public static String getHiCommentTableName() {
        return getTableName(EntityNumberConstant.getHiCommentEntityNumber());
    }

    public static String getHiCommentTableName(String separateStorageKey) {
        return getTableName(EntityNumberConstant.getHiCommentEntityNumber(separateStorageKey));
    }

    public static String getHiProcInstTableName() {
        return getTableName(EntityNumberConstant.getHiProcInstEntityNumber());
    }

    public static String getHiProcInstTableName(String separateStorageKey) {
        return getTableName(EntityNumberConstant.getHiProcInstEntityNumber(separateStorageKey));
    }

    public static String getHiTaskInstTableName() {
        return getTableName(EntityNumberConstant.getHiTaskInstEntityNumber());
    }

    public static String getHiTaskInstTableName(String separateStorageKey) {
        return getTableName(EntityNumberConstant.getHiTaskInstEntityNumber(separateStorageKey));
    }

    /**
     * The table that stands for a history table under the current storage mode; a table that is
     * not one of the history tables is its own.
     */
    public static String getRealTableName(String tableName) {
        String entityNumber = TABLE_ENTITIES.get(tableName);
        return entityNumber == null ? tableName : getTableName(EntityNumberConstant.getRealEntityNumber(entityNumber));
    }

    private static String getTableName(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getAlias();
    }
}
