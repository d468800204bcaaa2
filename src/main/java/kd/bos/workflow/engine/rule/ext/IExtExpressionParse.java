package kd.bos.workflow.engine.rule.ext;

import kd.bos.workflow.api.AgentExecution;

/**
 * A parser of an extended expression function (a user's manager, an org's manager, a user's main
 * department, ...), called with the running execution and the value the function is applied to.
 */
public interface IExtExpressionParse {

    Object parseExpression(AgentExecution execution, Object param);
}
