/*
 * Checks each given bill for changes to sensitive fields and gathers the bills that changed. For
 * each bill, the task id from the workflow variables is passed, with entity, operation and
 * category, to GetSensitiveFieldChangeCmd. Only results flagged as a sensitive change are kept.
 * They are returned as one JSON string together with the fromApi flag.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.bpmn.model.SensitiveFieldInfo;

/**
 * 记录单据敏感字段修改信息：驳回后的节点上记录的字段与单据当前值比较，结果放在“sensitiveFieldInfos”中（JSON）。
 */
public class EnterSensitiveFieldChangeCmd implements Command<Map<String, Object>>, Serializable {
    private static final long serialVersionUID = 1L;

    private String entityId;
    /**
     * The bills are transient, so a deserialized command has null bills and returns an empty map.
     */
    private transient DynamicObject[] dataEntities;
    private String operationKey;
    private Map<String, Object> wfVar;
    private String category;
    private boolean fromApi;

    public EnterSensitiveFieldChangeCmd(String entityId, DynamicObject[] dataEntities, String operationKey,
        Map<String, Object> wfVar, String category, boolean fromApi) {
        this.entityId = entityId;
        this.dataEntities = dataEntities;
        this.operationKey = operationKey;
        this.wfVar = wfVar;
        this.category = category;
        this.fromApi = fromApi;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        // The map stays empty unless at least one bill has a sensitive change, and then both keys
        // are set together.
        Map<String, Object> ret = new HashMap<>(2);
        if (dataEntities == null) {
            return ret;
        }
        Long taskId = null;
        // A missing or empty taskId leaves null. Any other text must parse as a long: "1234" gives
        // 1234, while other text makes Long.valueOf throw NumberFormatException.
        if (wfVar != null && wfVar.get("taskId") != null && !wfVar.get("taskId").toString().isEmpty()) {
            taskId = Long.valueOf(wfVar.get("taskId").toString());
        }
        List<SensitiveFieldInfo> infos = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            // Null entries in the array are skipped, and the other bills are still checked.
            if (dataEntity == null) {
                continue;
            }
            SensitiveFieldInfo info = new GetSensitiveFieldChangeCmd(entityId, operationKey, dataEntity, category, taskId)
                .execute(commandContext);
            if (info != null && info.getIsSensitiveChange()) {
                infos.add(info);
            }
        }
        if (!infos.isEmpty()) {
            ret.put("sensitiveFieldInfos", SerializationUtils.toJsonString(infos));
            ret.put("fromApi", fromApi);
        }
        return ret;
    }
}
