/*
 * Copies per-process business field values onto identity link entities, then saves them in batches
 * through the identity link manager. Each link looks up its process instance's value list. A
 * mapped field is written when its index fits that list and the entity type has a property of that
 * name. If either map is null the copy is skipped, but the batched update still runs.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

/**
 * 分批更新任务参与人的业务字段：businessField2Key2Index 给出参与人字段与其在流程实例业务字段值列表中的下标，
 * processId2BusinessFieldValue 给出每个流程实例的业务字段值。
 */
public class BatchUpdateIdentityLinkDataCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private List<IdentityLinkEntity> entities;
    private int batchSize;
    private Map<String, String> businessField2Key2Index;
    private Map<Long, List<Object>> processId2BusinessFieldValue;

    public BatchUpdateIdentityLinkDataCmd(List<IdentityLinkEntity> entities, int batchSize,
        Map<String, String> businessField2Key2Index, Map<Long, List<Object>> processId2BusinessFieldValue) {
        this.entities = entities;
        this.batchSize = batchSize;
        this.businessField2Key2Index = businessField2Key2Index;
        this.processId2BusinessFieldValue = processId2BusinessFieldValue;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (entities == null) {
            return null;
        }
        if (businessField2Key2Index != null && processId2BusinessFieldValue != null) {
            for (IdentityLinkEntity link : entities) {
                List<Object> values = processId2BusinessFieldValue.get(link.getProcessInstanceId());
                // Links whose process instance has no value list keep their current fields but are
                // still saved.
                if (values == null) {
                    continue;
                }
                for (Map.Entry<String, String> field : businessField2Key2Index.entrySet()) {
                    // Map values are index strings, and a non-numeric one throws
                    // NumberFormatException and aborts the command. Example: mapping f1 to 2 with
                    // values [a, b, c] sets f1 to c.
                    int index = Integer.parseInt(field.getValue());
                    if (index < values.size()
                        && link.getDynamicObject().getDataEntityType().getProperties().containsKey(field.getKey())) {
                        link.getDynamicObject().set(field.getKey(), values.get(index));
                    }
                }
            }
        }
        // A batch size of zero or less saves everything in one batch; with an empty list that size
        // is 0 but the loop never runs. Example: 5 entities with size 2 give batches [0,2), [2,4)
        // and [4,5).
        int size = batchSize <= 0 ? entities.size() : batchSize;
        for (int i = 0; i < entities.size(); i += size) {
            commandContext.getIdentityLinkEntityManager().batchUpdate(entities.subList(i, Math.min(entities.size(), i + size)));
        }
        return null;
    }
}
