/*
 * Decides whether bill fields may be edited during workflow by loading the entity's metadata from
 * EntityMetadataCache and asking each resolved field's IFieldHandle. Both public methods share
 * isWfModifyEnabledInternal, which resolves either a plain key or a dot path through entry
 * properties via findNestedProperty. The check leans toward allowing edits: a missing entity, an
 * unknown field, a property that is not an IFieldHandle or a lookup error all count as modifiable.
 * Only an explicit isWorkflowModifiable false locks a field.
 */
package kd.bos.workflow.engine;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 工作流字段元数据辅助类
 * 用于检查字段在工作流中的修改权限
 */
public class WfFieldMetadataHelper {
    
    private static final Log logger = LogFactory.getLog(WfFieldMetadataHelper.class);
    
    private WfFieldMetadataHelper() {
    }
    
    /**
     * 检查字段集合是否支持工作流修改
     * 
     * @param entityNumber 实体编号
     * @param fieldNumbers 字段编号集合
     * @return 不支持工作流修改的字段编号集合
     */
    public static Set<String> getWfModifyLockedFields(String entityNumber, Collection<String> fieldNumbers) {
        // Empty input returns an immutable empty set, so callers must not add to the result.
        if (WfUtils.isEmpty(entityNumber) || fieldNumbers == null || fieldNumbers.isEmpty()) {
            return Collections.emptySet();
        }
        
        Set<String> lockedFields = new HashSet<>();
        try {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (entityType == null) {
                return Collections.emptySet();
            }
            
            // Blank keys are skipped and duplicates collapse in the HashSet; each locked key is
            // stored as passed in, dot paths included.
            for (String fieldNumber : fieldNumbers) {
                if (WfUtils.isEmpty(fieldNumber)) {
                    continue;
                }
                
                if (!isWfModifyEnabledInternal(entityType, fieldNumber)) {
                    lockedFields.add(fieldNumber); // 记录不支持修改的字段（原始key，不带前缀）
                }
            }
        } catch (Exception e) {
            // On error the fields collected before the failure are still returned, so the set may
            // be partial.
            logger.error(String.format("getWfModifyLockedFields error, entityNumber=%s: %s",
                    entityNumber, WfUtils.getExceptionStacktrace(e)));
        }
        
        return lockedFields;
    }

    /**
     * 检查字段是否支持工作流修改
     * 
     * @param entityNumber 实体编号
     * @param fieldNumber  字段编号，支持点分隔格式（如 "entryfield.subfield"）
     * @return true 表示支持或无法检测，false 表示明确不支持
     */
    public static boolean isWfModifyEnabled(String entityNumber, String fieldNumber) {
        // Missing arguments, an unknown entity and any exception all yield true, matching the
        // allow-by-default rule.
        if (WfUtils.isEmpty(entityNumber) || WfUtils.isEmpty(fieldNumber)) {
            return true;
        }
        
        try {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (entityType == null) {
                return true;
            }
            
            return isWfModifyEnabledInternal(entityType, fieldNumber);
        } catch (Exception e) {
            logger.error(String.format("isWfModifyEnabled error, entityNumber=%s, fieldNumber=%s: %s", 
                    entityNumber, fieldNumber, WfUtils.getExceptionStacktrace(e)));
            return true;
        }
    }
    
    /**
     * 内部方法：检查字段是否支持工作流修改
     * 
     * @param entityType   实体类型
     * @param fieldNumber  字段编号，支持点分隔格式
     * @return true 表示支持或无法检测，false 表示明确不支持
     */
    private static boolean isWfModifyEnabledInternal(MainEntityType entityType, String fieldNumber) {
        String actualFieldKey = fieldNumber;
        IDataEntityProperty property = null;
        
        // 解析点分隔的字段路径
        if (fieldNumber.contains(".")) {
            String[] segments = fieldNumber.split("\\.");
            property = findNestedProperty(entityType, segments);
        } else {
            property = entityType.findProperty(fieldNumber);
        }
        
        // An unresolved field is treated as modifiable rather than locked.
        if (property == null) {
            return true;
        }
        
        // 检查 IFieldHandle 接口的 isWorkflowModifiable 方法
        if (property instanceof IFieldHandle) {
            return ((IFieldHandle) property).isWorkflowModifiable();
        }
        
        return true;
    }
    
    /**
     * 查找嵌套字段
     * 
     * @param entityType 实体类型
     * @param segments   字段路径片段
     * @return 找到的字段属性，未找到返回 null
     */
    private static IDataEntityProperty findNestedProperty(MainEntityType entityType, String[] segments) {
        // levelProps stays null for the first lookup on the main entity, then holds the property
        // collection of the entry reached so far.
        IDataEntityProperty current = null;
        MainEntityType currentType = entityType;
        DataEntityPropertyCollection levelProps = null;
        
        for (int i = 0; i < segments.length; i++) {
            current = levelProps == null ? currentType.findProperty(segments[i]) : levelProps.get(segments[i]);
            if (current == null) {
                return null;
            }
            // Every segment before the last must name an entry property, since only entries have
            // child fields to descend into.
            if (i < segments.length - 1 && !(current instanceof EntryProp)) {
                return null;
            }
            
            // 如果是子实体且还有下级字段，继续查找
            if (i < segments.length - 1 && current instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) current;
                DataEntityPropertyCollection childProps = entryProp.getDynamicCollectionItemPropertyType().getProperties();
                if (childProps != null && childProps.size() > 0) {
                    // 在子实体属性中按下一段字段名查找
                    String nextKey = segments[i + 1];
                    IDataEntityProperty found = childProps.get(nextKey);
                    if (found != null) {
                        // For "entry.sub" the child of entry is found while handling the first
                        // segment and returned at once, without another loop pass.
                        if (i + 1 == segments.length - 1) {
                            return found;
                        }
                        // For "entry.sub.x", sub is kept only if it is itself an entry; levelProps
                        // becomes entry's children, so the next pass reads sub again from them and
                        // then searches sub's children for x.
                        current = found;
                        // 继续深入
                        if (current instanceof EntryProp) {
                            levelProps = childProps;
                            continue;
                        }
                    }
                }
                // An empty child list, a missing child or a middle child that is not an entry ends
                // the walk with null.
                return null;
            }
        }
        
        // Reached only when the path splits into a single segment, as with a trailing dot like
        // "a.", where split drops the empty tail.
        return current;
    }
}
