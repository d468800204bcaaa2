/*
 * Finds the entity's subject model, chooses the PC or mobile subject expression, and runs the
 * content parser once per language entry. Each run receives the bill key, the entity number and
 * that language code. The parsed texts are collected into a new LocaleString under the same
 * language keys.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;

/**
 * A bill's subject in every language of its entity's subject setting (the PC one, or the mobile
 * one), its expressions replaced by the bill's values; null when the entity has no subject set.
 */
public class GetSubjectValueCmd implements Command<ILocaleString> {
    private final String businessKey;
    private final String entityNumber;
    private final Boolean subjectForPC;

    public GetSubjectValueCmd(String businessKey, String entityNumber, Boolean subjectForPC) {
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
        this.subjectForPC = subjectForPC;
    }

    @Override
    public ILocaleString execute(CommandContext commandContext) {
        BillSubjectModelEntity model = commandContext.getBillSubjectModelEntityManager()
                .findBillSubjectByEntityNumber(entityNumber);
        if (model == null) {
            return null;
        }
        // Mobile is chosen only when subjectForPC is exactly FALSE and a mobile subject exists. A
        // null or TRUE flag uses the PC subject, and so does FALSE with no mobile subject.
        ILocaleString expression = Boolean.FALSE.equals(subjectForPC) && model.getBillSubjectMob() != null
                ? model.getBillSubjectMob() : model.getBillSubject();
        // A model without the chosen expression also yields null.
        if (expression == null) {
            return null;
        }
        LocaleString subject = new LocaleString();
        // The result holds the same language keys as the expression; each key is passed to the
        // parser as its language argument.
        for (Map.Entry<String, String> entry : expression.entrySet()) {
            subject.setItem(entry.getKey(), ExpressionCalculatorUtil.contentParser(entry.getValue(), businessKey,
                    entityNumber, null, entry.getKey(), false));
        }
        return subject;
    }
}
