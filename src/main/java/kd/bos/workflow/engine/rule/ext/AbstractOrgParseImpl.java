/*
 * Turns an organization parameter into a list of Long organization ids and hands that list to the
 * subclass's getOrgIds, always with the view schema number "01". The parameter may be a Long, a
 * DynamicObject, a DynamicObjectCollection, a comma-separated String or a List of those. Before
 * delegating, parseExpression checks the current flow element and may raise orgOrder, so the
 * subclass sees the updated value during the same call.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.WorkflowElement;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * @Description 组织上级部门人员参与人
 */
public abstract class AbstractOrgParseImpl implements IExtExpressionParse {

    protected Log logger = LogFactory.getLog(this.getClass());

    protected static final String ID = "id";
    protected static final String COMMA = ",";

    /**
     * Starts at 0 and is only ever set to 1, by parseExpression, when the current element is a
     * serial-audit YunzhijiaTask.
     */
    protected int orgOrder = 0;

    @SuppressWarnings("unchecked")
    @Override
    public Object parseExpression(final AgentExecution execution, final Object param) {
        // A null parameter returns null before the flow element is inspected or getOrgIds is
        // called.
        if (param == null) {
            return null;
        }
        // Every accepted branch fills this list, and it may stay empty. An empty String adds
        // nothing, yet getOrgIds is still called with the empty list.
        List<Long> orgIds = new ArrayList<>(1);
        if (param instanceof Long) {
            orgIds.add(((Long)param));
        } else if (param instanceof DynamicObject) {
            orgIds.add(((DynamicObject)param).getLong(ID));
        } else if (param instanceof DynamicObjectCollection) {
            DynamicObjectCollection orgs = (DynamicObjectCollection)param;
            orgs.forEach(org -> {
                orgIds.add(org.getLong(ID));
            });
        } else if (param instanceof String) {
            if (WfUtils.isNotEmptyString(param)) {
                try {
                    String orgIdTmp = param.toString();
                    if (orgIdTmp.contains(COMMA)) {
                        String[] orgIdTmps = orgIdTmp.split(COMMA);
                        // For "1,,2" the split gives "1", "", "2"; the empty piece is filtered
                        // out, so orgIds becomes [1, 2]. A piece such as "x" makes Long.valueOf
                        // throw.
                        Arrays.stream(orgIdTmps).filter(WfUtils::isNotEmpty).forEach(id -> orgIds.add(Long.valueOf(id)));
                    } else {
                        orgIds.add(Long.valueOf(orgIdTmp));
                    }
                } catch (final Exception e) {
                    // A number-format failure from either String path is rethrown as a
                    // condition-parse KDException instead of escaping as a raw exception.
                    throw new KDException(WFErrorCode.conditionParseError(),
                            new Object[]{ResManager.loadKDString("属于组织条件解析错误，传入用户ID不能转化为正确的Long类型，请检查。",
                                    "BSOrgParseImpl_1", "bos-wf-engine")});
                }
            }
        } else if (param instanceof List) {
            // Only the first element's type decides the branch. Every later element is cast to
            // that type, and a first element of any other type (for example String) leaves orgIds
            // empty.
            List params = (List)param;
            // An empty List returns null, the same result as a null parameter.
            if (WfUtils.isEmptyForCollection(params)) {
                return null;
            }
            Object object = params.get(0);
            if (object instanceof DynamicObject) {
                params.forEach(p-> orgIds.add(((DynamicObject)p).getLong(ID)));
            } else if (object instanceof DynamicObjectCollection) {
                params.forEach(collect-> ((DynamicObjectCollection)collect).forEach(p-> orgIds.add(p.getLong(ID))));
            } else if (object instanceof Long) {
                params.forEach(p-> orgIds.add((Long)p));
            }
        } else {
            // Any other parameter type, such as Integer or Map, is rejected here rather than
            // passed on with an empty list.
            throw new KDException(WFErrorCode.conditionParseError(),
                    new Object[] { ResManager.loadKDString("属于组织条件解析错误，参数类型错误，请检查。", "BSOrgParseImpl_2",
                            "bos-wf-engine") });
        }
        WorkflowElement currentFlowElement = execution.getCurrentFlowElement();
        // Elements that are not serial-audit YunzhijiaTasks leave orgOrder at whatever value it
        // already holds on this instance.
        if (currentFlowElement instanceof YunzhijiaTask) {
            YunzhijiaTask yunzhijiaTask = (YunzhijiaTask)currentFlowElement;
            if ("serialAudit".equals(yunzhijiaTask.getSignType())) {
                orgOrder = 1;
            }
        }
        return getOrgIds("01", orgIds);
    }

    /**
     * Subclasses receive the collected ids, which may be empty, and decide what object to return
     * for them.
     */
    protected abstract Object getOrgIds(String viewSchemaNumber, List orgIds);
}
