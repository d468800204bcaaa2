/*
 * Exception for a sub-process failure, typed "subProcess", carrying the INST_NUMBS_ZERO solution
 * text, and reporting false from needsRetry.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * @Description 子流程抛异常
 */
public class WFCallActivityInstNumbsZeroException extends WFEngineException{

	private static final long serialVersionUID = 49398253796440173L;
	
	public WFCallActivityInstNumbsZeroException(Throwable exception, ErrorCode errorCode, Object... messageArgs) {
        super(exception, errorCode, messageArgs);
        this.type = "subProcess";
        this.solution = Solution.INST_NUMBS_ZERO.getDesc();
    }
	
	@Override
	public boolean needsRetry() {
		return false;
	}

}
