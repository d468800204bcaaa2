/* Stand-in for the host platform's form metadata: worked out from the entity metadata. */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(formId);
        FormConfig c = new FormConfig();
        c.setAppId(t.getAppId());
        c.setModelType(t instanceof BillEntityType ? "BillFormModel" : t instanceof BasedataEntityType ? "BaseFormModel" : "DynamicFormModel");
        return c;
    }

    /** The list filter layout of a form; the stand-in's forms describe none, so it is empty. */
    public static Map<String, Object> getFilterMeta(String formId) {
        return new HashMap<>();
    }
}
