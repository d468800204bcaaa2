/* Stand-in for the host platform's root control of a form layout. */
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormAp extends ControlAp<Object> {
    public FormAp(String key, LocaleString name) {
        super(key, name);
    }
}
