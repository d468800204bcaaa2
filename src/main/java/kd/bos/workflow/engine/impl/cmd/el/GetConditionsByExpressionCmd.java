/*
 * Turns a condition expression such as "${(a == 1 || b == 2) && c == 3}" into one row per
 * comparison. execute strips the ${ } wrapper and scans the text once, cutting it at each && or ||
 * outside quotes while tracking parenthesis depth. add then drops the parentheses and splits each
 * piece with the comparison pattern.
 */
package kd.bos.workflow.engine.impl.cmd.el;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 把条件表达式 ${...} 拆成条件行：每个比较一行（left、operator、right），
 * 与前一行的连接词为 logic（and / or），括号深度为 level。
 */
public class GetConditionsByExpressionCmd implements Command<List<Map<String, Object>>>, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The lazy left group stops at the first operator, and at one position the two-character
     * operators are tried before > and <, so "amount >= 100" gives "amount", ">=", "100"; the word
     * operators need a space on each side.
     */
    private static final Pattern COMPARE = Pattern.compile("^(.+?)\\s*(==|!=|>=|<=|>|<| eq | ne | ge | le | gt | lt )\\s*(.+)$");

    private String expression;

    public GetConditionsByExpressionCmd(String expression) {
        this.expression = expression;
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        List<Map<String, Object>> conditions = new ArrayList<>();
        if (expression == null) {
            return conditions;
        }
        String expr = expression.trim();
        if (expr.startsWith("${") && expr.endsWith("}")) {
            expr = expr.substring(2, expr.length() - 1);
        }
        int level = 0;
        int partLevel = 0;
        int start = 0;
        String logic = null;
        boolean inString = false;
        for (int i = 0; i < expr.length(); i++) {
            char c = expr.charAt(i);
            if (c == '\'' || c == '"') {
                inString = !inString;
            } else if (!inString && (c == '(' || c == ')')) {
                level += c == '(' ? 1 : -1;
                // A parenthesis sets the piece's depth only when nothing but parentheses come
                // before it in the piece. In the example above the first two rows get depth 1, and
                // "c == 3", cut after the closing parenthesis, gets 0.
                if (c == '(' && expr.substring(start, i).replace("(", "").trim().isEmpty()) {
                    partLevel = level;
                }
            } else if (!inString && i + 1 < expr.length()
                && ((c == '&' && expr.charAt(i + 1) == '&') || (c == '|' && expr.charAt(i + 1) == '|'))) {
                add(conditions, expr.substring(start, i), logic, partLevel);
                logic = c == '&' ? "and" : "or";
                start = i + 2;
                partLevel = level;
                i++;
            }
        }
        add(conditions, expr.substring(start), logic, partLevel);
        return conditions;
    }

    private static void add(List<Map<String, Object>> conditions, String part, String logic, int level) {
        // Parentheses become spaces, so "((a==1" becomes "a==1"; a blank piece adds no row, but
        // the connector after it still reaches the next row.
        String text = part.replace("(", " ").replace(")", " ").trim();
        if (text.isEmpty()) {
            return;
        }
        Map<String, Object> row = new LinkedHashMap<>(6);
        Matcher m = COMPARE.matcher(text);
        if (m.matches()) {
            row.put("left", m.group(1).trim());
            row.put("operator", m.group(2).trim());
            row.put("right", m.group(3).trim());
        } else {
            row.put("left", text);
        }
        row.put("logic", logic);
        row.put("level", level);
        row.put("text", text);
        conditions.add(row);
    }
}
