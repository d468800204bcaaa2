/* Stand-in for the host platform's database service: id generation. */
package kd.bos.servicehelper;

import kd.bos.id.ID;
import kd.bos.orm.ORM;

public class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    public static long[] genLongIds(String table, int count) {
        return ORM.create().genLongIds(table, count);
    }

    public static String[] genStringIds(String table, int count) {
        return ORM.create().genStringIds(table, count);
    }
}
