/*
 * Saves a bill subject setting keyed by bill id. It takes the id of an existing setting for the
 * same bill when the incoming one has none, then updates if that id exists in storage and inserts
 * otherwise.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;

/**
 * 保存单据主题设置：同一单据已有设置时更新，否则新增；返回其主键。
 */
public class BillSubjectCmd implements Command<Long>, Serializable {
    private static final long serialVersionUID = 1L;

    private BillSubjectModelEntity billSubjectModel;

    public BillSubjectCmd(BillSubjectModelEntity billSubjectModel) {
        this.billSubjectModel = billSubjectModel;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        BillSubjectModelEntity existing = commandContext.getBillSubjectModelEntityManager()
            .findBillSubjectByBillId(billSubjectModel.getBillId());
        // Null and 0 both mean no id. Example: incoming id null and a stored setting for the bill
        // with id 42 gives id 42, and the update path runs.
        if (existing != null && (billSubjectModel.getId() == null || billSubjectModel.getId() == 0L)) {
            billSubjectModel.getDynamicObject().set("id", existing.getId());
        }
        // An id that is set but not found in storage goes to insert.
        if (billSubjectModel.getId() != null && billSubjectModel.getId() != 0L
            && commandContext.getBillSubjectModelEntityManager().exist(billSubjectModel.getId())) {
            commandContext.getBillSubjectModelEntityManager().update(billSubjectModel);
        } else {
            commandContext.getBillSubjectModelEntityManager().insert(billSubjectModel);
        }
        // Returns the entity's id after the insert or update.
        return billSubjectModel.getId();
    }
}
