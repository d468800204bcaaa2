/*
 * Validates each participant configured on a workflow node against the bill entity, passing the
 * shared error list to ValidatorUtil checks. For each participant, collectField resets the
 * "objType" label in keyMap. It then picks checks by participant type: reference org, reference
 * person, collaboration parameter expressions, role dimensions or plugin parameters. Each check is
 * tagged with a localized label, and labels for relation participants depend on a prefix derived
 * from keyMap flags. A participant's condition rule is then handed to BillInfoCollectorStrategy as
 * "ConditionRule", with a copy of params whose "info" carries the condition text. keyMap is one
 * mutable map shared by every participant and downstream call.
 */
package kd.bos.workflow.validation.validator.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.persistence.entity.management.CollaborationParam;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class ParticipantModelBillInfoCollector implements AbstractBillInfoCollector<List<ParticipantModelEntity>> {

	/**
	 * Used only to log exceptions raised while resolving a relation prefix.
	 */
	private static Log logger = LogFactory.getLog(ParticipantModelBillInfoCollector.class);
	/**
	 * 设置默认校验对象
	 */
	@Override
	public void setValidationObjType(Map<String, Object> keyMap, Map<String, Object> params) {
		// The resource is formatted with an empty string, so the placeholder vanishes; any
		// non-null objName, objType or info in params then overrides or adds to keyMap.
		keyMap.put("objType", String.format(ResManager.loadKDString("参与人%s",
				"ParticipantModelBillInfoCollector_1", "bos-wf-engine", new Object[0]), ""));
		if (params != null ) {
			if (params.get("objName") != null) {
				keyMap.put("objName", params.get("objName"));
			}
			if (params.get("objType") != null) {
				keyMap.put("objType", params.get("objType"));
			}
			if (params.get("info") != null) {
				keyMap.put("info", params.get("info"));
			}
		}
	}

	/**
	 * 收集字段信息
	 */
	@Override
	public void collectField(final List<ValidationError> errors, Map<String, Object> keyMap,
							 List<ParticipantModelEntity> participantModelEntities, String entityNumber, String entityId,
							 Map<String, Object> params) {
		// A null or empty list returns without touching keyMap or errors.
		if (participantModelEntities == null || participantModelEntities.size() == 0) {
			return;
		}
		for (ParticipantModelEntity participantModelEntity : participantModelEntities) {
			if (participantModelEntity == null) {
				continue;
			}
			// Reset on every participant so its checks never inherit an objType left in the shared
			// keyMap by the previous iteration; a non-null params objType still wins.
			keyMap.put("objType", String.format(ResManager.loadKDString("参与人%s",
					"ParticipantModelBillInfoCollector_1", "bos-wf-engine", new Object[0]), ""));
			// 参数中指定了objType时优先使用
			if (params != null && params.get("objType") != null) {
				keyMap.put("objType", params.get("objType"));
			}

			// A switch on a String requires type to be non-null.
			String type = participantModelEntity.getType();
			// showValue is the participant's value and fills the placeholder of every label built
			// below.
			String showValue = participantModelEntity.getValue(); ;
			String validInfo = "";

			switch (type) {

				case "relation": // 处理协作关系
					// 动态获取前缀（遵循 useNewParticipantPage 条件）
					String prefix = getRelationParticipantPrefix(keyMap, participantModelEntity);
					// 参照组织
					String referenceOrg = participantModelEntity.getReferenceOrg();
					// Example: with prefix "bill" the label is the business-bill reference-org
					// text with showValue inserted, and referenceOrg is checked as a filter
					// dimension.
					validInfo = getParticipantValidShowValue(prefix, "referenceOrg", showValue);
					ValidatorUtil.validateForFilterDimensions(entityId, entityNumber, errors, keyMap, validInfo, referenceOrg);

					// 参照人校验
					String referencePerson = participantModelEntity.getReferencePerson();
					validInfo = getParticipantValidShowValue(prefix, "referencePerson", showValue);
					// Braces make referencePerson read as an expression; a null referencePerson
					// becomes the text "{null}".
					ValidatorUtil.validateBillFieldFromExpressionContent(entityId, entityNumber, errors, keyMap, validInfo, "{" + referencePerson + "}");

					// 处理协作参数
					List<CollaborationParam> collaborationParams = participantModelEntity.getCollaborationParams();
					if (collaborationParams != null && collaborationParams.size() > 0) {
						for (CollaborationParam collaborationParam : collaborationParams) {
							collaborationParam.getParamType();
							String valueExpression = collaborationParam.getValueExpression();
							// Empty expressions are skipped, and every non-empty one is checked
							// under the same "param" label, so errors from several parameters
							// carry identical text.
							if (StringUtils.isNotEmpty(valueExpression)) {
								ValidatorUtil.validateBillFieldFromExpressionContent(entityId, entityNumber, errors, keyMap,
										getParticipantValidShowValue(prefix, "param", showValue), valueExpression);
							}
						}
					}
					break;

				case "role": // 处理角色组织
					// 参照组织
					String businessOrgField = participantModelEntity.getBusinessOrgField();
					// The role's business-org field is checked as a filter dimension, labelled
					// with showValue.
					ValidatorUtil.validateForFilterDimensions(entityId, entityNumber, errors, keyMap,
							String.format(ResManager.loadKDString("角色:%s 参照组织",
							"ParticipantModelBillInfoCollector_5", "bos-wf-engine", new Object[0]), showValue), businessOrgField);

					// 角色维度校验
					String dimensionFieldStr = participantModelEntity.getDimensionField();
					if (dimensionFieldStr != null) {
						// The dimension field is parsed as a JSON object; each entry with a
						// non-blank value is checked, with its key named in the label.
						JSONObject dimensionFieldJson = JSONObject.parseObject(dimensionFieldStr);
						if (dimensionFieldJson != null) {
							for (Map.Entry<String, Object> jsonEntry : dimensionFieldJson.entrySet()) {
								if (jsonEntry != null && StringUtils.isNotBlank(jsonEntry.getValue())) {
									ValidatorUtil.validateForFilterDimensions(entityId, entityNumber, errors, keyMap,
											String.format(ResManager.loadKDString("角色:%1$s 筛选维度(%2$s)",
											"ParticipantModelBillInfoCollector_6", "bos-wf-engine", new Object[0]), showValue, jsonEntry.getKey()),
											jsonEntry.getValue().toString());
								}
							}
						}
					}
					break;

				case "plugin": // 处理插件类型
					// Plugins use the raw value as the plugin parameter content and label it with
					// getDescription_2 instead of showValue.
					String pluginValueStr = participantModelEntity.getValue();
					ValidatorUtil.validateBillFieldFromPluginParam(entityId, entityNumber, errors, keyMap,
							String.format(ResManager.loadKDString("插件:%s 插件参数", "ParticipantModelBillInfoCollector_7",
									"bos-wf-engine", new Object[0]), participantModelEntity.getDescription_2()),
							pluginValueStr);
					break;

				// Any other type gets no field checks here but still reaches the condition-rule
				// step below.
				default: // 处理人员、岗位和其他未分类类型
					// person/position等类型不需要特殊处理，保持空实现
					break;
			}
			//参与人条件
			Map<String, Object> extParams = new HashMap<>(1);
			// Copying params lets "info" be extended without changing the caller's map; objType
			// gets the default only when params has none.
			if (params != null) {
				extParams.putAll(params);
			}
			extParams.putIfAbsent("objType",String.format(ResManager.loadKDString("参与人%s",
					"ParticipantModelBillInfoCollector_1", "bos-wf-engine", new Object[0]), ""));
			if(participantModelEntity.getCondrule() != null){
				//判断显示文本是否为空
				ILocaleString showtext = participantModelEntity.getCondrule().getShowtext();
				if(showtext != null){
					// Any earlier info is kept in front of the condition text, joined with spaces
					// by strConcatWithSpaces.
					String preInfo = extParams.get("info") == null ? "" : extParams.get("info").toString();
					extParams.put("info",ValidatorUtil.strConcatWithSpaces(preInfo, " ", String.format(ResManager.loadKDString("参与人条件(%s)",
							"ParticipantModelBillInfoCollector_8", "bos-wf-engine", new Object[0]),showtext.getLocaleValue()), " "));
				}
				// The condition rule is collected even when its show text is null, just without
				// the added info.
				BillInfoCollectorStrategy.doCollect("ConditionRule", participantModelEntity.getCondrule(),
						errors, keyMap, entityNumber, entityId, extParams);
			}
		}
	}

	/**
	 * 收集操作信息
	 */
	@Override
	public void collectOperation(List<ValidationError> errors, Map<String, Object> keyMap,
								 List<ParticipantModelEntity> participantModelEntities, String entityNumber, String entityId,
								 Map<String, Object> params) {

	}

	/**
	 * 获取关联人参与人前缀
	 * @param participantModelEntity 参与人模型
	 */
	private String getRelationParticipantPrefix(Map<String, Object> keyMap,ParticipantModelEntity participantModelEntity) {

		// Any exception during resolution is logged and falls back to the plain "relation" prefix.
		try {
			// 仅在新界面下才执行子前缀校验
			if (!"true".equals(keyMap.get("useNewParticipantPage"))) {
				return "relation";
			}

			Object preSetCooperationDefNumbers =keyMap.get("preSetCooperationDefNumbers");
			// 类型校验：确保是 Set<String>
			if (!(preSetCooperationDefNumbers instanceof Set)) {
				return "relation"; // 类型不匹配，默认返回主前缀
			}

			Set<String> preSetCooperationDefNumberSet = (Set<String>) preSetCooperationDefNumbers;
			String relationType = participantModelEntity.getRelationType();
			String referenceOrg = participantModelEntity.getReferenceOrg();
			String referencePerson = participantModelEntity.getReferencePerson();
			String reportType = participantModelEntity.getReportType();
			//优先判断编号是否是预设编号
			if (StringUtils.isNotEmpty(reportType) && !preSetCooperationDefNumberSet.contains(reportType)) {
				return "customRelation";
			}
			// Remaining order: an org relation with a reference org gives "bill"; no reference
			// person gives "relation"; a person not starting with "model" gives "procData";
			// otherwise "bill", for example a person "modelX".
			if ("org".equals(relationType) && StringUtils.isNotEmpty(referenceOrg)) {
				return "bill";
			} else if (StringUtils.isEmpty(referencePerson)) {
				return "relation";
			} else if (!referencePerson.startsWith("model")) {
				return "procData";
			} else {
				return "bill";
			}
		} catch (Exception e) {
			logger.error("参与人映射错误",e);
			return "relation";
		}
	}
	/**
	 * 获取参与人有效显示值
	 */
	private String getParticipantValidShowValue(String prefix,String suffix,String showValue) {
		// Prefix and suffix are joined with an underscore, e.g. "procData" and "param" give
		// "procData_param"; a combination not matched below returns showValue unchanged.
		String showType =String.format("%s_%s", prefix, suffix);
		switch (showType) {
			// ===== 关系类 =======
			case "relation_referenceOrg":
				return String.format(ResManager.loadKDString("关系：%s 参照组织",
						"ParticipantModelBillInfoCollector_13", "bos-wf-engine", new Object[0]), showValue);
			case "relation_referencePerson":
				return String.format(ResManager.loadKDString("关系：%s 参照人",
						"ParticipantModelBillInfoCollector_14", "bos-wf-engine", new Object[0]), showValue);
			case "relation_param":
				return String.format(ResManager.loadKDString("关系：%s 参数",
						"ParticipantModelBillInfoCollector_15", "bos-wf-engine", new Object[0]), showValue);
			// ===== 业务单据类 =====
			case "bill_referenceOrg":
				return String.format(ResManager.loadKDString("业务单据：%s 参照组织",
						"ParticipantModelBillInfoCollector_16", "bos-wf-engine", new Object[0]), showValue);
			case "bill_referencePerson":
				return String.format(ResManager.loadKDString("业务单据：%s 参照人",
						"ParticipantModelBillInfoCollector_17", "bos-wf-engine", new Object[0]), showValue);
			case "bill_param":
				return String.format(ResManager.loadKDString("业务单据：%s 参数",
						"ParticipantModelBillInfoCollector_18", "bos-wf-engine", new Object[0]), showValue);

			// ===== 流程数据类 =====
			case "procData_referenceOrg":
				return String.format(ResManager.loadKDString("流程数据：%s 参照组织",
						"ParticipantModelBillInfoCollector_19", "bos-wf-engine", new Object[0]), showValue);
			case "procData_referencePerson":
				return String.format(ResManager.loadKDString("流程数据：%s 参照人",
						"ParticipantModelBillInfoCollector_20", "bos-wf-engine", new Object[0]), showValue);
			case "procData_param":
				return String.format(ResManager.loadKDString("流程数据：%s 参数",
						"ParticipantModelBillInfoCollector_21", "bos-wf-engine", new Object[0]), showValue);
			// ===== 自定义协作关系类 =====
			case "customRelation_referenceOrg":
				return String.format(ResManager.loadKDString("自定义协作关系：%s 参照组织",
						"ParticipantModelBillInfoCollector_22", "bos-wf-engine", new Object[0]), showValue);
			case "customRelation_referencePerson":
				return String.format(ResManager.loadKDString("自定义协作关系：%s 参照人",
						"ParticipantModelBillInfoCollector_23", "bos-wf-engine", new Object[0]), showValue);
			case "customRelation_param":
				return String.format(ResManager.loadKDString("自定义协作关系：%s 参数",
						"ParticipantModelBillInfoCollector_24", "bos-wf-engine", new Object[0]), showValue);
			default:
				return showValue; // 默认返回原始值
		}
	}
}
