/*
 * Carries one process template as a serializable bean whose accessors only store and return
 * fields; nothing is validated or defaulted, so unset fields read null.
 */
package kd.bos.workflow.api.model;

import java.io.Serializable;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * 流程模板
 */
public class ProcessTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    /**
     * ILocaleString kept as the same reference the caller passed.
     */
    private ILocaleString name;
    /**
     * A String rather than the ProcessType enum, so any text is accepted and nothing checks it
     * against the enum's constants.
     */
    private String processType;
    private String appId;
    private String data;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
