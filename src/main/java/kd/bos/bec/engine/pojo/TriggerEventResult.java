package kd.bos.bec.engine.pojo;

import java.io.Serializable;

/**
 * The answer to triggering an event: type "success" or "fail", with a description and the
 * failure.
 */
public class TriggerEventResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String desc;
    private Throwable throwable;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
}
