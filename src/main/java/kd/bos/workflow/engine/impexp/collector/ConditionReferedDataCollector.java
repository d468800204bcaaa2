/*
 * Gathers the records that a conditional rule refers to, so they can be reported as referenced
 * data in `ReferenceData`. It has two entry points, one for a typed `ConditionalRuleEntity` and
 * one for the same rule as raw JSON, and both run each condition row through the same private
 * helpers. Common-value rows with a `model.<path>.id` parameter produce org-type, role or
 * base-data records, depending on the operation. Base-data targets are found by walking entity
 * properties recursively. Every row also yields its `mc_` expression-extension numbers; these go
 * into a set and are emitted once each as `wf_expressionext` records after the loop.
 */
package kd.bos.workflow.engine.impexp.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impexp.model.BaseDataInfo;
import kd.bos.workflow.engine.impexp.model.ProcBaseDataRefedDataInfo;
import kd.bos.workflow.engine.impexp.model.ReferenceData;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

public class ConditionReferedDataCollector implements IReferedDataCollector<ConditionalRuleEntity> {

	/**
	 * logger
	 */
	protected Log logger = LogFactory.getLog(getClass());

	/**
	 * Each row has its own try/catch, so a row that throws is logged and the remaining rows are
	 * still processed.
	 */
	@Override
	public void collectReferencedBaseDatas(ReferenceData data, ContextInfo context, ConditionalRuleEntity condRule) {
		if (condRule == null) {
			return;
		}

		// For these rule types the parameter may arrive wrapped in braces, as key=value pairs,
		// rather than as a bare path.
		boolean isProcessStartUpCondition = "processStartUp".equals(condRule.getType())
				|| "bpmProcStartUp".equals(condRule.getType()) || "configScheme".equals(condRule.getType());

		List<ConditionalEntity> entities = condRule.getEntryentity();

		// A set, so an `mc_` number referenced by several rows produces a single record.
		Set<String> expExtNumbers = new HashSet<>();

		for (ConditionalEntity entity : entities) {
			try {
				String valueType = entity.getValuetype();
				// A non-common value compares against a formula, so only its `mc_` expression
				// references are relevant, taken from both the parameter and the value.
				if (!"commVal".equals(valueType)) {// 比较公式
					collectReferedExpressionExtFromConditionItem(expExtNumbers, entity);
					continue;
				}

				String paramNumber = entity.getParamnumber();
				if (StringUtils.isEmpty(paramNumber)) {
					continue;
				}

				// Example: `{name=Org, value=model.org.id}` splits into `name=Org` and
				// `value=model.org.id`, and the path becomes `model.org.id`; a `value=` segment
				// with nothing after it is passed over.
				if (isProcessStartUpCondition && paramNumber.startsWith("{") && paramNumber.endsWith("}")) {
					String[] split = paramNumber.substring(1, paramNumber.length() - 1).split(",");
					for (String s : split) {
						s = s.trim();
						if (s.startsWith("value=") && s.length() > 6) {
							paramNumber = s.substring(6);
							break;
						}
					}
				}

				// Only id paths name base data: `model.org.id` passes, while `model.amount` or
				// `org.id` are skipped.
				if (!paramNumber.matches("model\\..+\\.id")) {
					continue;
				}

				String operation = entity.getOperation();
				// The `mc_` segments are recorded before the operation checks, so even empty and
				// notempty rows contribute them.
				collectReferedExpressionExtFromConditionParamNumber(expExtNumbers, paramNumber);
				String value = entity.getValue();

				// These operations carry no compared value, so there is nothing referenced to
				// collect.
				if ("empty".equals(operation) || "notempty".equals(operation)) {
					continue;
				}

				if ("BT".equals(operation) || "NBT".equals(operation)) {
					collectReferedOrgTypeFromConditionItemValue(data, context, value);
					continue;
				}

				if ("BXWF".equals(operation) || "NBWF".equals(operation)) {
					collectReferedRoleFromConditionItemValue(data, context, value);
					continue;
				}

				// The leading `model` and trailing `id` are dropped: `model.entry.material.id`
				// becomes `[entry, material]`.
				String[] params = paramNumber.split("\\.");
				if (params.length >= 3) {
					collectReferenceDataFromConditionItem(data, context, context.getEntityNumber(),
							Arrays.copyOfRange(params, 1, params.length - 1), value);
				} else {
					return;
				}
			} catch (Exception e) {
				logger.error("collectReferencedBaseDatas:", e);
			}
		}

		if (!expExtNumbers.isEmpty()) {
			// Each extension number is bound to the context's property, not to the row it came
			// from.
			for (String number : expExtNumbers) {
				BaseDataInfo info = new BaseDataInfo();
				info.setNumber(number);
				info.setType("wf_expressionext");
				info.setProperty(context.getProperty());
				data.addReferencedBaseData(info);
			}
		}
	}

	/**
	 * The value may be one JSON object or a bracketed array of objects; each one's `value` key is
	 * checked for an `mc_` prefix.
	 */
	private void collectReferedExpressionExtFromConditionItem(Set<String> expExtNumbers, ConditionalEntity entity) {
		String paramNumber = entity.getParamnumber();
		collectReferedExpressionExtFromConditionParamNumber(expExtNumbers, paramNumber);

		String value = entity.getValue();
		if (StringUtils.isEmpty(value)) {
			return;
		}

		if (value.startsWith("[") && value.endsWith("]")) {// 多选
			JSONArray values = JSON.parseArray(value);
			for (Object obj : values) {
				handleExpressionExtValue(obj, expExtNumbers);

			}
		} else {
			handleExpressionExtValue(JSONObject.parseObject(value), expExtNumbers);
		}
	}

	/**
	 * Only JSON objects are inspected. For example, `{"value":"mc_rate.x"}` adds `mc_rate`,
	 * because the value goes through the same dot-splitting as a parameter path.
	 */
	private void handleExpressionExtValue(Object obj, Set<String> expExtNumbers) {
		if (obj instanceof JSONObject) {
			JSONObject json = (JSONObject) obj;
			String val = json.getString("value");
			if (StringUtils.isNotEmpty(val) && val.startsWith("mc_")) {
				collectReferedExpressionExtFromConditionParamNumber(expExtNumbers, val);
			}
		}
	}

	/**
	 * Same as the typed-row overload, but reads the `paramnumber` and `value` keys from a raw JSON
	 * row.
	 */
	private void collectReferedExpressionExtFromConditionItem(Set<String> expExtNumbers, JSONObject entity) {
		String paramNumber = entity.getString("paramnumber");
		collectReferedExpressionExtFromConditionParamNumber(expExtNumbers, paramNumber);

		String value = entity.getString("value");
		if (StringUtils.isEmpty(value)) {
			return;
		}

		if (value.startsWith("[") && value.endsWith("]")) {// 多选
			JSONArray values = JSON.parseArray(value);
			for (Object obj : values) {
				handleExpressionExtValue(obj, expExtNumbers);
			}
		} else {
			handleExpressionExtValue(JSONObject.parseObject(value), expExtNumbers);
		}
	}

	/**
	 * Every dot-separated segment starting with `mc_` is kept, so `model.mc_a.mc_b` adds both
	 * `mc_a` and `mc_b`.
	 */
	private void collectReferedExpressionExtFromConditionParamNumber(Set<String> expExtNumbers, String paramNumber) {
		String[] numbers = paramNumber.split("\\.");
		for (String number : numbers) {
			if (number.startsWith("mc_")) {
				expExtNumbers.add(number);
			}
		}
	}

	private void collectReferedRoleFromConditionItemValue(ReferenceData data, ContextInfo context, String value) {
		collectReferedProcBaseDataFromConditionItemValue(data, context, "wf_role", value);
	}

	private void collectReferedOrgTypeFromConditionItemValue(ReferenceData data, ContextInfo context, String value) {
		collectReferedProcBaseDataFromConditionItemValue(data, context, "wf_orgtype", value);
	}

	/**
	 * Only a bracketed JSON array is handled; any other non-empty value adds nothing. Each element
	 * must be an object whose `value` parses as a long, or the exception ends the whole value and
	 * reaches the caller's catch.
	 */
	private void collectReferedProcBaseDataFromConditionItemValue(ReferenceData data, ContextInfo context,
			String procBaseData, String value) {
		if (StringUtils.isEmpty(value)) {
			return;
		}

		if (value.startsWith("[") && value.endsWith("]")) {// 多选
			JSONArray values = JSON.parseArray(value);
			for (Object obj : values) {
				JSONObject json = (JSONObject) obj;
				String idStr = json.getString("value");
				String name = json.getString("name");
				String number = json.getString("number");
				BaseDataInfo info = new BaseDataInfo();
				info.setId(Long.valueOf(idStr));
				info.setNodeInfo(context);
				info.setNumber(number);
				info.setName(name);
				info.setType(procBaseData);
				String procBaseDataType = context.getProcBaseDataType();
				// For bill-subject-model contexts the record also carries the owning process base
				// data, so it can be traced to that model.
				if ("wf_billsubjectmodel".equals(procBaseDataType)) {
					info.setProcBaseDataType(context.getProcBaseDataType());
					info.setProcBaseDataNumber(context.getProcBaseDataNumber());
					info.setProcBaseDataId(String.valueOf(context.getProcBaseDataId()));
					info.setProcBaseDataName(context.getProcBaseDataName());
				}
				data.addReferencedBaseData(info);
			}
		}
	}

	/**
	 * 收集条件项里引用的基础资料
	 * 
	 */
	protected void collectReferenceDataFromConditionItem(ReferenceData data, ContextInfo context, String entityNumber,
			String[] params, String value) {

		// The method consumes path segments one property at a time, recursing into the referenced
		// base entity. With `[customer, group]`, `customer` resolves to a base-data property, and
		// the recursion then looks up `group` on the customer's entity and records it. Properties
		// that are neither base data nor an entry end the walk silently.
		String propName = params[0];
		MainEntityType entityType = context.getEntityType(entityNumber);
		DynamicProperty property = entityType.getProperty(propName);
		if (property instanceof BasedataProp) {
			BasedataProp basedataProp = (BasedataProp) property;
			String entity = basedataProp.getBaseEntityId();
			// The last segment names the referenced base data itself, so the compared value holds
			// its ids.
			if (params.length == 1) {
				// 补充到引用关系数集
				addReferencedBaseData(data, context, entity, value);
			} else {
				collectReferenceDataFromConditionItem(data, context, entity,
						Arrays.copyOfRange(params, 1, params.length), value);
			}
		} else if (property instanceof EntryProp) {
			// An entry takes two segments: the entry, then a field inside its rows. For example,
			// `[entry, material]` records the entry field `material`.
			int length = params.length;
			if (length <= 1) {
				return;
			}
			EntryProp entryProp = (EntryProp) property;
			DynamicProperty entryEntityBaseData = entryProp.getDynamicCollectionItemPropertyType()
					.getProperty(params[1]);
			if (entryEntityBaseData instanceof BasedataProp) {
				BasedataProp basedataProp = (BasedataProp) entryEntityBaseData;
				String entity = basedataProp.getBaseEntityId();
				if (length - 1 == 1) {
					addReferencedBaseData(data, context, entity, value);
				} else {
					// Both the entry and its field are consumed, so recursion continues from the
					// third segment.
					collectReferenceDataFromConditionItem(data, context, entity,
							Arrays.copyOfRange(params, 2, params.length), value);
				}
			}
		}
	}

	/**
	 * The value is parsed as a JSON array without checking for brackets. Each element's `value`
	 * becomes a Long when the target entity uses long primary keys and otherwise stays a string.
	 */
	private void addReferencedBaseData(ReferenceData data, ContextInfo context, String entity, String value) {
		boolean isLongType = context.isLongTypePk(entity);
		// When the context has a property, the reference belongs to a process node. Otherwise it
		// is filed as referenced by process base data, in the separate collection below.
		boolean isProcRefered = context.getProperty() != null;
		JSONArray values = JSON.parseArray(value);
		for (Object obj : values) {
			JSONObject json = (JSONObject) obj;
			String idStr = json.getString("value");
			String number = json.getString("number");
			Object id = idStr;
			if (isLongType) {
				id = Long.valueOf(idStr);
			}
			if (isProcRefered) {
				BaseDataInfo info = new BaseDataInfo();
				info.setId(id);
				info.setNodeInfo(context);
				info.setNumber(number);
				info.setType(entity);
				data.addReferencedBaseData(info);
			} else {
				ProcBaseDataRefedDataInfo info = new ProcBaseDataRefedDataInfo();
				info.setId(id);
				info.setType(entity);
				info.setNumber(number);
				info.setProcBaseDataInfo(context);
				data.addProcBaseDataReferencedBaseData(info);
			}
		}
	}

	/**
	 * JSON form of collectReferencedBaseDatas. It does not unwrap start-up params, and one try
	 * covers the whole loop, so an exception ends collection and
	 * no expression extensions are added.
	 */
	public void collectReferencedBaseDatasForJsonCondition(ReferenceData data, ContextInfo context,
			JSONObject condRule) {
		// A rule with no entry rows has nothing to collect.
		if (condRule == null || condRule.get("entryentity") == null) {
			return;
		}

		try {
			JSONArray entryentity = condRule.getJSONArray("entryentity");

			Set<String> expExtNumbers = new HashSet<>();

			for (Object row : entryentity) {
				JSONObject item = (JSONObject) row;

				String valueType = item.getString("valuetype");
				if (!"commVal".equals(valueType)) {
					collectReferedExpressionExtFromConditionItem(expExtNumbers, item);
					continue;
				}

				String paramNumber = item.getString("paramnumber");
				if (StringUtils.isEmpty(paramNumber)) {
					continue;
				}

				if (!paramNumber.matches("model\\..+\\.id")) {
					continue;
				}

				String operation = item.getString("operation");
				collectReferedExpressionExtFromConditionParamNumber(expExtNumbers, paramNumber);
				String value = item.getString("value");

				if ("empty".equals(operation) || "notempty".equals(operation)) {
					continue;
				}

				if ("BT".equals(operation) || "NBT".equals(operation)) {
					collectReferedOrgTypeFromConditionItemValue(data, context, value);
					continue;
				}

				if ("BXWF".equals(operation) || "NBWF".equals(operation)) {
					collectReferedRoleFromConditionItemValue(data, context, value);
					continue;
				}

				String[] params = paramNumber.split("\\.");
				if (params.length >= 3) {
					collectReferenceDataFromConditionItem(data, context, context.getEntityNumber(),
							Arrays.copyOfRange(params, 1, params.length - 1), value);
				} else {
					return;
				}
			}

			// Reached only when the loop finishes without an exception or an early return.
			if (!expExtNumbers.isEmpty()) {
				for (String number : expExtNumbers) {
					BaseDataInfo info = new BaseDataInfo();
					info.setNumber(number);
					info.setType("wf_expressionext");
					info.setProperty(context.getProperty());
					data.addReferencedBaseData(info);
				}
			}
		} catch (Exception e) {
			logger.error("collectReferencedBaseDatasForJsonCondition:", e);
		}
	}
}
