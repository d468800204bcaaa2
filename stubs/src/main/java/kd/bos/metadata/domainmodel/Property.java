/* Stand-in for the host platform's property of a designer element type. */
package kd.bos.metadata.domainmodel;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class Property {
    private String propertyName;
    private LocaleString name;
    private String groupId;
    private LocaleString group;
    private Map<String, Object> editor;

    public Property() {
    }

    public Property(String propertyName, LocaleString name, String groupId, LocaleString group, Map<String, Object> editor) {
        this.propertyName = propertyName;
        this.name = name;
        this.groupId = groupId;
        this.group = group;
        this.editor = editor;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getGroupId() {
        return groupId;
    }

    public LocaleString getGroup() {
        return group;
    }

    public Map<String, Object> getEditor() {
        return editor;
    }
}
