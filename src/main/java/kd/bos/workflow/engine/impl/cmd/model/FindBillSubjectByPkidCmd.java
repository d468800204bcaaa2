/*
 * Fetches a bill subject setting by primary key, delegating directly to findBillSubjectByBillPKId
 * on the bill subject manager. The key is held as a String and passed through unchanged, with no
 * checks of its own.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;

/**
 * 按主键取单据主题设置。
 */
public class FindBillSubjectByPkidCmd implements Command<BillSubjectModelEntity>, Serializable {
    private static final long serialVersionUID = 1L;

    private String pkId;

    public FindBillSubjectByPkidCmd(String pkId) {
        this.pkId = pkId;
    }

    @Override
    public BillSubjectModelEntity execute(CommandContext commandContext) {
        return commandContext.getBillSubjectModelEntityManager().findBillSubjectByBillPKId(pkId);
    }
}
