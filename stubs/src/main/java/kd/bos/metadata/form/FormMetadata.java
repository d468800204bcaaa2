/* Stand-in for the host platform's form layout, read off the entity type: a control per field, a card per entry. */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.form.cardentry.CardEntryAp;

public class FormMetadata extends AbstractMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();
    private final FormAp rootAp;

    public FormMetadata(String id, MainEntityType type, boolean mobile) {
        this.id = id;
        this.key = mobile ? type.getName() + "_mob" : type.getName();
        this.name = type.getDisplayName();
        if (type instanceof BillEntityType) {
            BillFormAp bill = new BillFormAp(key, name);
            if (!mobile) {
                bill.setMobMeta(new FormMetadata(id, type, true));
            }
            rootAp = bill;
        } else {
            rootAp = new FormAp(key, name);
        }
        items.add(rootAp);
        addControls(type, items);
    }

    private static void addControls(EntityType type, List<ControlAp<?>> into) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty && ((ICollectionProperty) p).getItemType() instanceof EntityType) {
                CardEntryAp card = new CardEntryAp(p.getName(), p.getDisplayName());
                addControls((EntityType) ((ICollectionProperty) p).getItemType(), card.getItems());
                into.add(card);
            } else if (!p.getName().endsWith("_id")) {
                into.add(new ControlAp<Object>(p.getName(), p.getDisplayName()));
            }
        }
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public FormAp getRootAp() {
        return rootAp;
    }
}
