/*
 * Turns one bill and three line templates into card text; callers set the bill, the templates and
 * any unreadable fields, then read lines, and each getter reparses against the current state with
 * nothing cached. A line is masked first, then function placeholders become aggregates and plain
 * placeholders become formatted values joined by commas, with paths walking DynamicObject
 * properties across every collection they meet.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 * 卡片渲染数据：按卡片模板的名称、部门、状态三行表达式，从单据取值生成显示文本
 */
public class BillCardData {

    /**
     * Matches a placeholder such as {sum(model.entries.qty)}: group 1 is the function name, group
     * 2 the optional model. prefix, group 3 the dotted path; spaces are allowed only just inside
     * the braces.
     */
    private static final Pattern FUNCTION = Pattern.compile("\\{\\s*(\\w+)\\((model\\.)?([\\w\\.]+?)\\)\\s*\\}");
    /**
     * Matches a plain placeholder such as { model.billno }, path in group 2; parentheses fall
     * outside its character class, so function placeholders never match.
     */
    private static final Pattern FIELD = Pattern.compile("\\{\\s*(model\\.)?([\\w\\.]+?)\\s*\\}");

    private DynamicObject bill;

    private String nameField;

    private String departmentField;

    private String statusField;

    /**
     * Only grows: addCanNotReadFields merges into it and nothing removes entries.
     */
    private final Set<String> canNotReadFields = new HashSet<>();

    public void setBill(DynamicObject bill) {
        this.bill = bill;
    }

    public void setNameField(String nameField) {
        this.nameField = nameField;
    }

    public void setDepartmentField(String departmentField) {
        this.departmentField = departmentField;
    }

    public void setStatusField(String statusField) {
        this.statusField = statusField;
    }

    public void addCanNotReadFields(Set<String> fields) {
        if (fields != null) {
            canNotReadFields.addAll(fields);
        }
    }

    /**
     * Gives "" unless the bill and this template are both set; the other two getters behave alike.
     */
    public String getName() {
        return parse(nameField);
    }

    public String getDepartment() {
        return parse(departmentField);
    }

    public String getStatus() {
        return parse(statusField);
    }

    /**
     * The line with each {field} and {function(field)} replaced by the bill's value. Parts that
     * name a field the user may not read show as masked text. No template or no bill gives "".
     */
    protected String parse(String expression) {
        if (WfUtils.isEmpty(expression) || bill == null) {
            return "";
        }
        String text = BizFlowGraphUtil.getExpressionWithCanNotReadFields(expression, canNotReadFields);
        StringBuffer sb = new StringBuffer();
        Matcher matcher = FUNCTION.matcher(text);
        // Function placeholders are replaced first; their results are plain numbers or "", so the
        // field pass below cannot find a placeholder inside them.
        while (matcher.find()) {
            String value = aggregate(matcher.group(1), values(matcher.group(3)));
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(sb);
        text = sb.toString();
        sb = new StringBuffer();
        matcher = FIELD.matcher(text);
        while (matcher.find()) {
            List<String> parts = new ArrayList<>();
            // Each value the path reaches is formatted and joined with commas, so two rows with
            // suppliers A and B give "A,B"; reaching nothing leaves "".
            for (Object value : values(matcher.group(2))) {
                parts.add(format(value));
            }
            matcher.appendReplacement(sb, Matcher.quoteReplacement(String.join(",", parts)));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Values of a field path, taken through every row of the entries on the way.
     */
    private List<Object> values(String path) {
        List<Object> out = new ArrayList<>();
        // The regex groups already dropped any model. prefix, so the walk starts at the bill;
        // entries.qty splits into entries then qty.
        collect(bill, path.split("\\."), 0, out);
        return out;
    }

    private void collect(Object current, String[] props, int index, List<Object> out) {
        if (current == null) {
            return;
        }
        // Collections are unpacked without using up a path step, so entries.qty reads qty in every
        // row, and a collection at the path's end yields its elements.
        if (current instanceof Collection) {
            for (Object item : (Collection<?>) current) {
                collect(item, props, index, out);
            }
            return;
        }
        if (index == props.length) {
            out.add(current);
            return;
        }
        if (current instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) current;
            // A name the entity type does not define yields nothing instead of calling get with
            // it; a non-DynamicObject with steps left also yields nothing.
            if (obj.getDataEntityType().getProperties().get(props[index]) != null) {
                collect(obj.get(props[index]), props, index + 1, out);
            }
        }
    }

    /**
     * count returns how many values were collected, numeric or not; max and min keep the extreme,
     * and any other name, avg included, sums. Non-numeric values are skipped, and no numeric value
     * gives "". With qty 2, 3 and 5: count 3, sum 10, max 5, min 2.
     */
    private String aggregate(String function, List<Object> values) {
        String fn = function.toLowerCase();
        if ("count".equals(fn)) {
            return String.valueOf(values.size());
        }
        BigDecimal result = null;
        for (Object value : values) {
            BigDecimal number = toNumber(value);
            if (number == null) {
                continue;
            }
            if (result == null) {
                result = number;
            } else if ("max".equals(fn)) {
                result = result.max(number);
            } else if ("min".equals(fn)) {
                result = result.min(number);
            } else {
                result = result.add(number);
            }
        }
        if (result == null) {
            return "";
        }
        // Divides the sum by the number of collected values, to two places rounded half up: 10 / 3
        // gives 3.33.
        if ("avg".equals(fn)) {
            result = result.divide(BigDecimal.valueOf(values.size()), 2, BigDecimal.ROUND_HALF_UP);
        }
        return format(result);
    }

    private BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return null;
    }

    /**
     * Locale strings give getLocaleValue, a referenced object its formatted name property or else
     * its primary key, dates yyyy-MM-dd, decimals without trailing zeros (12.500 gives 12.5), null
     * "", anything else String.valueOf.
     */
    private String format(Object value) {
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            if (obj.getDataEntityType().getProperties().get("name") != null) {
                return format(obj.get("name"));
            }
            return String.valueOf(obj.getPkValue());
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value == null ? "" : String.valueOf(value);
    }
}
