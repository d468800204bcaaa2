/* Stand-in for the host platform's SQL builder: SQL text with its ? parameters. */
package kd.bos.db;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... args) {
        sql.append(text);
        if (args != null) {
            for (Object a : args) {
                params.add(a);
            }
        }
        return this;
    }

    /** Appends " IN (?,?,..)" for the given values (a collection or array may stand as the only value). */
    public SqlBuilder appendIn(String column, Object... values) {
        List<Object> vs = new ArrayList<>();
        if (values != null) {
            for (Object v : values) {
                if (v instanceof Collection) {
                    vs.addAll((Collection<?>) v);
                } else if (v != null && v.getClass().isArray()) {
                    for (int i = 0; i < Array.getLength(v); i++) {
                        vs.add(Array.get(v, i));
                    }
                } else {
                    vs.add(v);
                }
            }
        }
        sql.append(' ').append(column);
        if (vs.isEmpty()) {
            sql.append(" IN (NULL)");
            return this;
        }
        sql.append(" IN (");
        for (int i = 0; i < vs.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(')');
        params.addAll(vs);
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    public boolean isEmpty() {
        return sql.length() == 0;
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
