/*
 * Workflow exception for an object already handled or deleted; besides the message it records the
 * object's class for getObjectClass.
 */
package kd.bos.workflow.exception;

/**
 * 对象不存在（已被处理或删除）
 */
public class WFObjectNotFoundException extends WFException {

    private static final long serialVersionUID = 1L;

    private final Class<?> objectClass;

    public WFObjectNotFoundException(String message, Class<?> objectClass) {
        super(message);
        this.objectClass = objectClass;
    }

    public Class<?> getObjectClass() {
        return objectClass;
    }
}
