/*
 * Looks up the bill subject setting for a form key through findBillSubjectByBillId. BillSubjectCmd
 * uses the same lookup to find an existing setting before saving.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;

/**
 * 按单据（表单标识）取单据主题设置。
 */
public class BillSubjectFindCmd implements Command<BillSubjectModelEntity>, Serializable {
    private static final long serialVersionUID = 1L;

    private String billKey;

    public BillSubjectFindCmd(String billKey) {
        this.billKey = billKey;
    }

    @Override
    public BillSubjectModelEntity execute(CommandContext commandContext) {
        return commandContext.getBillSubjectModelEntityManager().findBillSubjectByBillId(billKey);
    }
}
