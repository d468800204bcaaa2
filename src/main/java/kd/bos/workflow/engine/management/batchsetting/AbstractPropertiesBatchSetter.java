/*
 * Applies lists of batch-setting properties to workflow nodes held in a JSON model, and records
 * the resulting model changes in the modify and data-change logs. The public updateNodeProperties
 * overload filters by node match and setting type, then hands the settings to the abstract
 * per-node overload. Subclasses write values through updatePropertySetting, which sends each value
 * through getClonedValue so every node gets its own copy. recordBatchSettingLogs gets the log
 * entities from the abstract getModelModifyLogEntities hook, stores them, and then records the
 * before snapshot.
 */
package kd.bos.workflow.engine.management.batchsetting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.IModelModifyLog;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogImpl;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public abstract class AbstractPropertiesBatchSetter<T> implements IPropertiesBatchSetter {

    protected Log log = LogFactory.getLog(getClass());

    protected void updateNodeProperties(JSONObject model, T node, ProcessInfoEntity info, String type,
                                        IBatchSettingProperties batchSetting) {
        // A node that the batch setting's filter rejects for this process is left untouched.
        boolean isMatched = batchSetting.isMatched(node, info);
        if (!isMatched) {
            return;
        }
        List<BatchSettingProperty> settings = batchSetting.getBatchSettingProperties(type);
        // Having no settings for this type is not an error: the node is skipped and a debug line
        // is logged.
        if (settings == null || settings.isEmpty()) {
            log.debug(String.format("%s no batchSettingProperties", type));
            return;
        }
        updateNodeProperties(model, node, settings);
    }

    protected void updatePropertySetting(List<BatchSettingProperty> settings, JSONObject properties) {
        for (BatchSettingProperty setting : settings) {
            String prop = setting.getProperty();
            // The group becomes a path prefix, e.g. group "base" and property "name" give
            // "base.name". Note that the cloned value is still keyed by the bare property name,
            // not by this path.
            if (WfUtils.isNotEmpty(setting.getGroup())) {
                prop = String.format("%s.%s", setting.getGroup(), setting.getProperty());
            }
            updateProperty(properties, prop, getClonedValue(setting.getProperty(), setting.getValue()));
        }
    }

    /**
     * Map and List values are written to JSON text and parsed back, keeping null entries through
     * WriteMapNullValue, so each node gets a separate structure rather than the shared setting
     * value. regenerateListPropertyId is then applied to that structure. A List is first wrapped
     * in a map under the property name and unwrapped afterwards. Any other value is returned as it
     * is.
     */
    protected Object getClonedValue(String property, Object value) {
        if (value instanceof Map) {
            JSONObject map = JSON.parseObject(JSONObject.toJSONString(value, SerializerFeature.WriteMapNullValue));
            return BpmnDiffUtil.regenerateListPropertyId(map);
        } else if (value instanceof List) {
            JSONObject map = new JSONObject();
            JSONArray array = JSON.parseArray(JSONObject.toJSONString(value, SerializerFeature.WriteMapNullValue));
            map.put(property, array);
            return BpmnDiffUtil.regenerateListPropertyId(map).get(property);
        }
        return value;
    }

    protected void updateProperty(JSONObject properties, String prop, Object value) {
        BpmnModelUtil.setProperty(properties, prop, value);
    }

    @Deprecated
    @Override
    public void recordBatchSettingLogs(CommandContext commandContext, ProcessInfoEntity info, String before,
                                       String after) {
        // Keeps the old signature working by passing a null language.
        recordBatchSettingLogs(commandContext, info, before, after, null);
    }

    @Override
    public void recordBatchSettingLogs(CommandContext commandContext, ProcessInfoEntity info, String before,
                                       String after, String lang) {
        ModelModifyLogEntityManager manager = commandContext.getModifyLogEntityManager();
        IModelModifyLog modifyLog =
            new ModelModifyLogImpl(info.getProcdefId(), info.getSchemeId(), info.getResourceId());
        List<ModelModifyLogEntity> entities = getModelModifyLogEntities(commandContext, modifyLog, before, after, lang);
        for (ModelModifyLogEntity entity : entities) {
            // Every generated entity is tagged "batchSetting" before it is inserted.
            entity.setType("batchSetting");
            manager.insert(entity);
        }
        // After the modify entries are inserted, the pre-change model text is also recorded as a
        // data change log under the same procdef, scheme and resource ids.
        commandContext.getModelDataChangeLogEntityManager().recordChangeLog(info.getProcdefId(), info.getSchemeId(),
            info.getResourceId(), before);
    }

    protected abstract List<ModelModifyLogEntity>
        getModelModifyLogEntities(CommandContext commandContext, IModelModifyLog modifyLog, String before, String after,
            String lang);

    protected abstract void updateNodeProperties(JSONObject model, T node, List<BatchSettingProperty> settings);

}
