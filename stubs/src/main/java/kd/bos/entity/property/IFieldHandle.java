/* Stand-in for the host platform's mark of a property that is a field of a form. */
package kd.bos.entity.property;

public interface IFieldHandle {
    /** Whether a workflow may change the field's value. */
    default boolean isWorkflowModifiable() {
        return true;
    }
}
