/* Stand-in for the host platform's filter builder: turns a filter condition into a QFilter (AND before OR, brackets kept). */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private static final Object AND = "and";
    private static final Object OR = "or";
    private static final Object OPEN = "(";
    private static final Object CLOSE = ")";

    private final FilterBuilderParameter parameter;
    private QFilter qFilter;
    private List<Object> tokens;
    private int pos;

    public FilterBuilder(IDataEntityType entityType, FilterCondition filterCondition) {
        this(new FilterBuilderParameter(entityType, filterCondition));
    }

    public FilterBuilder(FilterBuilderParameter parameter) {
        this.parameter = parameter;
    }

    public void buildFilter() {
        buildFilter(false);
    }

    /** Builds the QFilter of the condition; no rows give none. */
    public void buildFilter(boolean ignoreEmptyValue) {
        FilterCondition condition = parameter.getFilterCondition();
        tokens = new ArrayList<>();
        List<SimpleFilterRow> rows = condition == null ? new ArrayList<>() : condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            brackets(row.getLeftBracket(), '(', OPEN);
            tokens.add(row);
            brackets(row.getRightBracket(), ')', CLOSE);
            if (i < rows.size() - 1) {
                tokens.add("1".equals(row.getLogic()) ? OR : AND);
            }
        }
        pos = 0;
        qFilter = tokens.isEmpty() ? null : parseOr();
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    private void brackets(String text, char c, Object token) {
        if (text != null) {
            for (char ch : text.toCharArray()) {
                if (ch == c) {
                    tokens.add(token);
                }
            }
        }
    }

    private Object peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private QFilter parseOr() {
        QFilter left = parseAnd();
        while (peek() == OR) {
            pos++;
            QFilter right = parseAnd();
            left = left == null ? right : left.or(right);
        }
        return left;
    }

    private QFilter parseAnd() {
        QFilter left = parsePrimary();
        while (peek() == AND) {
            pos++;
            QFilter right = parsePrimary();
            left = left == null ? right : left.and(right);
        }
        return left;
    }

    private QFilter parsePrimary() {
        Object t = peek();
        if (t == null) {
            return null;
        }
        pos++;
        if (t == OPEN) {
            QFilter inner = parseOr();
            if (peek() == CLOSE) {
                pos++;
            }
            return inner;
        }
        if (t == CLOSE) {
            return parsePrimary();
        }
        return rowFilter((SimpleFilterRow) t);
    }

    private QFilter rowFilter(SimpleFilterRow row) {
        IFilterValueSetter setter = parameter.getFilterValueSetter();
        boolean baseData = row.getBaseDataIds() != null && !row.getBaseDataIds().isEmpty();
        List<Object> values = new ArrayList<>();
        if (setter != null) {
            values.addAll(baseData ? setter.getBaseDataFieldIds(row) : setter.getFieldValue(row));
        } else {
            for (FilterValue v : baseData ? row.getBaseDataIds() : row.getValue()) {
                values.add(v.getValue());
            }
        }
        String field = row.getFieldName();
        String op = CompareType.operateOf(row.getCompareType());
        switch (op) {
            case "is null":
                return QFilter.isNull(field);
            case "is not null":
                return QFilter.isNotNull(field);
            case "in":
            case "not in":
                return new QFilter(field, op, values);
            case "like":
            case "not like":
                String text = values.isEmpty() || values.get(0) == null ? "" : values.get(0).toString();
                return new QFilter(field, op, text.contains("%") ? text : "%" + text + "%");
            default:
                if (values.size() > 1 && ("=".equals(op) || "!=".equals(op) || "<>".equals(op))) {
                    return new QFilter(field, "=".equals(op) ? "in" : "not in", values);
                }
                return new QFilter(field, op, values.isEmpty() ? null : values.get(0));
        }
    }
}
