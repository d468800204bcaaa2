/*
 * Supplies the values that a call activity starts child-process instances for. When the
 * multi-instance switch in WfConfigurationUtil is off, one instance is started for the execution's
 * business key. When it is on, the call activity's start dimension is read, and the values are
 * either org or user ids taken from a header field or from entry rows, or JSON strings returned by
 * an extension interface. The computed set is cached on the execution as a transient variable, so
 * the count call and the value call made for the same execution share one computation.
 */
package kd.bos.workflow.engine.impl.calculator.callactivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.MultiInstanceStartDimension;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.extitf.WFCallActivityMultiInstDimensionItem;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;

/**
 * 子流程节点计算-实现
 */
public class CallActivityCalculatorImpl implements CallActivityCalculator{
	 /**
     * 子流程维度取值集合
     */
    private static final String KEY_DIMENSIONVALUES_COLLECTION = "dimensionValuesCollection";
    
    
    /**
     * Always reports one instance, matching the single business key returned by getBusinessKeys.
     */
    @Override
    public int getbusinessKeysCount(DelegateExecution execution) {
        return 1;
    }
    
    /**
     * 获取当前子流程实例是否流到完成条件
     */
    @Override
    public boolean hasCompleted(DelegateExecution execution) {
        // Returns false for every execution, so this condition on its own never ends the child
        // instances.
        return false;
    }

    @Override
    public Collection<String> getBusinessKeys(DelegateExecution execution) {
        // Always a one-element list; a null business key still counts as one element.
        List<String> businessKeys = new ArrayList<>();
        businessKeys.add(execution.getBusinessKey());
        return businessKeys;
    }

    @Override
    public int getDimensionValueCount(DelegateExecution execution) {
    	// When the switch is on, the count is the size of the dimension set, and that set is then
    	// cached for the later getDimensionValues call. When it is off, the count is 1.
    	return WfConfigurationUtil.enableCallActivityMultiInstances() ? getDimensionValues(execution).size(): getbusinessKeysCount(execution);
    }

    @Override
    public Collection<Object> getDimensionValues(DelegateExecution execution) {
    	if (!WfConfigurationUtil.enableCallActivityMultiInstances()) {
    		// Copied into a new list so that the business keys can be returned as
    		// Collection<Object>.
    		return new ArrayList<>(getBusinessKeys(execution));
    	}
		// LinkedHashSet drops repeated values but keeps the order in which they were first seen;
		// for example, ids 5, 7, 5 give 5, 7.
		Set<Object> result = new LinkedHashSet<>();
		// A null execution, or a current element that is not a CallActivity, gets an empty set
		// that is not cached.
		if (execution != null && execution.getCurrentFlowElement() instanceof CallActivity) {
			// Returns the very collection stored by an earlier call on this execution, so callers
			// share it.
			if (execution.getTransientVariable(KEY_DIMENSIONVALUES_COLLECTION) != null) {
				return (Collection<Object>) execution.getTransientVariable(KEY_DIMENSIONVALUES_COLLECTION);
			}
			String entityNumber = execution.getEntityNumber();
			String businessKey = execution.getBusinessKey();
			CallActivity callActivity = (CallActivity)execution.getCurrentFlowElement();
			MultiInstanceStartDimension multiInstanceStartDimension = callActivity.getMultiInstanceStartDimension();
			if (multiInstanceStartDimension != null) {
				String dimensionType = multiInstanceStartDimension.getDimensionType();
				String dimensionFieldName = multiInstanceStartDimension.getDimensionFieldName();
				if (("bos_org".equals(dimensionType) || "bos_user".equals(dimensionType)) && StringUtils.isNotEmpty(dimensionFieldName)) {
					// The field name is split after its first underscore: "ENTI_org" gives the
					// prefix "ENTI_" and the expression "org". A name with no underscore returns
					// an empty set that is not cached.
					int index = dimensionFieldName.indexOf('_');
					if (index <= -1) {
						return result;
					}
					String prefix = dimensionFieldName.substring(0, index + 1);
					String expression = dimensionFieldName.substring(index + 1);
					if ("ENTI_".equals(prefix)) {
						// A header field counts only when its value is a List; a single non-list
						// value adds nothing.
						Object value = ExpressionCalculatorUtil.getFieldValue(entityNumber, businessKey, expression);
						if (value instanceof List) {
							result.addAll((List<Object>)value);
						}
					} else if ("ENTRY_".equals(prefix)) {
						// " id " is appended to the expression so that each returned row carries
						// an "id" value.
						DynamicObjectCollection collection = ExpressionCalculatorUtil.getEntryFieldValue(entityNumber, expression +" id ", businessKey);
						if (collection != null && !collection.isEmpty()) {
							collection.forEach(obj->{
								Object id = obj.get("id");
								// Skips Long ids equal to 0. Any value that is not a Long,
								// including null, is still added.
								if (!(id instanceof Long) || ((Long)id).longValue() != 0l) {
									result.add(id);
								}
							});
						}
					} 
				} else if ("plugin".equals(dimensionType) && StringUtils.isNotEmpty(multiInstanceStartDimension.getDimensionExtItf())) {
					String dimensionExtItf = multiInstanceStartDimension.getDimensionExtItf();
					// Only a List result is used. Each item is stored as its JSON string, so
					// plugin dimension values reach the instances as strings.
					Object ret = ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.GETCALLACTIVITYMULTIINSTDIMENSION, dimensionExtItf, execution);
					if (ret instanceof List) {
						List<WFCallActivityMultiInstDimensionItem> itemList = (List<WFCallActivityMultiInstDimensionItem>)ret;
						for (WFCallActivityMultiInstDimensionItem item : itemList) {
							result.add(SerializationUtils.toJsonString(item));
						}
					}
				}
			}
			// Caches the result, even when it is empty, so that later calls on this execution
			// return it without querying again.
			execution.setTransientVariable(KEY_DIMENSIONVALUES_COLLECTION, result);
		}
		return result;
    }
}
