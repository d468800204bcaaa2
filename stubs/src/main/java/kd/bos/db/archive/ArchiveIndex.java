/* Stand-in for the host platform's archive index: where the archived rows of an entity went (bos_archiveindex in H2). */
package kd.bos.db.archive;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ArchiveIndex {
    private ArchiveIndex() {
    }

    /** The route keys of the archives holding the entity's rows whose field has the value, each once. */
    public static List<String> getRouteKeys(String entityNumber, String field, Object value) {
        List<String> keys = new ArrayList<>();
        QFilter filter = new QFilter("entitynumber", "=", entityNumber).and(new QFilter("field", "=", field))
            .and(new QFilter("value", "=", String.valueOf(value)));
        for (DynamicObject row : QueryServiceHelper.query("bos_archiveindex", "routekey", new QFilter[] {filter})) {
            String key = row.getString("routekey");
            if (key != null && !keys.contains(key)) {
                keys.add(key);
            }
        }
        return keys;
    }
}
