/* Stand-in for the host platform's operation type of an entity design. */
package kd.bos.entity.operate;

public class OperationType {
    private final String id;
    private final String opServiceClass;
    private final boolean disable;

    public OperationType(String id, String opServiceClass, boolean disable) {
        this.id = id;
        this.opServiceClass = opServiceClass;
        this.disable = disable;
    }

    public String getId() {
        return id;
    }

    public String getOpServiceClass() {
        return opServiceClass;
    }

    public boolean isDisable() {
        return disable;
    }
}
