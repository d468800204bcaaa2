/*
 * Workflow engine exception for cross-tenant calls, with every constructor setting the type to
 * crossTenant. The first two constructors also pick a solution text from the error code: the token
 * check or fetch errors get GETTOKENERROR and other codes get CROSSTENANTERROR. The rest take
 * their code as given or fall back to crossTenantError.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFCrossTenantException extends WFEngineException {

    private static final long serialVersionUID = 371941197347495701L;

    public static final String EXCEPTION_TYPE_CROSSTENANT = "crossTenant";

    public WFCrossTenantException(Throwable exception, ErrorCode errorCode, Object... messageArgs) {
        super(exception, errorCode, messageArgs);
        this.type = EXCEPTION_TYPE_CROSSTENANT;
        if(WFErrorCode.crossTenantTokenCheckError().equals(errorCode)
                || WFErrorCode.crossTenantTokenGetError().equals(errorCode)) {
            this.solution = Solution.GETTOKENERROR.getDesc();
        }else {
            this.solution = Solution.CROSSTENANTERROR.getDesc();
        }
    }

    /**
     * 抛出普通异常对象
     */
    public WFCrossTenantException(ErrorCode errorCode, String message) {
        // The message is passed as the only message argument, with no cause.
        super(null, errorCode, message);
        this.type = EXCEPTION_TYPE_CROSSTENANT;
        if(WFErrorCode.crossTenantTokenCheckError().equals(errorCode)
            || WFErrorCode.crossTenantTokenGetError().equals(errorCode)) {
            this.solution = Solution.GETTOKENERROR.getDesc();
        }else if(WFErrorCode.returnDataNullError().equals(errorCode)){
            this.solution = Solution.RETURNDATANULL.getDesc();
        }else {
            this.solution = Solution.CROSSTENANTERROR.getDesc();
        }
    }

    /**
     * This constructor sets no solution, unlike the two constructors above.
     */
    public WFCrossTenantException(ErrorCode errorCode, Object[] objects) {
        super(null, errorCode, objects);
        this.type = EXCEPTION_TYPE_CROSSTENANT;
    }

    public WFCrossTenantException(String message, Throwable cause) {
        super(cause, WFErrorCode.crossTenantError(), message);
        this.type = EXCEPTION_TYPE_CROSSTENANT;
    }

    public WFCrossTenantException(String message) {
        // A fresh Exception is passed as the cause, which records a stack trace from this point,
        // whereas the message-and-cause form passes the caller's cause.
        super(new Exception(), WFErrorCode.crossTenantError(), message);
        this.type = EXCEPTION_TYPE_CROSSTENANT;
    }

}
