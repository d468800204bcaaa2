/*
 * Builds and saves one change-log row for a node template. The row holds the number, the operation
 * type, both versions serialized to JSON, the current user and the current time.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;

/**
 * 记录节点模板的修改日志：修改前后的模板内容（JSON）与操作类型。
 */
public class AddNodeTemplateLogCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private NodeTemplateEntity before;
    private NodeTemplateEntity after;
    private String operationType;

    public AddNodeTemplateLogCmd(NodeTemplateEntity before, NodeTemplateEntity after, String operationType) {
        this.before = before;
        this.after = after;
        this.operationType = operationType;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(EntityNumberConstant.WF_NODETEMPLATECHANGELOG);
        // The number comes from after, or from before when after is null; with both null, the
        // number is stored as null.
        NodeTemplateEntity target = after != null ? after : before;
        NodeTemplates.set(log, "number", target == null ? null : target.getDynamicObject().getString("number"));
        NodeTemplates.set(log, "operationtype", operationType);
        // Each side is turned into a map and then into JSON text; a null side stores null in its
        // content field.
        NodeTemplates.set(log, "beforecontent",
            before == null ? null : SerializationUtils.toJsonString(NodeTemplates.toMap(before.getDynamicObject())));
        NodeTemplates.set(log, "aftercontent",
            after == null ? null : SerializationUtils.toJsonString(NodeTemplates.toMap(after.getDynamicObject())));
        // The modifier is the user running this command.
        NodeTemplates.set(log, "modifierid", WfUtils.getCurrentUser());
        NodeTemplates.set(log, "createdate", new Date());
        // Saved in its own call, separate from any template save.
        SaveServiceHelper.save(new DynamicObject[] { log });
        return null;
    }
}
