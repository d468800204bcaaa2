package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;

/**
 * Removes the records of the base data that process definitions and schemes refer to.
 */
public class BaseDataRefRecordManager {

    public void deleteBaseDataRefRecordBySchemeId(Long schemeId) {
        DeleteServiceHelper.delete(EntityNumberConstant.BASE_DATA_REF_RECORD,
                new QFilter[] {new QFilter("schemeid", "=", schemeId)});
    }
}
