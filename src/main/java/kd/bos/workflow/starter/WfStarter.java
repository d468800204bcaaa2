/*
 * Startup hook for the workflow app. On start it logs a message and, only when the job-manager
 * utility reports that it is enabled, initializes that job manager.
 */
package kd.bos.workflow.starter;

import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.IscJobManagerUtil;

public class WfStarter implements AppStarter {

    protected static Log log = LogFactory.getLog(WfStarter.class);

    @Override
    public void start() {

        log.info("执行Wf Starter!!");
        boolean useIscJobManager = IscJobManagerUtil.isUseIscJobManager();
        if (useIscJobManager)
            IscJobManagerUtil.init();
    }
}
