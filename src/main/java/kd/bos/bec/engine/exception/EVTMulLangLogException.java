/*
 * Runtime exception that carries a map of error text builders keyed by string. Both constructors
 * swap a null map for an empty HashMap.
 */
package kd.bos.bec.engine.exception;

import java.util.HashMap;
import java.util.Map;

public class EVTMulLangLogException extends RuntimeException {

    private static final long serialVersionUID = 3984470983690946524L;
    
    /**
     * Non-null after construction, but setErrorMap stores whatever it is given, null included.
     */
    private Map<String, StringBuilder> errorMap;
    
    public EVTMulLangLogException(Map<String, StringBuilder> errorMap) {
        this.errorMap = errorMap == null ? new HashMap<String, StringBuilder>() : errorMap;
    }
    
    public EVTMulLangLogException(Map<String, StringBuilder> errorMap, Throwable cause) {
        super(cause);
        this.errorMap = errorMap == null ? new HashMap<String, StringBuilder>() : errorMap;
    }

    public Map<String, StringBuilder> getErrorMap() {
        return errorMap;
    }

    public void setErrorMap(Map<String, StringBuilder> errorMap) {
        this.errorMap = errorMap;
    }

}
