/* Stand-in for the host platform's row held as an array of values. */
package kd.bos.algo.dataset;

import kd.bos.algo.RowMeta;

public class ArrayRow extends AbstractRow {
    private static final long serialVersionUID = 1L;
    private final Object[] values;

    public ArrayRow(RowMeta rowMeta, Object[] values) {
        super(rowMeta);
        this.values = values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    public Object[] values() {
        return values;
    }
}
