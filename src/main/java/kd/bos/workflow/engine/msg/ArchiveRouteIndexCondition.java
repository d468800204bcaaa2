/*
 * Immutable, serializable pair of a field and a value, used as a lookup condition; toString joins
 * them with an equals sign, so field billno and value 1001 print as billno=1001.
 */
package kd.bos.workflow.engine.msg;

import java.io.Serializable;

/**
 * 归档路由索引条件：按索引字段与取值查找数据所在的归档库
 */
public class ArchiveRouteIndexCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String field;
    private final Object value;

    public ArchiveRouteIndexCondition(String field, Object value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return field + "=" + value;
    }
}
