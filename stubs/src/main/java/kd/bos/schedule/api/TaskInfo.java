/* Stand-in for the host platform's schedule task state: progress, description, result data. */
package kd.bos.schedule.api;

public class TaskInfo {
    private String id;
    private int progress;
    private String desc;
    private String data;
    private boolean taskEnd;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public boolean isTaskEnd() { return taskEnd; }
    public void setTaskEnd(boolean taskEnd) { this.taskEnd = taskEnd; }
}
