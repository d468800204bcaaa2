/* Stand-in for the host platform's list of DynamicObjects (entry rows or query results) of one item type. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType itemType;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent, Collection<DynamicObject> items) {
        this(itemType, parent);
        if (items != null) {
            addAll(items);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        if (itemType == null && !isEmpty()) {
            return get(0).getDynamicObjectType();
        }
        return itemType;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    private DynamicObject adopt(DynamicObject item) {
        if (item != null && parent != null && item.getParent() == null) {
            item.setParent(parent);
        }
        return item;
    }

    @Override
    public boolean add(DynamicObject item) {
        return super.add(adopt(item));
    }

    @Override
    public void add(int index, DynamicObject item) {
        super.add(index, adopt(item));
    }

    @Override
    public DynamicObject set(int index, DynamicObject item) {
        return super.set(index, adopt(item));
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> items) {
        for (DynamicObject o : items) {
            adopt(o);
        }
        return super.addAll(items);
    }

    public DynamicObject addNew() {
        DynamicObject o = new DynamicObject(getDynamicObjectType());
        add(o);
        return o;
    }
}
