/* Stand-in for the host platform's limiter refusal. */
package kd.bos.limiter.exception;

public class AcquireFailedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AcquireFailedException(String message) {
        super(message);
    }
}
