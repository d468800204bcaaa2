/* Stand-in for the host platform's root control of a bill form, with its mobile layout. */
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class BillFormAp extends FormAp {
    private FormMetadata mobMeta;

    public BillFormAp(String key, LocaleString name) {
        super(key, name);
    }

    public FormMetadata getMobMeta() {
        return mobMeta;
    }

    void setMobMeta(FormMetadata mobMeta) {
        this.mobMeta = mobMeta;
    }
}
