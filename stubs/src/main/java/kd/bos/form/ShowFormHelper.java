/* Stand-in for the host platform's show-form helper. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** A list parameter for picking rows of an entity (the host's F7 list). */
    public static ListShowParameter createShowListForm(String entityNumber, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(entityNumber);
        p.setMultiSelect(multiSelect);
        p.setLookUp(true);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
