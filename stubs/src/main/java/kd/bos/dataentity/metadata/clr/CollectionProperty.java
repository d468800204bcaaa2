/* Stand-in for the host platform's collection property of a Java bean (its getter gives the live list). */
package kd.bos.dataentity.metadata.clr;

import java.beans.PropertyDescriptor;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class CollectionProperty extends SimpleProperty implements ICollectionProperty {
    CollectionProperty(IDataEntityType parent, String name, PropertyDescriptor descriptor) {
        super(parent, name, descriptor);
    }

    /** Items are bound by their element names, so the item type is not fixed here. */
    @Override
    public IDataEntityType getItemType() {
        return null;
    }
}
