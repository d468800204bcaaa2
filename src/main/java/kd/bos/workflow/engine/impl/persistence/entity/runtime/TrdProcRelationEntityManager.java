package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Removes the relations between process instances and third-party processes (wf_trdprocrelation).
 */
public class TrdProcRelationEntityManager {

    public void deleteByFilters(QFilter[] filters) {
        DeleteServiceHelper.delete("wf_trdprocrelation", filters);
    }
}
