/*
 * Lists the enabled process definitions bound to the given data entity's entity type and
 * operation, one entry per row returned for the latest definitions. Each row is combined with its
 * loaded definition to fill an EnabledProcessInfo.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * 单据在该操作上挂接的已启用流程（各流程编码的最新版本）。
 */
public class GetEnabledProcessesCmd implements Command<List<EnabledProcessInfo>>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a deserialized command has no data entity and returns an empty list.
     */
    private transient DynamicObject dataEntity;
    private String operation;

    public GetEnabledProcessesCmd(DynamicObject dataEntity, String operation) {
        this.dataEntity = dataEntity;
        this.operation = operation;
    }

    @Override
    public List<EnabledProcessInfo> execute(CommandContext commandContext) {
        List<EnabledProcessInfo> ret = new ArrayList<>();
        if (dataEntity == null) {
            return ret;
        }
        // Processes are looked up by the name of the data entity's type, not by the data record
        // itself.
        String entityNumber = dataEntity.getDataEntityType().getName();
        for (Map<String, Object> row : commandContext.getProcessDefinitionEntityManager()
            .findLatestProcessDefinitionByEntityType(entityNumber, operation)) {
            // The id is read through toString so it parses whether the row holds it as a number or
            // as text.
            Long id = Long.valueOf(row.get("id").toString());
            ProcessDefinitionEntity def = commandContext.getProcessDefinitionEntityManager().findById(id);
            Object name = row.get("name");
            // A definition that can no longer be loaded leaves type and organisation null instead
            // of dropping the row. The last argument is true when the row's startcondition is
            // empty.
            ret.add(new EnabledProcessInfo(id, (String) row.get("number"), name == null ? null : name.toString(),
                def == null ? null : def.getType(), def == null ? null : def.getOrgUnitId(),
                WfUtils.isEmpty((String) row.get("startcondition"))));
        }
        return ret;
    }
}
