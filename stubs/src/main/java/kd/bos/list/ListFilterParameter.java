/* Stand-in for the host platform's list filter parameter. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Holds one filter and a list of filters, empty at first.
 */
public class ListFilterParameter {
    private QFilter filter;
    private List<QFilter> qFilters = new ArrayList<>();

    public QFilter getFilter() { return filter; }
    public void setFilter(QFilter filter) { this.filter = filter; }
    public List<QFilter> getQFilters() { return qFilters; }
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters; }
}
