/*
 * Looks up the subject model of the entity and either updates it or creates and inserts a new one.
 * isNew is fixed before any field is set, and it picks insert or update at the end.
 */
package kd.bos.workflow.engine.impl.cmd.task.nocodeflow;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager;

/**
 * Sets the subject of a no-code flow entity (PC and mobile), as the expression and as the name
 * shown; the subject setting is made when the entity has none.
 */
public class NoCodeFlowSaveBillSubjectModelCmd implements Command<Void> {
    private final String entityNumber;
    private final ILocaleString subject;
    private final ILocaleString mobileSubject;

    public NoCodeFlowSaveBillSubjectModelCmd(String entityNumber, ILocaleString subject, ILocaleString mobileSubject) {
        this.entityNumber = entityNumber;
        this.subject = subject;
        this.mobileSubject = mobileSubject;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        BillSubjectModelEntityManager manager = commandContext.getBillSubjectModelEntityManager();
        BillSubjectModelEntity model = manager.findBillSubjectByEntityNumber(entityNumber);
        boolean isNew = model == null;
        if (isNew) {
            model = manager.create();
            model.setEntityNumber(entityNumber);
            // A new model also gets the entity number as its bill id.
            model.setBillId(entityNumber);
        }
        // The same ILocaleString goes to both the subject and its shown name, for PC and mobile
        // alike, so the two match after this command. Null values are stored as given.
        model.setBillSubject(subject);
        model.setBillSubjectName(subject);
        model.setBillSubjectMob(mobileSubject);
        model.setBillSubjectMobName(mobileSubject);
        if (isNew) {
            manager.insert(model);
        } else {
            manager.update(model);
        }
        return null;
    }
}
