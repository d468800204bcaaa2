/*
 * Looks up the bill subject setting for one entity number by delegating to the bill subject model
 * entity manager. The command adds no checks of its own, so whatever the manager returns for an
 * unknown or null number is passed straight back.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;

/**
 * 按实体编码取单据主题设置。
 */
public class FindBillSubjectByEntityNumberCmd implements Command<BillSubjectModelEntity>, Serializable {
    private static final long serialVersionUID = 1L;

    private String entityNumber;

    public FindBillSubjectByEntityNumberCmd(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public BillSubjectModelEntity execute(CommandContext commandContext) {
        return commandContext.getBillSubjectModelEntityManager().findBillSubjectByEntityNumber(entityNumber);
    }
}
