package kd.bos.workflow.engine.impl.cmd.task.withdraw.op;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the path a process took, linked to the nodes reached from it.
 */
public class Node {
    private final String id;
    private final List<Node> nextNodes = new ArrayList<>();

    public Node(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<Node> getNextNodes() {
        return nextNodes;
    }

    public void addNextNode(Node node) {
        if (!nextNodes.contains(node)) {
            nextNodes.add(node);
        }
    }

    @Override
    public String toString() {
        return id;
    }
}
