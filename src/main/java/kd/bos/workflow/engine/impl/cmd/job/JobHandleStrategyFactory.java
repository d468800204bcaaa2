package kd.bos.workflow.engine.impl.cmd.job;

import kd.bos.bec.engine.consumer.DistributeEvtJobHandleStrategy;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Picks the strategy for a job by its source and type. A source is "wf" for workflow jobs, "evt"
 * for business-event jobs, optionally followed by ":" and the database route key; without one the jobs
 * are in the workflow database.
 */
public class JobHandleStrategyFactory {

    public static final String WF_SOURCE = "wf";
    public static final String EVT_SOURCE = "evt";
    public static final String EVENT_JOB_TYPE = "event";

    private JobHandleStrategyFactory() {
    }

    public static String getWFSource() {
        return WF_SOURCE;
    }

    /**
     * The route key carried by the source, or the workflow route key when it names none.
     */
    public static String getDBRouteKey(String source) {
        int idx = source == null ? -1 : source.indexOf(':');
        return idx >= 0 && idx < source.length() - 1 ? source.substring(idx + 1) : DBRoute.workflow.getRouteKey();
    }

    public static JobHandleStrategy getJobHandleStrategy(String source, String jobType) {
        if (EVENT_JOB_TYPE.equals(jobType) || (source != null && source.startsWith(EVT_SOURCE))) {
            return new DistributeEvtJobHandleStrategy(source, true);
        }
        return new DistributeJobHandleStrategy(WfUtils.isEmpty(source) ? WF_SOURCE : source, true);
    }

    /**
     * Strategy reading the job tables of the current command context, or of a new command when
     * none runs (a job archived after its command has ended).
     */
    public static ILocalJobHandleStrategy getLocalJobHandleStrategy(String jobType) {
        if (EVENT_JOB_TYPE.equals(jobType)) {
            return (id, cache) -> findInCommand(ctx -> (ExecuteJob) ctx.getEvtJobEntityManager().findById(id));
        }
        return (id, cache) -> findInCommand(ctx -> ctx.getJobEntityManager().findById(id));
    }

    private static ExecuteJob findInCommand(Command<ExecuteJob> find) {
        CommandContext ctx = Context.getCommandContext();
        return ctx != null ? find.execute(ctx) : ProcessEngines.getDefaultProcessEngine()
                .getProcessEngineConfiguration().getCommandExecutor().execute(find);
    }
}
