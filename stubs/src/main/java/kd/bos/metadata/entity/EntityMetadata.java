/* Stand-in for the host platform's entity design: items for the entity, its entries and fields, read off the entity type. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.operation.Operation;

public class EntityMetadata extends AbstractMetadata {
    private final List<EntityItem<?>> items = new ArrayList<>();
    private Entity root;
    private String modelType;
    private String originAppNumber;

    public EntityMetadata() {
    }

    public EntityMetadata(String id, MainEntityType type) {
        this.id = id;
        this.key = type.getName();
        this.name = type.getDisplayName();
        this.modelType = type instanceof BillEntityType ? "BillFormModel" : "BaseFormModel";
        this.originAppNumber = type.getAppId();
        root = new Entity(id, type.getName(), type.getDisplayName(), null);
        for (Map<String, Object> op : type.getOperations().values()) {
            Object n = op.get("name");
            LocaleString name = n instanceof Map ? LocaleString.fromMap((Map<?, ?>) n) : new LocaleString(String.valueOf(op.get("key")));
            root.getOperations().add(new Operation(String.valueOf(op.get("key")), name, String.valueOf(op.get("type"))));
        }
        items.add(root);
        // the fields right under the bill's root have no parent id, as a designer's metadata keeps them
        addItems(type, "");
    }

    private void addItems(EntityType type, String parentId) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty && ((ICollectionProperty) p).getItemType() instanceof EntityType) {
                EntityType e = (EntityType) ((ICollectionProperty) p).getItemType();
                items.add(new EntryEntity(e.getName(), e.getName(), e.getDisplayName(), parentId));
                addItems(e, e.getName());
            } else if (p instanceof BasedataProp) {
                items.add(new BasedataField(p.getName(), p.getName(), p.getDisplayName(), parentId, ((BasedataProp) p).getBaseEntityId()));
            } else if (!p.getName().endsWith("_id") || type.getProperty(p.getName().substring(0, p.getName().length() - 3)) == null) {
                items.add(new EntityItem<Object>(p.getName(), p.getName(), p.getDisplayName(), parentId));
            }
        }
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    public Entity getRootEntity() {
        return root;
    }

    public String getModelType() {
        return modelType;
    }

    public String getOriginAppNumber() {
        return originAppNumber;
    }
}
