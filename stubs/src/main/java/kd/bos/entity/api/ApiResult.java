/* Stand-in for the host platform's OpenAPI result: success flag, error code, message and data. */
package kd.bos.entity.api;

import java.io.Serializable;

import kd.bos.exception.KDException;

public class ApiResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success;
    private String errorCode;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.success = true;
        r.errorCode = "0";
        r.data = data;
        return r;
    }

    public static ApiResult fail(String message) {
        ApiResult r = new ApiResult();
        r.errorCode = "500";
        r.message = message;
        return r;
    }

    public static ApiResult ex(Throwable t) {
        ApiResult r = fail(t.getMessage());
        if (t instanceof KDException && ((KDException) t).getErrorCode() != null) {
            r.errorCode = ((KDException) t).getErrorCode().getCode();
        }
        return r;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
