/*
 * Loads the BPMN model of one process definition and, for each node id in the map, writes the
 * listed property values onto the matching flow element through commons-beanutils setters;
 * reflective failures are rethrown as a workflow engine exception.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 更新流程定义的模型对象中节点的属性配置：elePropertys 以节点 id 为键，值为该节点要设置的属性；只改类型为 eleTyp 的节点，
 * 模型中没有的节点不改。
 */
public class UpdateBpmnModelPropertysCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long procDefId;
    private String eleTyp;
    private Map<String, Map<String, Object>> elePropertys;

    public UpdateBpmnModelPropertysCmd(Long procDefId, String eleTyp, Map<String, Map<String, Object>> elePropertys) {
        this.procDefId = procDefId;
        this.eleTyp = eleTyp;
        this.elePropertys = elePropertys;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        BpmnModel model = ProcessDefinitionUtil.getBpmnModelByProcDefId(procDefId);
        try {
            for (Map.Entry<String, Map<String, Object>> entry : elePropertys.entrySet()) {
                FlowElement element = model.getFlowElement(entry.getKey());
                // A node id missing from the model, or a node of another type, is skipped
                // silently, so a wrong id or type gives no error; eleTyp is the receiver of
                // equals, so a null type throws once any listed node is found.
                if (element == null || !eleTyp.equals(element.getType())) {
                    continue;
                }
                for (Map.Entry<String, Object> prop : entry.getValue().entrySet()) {
                    // BeanUtils finds the setter by property name and converts the value to its
                    // parameter type where needed, e.g. key "name" with value "Approve" calls
                    // setName("Approve").
                    BeanUtils.setProperty(element, prop.getKey(), prop.getValue());
                }
            }
        } catch (ReflectiveOperationException e) {
            // IllegalAccessException and InvocationTargetException from the setters are both
            // ReflectiveOperationException, so this one catch covers them and keeps the cause.
            throw new WFEngineException(e.getMessage(), e);
        }
        return null;
    }
}
