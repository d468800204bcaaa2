package kd.bos.workflow.bpmn.diff.patch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The differences between two model JSON documents as a list of operations. A path is a list
 * of segments: an object field name, or "[key]" for the element of a keyed list whose unique key
 * has that value.
 */
public class JsonPatch {

    public static final String OP_ADD = "add";
    public static final String OP_REMOVE = "remove";
    public static final String OP_REPLACE = "replace";

    private final List<Operation> operations = new ArrayList<>();

    public List<Operation> getOperations() {
        return Collections.unmodifiableList(operations);
    }

    public void addOperation(String op, List<String> path, JsonNode value) {
        operations.add(new Operation(op, new ArrayList<>(path), value));
    }

    public boolean isEmpty() {
        return operations.isEmpty();
    }

    @Override
    public String toString() {
        return operations.toString();
    }

    /**
     * One change: add, remove or replace the value at the path.
     */
    public static class Operation {
        private final String op;
        private final List<String> path;
        private final JsonNode value;

        public Operation(String op, List<String> path, JsonNode value) {
            this.op = op;
            this.path = path;
            this.value = value;
        }

        public String getOp() {
            return op;
        }

        public List<String> getPath() {
            return path;
        }

        public JsonNode getValue() {
            return value;
        }

        @Override
        public String toString() {
            return op + " /" + String.join("/", path) + (value == null ? "" : " " + value);
        }
    }
}
