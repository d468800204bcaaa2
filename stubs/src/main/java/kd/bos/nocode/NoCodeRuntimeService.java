/* Stand-in for the host platform's no-code runtime service (the stand-in's own is HostNoCodeRuntimeService; an app may register another). */
package kd.bos.nocode;

import kd.bos.nocode.express.NoCodeExpBillCtx;

public interface NoCodeRuntimeService {
    Object getExpressionValue(NoCodeExpBillCtx ctx);

    Object getConditionExpressionValue(NoCodeExpBillCtx ctx);

    Object getNotifyExpression(NoCodeExpBillCtx ctx);
}
