/* Stand-in for the host platform's set of operation types of an entity design. */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

public class OperationTypes {
    private final List<OperationType> opTypes = new ArrayList<>();

    public List<OperationType> getOpTypes() {
        return opTypes;
    }
}
