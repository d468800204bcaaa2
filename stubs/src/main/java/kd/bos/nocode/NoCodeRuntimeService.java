/* Stand-in for the host platform's no-code runtime service (the stand-in hosts no no-code runtime; a project may register one). */
package kd.bos.nocode;

import kd.bos.nocode.express.NoCodeExpBillCtx;

public interface NoCodeRuntimeService {
    Object getExpressionValue(NoCodeExpBillCtx ctx);

    Object getConditionExpressionValue(NoCodeExpBillCtx ctx);

    Object getNotifyExpression(NoCodeExpBillCtx ctx);
}
