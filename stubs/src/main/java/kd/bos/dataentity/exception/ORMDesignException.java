/* Stand-in for the host platform's error for a wrong use of an entity's design (e.g. an unknown property). */
package kd.bos.dataentity.exception;

public class ORMDesignException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ORMDesignException(String message) {
        super(message);
    }

    public ORMDesignException(String code, String message) {
        super(message);
    }
}
