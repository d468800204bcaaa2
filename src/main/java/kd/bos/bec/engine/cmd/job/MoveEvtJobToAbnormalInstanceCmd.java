package kd.bos.bec.engine.cmd.job;

import kd.bos.bec.engine.impl.jobexecutor.EvtJobUtil;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.exception.WFEngineException;

/**
 * Before a job runs: a job of a suspended subscription goes to the abnormal instances (the dead
 * letters, as suspended) instead of running. Answers whether the job was moved.
 */
public class MoveEvtJobToAbnormalInstanceCmd implements Command<Boolean> {

    private final EvtJobEntity job;

    public MoveEvtJobToAbnormalInstanceCmd(EvtJobEntity job) {
        this.job = job;
    }

    @Override
    public Boolean execute(CommandContext commandContext) {
        if (!EvtJobUtil.subscriptionIsSuspend(commandContext, job.getSubscriptionId())) {
            return Boolean.FALSE;
        }
        WFEngineException e = new WFEngineException(String.format(ResManager.loadKDString(
                "订阅%1$s已挂起，job[%2$s]移入异常实例。", "MoveEvtJobToAbnormalInstanceCmd_0", "bos-wf-engine"),
                job.getSubscriptionId(), job.getId()));
        e.setType("handleSuspend");
        commandContext.getEvtJobManager().moveEvtJobToDeadLetterJob(job, e);
        return Boolean.TRUE;
    }
}
