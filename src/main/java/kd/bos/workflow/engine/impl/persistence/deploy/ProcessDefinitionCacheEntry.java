/*
 * Pairs a deployed process definition entity with its parsed BPMN model and process. All three are
 * handed over at construction and read back through getters, with no setters.
 */
package kd.bos.workflow.engine.impl.persistence.deploy;

import java.io.Serializable;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * A deployed process definition kept in memory with its parsed model.
 */
public class ProcessDefinitionCacheEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    protected ProcessDefinitionEntity processDefinition;

    /**
     * Transient, as is process below: Java serialization keeps only processDefinition, so both are
     * null in a deserialized entry.
     */
    protected transient BpmnModel bpmnModel;

    protected transient Process process;

    public ProcessDefinitionCacheEntry(ProcessDefinitionEntity processDefinition, BpmnModel bpmnModel,
        Process process) {
        this.processDefinition = processDefinition;
        this.bpmnModel = bpmnModel;
        this.process = process;
    }

    public ProcessDefinitionEntity getProcessDefinition() {
        return processDefinition;
    }

    public BpmnModel getBpmnModel() {
        return bpmnModel;
    }

    public Process getProcess() {
        return process;
    }
}
