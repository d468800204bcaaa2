/*
 * Keeps per-thread trace state for running workflow jobs. create binds a fresh WfTraceType to the
 * current thread through a ThreadLocal, get returns whatever that thread holds (null if nothing
 * was created), and getOrCreate combines the two. A WfTraceJobInfo snapshot copies identifiers
 * from the job being run. For JobEntity jobs it also reads the bill number, app and org unit out
 * of the handler configuration JSON. The snapshot collects follow-up JobEntity objects in a list,
 * which clear empties before it drops the snapshot.
 */
package kd.bos.workflow.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.ThreadLocals;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

public class WfTraceType {
    /**
     * One instance per thread; every static accessor reads or writes this holder, so state set on
     * one thread is not visible on another.
     */
    private static ThreadLocal<WfTraceType> instance = ThreadLocals.create();
    private String traceType;
    /**
     * 单测标识
     */
    private boolean testing;
    private WfTraceJobInfo jobInfo = null;

    private Long childJob;

    public static WfTraceType create() {
        WfTraceType instance = new WfTraceType();
        // Replaces any instance already bound to this thread, and the old one is dropped without
        // clear being called on it.
        WfTraceType.instance.set(instance);
        return instance;
    }

    public static WfTraceType get() {
        return WfTraceType.instance.get();
    }

    public static WfTraceType getOrCreate() {
        // Creates an instance only when nothing is bound, so repeated calls on one thread return
        // the same object.
        if (WfTraceType.get() == null) {
            WfTraceType.create();
        }
        return WfTraceType.instance.get();
    }

    public void setTraceType(String traceType) {
        this.traceType = traceType;
    }

    public String getTraceType() {
        return this.traceType;
    }

    public Long getChildJob() {
        return childJob;
    }

    public void setChildJob(Long childJob) {
        this.childJob = childJob;
    }

    public void setTesting(boolean unitTest) {
        this.testing = unitTest;
    }

    public boolean isTesting() {
        return this.testing;
    }

    public void setJobInfo(AbstractJobEntity jobInfo, RepeatJobModel repeatJob) {
        this.jobInfo = new WfTraceJobInfo(jobInfo, repeatJob);
    }

    public void setJobInfo(AbstractJobEntity jobInfo) {
        this.jobInfo = new WfTraceJobInfo(jobInfo, null);
    }

    /**
     * Discards the current snapshot without clearing its follow-up job list, and installs a blank
     * one that the caller fills field by field.
     */
    public WfTraceJobInfo getEmptyJobInfo() {
        this.jobInfo = new WfTraceJobInfo();
        return this.jobInfo;
    }

    public WfTraceType.WfTraceJobInfo getJobInfo() {
        return this.jobInfo;
    }

    /**
     * Resets only the job snapshot and the testing flag; traceType and childJob keep their values
     * and the instance stays bound, so a later get on this thread still returns this object.
     */
    public void clear() {
        if (jobInfo != null) {
            jobInfo.clearJobsAfterJobExecute();
        }
        jobInfo = null;
        testing = false;
    }

    public static class WfTraceJobInfo {
        private Long currentJobId;
        private Long srcJobId;
        private Long rootJobId;
        private String jobType;
        private String elementId;
        private String entityNumber;
        private String businessKey;
        private Long processInstanceId;
        private Long processDefinitionId;
        private String billNo;
        private String lockKey;
        private Long orgUnit;
        private String bizApp;
        /**
         * Starts with capacity 2; getJobsAfterJobExecute hands out this same list, so callers see
         * later additions and clears.
         */
        private List<JobEntity> jobsAfterJobExecute = new ArrayList<>(2);
        private Boolean isUpdate;

        public Boolean getIsUpdate() {
            return isUpdate;
        }

        public void setIsUpdate(Boolean isUpdate) {
            this.isUpdate = isUpdate;
        }

        /**
         * Leaves every field null except the follow-up job list, which starts empty.
         */
        public WfTraceJobInfo() {
        }

        public WfTraceJobInfo(AbstractJobEntity job, RepeatJobModel repeatJob) {

            this.currentJobId = job.getId();

            this.jobType = job.getJobHandlerType();
            this.srcJobId = job.getSrcJobId();
            this.elementId = job.getElementId();
            this.businessKey = job.getBusinessKey();

            // Only JobEntity carries a separate root id; any other AbstractJobEntity counts as its
            // own root, so rootJobId equals currentJobId.
            if (job instanceof JobEntity) {
                this.rootJobId = ((JobEntity) job).getRootJobId();
            } else {
                this.rootJobId = job.getId();
            }

            this.businessKey = job.getBusinessKey();
            this.entityNumber = job.getEntityNumber();
            this.processDefinitionId = job.getProcessDefinitionId();
            this.processInstanceId = job.getProcessInstanceId();

            // Without a repeat-job model there is no lock key, so the overload taking only a job
            // always leaves lockKey null.
            this.lockKey = repeatJob == null ? null : repeatJob.getLockKey();
            // Runs last, after the identifiers are copied; when called from here, billNo, bizApp
            // and orgUnit are still null.
            setOtherPropIfNeed(job);
        }

        private void setOtherPropIfNeed(AbstractJobEntity job) {
            // Skips parsing for non-JobEntity jobs and for a configuration that WfUtils reports as
            // empty.
            if (!(job instanceof JobEntity) || !WfUtils.isNotEmpty(job.getJobHandlerConfiguration())) {
                return;
            }
            final Map<String, Object> payload = SerializationUtils.fromJsonString(job.getJobHandlerConfiguration(), Map.class);
            if (payload == null) {
                return;
            }
            // Each key fills its field only when the key is present in the payload and the field
            // is still empty, so a value already set is not overwritten by this method.
            if (payload.get("_billno_") != null && WfUtils.isEmpty(this.billNo)) {
                this.setBillNo((String) payload.get("_billno_"));
            }
            if (payload.get("_bizapp_") != null && WfUtils.isEmpty(this.bizApp)) {
                this.setBizApp((String) payload.get("_bizapp_"));
            }
            if (payload.get("_orgunit_") != null && WfUtils.isEmpty(this.orgUnit)) {
                Object orgUnit = payload.get("_orgunit_");
                Long value = null;

                // The parsed number may come back as Integer or Long. An Integer 100 becomes 100L
                // through its string form, and a Long is used as is. Any other type, such as a
                // String, leaves orgUnit unset.
                if (orgUnit instanceof Integer) {
                    value = Long.parseLong((orgUnit).toString());
                } else if (orgUnit instanceof Long) {
                    value = (Long) orgUnit;
                }

                if (value != null) {
                    this.setOrgUnit(value);
                }
            }
        }

        public void setCurrentJobId(Long jobId) {
            this.currentJobId = jobId;
        }

        public Long getCurrentJobId() {
            return this.currentJobId;
        }

        public void setJobType(String jobType) {
            this.jobType = jobType;
        }

        public void setSrcJobId(Long srcJobId) {
            this.srcJobId = srcJobId;
        }

        public String getJobType() {
            return this.jobType;
        }

        public Long getRootJobId() {
            return this.rootJobId;
        }

        public Long getSrcJobId() {
            return this.srcJobId;
        }

        public String getElementId() {
            return elementId;
        }

        public void setElementId(String elementId) {
            this.elementId = elementId;
        }

        public String getBusinessKey() {
            return businessKey;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public void setBusinessKey(String businessKey) {
            this.businessKey = businessKey;
        }

        public void setEntityNumber(String entityNumber) {
            this.entityNumber = entityNumber;
        }

        public Long getProcessDefinitionId() {
            return processDefinitionId;
        }

        public Long getProcessInstanceId() {
            return processInstanceId;
        }

        public String getBillNo() {
            return billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }

        public String getLockKey() {
            return lockKey;
        }

        public void addJobsAfterJobExecute(JobEntity nextJob) {
            this.jobsAfterJobExecute.add(nextJob);
        }

        /**
         * Returns the internal list itself, not a copy.
         */
        public List<JobEntity> getJobsAfterJobExecute() {
            return this.jobsAfterJobExecute;
        }

        public void clearJobsAfterJobExecute() {
            this.jobsAfterJobExecute.clear();
        }

        public Long getOrgUnit() {
            return orgUnit;
        }

        public void setOrgUnit(Long orgUnit) {
            this.orgUnit = orgUnit;
        }

        public String getBizApp() {
            return bizApp;
        }

        public void setBizApp(String bizApp) {
            this.bizApp = bizApp;
        }
    }
}
