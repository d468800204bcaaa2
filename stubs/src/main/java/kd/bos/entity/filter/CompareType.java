/* Stand-in for the host platform's filter compare type: an id, a caption and the SQL operator. */
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CompareType implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The compare types every field offers. */
    public static final List<CompareType> ALL = Collections.unmodifiableList(Arrays.asList(
            new CompareType("EQ", "等于", "="), new CompareType("NE", "不等于", "!="),
            new CompareType("GT", "大于", ">"), new CompareType("GE", "大于或等于", ">="),
            new CompareType("LT", "小于", "<"), new CompareType("LE", "小于或等于", "<="),
            new CompareType("IN", "在...中", "in"), new CompareType("NOTIN", "不在...中", "not in"),
            new CompareType("LIKE", "包含", "like"), new CompareType("NOTLIKE", "不包含", "not like"),
            new CompareType("ISNULL", "为空", "is null"), new CompareType("ISNOTNULL", "不为空", "is not null")));

    private final String id;
    private final String name;
    private final String operate;

    public CompareType(String id, String name, String operate) {
        this.id = id;
        this.name = name;
        this.operate = operate;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOperate() {
        return operate;
    }

    /** The operator of a compare type id; an id that is itself an operator stands for that operator. */
    public static String operateOf(String id) {
        for (CompareType ct : ALL) {
            if (ct.id.equalsIgnoreCase(id)) {
                return ct.operate;
            }
        }
        return id == null ? "=" : id.trim().toLowerCase();
    }
}
