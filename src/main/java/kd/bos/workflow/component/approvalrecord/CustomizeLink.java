/*
 * Serializable pair of a display name and a URL for a custom link on an approval record, with
 * plain getters and setters.
 */
package kd.bos.workflow.component.approvalrecord;

import java.io.Serializable;

/**
 * 审批记录上的自定义链接
 */
public class CustomizeLink implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
