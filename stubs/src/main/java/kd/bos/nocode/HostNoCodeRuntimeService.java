/* Stand-in for the host platform's no-code runtime service: works a no-code expression out against the record with the EL library (juel); a name in it is the record's field of that name. */
package kd.bos.nocode;

import javax.el.CompositeELResolver;
import javax.el.ExpressionFactory;

import de.odysseus.el.ExpressionFactoryImpl;
import de.odysseus.el.util.RootPropertyResolver;
import de.odysseus.el.util.SimpleContext;
import de.odysseus.el.util.SimpleResolver;
import kd.bos.nocode.express.NoCodeExpBillCtx;

public class HostNoCodeRuntimeService implements NoCodeRuntimeService {
    private static final ExpressionFactory FACTORY = new ExpressionFactoryImpl();

    /** An expression such as "amount * 2", its value. */
    @Override
    public Object getExpressionValue(NoCodeExpBillCtx ctx) {
        return evaluate(ctx, "${" + ctx.getExpression() + "}", Object.class);
    }

    /** A condition such as "amount > 1000", true or false. */
    @Override
    public Object getConditionExpressionValue(NoCodeExpBillCtx ctx) {
        return evaluate(ctx, "${" + ctx.getExpression() + "}", Boolean.class);
    }

    /** A message text with the record's fields in it, such as "bill ${billno} submitted". */
    @Override
    public Object getNotifyExpression(NoCodeExpBillCtx ctx) {
        return evaluate(ctx, ctx.getExpression(), String.class);
    }

    private static Object evaluate(NoCodeExpBillCtx ctx, String expression, Class<?> type) {
        CompositeELResolver resolver = new CompositeELResolver();
        resolver.add(new RootPropertyResolver(true) {
            @Override
            public boolean isProperty(String property) {
                return true;
            }

            @Override
            public Object getProperty(String property) {
                return ctx.getVarValue(property);
            }
        });
        resolver.add(new SimpleResolver(true));
        SimpleContext context = new SimpleContext(resolver);
        return FACTORY.createValueExpression(context, expression, type).getValue(context);
    }
}
