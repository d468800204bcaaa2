/* Stand-in for the host platform's domain model definition file (a bean read by the XML serializer). */
package kd.bos.metadata.domainmodel.define;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;

public class DomainModelTypeDefiner {
    private final List<Resource> elementResources = new ArrayList<>();

    @CollectionPropertyAttribute(collectionItemPropertyType = Resource.class)
    public List<Resource> getElementResources() {
        return elementResources;
    }
}
