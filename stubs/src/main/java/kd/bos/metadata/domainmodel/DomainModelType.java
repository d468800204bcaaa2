/* Stand-in for the host platform's designer domain model: its element types by id. */
package kd.bos.metadata.domainmodel;

import java.util.LinkedHashMap;
import java.util.Map;

public class DomainModelType {
    private final String id;
    private final Map<String, ElementType> elementTypes = new LinkedHashMap<>();

    public DomainModelType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public ElementType getElementType(String id) {
        return elementTypes.get(id);
    }

    public Map<String, ElementType> getElementTypes() {
        return elementTypes;
    }
}
