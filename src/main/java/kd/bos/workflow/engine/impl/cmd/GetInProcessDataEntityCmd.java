/*
 * Filters data entities down to those whose bill is in a process.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 在流程中的数据实体。
 */
public class GetInProcessDataEntityCmd implements Command<ExtendedDataEntity[]>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The array is transient, so a deserialized copy holds null, and execute then returns an empty
     * array.
     */
    private transient ExtendedDataEntity[] dataEntities;

    public GetInProcessDataEntityCmd(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /**
     * Each entity's primary key is turned into a string and checked with CheckIsInProcessCmd.
     * Entities without a key are dropped, and the kept ones stay in input order.
     */
    @Override
    public ExtendedDataEntity[] execute(CommandContext commandContext) {
        if (dataEntities == null) {
            return new ExtendedDataEntity[0];
        }
        List<ExtendedDataEntity> ret = new ArrayList<>();
        for (ExtendedDataEntity data : dataEntities) {
            Object pk = data.getDataEntity().getPkValue();
            if (pk != null && new CheckIsInProcessCmd(pk.toString()).execute(commandContext)) {
                ret.add(data);
            }
        }
        return ret.toArray(new ExtendedDataEntity[0]);
    }
}
