/*
 * Splits a flat parameter map into the template number and the remaining properties, then
 * delegates the update to UpdateNodeTemplateInfoCmd.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 修改节点模板的基本信息：params 的 number 指定模板，其余为要修改的属性。
 */
public class UpdateNodeTemplateBaiscInfoCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, Object> params;

    public UpdateNodeTemplateBaiscInfoCmd(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // The map is copied so that removing number leaves the caller's params untouched. A null
        // params throws NullPointerException here.
        Map<String, Object> info = new HashMap<>(params);
        // number must be a String or the cast fails. Because it is removed, it is not passed on as
        // a property to set.
        String number = (String) info.remove(NodeTemplates.NUMBER);
        return new UpdateNodeTemplateInfoCmd(number, info).execute(commandContext);
    }
}
