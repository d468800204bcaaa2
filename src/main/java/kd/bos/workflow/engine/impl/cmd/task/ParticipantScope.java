/*
 * Plain holder pairing a node id with its participant user ids and the bill used to compute them.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The participants calculated for a node and the bill they were calculated on.
 */
public class ParticipantScope implements Serializable {
    private static final long serialVersionUID = 1L;
    private String nodeId;
    /**
     * Never null after construction, since a null list is replaced by an empty one. getUserIds
     * hands out this same list, so changes callers make show here.
     */
    private List<Long> userIds = new ArrayList<>();
    /**
     * Transient, so a deserialized copy has a null bill while the node id and user ids survive.
     */
    private transient DynamicObject bill;

    public ParticipantScope(String nodeId, List<Long> userIds, DynamicObject bill) {
        this.nodeId = nodeId;
        this.userIds = userIds == null ? new ArrayList<>() : userIds;
        this.bill = bill;
    }

    public String getNodeId() {
        return nodeId;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public DynamicObject getBill() {
        return bill;
    }
}
