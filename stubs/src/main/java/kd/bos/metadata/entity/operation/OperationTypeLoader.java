/* Stand-in for the host platform's operation types of an entity design (from the entity's "operations"). */
package kd.bos.metadata.entity.operation;

import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypes;

public class OperationTypeLoader {
    private OperationTypeLoader() {
    }

    /** The types of the entity's operations; the service class is the operation's "service" (else its type). */
    public static OperationTypes loadAll(String modelType, String appNumber, String entityNumber) {
        OperationTypes types = new OperationTypes();
        if (!EntityMetadataCache.exists(entityNumber)) {
            return types;
        }
        for (Map<String, Object> op : EntityMetadataCache.getDataEntityType(entityNumber).getOperations().values()) {
            String type = String.valueOf(op.get("type"));
            Object service = op.get("service");
            types.getOpTypes().add(new OperationType(type, service == null ? type : service.toString(),
                Boolean.TRUE.equals(op.get("disable"))));
        }
        return types;
    }
}
