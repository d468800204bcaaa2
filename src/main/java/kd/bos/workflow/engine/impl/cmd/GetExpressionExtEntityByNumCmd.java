/*
 * Looks up an extended expression record by its number.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ExpressionExtEntity;

/**
 * 按编码取扩展表达式属性。
 */
public class GetExpressionExtEntityByNumCmd implements Command<ExpressionExtEntity>, Serializable {
    private static final long serialVersionUID = 1L;

    private String number;

    public GetExpressionExtEntityByNumCmd(String number) {
        this.number = number;
    }

    /**
     * Only the number column is filtered, and findOneByCondition receives null for its remaining
     * two arguments, so this command supplies no field list or ordering.
     */
    @Override
    public ExpressionExtEntity execute(CommandContext commandContext) {
        return commandContext.getExpressionExtEntityManager()
            .findOneByCondition(new QFilter[] { new QFilter("number", "=", number) }, null, null);
    }
}
