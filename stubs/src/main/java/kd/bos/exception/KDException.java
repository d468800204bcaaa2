/* Stand-in for the host platform's base exception: an error code and the message it formats. */
package kd.bos.exception;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.IllegalFormatException;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(String message) {
        this((Throwable) null, new ErrorCode("", message));
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    static String format(ErrorCode errorCode, Object[] args) {
        String pattern = errorCode == null ? null : errorCode.getMessage();
        if (pattern == null || args == null || args.length == 0) {
            return pattern;
        }
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }

    public String getStackTraceMessage() {
        StringWriter sw = new StringWriter();
        printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
