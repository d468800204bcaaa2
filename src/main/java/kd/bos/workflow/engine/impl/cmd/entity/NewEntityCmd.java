/*
 * Asks the manager that EntityManagers resolves for the entity number to create a new instance;
 * nothing is inserted here.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 新建一个尚未保存的实体。
 */
public class NewEntityCmd<T extends Entity> implements Command<T>, Serializable {
    private static final long serialVersionUID = 1L;

    private String entityNumber;

    public NewEntityCmd(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public T execute(CommandContext commandContext) {
        // The explicit type argument binds the manager's type to this command's T, so create
        // returns T.
        return EntityManagers.<T>get(commandContext, entityNumber).create();
    }
}
