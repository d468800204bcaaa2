/*
 * Engine exception for joint-audit result handling, built from a plain message and pointed at the
 * modify-process solution.
 */
package kd.bos.workflow.exception;

/**
 * 会审结果处理异常
 */
public class WFJointAuditResultException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFJointAuditResultException(String message) {
        super(message);
        this.type = EXCEPTION_TYPE_JOINTAUDITRESULT;
        this.solution = Solution.MODIFY_PROCESS.getDesc();
    }
}
