/*
 * Deletes the node template records whose numbers are in the given list, then calls
 * NodeTemplateUtil.removeNodeTemplateExpend, all within one execute call on the command context.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate.NodeTemplateUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 按编码删除节点模板。
 */
public class DeleteNodeTemplateByNumberCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private List<String> numbers;

    public DeleteNodeTemplateByNumberCmd(List<String> numbers) {
        this.numbers = numbers;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // A null or empty list does nothing: no delete is issued and removeNodeTemplateExpend is
        // not called, so that call runs only after a delete has actually been made.
        if (numbers != null && !numbers.isEmpty()) {
            DeleteServiceHelper.delete(EntityNumberConstant.NODETEMPLATE,
                new QFilter[] { new QFilter(NodeTemplates.NUMBER, "in", numbers) });
            NodeTemplateUtil.removeNodeTemplateExpend();
        }
        return null;
    }
}
