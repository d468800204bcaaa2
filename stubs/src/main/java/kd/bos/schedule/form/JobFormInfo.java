/* Stand-in for the host platform's job progress form settings. */
package kd.bos.schedule.form;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {
    private final JobInfo jobInfo;
    private String caption;
    private boolean canBackground;
    private boolean canStop;
    private String clickClassName;
    private CloseCallBack closeCallBack;

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() { return jobInfo; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public boolean isCanBackground() { return canBackground; }
    public void setCanBackground(boolean canBackground) { this.canBackground = canBackground; }
    public boolean isCanStop() { return canStop; }
    public void setCanStop(boolean canStop) { this.canStop = canStop; }
    public String getClickClassName() { return clickClassName; }
    public void setClickClassName(String clickClassName) { this.clickClassName = clickClassName; }
    public CloseCallBack getCloseCallBack() { return closeCallBack; }
    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }
}
