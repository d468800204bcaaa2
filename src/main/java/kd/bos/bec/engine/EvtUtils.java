package kd.bos.bec.engine;

import java.util.List;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.util.WfCommonUtil;

/**
 * Helpers of the event centre shared by the consumers and the service handlers.
 */
public class EvtUtils {

    private static final Log logger = LogFactory.getLog(EvtUtils.class);

    private EvtUtils() {
    }

    /**
     * Whether the node recorded as the job's executor is among the live service nodes. A job
     * without an executor has no live executor.
     */
    public static boolean checkJobExecutorAlive(EvtJobEntity job, List<ServiceInfo> services) {
        boolean alive = WfCommonUtil.isServiceNodeAlive(services, job.getExecutor());
        if (!alive && WfUtils.isNotEmpty(job.getExecutor())) {
            logger.info(String.format("job[%s]的执行机[%s]已不在线。", job.getId(), job.getExecutor()));
        }
        return alive;
    }

    /**
     * The bill the event was raised for, or null when it has been deleted meanwhile.
     */
    public static DynamicObject findBusinessObject(String businessKey, String entityNumber) {
        if (WfUtils.isEmpty(businessKey) || WfUtils.isEmpty(entityNumber)) {
            return null;
        }
        return WfUtils.findBusinessObject(businessKey, entityNumber);
    }
}
