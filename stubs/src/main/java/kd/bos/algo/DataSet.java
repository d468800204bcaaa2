/* Stand-in for the host platform's data set: rows read once, with in-memory set operations. */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    boolean isEmpty();

    DataSet copy();

    int count(String field, boolean distinct);

    DataSet limit(int start, int size);

    DataSet top(int n);

    DataSet orderBy(String[] fields);

    DataSet union(DataSet other);

    DataSet union(DataSet[] others);

    DataSet where(String expression);

    DataSet filter(String expression);

    DataSet select(String... fields);

    DataSet distinct();

    JoinDataSet join(DataSet other);

    JoinDataSet join(DataSet other, JoinType type);

    @Override
    void close();
}
