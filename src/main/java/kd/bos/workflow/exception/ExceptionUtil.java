/*
 * Builds workflow exceptions from raw throwables and stamps them with process context. Each
 * factory picks an error code and a message, using the throwable's class name when it has no
 * message, then calls fillContext. fillContext reads the process definition, instance, business
 * key and element id from a DelegateExecution or an ExecuteJob, and fills only the fields the
 * exception has not already set. Context objects of any other type leave those fields unset. The
 * two lookup methods walk a cause chain to read a KDException's code and message: one takes the
 * first match, the other the deepest.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * 异常构造工具：把各类异常包装成带流程上下文的工作流异常
 */
public class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * 业务插件或业务操作抛出的异常，保留业务错误码与信息；str为执行的外部接口配置
     */
    public static WFBizException createBusinessException(Object ctx, Throwable t, String str, ErrorCode code) {
        // Keeps the caller's error code number but replaces the message with the throwable's own.
        // For example, a code with cause message "stock short" yields that code with "stock
        // short".
        ErrorCode bizCode = new ErrorCode(code.getCode(), messageOf(t));
        WFBizException ex = new WFBizException(t, bizCode);
        // str is kept as the context message, separate from the exception message.
        ex.setContextMsg(str);
        fillContext(ex, ctx);
        return ex;
    }

    public static WFBizException createBusinessException(Object ctx, Throwable t, String str) {
        // Without an explicit code, the generic unknown-business-operation code is used.
        WFBizException ex = new WFBizException(t, WFErrorCode.businessUnknowOperationError(), messageOf(t));
        ex.setContextMsg(str);
        fillContext(ex, ctx);
        return ex;
    }

    /**
     * 执行业务操作失败
     */
    public static WFBizException createBusinessException(String opNum, String entityNumber, Object[] ids, Object ctx,
            Exception e) {
        if (e instanceof WFBizException) {
            // 工作流异常（如带操作结果的WFBizOperationException）原样抛出，不再二次包装
            return (WFBizException) e;
        }
        WFBizOperationException ex = new WFBizOperationException(e, WFErrorCode.businessOperationError(), opNum,
            messageOf(e));
        // The context message is the entity number followed by each id, comma-separated. For
        // example, entity "bill" with ids 1 and 2 gives "bill,1,2". A null entity number gives
        // ",1,2", and null ids leave just the entity number.
        StringBuilder sb = new StringBuilder(entityNumber == null ? "" : entityNumber);
        if (ids != null) {
            for (Object id : ids) {
                sb.append(',').append(id);
            }
        }
        ex.setContextMsg(sb.toString());
        fillContext(ex, ctx);
        return ex;
    }

    /**
     * job执行失败时，得到带job上下文的引擎异常
     */
    public static WFEngineException createContextException(Throwable exception, ExecuteJob job) {
        WFEngineException ex;
        // An existing engine exception is reused unchanged, keeping its code, type and any context
        // already set; fillContext then only fills the gaps.
        if (exception instanceof WFEngineException) {
            ex = (WFEngineException) exception;
        } else if (exception instanceof KDException && ((KDException) exception).getErrorCode() != null) {
            ErrorCode code = ((KDException) exception).getErrorCode();
            ex = new WFEngineException(exception, new ErrorCode(code.getCode(), messageOf(exception)));
            ex.setType(exception instanceof kd.bos.exception.KDBizException ? WFEngineException.EXCEPTION_TYPE_BUSINESS
                : WFEngineException.EXCEPTION_TYPE_SYSTEM);
        } else {
            // Anything else, including a KDException without a code, becomes a generic engine
            // system error.
            ex = new WFEngineException(exception, WFErrorCode.engineError(), messageOf(exception));
            ex.setType(WFEngineException.EXCEPTION_TYPE_SYSTEM);
        }
        fillContext(ex, job);
        return ex;
    }

    public static WFCallActivityInstNumbsZeroException createWFCallActivityInstNumsZeroException(
            DelegateExecution execution) {
        WFCallActivityInstNumbsZeroException ex =
            new WFCallActivityInstNumbsZeroException(null, WFErrorCode.callActivityInstNumbsZeroError());
        fillContext(ex, execution);
        return ex;
    }

    public static WFMessageServiceException createWFMessageServiceException(Object ctx, Exception e, ErrorCode code) {
        // A null cause yields an exception carrying only the given code, with no message argument.
        WFMessageServiceException ex = e == null ? new WFMessageServiceException(null, code)
            : new WFMessageServiceException(e, code, messageOf(e));
        fillContext(ex, ctx);
        return ex;
    }

    public static WFMessageServiceException createWFMessageServiceException(JobEntity job, KDException e) {
        // Falls back to the message-job-handler code when the KDException has none. The message
        // always comes from the exception itself.
        ErrorCode code = e.getErrorCode() == null ? WFErrorCode.messageJobHandlerException() : e.getErrorCode();
        WFMessageServiceException ex = new WFMessageServiceException(e, new ErrorCode(code.getCode(), messageOf(e)));
        fillContext(ex, job);
        return ex;
    }

    public static WFNullParticipantException createWFNullParticipantException(DelegateExecution execution) {
        WFNullParticipantException ex = new WFNullParticipantException(null, WFErrorCode.participantIsNull());
        fillContext(ex, execution);
        return ex;
    }

    /**
     * Reuses the given exception and only completes its missing context. A VariableScope that is
     * not a DelegateExecution adds nothing.
     */
    public static WFNullParticipantException createWFNullParticipantException(WFNullParticipantException ex,
            VariableScope variableScope) {
        fillContext(ex, variableScope);
        return ex;
    }

    /**
     * 会签投票时参与人不足两个
     */
    public static WFEngineException createWFVoteParticipantException(DelegateExecution execution, int count) {
        // The participant count is passed as the message argument. The type is set to the
        // null-participant category and the vote-participant solution text is attached.
        WFEngineException ex = new WFEngineException(null, WFErrorCode.voteParticipantError(), count);
        ex.setType(WFEngineException.EXCEPTION_TYPE_NULLPARTICI);
        ex.setSolution(Solution.VOTE_PARTICIPANT.getDesc());
        fillContext(ex, execution);
        return ex;
    }

    /**
     * 取异常链中最外层KDException的错误码与信息
     */
    public static BizErrorInfo getErrorCodeAndMsg(Throwable exception) {
        // Stops at the first KDException carrying an error code. A cause equal to the throwable
        // itself ends the walk. With no match, the default inner code is returned with the top
        // exception's message, or a null message for null input.
        for (Throwable t = exception; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof KDException && ((KDException) t).getErrorCode() != null) {
                return new BizErrorInfo(((KDException) t).getErrorCode().getCode(), t.getMessage());
            }
        }
        return new BizErrorInfo(WFErrorCode.DEFAULTINNERCODE, exception == null ? null : exception.getMessage());
    }

    /**
     * 取异常链中最内层（业务抛出的）KDException的错误码与信息
     */
    public static BizErrorInfo getBizErrorCodeAndMsg(Throwable exception) {
        KDException biz = null;
        // biz is overwritten on every match, so it ends as the deepest coded KDException. For
        // example, A(code) caused by B(code) returns B's code and message.
        for (Throwable t = exception; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof KDException && ((KDException) t).getErrorCode() != null) {
                biz = (KDException) t;
            }
        }
        // No coded KDException exists in the chain, so getErrorCodeAndMsg will return the default
        // inner code.
        if (biz == null) {
            return getErrorCodeAndMsg(exception);
        }
        return new BizErrorInfo(biz.getErrorCode().getCode(), biz.getMessage());
    }

    /**
     * Never returns null: an empty string for a null throwable, the class name when the message is
     * null.
     */
    private static String messageOf(Throwable t) {
        if (t == null) {
            return "";
        }
        return t.getMessage() == null ? t.getClass().getName() : t.getMessage();
    }

    private static void fillContext(WFEngineException ex, Object ctx) {
        Long procDefId = null;
        Long procInstId = null;
        String businessKey = null;
        String elementId = null;
        if (ctx instanceof DelegateExecution) {
            DelegateExecution execution = (DelegateExecution) ctx;
            procDefId = execution.getProcessDefinitionId();
            procInstId = execution.getProcessInstanceId();
            businessKey = execution.getProcessInstanceBusinessKey();
            elementId = execution.getCurrentActivityId();
        } else if (ctx instanceof ExecuteJob) {
            ExecuteJob job = (ExecuteJob) ctx;
            procDefId = job.getProcessDefinitionId();
            procInstId = job.getProcessInstanceId();
            businessKey = job.getBusinessKey();
            elementId = job.getElementId();
        }
        // Only empty fields are filled, so context set earlier, such as on a reused exception,
        // wins over the new context.
        if (ex.getProcessDefId() == null) {
            ex.setProcessDefId(procDefId);
        }
        if (ex.getProcessInstanceId() == null) {
            ex.setProcessInstanceId(procInstId);
        }
        if (ex.getBusinessKey() == null) {
            ex.setBusinessKey(businessKey);
        }
        if (ex.getElementId() == null) {
            ex.setElementId(elementId);
        }
    }
}
