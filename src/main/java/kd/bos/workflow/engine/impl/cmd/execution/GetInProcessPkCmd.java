/*
 * Keeps only those data entities whose map key CheckIsInProcessCmd reports as in process, running
 * that command once per entry inside the same command context. The result holds the map's values,
 * not its keys, in the map's iteration order.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.workflow.engine.impl.cmd.CheckIsInProcessCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 给定（主键→数据）中仍在流程中的数据。
 */
public class GetInProcessPkCmd implements Command<Collection<ExtendedDataEntity>>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the map is not serialized; a deserialized command sees null and returns an
     * empty collection.
     */
    private transient Map<String, ExtendedDataEntity> entities;

    public GetInProcessPkCmd(Map<String, ExtendedDataEntity> entities) {
        this.entities = entities;
    }

    @Override
    public Collection<ExtendedDataEntity> execute(CommandContext commandContext) {
        Collection<ExtendedDataEntity> ret = new ArrayList<>();
        if (entities != null) {
            for (Map.Entry<String, ExtendedDataEntity> entry : entities.entrySet()) {
                if (new CheckIsInProcessCmd(entry.getKey()).execute(commandContext)) {
                    ret.add(entry.getValue());
                }
            }
        }
        return ret;
    }
}
