/*
 * Sends bills straight to the latest enabled process definition of a process number. It stores
 * that definition's id in the job variables under newprocessdefinitionid. For each bill it creates
 * an address-message job using the definition's first listed operation, gives the job a
 * pre-generated id and schedules it. The bills are taken to share one entity type, because the
 * entity number is read from the first bill only.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * 按流程编码启动：单据不经寻址，直接进入该编码最新启用的流程定义；作业在本命令内保存，命令结束后发送执行。
 */
public class TryTriggerProcessByProcNumberCmd implements Command<List<JobEntity>>, Serializable {
    private static final long serialVersionUID = 1L;

    private String procNumber;
    /**
     * Transient: a Java-serialized copy of the command has objs null, and execute then returns an
     * empty list.
     */
    private transient DynamicObject[] objs;
    private Map<String, Object> variables;

    public TryTriggerProcessByProcNumberCmd(String procNumber, DynamicObject[] objs, Map<String, Object> variables) {
        this.procNumber = procNumber;
        this.objs = objs;
        this.variables = variables;
    }

    @Override
    public List<JobEntity> execute(CommandContext commandContext) {
        // The empty check comes before the definition lookup, so a missing definition is not
        // reported when there are no bills.
        if (objs == null || objs.length == 0) {
            return new ArrayList<>();
        }
        ProcessDefinitionEntity def = commandContext.getProcessDefinitionEntityManager()
            .findLatestEnableProcessDefinitionByKey(procNumber);
        if (def == null) {
            throw new WFObjectNotFoundException(String.format(
                ResManager.loadKDString("编码为“%s”的流程不存在或未启用。", "TryTriggerProcessByProcNumberCmd_1", "bos-wf-engine"),
                procNumber), ProcessDefinitionEntity.class);
        }
        Map<String, Object> vars = variables == null ? new HashMap<>(4) : new HashMap<>(variables);
        vars.put("newprocessdefinitionid", def.getId());
        // The first comma-separated operation is used. For example, "submit,audit" gives "submit",
        // and a null operation also gives "submit".
        String operation = def.getOperation() == null ? "submit" : def.getOperation().split(",")[0];
        // The entity number of the first bill is used for every job.
        String entityNumber = objs[0].getDataEntityType().getName();
        long[] ids = ORM.create().genLongIds("wf_job", objs.length);
        List<JobEntity> jobs = new ArrayList<>(objs.length);
        for (int i = 0; i < objs.length; i++) {
            // A per-bill copy of the shared variables, so each job's jobId stays its own.
            Map<String, Object> one = new HashMap<>(vars);
            one.put("jobId", ids[i]);
            JobEntity job = commandContext.getJobManager().createAddressMessageJob(objs[i].getPkValue().toString(),
                operation, entityNumber, one);
            job.setId(ids[i]);
            // The id is set before scheduling, so the scheduled job has the same id as its jobId
            // variable.
            commandContext.getJobManager().scheduleAsyncJob(job);
            jobs.add(job);
        }
        return jobs;
    }
}
