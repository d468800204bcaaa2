/* Stand-in for the host platform's log store: the log entities live in the same H2 database as the rest. */
package kd.bos.logorm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class LogORM {
    private final ORM orm = ORM.create();

    public static LogORM create() {
        return new LogORM();
    }

    public Object[] insert(List<DynamicObject> objects) {
        return orm.insert(objects);
    }

    public int count(String entity, QFilter[] filters) {
        return orm.count("LogORM.count", entity, filters);
    }

    /** The number of rows deleted. */
    public long delete(String entity, QFilter[] filters) {
        return orm.delete(entity, filters);
    }

    /** At most limit rows from row start on, in id order. */
    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, int limit, int start) {
        return query(entity, fields, filters, "id", limit, start);
    }

    /** At most limit rows from row start on, in the given order (id order when none is given). */
    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int limit, int start) {
        DynamicObjectCollection rows = orm.query(entity, fields, filters, orderBy == null || orderBy.trim().isEmpty() ? "id" : orderBy, start + limit);
        if (start > 0) {
            rows.subList(0, Math.min(start, rows.size())).clear();
        }
        return rows;
    }

    public DataSet queryDataSet(String entity, String fields, QFilter[] filters, int limit, int start) {
        return orm.queryDataSet("LogORM.queryDataSet", entity, fields, filters, "id").limit(start, limit);
    }
}
