/*
 * Holds one event parameter as four strings (number, type, description and name) with plain
 * getters and setters. It is serializable and does no checks.
 */
package kd.bos.bec.model;

import java.io.Serializable;

/**
 * One parameter configured on an event (an entry of evt_event's config).
 */
public class EventArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All four fields start null, and nothing here validates, trims or defaults them.
     */
    private String confignumber;
    private String configtype;
    private String configdescription;
    private String configname;

    public String getConfignumber() {
        return confignumber;
    }

    public void setConfignumber(String confignumber) {
        this.confignumber = confignumber;
    }

    public String getConfigtype() {
        return configtype;
    }

    public void setConfigtype(String configtype) {
        this.configtype = configtype;
    }

    public String getConfigdescription() {
        return configdescription;
    }

    public void setConfigdescription(String configdescription) {
        this.configdescription = configdescription;
    }

    public String getConfigname() {
        return configname;
    }

    public void setConfigname(String configname) {
        this.configname = configname;
    }
}
