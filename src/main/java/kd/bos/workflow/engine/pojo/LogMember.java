package kd.bos.workflow.engine.pojo;

/**
 * 日志成员: who a runtime log belongs to, handed in as JSON in the transient variable "logMember".
 */
public class LogMember {

    private String name;
    private Long processDefinitionId;
    private Boolean sub;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public Boolean getSub() {
        return sub;
    }

    public void setSub(Boolean sub) {
        this.sub = sub;
    }
}
