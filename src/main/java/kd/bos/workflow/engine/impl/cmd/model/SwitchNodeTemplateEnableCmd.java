/*
 * Sets the enable flag on each node template named in the list and saves it, counting only
 * templates that were found. It returns a localized message containing that count.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 启用或停用节点模板，返回处理结果说明。
 */
public class SwitchNodeTemplateEnableCmd implements Command<String>, Serializable {
    private static final long serialVersionUID = 1L;

    private List<String> numbers;
    private Boolean isEnabled;

    public SwitchNodeTemplateEnableCmd(List<String> numbers, Boolean isEnabled) {
        this.numbers = numbers;
        this.isEnabled = isEnabled;
    }

    @Override
    public String execute(CommandContext commandContext) {
        int count = 0;
        // A null list processes nothing and reports 0.
        if (numbers != null) {
            for (String number : numbers) {
                DynamicObject obj = NodeTemplates.find(number);
                // Unknown numbers are skipped without error and are not counted. A number listed
                // twice is saved and counted twice.
                if (obj != null) {
                    // Only Boolean.TRUE enables, so a null isEnabled disables the templates.
                    NodeTemplates.set(obj, NodeTemplates.ENABLE, Boolean.TRUE.equals(isEnabled));
                    NodeTemplates.save(obj);
                    count++;
                }
            }
        }
        return String.format(ResManager.loadKDString("已处理%s个节点模板。", "SwitchNodeTemplateEnableCmd_1", "bos-wf-engine"),
            count);
    }
}
