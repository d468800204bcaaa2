/* Stand-in for the host platform's base row: typed getters over the raw values. */
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class AbstractRow implements Row, java.io.Serializable {
    private static final long serialVersionUID = 1L;
    protected final RowMeta rowMeta;

    protected AbstractRow(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Object get(String field) {
        return get(rowMeta.getFieldIndex(field));
    }

    @Override
    public String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    @Override
    public String getString(String field) {
        return getString(rowMeta.getFieldIndex(field));
    }

    @Override
    public Long getLong(int index) {
        Object v = get(index);
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }

    @Override
    public Long getLong(String field) {
        return getLong(rowMeta.getFieldIndex(field));
    }

    @Override
    public Integer getInteger(int index) {
        Long l = getLong(index);
        return l == null ? null : l.intValue();
    }

    @Override
    public Integer getInteger(String field) {
        return getInteger(rowMeta.getFieldIndex(field));
    }

    @Override
    public Boolean getBoolean(int index) {
        Object v = get(index);
        if (v == null || v instanceof Boolean) {
            return v == null ? Boolean.FALSE : (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @Override
    public Boolean getBoolean(String field) {
        return getBoolean(rowMeta.getFieldIndex(field));
    }

    @Override
    public Date getDate(int index) {
        return (Date) get(index);
    }

    @Override
    public Date getDate(String field) {
        return getDate(rowMeta.getFieldIndex(field));
    }

    @Override
    public java.sql.Timestamp getTimestamp(String field) {
        Date d = getDate(field);
        return d == null || d instanceof java.sql.Timestamp ? (java.sql.Timestamp) d : new java.sql.Timestamp(d.getTime());
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        Object v = get(index);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return getBigDecimal(rowMeta.getFieldIndex(field));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            sb.append(i == 0 ? "" : ", ").append(rowMeta.getField(i).getName()).append('=').append(get(i));
        }
        return sb.append(']').toString();
    }
}
