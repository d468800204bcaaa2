/* Stand-in for the host platform's mark of a property that is a field of a form. */
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.filter.CompareType;

public interface IFieldHandle {
    /** Whether a workflow may change the field's value. */
    boolean isWorkflowModifiable();

    /** The compare types a filter on the field offers. */
    default List<CompareType> getCompareTypes() {
        return CompareType.ALL;
    }
}
