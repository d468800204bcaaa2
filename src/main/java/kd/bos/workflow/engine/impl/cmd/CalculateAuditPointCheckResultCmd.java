/*
 * Evaluates one audit point condition against a variable scope. It reports the outcome as a map
 * holding the key, a boolean result and, on failure, the error stack trace.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * 审批要点的检查结果：条件表达式是否成立（result），出错时带出错误信息（error）。
 */
public class CalculateAuditPointCheckResultCmd implements Command<Map<String, Object>>, Serializable {
    private static final long serialVersionUID = 1L;

    private String expression;
    /**
     * Transient, so a serialized copy of the command arrives with a null scope.
     */
    private transient VariableScope variableScope;
    private String key;

    public CalculateAuditPointCheckResultCmd(String expression, VariableScope variableScope, String key) {
        this.expression = expression;
        this.variableScope = variableScope;
        this.key = key;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        Map<String, Object> ret = new HashMap<>(4);
        ret.put("key", key);
        // Any runtime failure in evaluation is caught and turned into result false plus error
        // text, so callers always receive a map instead of an exception.
        try {
            ret.put("result", ConditionUtil.hasTrueCondition(expression, variableScope, key));
        } catch (RuntimeException e) {
            ret.put("result", false);
            ret.put("error", WfUtils.getExceptionStacktrace(e));
        }
        return ret;
    }
}
