package kd.bos.workflow.engine.history.serialization;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A list of records written and read as one text, as compacted history keeps them.
 */
public class CollectionSerialize {

    private final List<DynamicObject> dynamicObjects = new ArrayList<>();

    public void addDynamicObjects(List<DynamicObject> objects) {
        if (objects != null) {
            dynamicObjects.addAll(objects);
        }
    }

    public List<DynamicObject> getDynamicObjects() {
        return dynamicObjects;
    }
}
