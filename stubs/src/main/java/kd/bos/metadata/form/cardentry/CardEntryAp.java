/* Stand-in for the host platform's card entry control of a mobile layout: holds the controls of an entry. */
package kd.bos.metadata.form.cardentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class CardEntryAp extends ControlAp<Object> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public CardEntryAp(String key, LocaleString name) {
        super(key, name);
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
