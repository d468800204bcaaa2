/*
 * Builds one address-message job per bill id, with the event number as the operation and the given
 * entity number. Each job gets a pre-generated wf_job id, which is also written into its variables
 * as jobId. The jobs are returned to the caller, and this command makes no scheduleAsyncJob call
 * itself.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.ORM;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * 业务事件触发流程：每张单据生成一个以事件编码为操作的寻址作业。
 */
public class TryTriggerProcessByEventCmd implements Command<List<JobEntity>>, Serializable {
    private static final long serialVersionUID = 1L;

    private String[] billIds;
    private String entityNumber;
    private String eventNumber;
    private Map<String, Object> variables;

    public TryTriggerProcessByEventCmd(String[] billIds, String entityNumber, String eventNumber,
        Map<String, Object> variables) {
        this.billIds = billIds;
        this.entityNumber = entityNumber;
        this.eventNumber = eventNumber;
        this.variables = variables;
    }

    @Override
    public List<JobEntity> execute(CommandContext commandContext) {
        List<JobEntity> jobs = new ArrayList<>();
        // Null or empty input returns an empty list, and no ids are generated.
        if (billIds == null || billIds.length == 0) {
            return jobs;
        }
        // One batch of ids, one per bill; ids[i] belongs to billIds[i].
        long[] ids = ORM.create().genLongIds("wf_job", billIds.length);
        for (int i = 0; i < billIds.length; i++) {
            // A fresh copy per bill, so each job has its own jobId and the caller's map is left
            // unchanged.
            Map<String, Object> vars = variables == null ? new HashMap<>(4) : new HashMap<>(variables);
            vars.put("jobId", ids[i]);
            // The event number is also kept in the variables under _eventnumber_.
            vars.put("_eventnumber_", eventNumber);
            JobEntity job = commandContext.getJobManager().createAddressMessageJob(billIds[i], eventNumber, entityNumber,
                vars);
            // The entity id is set to the same value as the jobId variable, so the two always
            // agree.
            job.setId(ids[i]);
            jobs.add(job);
        }
        return jobs;
    }
}
