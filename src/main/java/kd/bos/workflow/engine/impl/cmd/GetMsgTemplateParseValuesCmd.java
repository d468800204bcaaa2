/*
 * Resolves a message template into final text plus a map from each expression to its value. The
 * execute method first loads the bill when only its key and entity number were given. It then
 * builds a variable scope from the bill if none was passed and expands loop tables. Finally it
 * replaces every ${...} placeholder with the formatted result of evaluate. The evaluate method
 * tries the choose map, then the expression manager, then a dotted property path on the bill. The
 * bill and scope are transient, so they are not carried through serialization.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.ExpressionParseResult;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 解析消息模板：模板中的每个 ${表达式} 先按变量域计算，不成功时按单据属性路径（如 creator.name）取值，
 * 结果替换进模板；各表达式的值一并返回。choose 中的值优先。分录循环表格（loop:{(...)}）先按分录行展开。
 */
public class GetMsgTemplateParseValuesCmd implements Command<ExpressionParseResult>, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Captures the text up to the first closing brace, so an expression cannot contain "}". For
     * example, "Dear ${ creator.name }" yields the group " creator.name ", which execute trims.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

    protected String message;
    protected transient DynamicObject bill;
    protected transient VariableScope variableScope;
    protected Map<String, Object> choose;
    protected boolean userFormat;
    protected String businessKey;
    protected String entityNumber;

    public GetMsgTemplateParseValuesCmd(String message, DynamicObject bill, VariableScope variableScope,
        Map<String, Object> choose) {
        // The default is userFormat false, which renders dates with their time.
        this(message, bill, variableScope, choose, false);
    }

    public GetMsgTemplateParseValuesCmd(String message, DynamicObject bill, VariableScope variableScope,
        Map<String, Object> choose, boolean userFormat) {
        this.message = message;
        this.bill = bill;
        this.variableScope = variableScope;
        this.choose = choose;
        this.userFormat = userFormat;
    }

    public GetMsgTemplateParseValuesCmd(String businessKey, String entityNumber, String message,
        VariableScope variableScope) {
        // This form leaves bill null; execute then loads it from businessKey and entityNumber.
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
        this.message = message;
        this.variableScope = variableScope;
    }

    @Override
    public ExpressionParseResult execute(CommandContext commandContext) {
        if (message == null) {
            // A null template gives null text and an empty value map instead of failing.
            return new ExpressionParseResult(null, new LinkedHashMap<>());
        }
        if (bill == null && businessKey != null && entityNumber != null) {
            // The loaded bill is kept in the field so that evaluate can fall back to its
            // properties.
            bill = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
        }
        VariableScope scope = variableScope != null ? variableScope
            : (bill != null ? new BusinessModelVariableScope(bill) : null);
        // Without a bill, the loop-table step is skipped and the raw template is scanned as is.
        String content = bill == null ? message
            : ExpressionCalculatorUtil.loopTableParser(message, bill, scope, choose, userFormat);
        // Insertion order follows the placeholders. An expression that repeats is evaluated again,
        // and its entry is overwritten with the same key.
        Map<String, Object> values = new LinkedHashMap<>();
        Matcher m = PLACEHOLDER.matcher(content);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String expr = m.group(1).trim();
            Object value = evaluate(commandContext, expr, scope);
            values.put(expr, value);
            // quoteReplacement escapes "$" and "\" in the value, so they are copied literally
            // instead of being read as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(format(value)));
        }
        m.appendTail(sb);
        return new ExpressionParseResult(sb.toString(), values);
    }

    protected Object evaluate(CommandContext commandContext, String expr, VariableScope scope) {
        if (choose != null && choose.containsKey(expr)) {
            // A key that is present wins even with a null value, and no evaluation happens for it.
            return choose.get(expr);
        }
        Object value = null;
        if (scope != null) {
            try {
                value = commandContext.getProcessEngineConfiguration().getExpressionManager()
                    .createExpression("${" + expr + "}").getValue(scope);
            } catch (RuntimeException e) {
                value = null;
            }
        }
        if (value == null && bill != null) {
            value = propertyValue(bill, expr);
        }
        return value;
    }

    /**
     * Example: "creator.name" reads creator from the bill, then name from that object. If a step
     * lands on something other than a DynamicObject, or a segment is not a property of its type,
     * the result is null instead of an exception.
     */
    private static Object propertyValue(DynamicObject obj, String path) {
        Object current = obj;
        for (String part : path.split("\\.")) {
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            DynamicObject d = (DynamicObject) current;
            if (!d.getDataEntityType().getProperties().containsKey(part)) {
                return null;
            }
            current = d.get(part);
        }
        return current;
    }

    protected String format(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof ILocaleString) {
            String v = ((ILocaleString) value).getLocaleValue();
            return v == null ? "" : v;
        }
        if (value instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) value;
            // A referenced object is shown by its name property when its type has one, otherwise
            // by its primary key; either is then formatted again.
            Object name = d.getDataEntityType().getProperties().containsKey("name") ? d.get("name") : d.getPkValue();
            return format(name);
        }
        if (value instanceof Date) {
            // With userFormat the date is shown without its time, for example "2020-01-02" instead
            // of "2020-01-02 13:45:00".
            return new SimpleDateFormat(userFormat ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            // For example, 12.500 becomes "12.5", and 1E+2 becomes "100" rather than scientific
            // notation.
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }
}
