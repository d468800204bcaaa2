/* Stand-in for the host platform's entity item of an entity design, with its operations. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.operation.Operation;

public class Entity extends EntityItem<Object> {
    private final List<Operation> operations = new ArrayList<>();

    public Entity(String id, String key, LocaleString name, String parentId) {
        super(id, key, name, parentId);
    }

    public List<Operation> getOperations() {
        return operations;
    }
}
