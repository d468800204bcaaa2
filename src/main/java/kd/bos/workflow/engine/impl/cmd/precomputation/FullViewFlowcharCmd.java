/*
 * Chooses between two PreComputorHelper routines for one process instance's full-view flowchart
 * record and returns the result. The command context is not used.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;

/**
 * 全景流程图的预计算：isImmediate 为真时当场计算，否则用已保存的有效预计算记录（过期时重新计算）。
 */
public class FullViewFlowcharCmd implements Command<IPreComputorRecord>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long procInstId;
    private Boolean isImmediate;

    public FullViewFlowcharCmd(Long procInstId, Boolean isImmediate) {
        this.procInstId = procInstId;
        this.isImmediate = isImmediate;
    }

    @Override
    public IPreComputorRecord execute(CommandContext commandContext) {
        // A null instance key returns null before either helper runs.
        if (procInstId == null) {
            return null;
        }
        // Boolean.TRUE.equals treats a null flag as false, so null takes the stored-record path.
        if (Boolean.TRUE.equals(isImmediate)) {
            return PreComputorHelper.getPreComputorRecordByImmediateCalc(procInstId);
        }
        return PreComputorHelper.getPreComputorRecordForFlowchar(procInstId);
    }
}
