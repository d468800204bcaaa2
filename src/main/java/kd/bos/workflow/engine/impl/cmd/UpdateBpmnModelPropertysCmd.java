package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 更新流程实例所用模型中节点的属性配置：params 以节点的属性（对象）名为键，值为该对象要设置的属性。
 */
public class UpdateBpmnModelPropertysCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long procInstId;
    private String actId;
    private Map<String, Map<String, Object>> params;

    public UpdateBpmnModelPropertysCmd(Long procInstId, String actId, Map<String, Map<String, Object>> params) {
        this.procInstId = procInstId;
        this.actId = actId;
        this.params = params;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        ExecutionEntity instance = commandContext.getExecutionEntityManager().findById(procInstId);
        if (instance == null) {
            return null;
        }
        BpmnModel model = ProcessDefinitionUtil.getBpmnModel(instance.getProcessDefinitionId(), procInstId);
        FlowElement element = model == null ? null : model.getFlowElement(actId);
        if (element == null) {
            return null;
        }
        try {
            for (Map.Entry<String, Map<String, Object>> entry : params.entrySet()) {
                Object target = PropertyUtils.getProperty(element, entry.getKey());
                if (target == null) {
                    continue;
                }
                for (Map.Entry<String, Object> prop : entry.getValue().entrySet()) {
                    BeanUtils.setProperty(target, prop.getKey(), prop.getValue());
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new WFEngineException(e.getMessage(), e);
        }
        return null;
    }
}
