/* Stand-in for the host platform's designer element type (a stencil): id, name and properties. */
package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class ElementType {
    private final String id;
    private final LocaleString name;
    private final List<Property> properties = new ArrayList<>();

    public ElementType(String id, LocaleString name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public List<Property> getProperties() {
        return properties;
    }
}
