/*
 * Inherits id, type, name and next nodes from WFFlowElement through WFFlowNode, and adds the
 * called entity, the called process and how it is called. It is serializable through its base
 * class.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.HashMap;
import java.util.Map;

/**
 * 子流程节点: the call activity that an add-sign by node puts into the process.
 */
public class WFCallActivity extends WFFlowNode {

    /**
     * The entity is described three ways (number, name, id), and the id is a String. Nothing here
     * keeps the three values in line with each other.
     */
    private String entityNumber;
    private String entityName;
    private String entityId;
    /**
     * A free string, with no set of allowed values checked here.
     */
    private String calledWay;
    /**
     * A primitive that is false unless it is set.
     */
    private boolean blockMainProcess;
    /**
     * The called process is also named three ways; its id is a Long, unlike entityId.
     */
    private Long callProcessId;
    private String callProcessName;
    private String callProcessNumber;
    /**
     * Starts as an empty map so getExtProps is non-null on a new node. The setter replaces the map
     * reference.
     */
    private Map<String,Object> extProps = new HashMap<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getCalledWay() {
        return calledWay;
    }

    public void setCalledWay(String calledWay) {
        this.calledWay = calledWay;
    }

    public boolean isBlockMainProcess() {
        return blockMainProcess;
    }

    public void setBlockMainProcess(boolean blockMainProcess) {
        this.blockMainProcess = blockMainProcess;
    }

    public Long getCallProcessId() {
        return callProcessId;
    }

    public void setCallProcessId(Long callProcessId) {
        this.callProcessId = callProcessId;
    }

    public String getCallProcessName() {
        return callProcessName;
    }

    public void setCallProcessName(String callProcessName) {
        this.callProcessName = callProcessName;
    }

    public String getCallProcessNumber() {
        return callProcessNumber;
    }

    public void setCallProcessNumber(String callProcessNumber) {
        this.callProcessNumber = callProcessNumber;
    }

    public Map<String,Object> getExtProps() {
        return extProps;
    }

    public void setExtProps(Map<String,Object> extProps) {
        this.extProps = extProps;
    }
}
