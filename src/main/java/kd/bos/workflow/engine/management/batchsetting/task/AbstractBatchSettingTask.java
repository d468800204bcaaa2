/*
 * Runs a scheduled batch-setting job by saving the request language and passing the params to the
 * subclass's executeTask. Any exception from that work is caught, logged, and fed back as custom
 * data with success false and the exception message. Subclasses report progress through
 * updateProgress and call feedbackResult when they succeed.
 */
package kd.bos.workflow.engine.management.batchsetting.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.WfUtils;

public abstract class AbstractBatchSettingTask extends AbstractTask {

    private String lang;
    /**
     * Built from getClass, so entries are logged under the concrete subclass.
     */
    protected Log log = LogFactory.getLog(getClass());

    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
        try {
            // Set before executeTask runs, so getLang returns this value to subclasses during the
            // task.
            lang = (String) params.get("language");
            executeTask(params);
        } catch (Exception e) {
            Map<String, Object> customData = new HashMap<>();
            customData.put("success", false);
            customData.put("errormsg", e.getMessage());
            feedbackCustomdata(customData);
            log.error(WfUtils.getExceptionStacktrace(e));
        }
    }

    public abstract void executeTask(Map<String, Object> params);

    public void updateProgress(int progress, String description) {
        feedbackProgress(progress, description, null);
        // Checked after each progress report, so a stop request takes effect at the subclass's
        // next report.
        if (isStop()) {
            this.stop();
        }
    }

    public void feedbackResult() {
        Map<String, Object> customData = new HashMap<>();
        customData.put("success", true);
        feedbackCustomdata(customData);
    }

    public String getLang() {
        return lang;
    }
}
