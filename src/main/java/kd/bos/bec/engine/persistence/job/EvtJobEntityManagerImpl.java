/*
 * Looks up event jobs in two places: the running-job table through the inherited entity manager
 * and, when that finds nothing, the archive table through a direct load of its newest matching
 * row. Both finders build one filter array and hand it to loadHiJob only after the running lookup
 * returns null. A job that is still running therefore always wins over an archived copy with the
 * same trace id or id.
 */
package kd.bos.bec.engine.persistence.job;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Event job manager: evt_job through the command context, evt_hijob read directly.
 */
public class EvtJobEntityManagerImpl extends AbstractEntityManager<EvtJobEntity> implements EvtJobEntityManager {

    /**
     * Only loadHiJob reads this entity, and it selects all fields ("*"), so the archived row
     * carries everything EvtJobEntityImpl can wrap.
     */
    private static final String HI_JOB = "evt_hijob";
    /** Dispatch jobs run in the trace of the job that raised their event, so they are not its source. */
    private static final String DISPATCH_HANDLER = "async-event-dispatch";

    public EvtJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends EvtJobEntity> getManagedEntityClass() {
        return EvtJobEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "evt_job";
    }

    @Override
    public EvtJobEntity findByTraceId(String traceId) {
        // A null or empty trace id returns null before any query runs, so neither table is
        // searched.
        if (WfUtils.isEmpty(traceId)) {
            return null;
        }
        QFilter filter = new QFilter("rootTraceNo", "=", traceId);
        filter.and(new QFilter("jobHandlerType", "!=", DISPATCH_HANDLER));
        // The same array goes to the running lookup and to loadHiJob, so the archive search also
        // excludes dispatch jobs and matches on the root trace.
        QFilter[] filters = {filter};
        // Newest first: when several service jobs share one root trace, the one created last is
        // returned.
        EvtJobEntity job = findOneByCondition(filters, getSelectFields(), "createdate desc");
        return job != null ? job : loadHiJob(filters);
    }

    @Override
    public EvtJobEntity findBothJobById(Long id) {
        // An id that WfUtils counts as empty returns null without touching either table.
        if (WfUtils.isEmpty(id)) {
            return null;
        }
        EvtJobEntity job = findById(id);
        return job != null ? job : loadHiJob(new QFilter[] {new QFilter("id", "=", id)});
    }

    private EvtJobEntity loadHiJob(QFilter[] filters) {
        // The limit of 1 and the descending createdate keep only the newest archived row; a null
        // or empty result gives null.
        DynamicObject[] rows = BusinessDataServiceHelper.load(HI_JOB, "*", filters, "createdate desc", 1);
        return rows == null || rows.length == 0 ? null : new EvtJobEntityImpl(rows[0]);
    }
}
