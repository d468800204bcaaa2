/*
 * Pairs an error code with a class name and an andChildren flag. No clone override is defined
 * here, unlike most sibling classes.
 */
package kd.bos.workflow.bpmn.model;

/**
 * Maps an error code of a called process to the class that handles it.
 */
public class MapExceptionEntry extends BaseElement {

    private static final long serialVersionUID = 642938772817192229L;

    private String errorCode;
    private String className;
    /**
     * Stored and returned as given; nothing in this class acts on it.
     */
    private boolean andChildren;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isAndChildren() {
        return andChildren;
    }

    public void setAndChildren(boolean andChildren) {
        this.andChildren = andChildren;
    }
}
