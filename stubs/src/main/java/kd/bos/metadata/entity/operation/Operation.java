/* Stand-in for the host platform's operation of an entity design: key, name and operation type. */
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.LocaleString;

public class Operation {
    private final String key;
    private final LocaleString name;
    private final String operationType;

    public Operation(String key, LocaleString name, String operationType) {
        this.key = key;
        this.name = name;
        this.operationType = operationType;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }

    public String getOperationType() {
        return operationType;
    }
}
