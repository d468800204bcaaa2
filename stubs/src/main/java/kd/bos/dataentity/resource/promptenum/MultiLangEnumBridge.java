/* Stand-in for the host platform's multi-language text of an enum constant. */
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String getDescription() {
        return description;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }

    public LocaleString toLocaleString() {
        return ResManager.getLocaleString(description, resourceId, systemType);
    }
}
