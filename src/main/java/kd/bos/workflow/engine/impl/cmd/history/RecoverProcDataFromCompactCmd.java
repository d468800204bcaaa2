/*
 * Restores operation log rows of the given process instances from their compact records. Each
 * compact's operation log text is deserialized through CollectionBinder's serializer into a
 * CollectionSerialize. Its dynamic objects are saved one at a time into the entity named by
 * CompactFinishProcDatasCmd.OPERATION_LOG, but only when no row with the same primary key exists.
 * The compact record is deleted afterwards.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.history.serialization.CollectionBinder;
import kd.bos.workflow.engine.history.serialization.CollectionSerialize;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcCompactEntity;

/**
 * 从流程压缩记录恢复操作日志：日志行不存在时写回，随后删除压缩记录。
 */
public class RecoverProcDataFromCompactCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private List<Long> procInstIds;

    public RecoverProcDataFromCompactCmd(List<Long> procInstIds) {
        this.procInstIds = procInstIds;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // A null or empty id list returns at once, before any query.
        if (procInstIds == null || procInstIds.isEmpty()) {
            return null;
        }
        List<HistoricProcCompactEntity> compacts = commandContext.getHistoricProcCompactEntityManager()
            .findByQueryFilters(new QFilter[] { new QFilter("processinstanceid", "in", procInstIds) });
        for (HistoricProcCompactEntity compact : compacts) {
            // A compact without operation log text is deleted without restoring anything.
            if (WfUtils.isNotEmpty(compact.getOperationLog())) {
                CollectionSerialize serialize = (CollectionSerialize) new CollectionBinder().getDcJsonSerializer()
                    .deserializeFromString(compact.getOperationLog(), null);
                for (DynamicObject row : serialize.getDynamicObjects()) {
                    // The primary key check lets the command run again over the same data without
                    // writing a second copy of a row that is already present.
                    if (!QueryServiceHelper.exists(CompactFinishProcDatasCmd.OPERATION_LOG, row.getPkValue())) {
                        SaveServiceHelper.save(new DynamicObject[] { row });
                    }
                }
            }
            // The compact is deleted whether or not any row was restored, after all of its rows
            // have been handled.
            commandContext.getHistoricProcCompactEntityManager().delete(compact);
        }
        return null;
    }
}
