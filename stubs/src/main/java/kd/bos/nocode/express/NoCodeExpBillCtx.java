/* Stand-in for the host platform's no-code expression context: the bill an expression is worked out on. */
package kd.bos.nocode.express;

public interface NoCodeExpBillCtx {
    Object getVarValue(String key);

    String getExpression();

    Object getPkId();

    String getEntityNumber();
}
