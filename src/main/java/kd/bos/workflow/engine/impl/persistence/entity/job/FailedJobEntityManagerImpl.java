/*
 * Copies a timer job or dead-letter job row into a new wf_failedjob record and inserts it. fromRow
 * fills the columns the two sources share and keeps the source row's FID as the new id. The
 * dead-letter path then adds error and display columns on the wrapped record before inserting.
 * Both paths pass false as the second argument of insert and return the inserted job.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.algo.Row;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds FailedJobEntity records.
 */
public class FailedJobEntityManagerImpl extends AbstractEntityManager<FailedJobEntity> implements FailedJobEntityManager {

    public FailedJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends FailedJobEntity> getManagedEntityClass() {
        return FailedJobEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_failedjob";
    }

    @Override
    public FailedJobEntity createFailedJobByTimerJob(Row row) {
        // A timer job row holds only the shared columns, so nothing is added after fromRow.
        FailedJobEntity job = fromRow(row);
        insert(job, false);
        return job;
    }

    @Override
    public FailedJobEntity createFailedJobByDeadLetterJob(Row row) {
        // These columns have no typed setter on the job, so they are written straight into the
        // wrapped wf_failedjob record.
        FailedJobEntity job = fromRow(row);
        DynamicObject dynObj = job.getDynamicObject();
        dynObj.set("solution", row.getString("FSOLUTION"));
        dynObj.set("errorCode", row.getString("FERRORCODE"));
        dynObj.set("errorType", row.getString("FERRORTYPE"));
        dynObj.set("exceptionStackMessage", row.getString("FEXCEPTIONSTACKMSG"));
        dynObj.set("subject", row.getString("FSUBJECT"));
        dynObj.set("entrabillname", row.getString("FENTRABILLNAME"));
        dynObj.set("elementName", row.getString("FELEMENTNAME"));
        // The insert comes after the extra columns are set, so they are stored with the record.
        insert(job, false);
        return job;
    }

    /** A failed job with the columns that timer and dead-letter jobs share. */
    protected FailedJobEntity fromRow(Row row) {
        // A fresh record; every field that the row does not set keeps its default.
        FailedJobEntity job = create();
        // The failed job reuses the source job's id instead of taking a new one.
        job.setId(row.getLong("FID"));
        job.setBusinessKey(row.getString("FBUSINESSKEY"));
        job.setExecutionId(row.getLong("FEXECUTIONID"));
        job.setProcessInstanceId(row.getLong("FPROCESSINSTANCEID"));
        job.setProcessDefinitionId(row.getLong("FPROCDEFID"));
        job.setElementId(row.getString("FELEMENTID"));
        job.setOperation(row.getString("FOPERATION"));
        job.setEntityNumber(row.getString("FENTITYNUMBER"));
        job.setJobType(row.getString("FTYPE"));
        job.setJobHandlerType(row.getString("FHANDLERTYPE"));
        job.setJobHandlerConfiguration(row.getString("FHANDLERCFG"));
        job.setRootTraceNo(row.getString("FROOTTRACENO"));
        job.setExceptionMessage(row.getString("FEXCEPTIONMSG"));
        job.setBizTraceNo(row.getString("FBIZTRACENO"));
        // The creation date is copied from the row, so the failed job keeps the source job's date
        // rather than the time of the move.
        job.setCreateDate(row.getDate("FCREATEDATE"));
        return job;
    }
}
