/* Stand-in for the host platform's translatable enum text: the text itself (translation lookup gives back the text). */
package kd.bos.message.api;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * Keeps a text, resource id and system type; loadKDString passes all three to ResManager.
 */
public class MultiLangEnumBridge implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }

    public String getDescription() { return description; }
    public String getResourceID() { return resourceID; }
    public String getSystemType() { return systemType; }
}
