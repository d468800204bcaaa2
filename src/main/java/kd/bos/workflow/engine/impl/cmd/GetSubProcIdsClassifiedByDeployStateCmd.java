/*
 * Splits the child models of a process model by publish state. Each model whose parentprocid
 * equals the given id goes into the "deployed" or "undeployed" list, according to isPublish.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;

/**
 * 主流程模型下的子流程模型，按是否已发布分为“deployed”与“undeployed”。
 */
public class GetSubProcIdsClassifiedByDeployStateCmd implements Command<Map<String, List<Long>>>, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Public keys of the returned map.
     */
    public static final String DEPLOYED = "deployed";
    public static final String UNDEPLOYED = "undeployed";

    private Long processModelId;

    public GetSubProcIdsClassifiedByDeployStateCmd(Long processModelId) {
        this.processModelId = processModelId;
    }

    @Override
    public Map<String, List<Long>> execute(CommandContext commandContext) {
        // Both keys are put up front, so callers always get two lists, which are empty when the
        // model has no children.
        Map<String, List<Long>> ret = new HashMap<>(2);
        ret.put(DEPLOYED, new ArrayList<>());
        ret.put(UNDEPLOYED, new ArrayList<>());
        for (ModelEntity model : commandContext.getModelEntityManager()
            .findByQueryFilters(new QFilter[] { new QFilter("parentprocid", "=", processModelId) })) {
            // Order within each list follows the query result.
            ret.get(model.isPublish() ? DEPLOYED : UNDEPLOYED).add(model.getId());
        }
        return ret;
    }
}
