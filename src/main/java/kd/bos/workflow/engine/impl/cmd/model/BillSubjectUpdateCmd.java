/*
 * Passes the given setting straight to the entity manager's update. Unlike BillSubjectCmd, it does
 * no lookup by bill id and never falls back to insert, so it expects a setting that is already
 * stored.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;

/**
 * 更新单据主题设置。
 */
public class BillSubjectUpdateCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private BillSubjectModelEntity billSubjectModel;

    public BillSubjectUpdateCmd(BillSubjectModelEntity billSubjectModel) {
        this.billSubjectModel = billSubjectModel;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        commandContext.getBillSubjectModelEntityManager().update(billSubjectModel);
        return null;
    }
}
