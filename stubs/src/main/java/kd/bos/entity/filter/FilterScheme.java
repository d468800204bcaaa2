/* Stand-in for the host platform's saved filter scheme: the form it filters and its condition (JSON). */
package kd.bos.entity.filter;

public class FilterScheme {
    private final String formId;
    private final String filter;

    public FilterScheme(String formId, String filter) {
        this.formId = formId;
        this.filter = filter;
    }

    public String getFormId() {
        return formId;
    }

    public String getFilter() {
        return filter;
    }
}
