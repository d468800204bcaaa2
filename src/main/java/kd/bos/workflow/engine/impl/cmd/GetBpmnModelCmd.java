/*
 * Fetches a BPMN model through ProcessDefinitionUtil from a definition id, an optional scheme id
 * and a process instance id.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 流程模型：流程实例所用的方案或流程定义的模型；给定方案时取方案的模型。
 */
public class GetBpmnModelCmd implements Command<BpmnModel>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * These ids are protected, so subclasses can read or set them before execute runs.
     */
    protected Long processDefinitionId;
    protected Long schemeId;
    protected Long processInstanceId;

    /**
     * This constructor leaves the scheme id null, so the lookup rests on the definition id and the
     * instance id alone.
     */
    public GetBpmnModelCmd(Long processDefinitionId, Long processInstanceId) {
        this(processDefinitionId, null, processInstanceId);
    }

    public GetBpmnModelCmd(Long processDefinitionId, Long schemeId, Long processInstanceId) {
        this.processDefinitionId = processDefinitionId;
        this.schemeId = schemeId;
        this.processInstanceId = processInstanceId;
    }

    /**
     * All three ids, any of which may be null, go straight to ProcessDefinitionUtil.getBpmnModel;
     * the command context is not used.
     */
    @Override
    public BpmnModel execute(CommandContext commandContext) {
        return ProcessDefinitionUtil.getBpmnModel(processDefinitionId, schemeId, processInstanceId);
    }
}
