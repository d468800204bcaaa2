/* Stand-in for the host platform's conversion metadata: link table definitions read from botp_tabledefine in H2. */
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ConvertMetaServiceHelper {
    private ConvertMetaServiceHelper() {
    }

    /** The definition of the table with that id; an error when there is none. */
    public static TableDefine loadTableDefine(Long tableId) {
        DynamicObject row = QueryServiceHelper.queryOne("botp_tabledefine", "id,entitynumber,entitykey",
                new QFilter[] {new QFilter("id", "=", tableId)});
        if (row == null) {
            throw new IllegalArgumentException("no table definition " + tableId);
        }
        TableDefine td = new TableDefine();
        td.setTableId(row.getLong("id"));
        td.setEntityNumber(row.getString("entitynumber"));
        td.setEntityKey(row.getString("entitykey"));
        return td;
    }
}
