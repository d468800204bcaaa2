package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.model.BillCard;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.util.ViewUtil;

/**
 * Form-side services of the workflow: turning list filters of the message centre into SQL, and
 * opening the flowchart and bill relation graph forms from a page.
 */
public class WorkflowFormService {
    /** The form that shows a bill's process flowchart. */
    public static final String FLOWCHART_FORM = "wf_flowchartview";
    /** The form that shows how bills relate. */
    public static final String RELATIONGRAPH_FORM = "wf_billrelationgraph";

    public static WorkflowFormService create() {
        return new WorkflowFormService();
    }

    /**
     * Puts a list filter on the handle state into the stored form: the shown state
     * ("handlestatedesc") is the handle state, and "manualSuspended" is the suspension state 2.
     */
    public void analyzeHandlestateFilter(QFilter filter) {
        for (QFilter f : filter.recombine()) {
            if ("handlestatedesc".equalsIgnoreCase(f.getProperty())) {
                f.__setProperty("handlestate");
            }
            if ("handlestate".equalsIgnoreCase(f.getProperty()) && "manualSuspended".equals(f.getValue())) {
                f.__setProperty("suspensionstate");
                f.__setValue(ManagementConstants.SUSPENDED.getStateCode());
            }
        }
    }

    /**
     * The filters of an open-task list as one SQL condition on the task (alias a), keyed by the
     * SQL text with its parameters. withPrefix starts it with " and "; a count query
     * (isFormCount) reads the same condition.
     */
    public Map<String, List<Object>> buildToHandleFilter(String queryType, String entityNumber, List<QFilter> filters,
            boolean withPrefix, boolean isFormCount) {
        return toSql(filters, "a", withPrefix);
    }

    /**
     * The filters of a handled-task list as one SQL condition on the historic task (alias a),
     * keyed by the SQL text with its parameters.
     */
    public Map<String, List<Object>> buildHandledTaskFilter(String queryType, List<QFilter> filters, boolean isFormCount) {
        return toSql(filters, "a", true);
    }

    private Map<String, List<Object>> toSql(List<QFilter> filters, String alias, boolean withPrefix) {
        Map<String, List<Object>> result = new HashMap<>(1);
        if (filters == null || filters.isEmpty()) {
            return result;
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        for (QFilter filter : filters) {
            sql.append(sql.length() == 0 && !withPrefix ? "(" : " and (")
                    .append(filter.toSql(p -> alias + ".f" + p.toLowerCase(), params)).append(')');
        }
        result.put(sql.toString(), params);
        return result;
    }

    /**
     * Opens, from a page, the flowchart of a bill's process (of a given process definition when
     * one is given).
     */
    public void viewFlowchart(Object billId, String entityNumber, String pageId, OpenStyle openStyle, Long procDefId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FLOWCHART_FORM);
        parameter.setCustomParam("businessKey", billId == null ? null : String.valueOf(billId));
        parameter.setCustomParam("entityNumber", entityNumber);
        parameter.setCustomParam("procDefId", procDefId);
        copyOpenStyle(openStyle, parameter);
        show(pageId, parameter);
    }

    /** Opens, from a page, the graph of how the given bills relate, centred on the current bill. */
    public void showBillRelationGraph(String pageId, List<BillCard> billCards, String currentEntityNumber,
            String currentBusinessKey) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(RELATIONGRAPH_FORM);
        parameter.setCustomParam("billCards", billCards);
        parameter.setCustomParam("entityNumber", currentEntityNumber);
        parameter.setCustomParam("businessKey", currentBusinessKey);
        show(pageId, parameter);
    }

    private void copyOpenStyle(OpenStyle openStyle, FormShowParameter parameter) {
        if (openStyle != null) {
            parameter.getOpenStyle().setShowType(openStyle.getShowType());
            parameter.getOpenStyle().setInlineStyleCss(openStyle.getInlineStyleCss());
        }
    }

    private void show(String pageId, FormShowParameter parameter) {
        IFormView view = ViewUtil.getView(pageId);
        if (view == null) {
            throw new IllegalStateException("page " + pageId + " is not open");
        }
        view.showForm(parameter);
    }
}
