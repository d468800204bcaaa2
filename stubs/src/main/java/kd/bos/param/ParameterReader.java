/* Stand-in for the host platform's bill parameters: the row of entity bos_billparameter whose formid is the bill, or null. */
package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ParameterReader {
    public static DynamicObject getBillParameter(String entityId) {
        try {
            return BusinessDataServiceHelper.loadSingle("bos_billparameter", new QFilter[] {new QFilter("formid", "=", entityId)});
        } catch (RuntimeException e) {
            // no bill parameters are described or kept
            return null;
        }
    }
}
