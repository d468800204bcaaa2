package kd.bos.bec.engine;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntityImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Direct reads and writes of the event job table (no command context), for the MQ consumer and
 * the scan of jobs left behind.
 */
public class EvtJobDAO {

    private static final String ENTITY = "evt_job";
    private static final String TABLE = "t_evt_job";
    /** A created job not sent within this time is taken as lost (e.g. dropped above the MQ threshold). */
    private static final long UNSENT_MILLIS = 60000L;

    public EvtJobEntity findById(Long id, String routeKey) {
        if (WfUtils.isEmpty(id)) {
            return null;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "*", new QFilter[] {new QFilter("id", "=", id)});
        return rows.length == 0 ? null : new EvtJobEntityImpl(rows[0]);
    }

    /**
     * Jobs that should have run by now: running ones whose lock has expired, and created ones
     * that were never sent.
     */
    public List<EvtJobEntity> findExpiredJobs(String routeKey) {
        Date now = WfUtils.now();
        QFilter running = new QFilter("state", "in", new String[] {JobStateEnum.PREEXECUTING.getNumber(), JobStateEnum.EXECUTING.getNumber()});
        running.and(new QFilter("lockExpirationTime", "<", now));
        QFilter unsent = new QFilter("state", "=", JobStateEnum.CREATED.getNumber());
        unsent.and(new QFilter("createDate", "<", new Date(now.getTime() - UNSENT_MILLIS)));
        List<EvtJobEntity> jobs = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, "*", new QFilter[] {running.or(unsent)})) {
            jobs.add(new EvtJobEntityImpl(row));
        }
        return jobs;
    }

    /**
     * Stores new jobs raised by an operation on bills of the entity. A job without an entity or
     * operation takes the given ones, and its source names the database route of the bills.
     */
    public void insert(List<EvtJobEntity> jobs, String operation, String entityNumber, String routeKey) {
        List<DynamicObject> rows = new ArrayList<>(jobs.size());
        for (EvtJobEntity job : jobs) {
            if (WfUtils.isEmpty(job.getEntityNumber())) {
                job.setEntityNumber(entityNumber);
            }
            if (WfUtils.isEmpty(job.getOperation())) {
                job.setOperation(operation);
            }
            if (WfUtils.isNotEmpty(routeKey) && !job.getSource().contains(":")) {
                job.setSource(job.getSource() + ":" + routeKey);
            }
            rows.add(job.getDynamicObject());
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * Batch update of the lock: each row holds lock expiration, lock owner, retries, state and id.
     */
    public void update(String routeKey, List<Object[]> params) {
        String sql = "UPDATE " + TABLE + " SET flockexptime = ?, flockownerid = ?, fretries = ?, fstate = ? WHERE fid = ?";
        DB.executeBatch(DBRoute.workflow, sql, params);
    }

    public void updateState(String routeKey, ExecuteJob job) {
        DB.update(DBRoute.workflow, "UPDATE " + TABLE + " SET fstate = ?, fexceptionmsg = ?, fmodifydate = ? WHERE fid = ?",
                new Object[] {job.getState(), job.getExceptionMessage(), WfUtils.now(), job.getId()});
    }

    public void deleteJob(EvtJobEntity job) {
        DeleteServiceHelper.delete(ENTITY, new QFilter[] {new QFilter("id", "=", job.getId())});
    }
}
