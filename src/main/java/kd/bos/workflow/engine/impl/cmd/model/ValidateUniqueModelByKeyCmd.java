/*
 * Answers true when no model's key field equals the given value, by negating an existence check.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 流程编码是否未被使用（没有同编码的模型）。
 */
public class ValidateUniqueModelByKeyCmd implements Command<Boolean>, Serializable {
    private static final long serialVersionUID = 1L;

    private String key;

    public ValidateUniqueModelByKeyCmd(String key) {
        this.key = key;
    }

    @Override
    public Boolean execute(CommandContext commandContext) {
        // Matches on the key field, not on number, and a null key goes into the filter unchanged.
        return !commandContext.getModelEntityManager().exist(new QFilter[] { new QFilter("key", "=", key) });
    }
}
