/*
 * Exports one node template as a DeployFile. The file name is the template number plus
 * ".nodetemplate", so "t01" gives "t01.nodetemplate", and the content is the JSON built from
 * NodeTemplates.toMap.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * 导出节点模板：文件内容为模板数据的 JSON。
 */
public class ExportNodeTemplateCmd implements Command<DeployFile>, Serializable {
    private static final long serialVersionUID = 1L;

    private String number;

    public ExportNodeTemplateCmd(String number) {
        this.number = number;
    }

    @Override
    public DeployFile execute(CommandContext commandContext) {
        DynamicObject obj = NodeTemplates.find(number);
        // An unknown number fails with WFObjectNotFoundException instead of producing an empty
        // file.
        if (obj == null) {
            throw new WFObjectNotFoundException(String.format("node template %s not found", number), DynamicObject.class);
        }
        return new DeployFile(number + ".nodetemplate", SerializationUtils.toJsonString(NodeTemplates.toMap(obj)));
    }
}
