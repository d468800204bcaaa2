/*
 * System-type engine exception for a request timeout, using the platform's gateway-timeout code
 * and a localised retry-later message; it always passes a null cause, so no original exception is
 * chained.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;

/**
 * 请求超时异常，替换网关超时异常，不记录原异常堆栈
 */
public class WFRequestTimeoutException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFRequestTimeoutException() {
        super(null, BosErrorCode.govRequestTimeout,
            ResManager.loadKDString("请求超时，请稍后重试。", "WFRequestTimeoutException_1", "bos-wf-engine"));
        this.type = EXCEPTION_TYPE_SYSTEM;
    }
}
