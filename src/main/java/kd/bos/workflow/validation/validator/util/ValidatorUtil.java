/*
 * Static helpers that turn a workflow process model into validation records and warnings. The
 * collect methods walk participants, message receivers, execution listeners and condition-rule
 * entries. For each referenced user, role, script, org, position or other base data they append a
 * ValidationData whose type string later picks its bucket in collatValidationDatas. Other methods
 * check bill fields named in {model.xxx} expressions and bill operations against entity metadata
 * and add ValidationError objects directly, and checkForkJoinModelPath walks the graph depth-first
 * from the start event to compare the fork/join structures of neighbouring nodes. Most of them
 * share a caller-owned keyMap, which supplies the message fields copied into each record and also
 * receives writes (an accumulated info prefix, ruleType, parentFieldId, metadata and operation
 * caches), so the order of calls on one map changes later output.
 */
package kd.bos.workflow.validation.validator.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.ExtensionAttribute;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfRoleDimensionUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.comparetype.CompareTypesUtils;
import kd.bos.workflow.engine.comparetype.WfCompareTypeDto;
import kd.bos.workflow.engine.dynprocess.freeflow.WFValidationError;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.RoleDimension;
import kd.bos.workflow.engine.impl.cmd.task.CRRDimenTypeConstant;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;
import kd.bos.workflow.engine.rule.util.ExpressionPropUtils;
import kd.bos.workflow.util.WfComMultiLangUtil;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;

public class ValidatorUtil {
	private static Log logger = LogFactory.getLog(ValidatorUtil.class);
	/**
	 * JSON and map keys read from listener implementations and from the value maps of
	 * condition-rule entries.
	 */
	private static final String VALUE = "value";
	private static final String NUMBER = "number";
	private static final String TYPE= "type";
	/**
	 * Prefix of keyMap entries that hold an EntityMetadata per entity id;
	 * getEntityMetadataFromKeyMapCache writes them and copyMetadataCache carries them into another
	 * map, so both must build keys the same way.
	 */
	public static final String METADATA_CACHE_PREFIX = "metadataCacheKey_";
	
	/**
	 * 根据参数构造校验错误
	 */
	public static ValidationError getValidationError(Map<String, Object> param) {
		// Every field goes through getStringValueByKey, so an absent key yields an empty string
		// rather than null. The map key elementType fills flowElementType, and property is never
		// set here, unlike the ValidationInfo overload.
		ValidationError error = new ValidationError();
		error.setDefaultDescription(getStringValueByKey(param, "defaultDescription"));
		error.setTitle(getStringValueByKey(param, "title"));
		error.setSecondTitle(getStringValueByKey(param, "secondTitle"));
		error.setObjName(getStringValueByKey(param, "objName"));
		error.setObjType(getStringValueByKey(param, "objType"));
		error.setInfo(getStringValueByKey(param, "info"));
		error.setInfoType(getStringValueByKey(param, "infoType"));
		error.setActivityId(getStringValueByKey(param, "activityId"));
		error.setFlowElementType(getStringValueByKey(param, "elementType"));
		return error;
	}

	/**
	 * 将JSON读取成ParticipantModelEntityImpl
	 * @param participantJson
	 * @return
	 */
	public static ParticipantModelEntityImpl createParticipantFromJson(JSONObject participantJson) {
		// A null JSON returns null instead of an empty entity, so callers must handle a null
		// participant.
		if(participantJson == null){
			return null;
		}
		try {
			// selectedType is stored as a one-element list of STRING extension attributes under
			// its own name; the attribute is created even when the JSON has no selectedType, with
			// a null value.
			ParticipantModelEntityImpl participantModelEntity = new ParticipantModelEntityImpl();
			Map<String, List<ExtensionAttribute>> attributes = new HashMap<String, List<ExtensionAttribute>>();
			ExtensionAttribute extensionAttribute = new ExtensionAttribute();
			extensionAttribute.setName("selectedType");
			String selectedType = participantJson.getString("selectedType");
			extensionAttribute.setValue(selectedType);
			extensionAttribute.setType("STRING");
			List<ExtensionAttribute> extensionattributes = new ArrayList<>();
			extensionattributes.add(extensionAttribute);
			attributes.put("selectedType", extensionattributes);
			participantModelEntity.setAttributes(attributes);
			DynamicObject dynamicObject = participantModelEntity.getDynamicObject();
			// Each JSON entry is copied onto the participant's DynamicObject. A key the object
			// rejects throws inside the inner try, so only that entry is logged and skipped while
			// the rest continue.
			for (Map.Entry<String,Object> json : participantJson.entrySet()) {
				try {
					dynamicObject.set(json.getKey(),json.getValue());
					// Setting property after each copied entry means a property key in the JSON is
					// overwritten with participant; if the JSON is empty the loop never runs and
					// property stays unset.
					dynamicObject.set("property","participant");
				}catch (Exception e){
					logger.error("set value error");
				}
			}
			return participantModelEntity;
		}catch (Exception e){
			// Any failure outside the per-entry copy is logged with its stack trace and turns into
			// a null result, the same as a null input.
			logger.error("create participant from json error",e);
			return null;
		}
	}

	/**
	 * Copies every message field from the info, including property, so errors built from collected
	 * ValidationData keep the field that produced them; validationInfo must not be null.
	 */
	public static ValidationError getValidationError(ValidationInfo validationInfo) {
		ValidationError error = new ValidationError();
		error.setDefaultDescription(validationInfo.getDefaultDescription());
		error.setTitle(validationInfo.getTitle());
		error.setSecondTitle(validationInfo.getSecondTitle());
		error.setObjName(validationInfo.getObjName());
		error.setObjType(validationInfo.getObjType());
		error.setInfo(validationInfo.getInfo());
		error.setInfoType(validationInfo.getInfoType());
		error.setActivityId(validationInfo.getActivityId());
		error.setProperty(validationInfo.getProperty());
		error.setFlowElementType(validationInfo.getFlowElementType());
		return error;
	}

	/**
	 * Each call returns a new ValidationInfo built only from keyMap's current values, so
	 * collectors can append their own text to one item without touching others or the map itself.
	 */
	public static ValidationInfo buildValidationInfo(Map<String, Object> param) {
		ValidationInfo validationInfo = new ValidationInfo();
		validationInfo.setDefaultDescription(getStringValueByKey(param, "defaultDescription"));
		validationInfo.setTitle(getStringValueByKey(param, "title"));
		validationInfo.setSecondTitle(getStringValueByKey(param, "secondTitle"));
		validationInfo.setObjName(getStringValueByKey(param, "objName"));
		validationInfo.setObjType(getStringValueByKey(param, "objType"));
		validationInfo.setInfo(getStringValueByKey(param, "info"));
		validationInfo.setInfoType(getStringValueByKey(param, "infoType"));
		validationInfo.setActivityId(getStringValueByKey(param, "activityId"));
		validationInfo.setFlowElementType(getStringValueByKey(param, "elementType"));
		return validationInfo;
	}

	/**
	 * param must not be null; a present value is cast to String, so a non-String value under the
	 * key throws ClassCastException instead of falling back to the empty default.
	 */
	private static String getStringValueByKey(Map<String, Object> param, String key) {
		String ret = "";
		if (null != param.get(key)) {
			return (String) param.get(key);
		}
		return ret;
	}

	/**
	 * 获取ValidationData
	 * @param bill 单据identity
	 * @return ValidationData
	 */
	public static ValidationData getValidationDataByBill(String type, String bill,ValidationInfo validationInfo) {
		// The type argument is what collatValidationDatas switches on, so it must match one of its
		// case labels, such as bill, or the item is dropped there.
		ValidationData validationData = new ValidationData();
		validationData.setType(type);
		validationData.setBillNumber(bill);
		validationData.setValidationInfo(validationInfo);
		return validationData;
	}

    /**
     * Same as getValidationDataByBill, plus the entry bill identifier.
     */
    public static ValidationData getValidationDataByBillEmbedded(String type, String bill,ValidationInfo validationInfo,String entryBill) {
        ValidationData validationData = new ValidationData();
        validationData.setType(type);
        validationData.setBillNumber(bill);
        validationData.setValidationInfo(validationInfo);
        validationData.setEntryBill(entryBill);
        return validationData;
    }
	
	/**
	 * Carries a bill field together with its bill number so the field can be checked on that bill.
	 */
	public static ValidationData getValidationDataByRoleBillField(String type,String bill,String billField,ValidationInfo validationInfo) {
		ValidationData validationData = new ValidationData();
		validationData.setType(type);
		validationData.setBillField(billField);
		validationData.setBillNumber(bill);
		validationData.setValidationInfo(validationInfo);
		return validationData;
	}
	
	/**
	 * Carries one bill operation key together with its bill number.
	 */
	public static ValidationData getValidationDataByBillOperation(String type,String bill, String billOperation,ValidationInfo validationInfo) {
		ValidationData validationData = new ValidationData();
		validationData.setType(type);
		validationData.setBillNumber(bill);
		validationData.setBillOperation(billOperation);
		validationData.setValidationInfo(validationInfo);
		return validationData;
	}

	/**
	 * The type is fixed to extItf, which collatValidationDatas routes into the extItfs list.
	 */
	public static ValidationData getValidationDataByExtItf(String billNumber, String extItf,ValidationInfo validationInfo){
		ValidationData validationData = new ValidationData();
		validationData.setType("extItf");
		validationData.setBillNumber(billNumber);
		validationData.setExtItf(extItf);
		validationData.setValidationInfo(validationInfo);
		return validationData;
	}
	
    /**
     * Only a summary and no bill number is set, so consumers of summary items must not rely on
     * billNumber.
     */
    public static ValidationData getValidationDataByBillSummary(String type,String billSummary,ValidationInfo validationInfo) {
        ValidationData validationData = new ValidationData();
        validationData.setType(type);
        validationData.setBillSummary(billSummary);
        validationData.setValidationInfo(validationInfo);
        return validationData;
    }

    /**
     * Carries both the number and display name of the bill a call activity refers to.
     */
    public static ValidationData getValidationBillCallActivity(String type,String billNumber,String billName,ValidationInfo validationInfo) {
        ValidationData validationData = new ValidationData();
        validationData.setType(type);
        validationData.setBillNumber(billNumber);
        validationData.setBillName(billName);
        validationData.setValidationInfo(validationInfo);
        return validationData;
    }
    
	public static ValidationData getValidationDataByRole(String type,String roleNumber, ValidationInfo validationInfo) {
		// Passes an empty map so the general map is never null for role items created from
		// condition rules; only the participant path supplies dimensionValidation.
		return getValidationDataByRole(type, roleNumber, new HashMap<String,Object>(0), validationInfo);
	}

	/**
	 * The map is stored as given, so later changes the caller makes to it show in the item.
	 */
	public static ValidationData getValidationDataByRole(String type, String roleNumber, Map<String, Object> map, ValidationInfo validationInfo) {
		ValidationData validationData = new ValidationData();
		validationData.setType(type);
		validationData.setRoleNumber(roleNumber);
		validationData.setGeneralMap(map);
		validationData.setValidationInfo(validationInfo);
		return validationData;
	}

	/**
	 * userId is kept as a string, exactly as split from participant values or read from rule value
	 * maps.
	 */
	public static ValidationData getValidationDataByUser(String type,String userId,ValidationInfo validationInfo) {
		ValidationData validationData = new ValidationData();
		validationData.setType(type);
		validationData.setUserId(userId);
		validationData.setValidationInfo(validationInfo);
		return validationData;
	}

	/**
	 * Used for base data that has no dedicated branch; it keeps entity number, record number and
	 * id so the check can look the record up.
	 */
	public static ValidationData getValidationDataByBaseData(String type, String baseDataType, String baseDataNumber, String baseDataId, ValidationInfo validationInfo) {
		ValidationData validationData = new ValidationData();
		validationData.setType(type);
		validationData.setBaseDataType(baseDataType);
		validationData.setBaseDataNumber(baseDataNumber);
		validationData.setBaseDataId(baseDataId);
		validationData.setValidationInfo(validationInfo);
		return validationData;
	}

	/**
	 * ksScript holds the script number, taken from a plugin participant or an execution listener.
	 */
	public static ValidationData getValidationDataByKSScript(String type,String ksScript,ValidationInfo validationInfo) {
		ValidationData validationData = new ValidationData();
		validationData.setType(type);
		validationData.setKsScript(ksScript);;
		validationData.setValidationInfo(validationInfo);
		return validationData;
	}

	/**
	 * orgId is the string id from a rule value or an org-type entry row.
	 */
	public static ValidationData getValidationDataByOrg(String type,String orgId,ValidationInfo validationInfo) {
		ValidationData validationData = new ValidationData();
		validationData.setType(type);
		validationData.setOrg(orgId);
		validationData.setValidationInfo(validationInfo);
		return validationData;
	}

	/**
	 * Carries no object to look up, only a type and message, so condrule items work as ready-made
	 * messages.
	 */
	public static ValidationData getValidationDataByCondRule(String type,ValidationInfo validationInfo) {
		ValidationData validationData = new ValidationData();
		validationData.setType(type);
		validationData.setValidationInfo(validationInfo);
		return validationData;
	}

    /**
     * Turns a list of participants into user, role, script and position items, runs dimension and
     * condition-rule checks per participant, and reports more than one default (else) branch. It
     * mutates keyMap: info may gain a condition-rule label and ruleType is overwritten per rule.
     */
    public static void collectValidationDatasFromParticipant(kd.bos.workflow.bpmn.model.Process process, 
	        List<ParticipantModelEntityImpl> participant, List<ValidationData> validationDatas, Map<String, Object> keyMap, String bizEntityNumber) {
        // A null or empty list returns before any query runs.
        if (participant == null || participant.isEmpty()) {
            return;
        }
        // countNum ensures the condition-rule label is appended to keyMap info only once per call;
        // countElse counts participants marked as the default branch.
        int countNum = 0;
        int countElse = 0;
        // 获取所有角色ID
        Set<Long> roleIdSet = new HashSet<>(participant.size());
        // Role ids are gathered first so the dimensions of all roles are read with a single query
        // instead of one per participant.
        for (ParticipantModelEntityImpl participantModelEntityImpl : participant) {
            final String type = participantModelEntityImpl.getType();
            if ("role".equals(type)) {
                roleIdSet.add(participantModelEntityImpl.getRoleId());
            }
        }

        // 查询角色维度
        DynamicObjectCollection roleCollection = QueryServiceHelper.query("wf_role", "id,roledimension", new QFilter[]{
            new QFilter("id", "in", roleIdSet)});
        // Maps role id to its dimension string; a role missing from the query result gives null,
        // and checkBillFieldForParticipant then skips the dimension check.
        Map<Long, String> dimensionMap = new HashMap<>(roleCollection.size());
        for (DynamicObject role : roleCollection) {
            dimensionMap.put(role.getLong("id"), role.getString("roleDimension"));
        }

        for (ParticipantModelEntityImpl participantModelEntityImpl : participant) {
            final DynamicObject dynamicObject = participantModelEntityImpl.getDynamicObject();
            //参与人/角色/关系/插件
            final String type = participantModelEntityImpl.getType();

            Object defaultCond = participantModelEntityImpl.getDefaultCondition();
            // The default condition is counted only when it is non-empty and true; the cast
            // assumes the stored value is a Boolean.
            if (WfUtils.isNotEmptyString(defaultCond) && (Boolean) defaultCond) {
                countElse += 1;
            }
            //person/role/relation/plugin/position
            if ("person".equals(type)) {
                // The value is a comma-separated id list; each id gets its own user item with a
                // fresh info, so a value of 1001,1002 produces two items.
                final String personsStr = dynamicObject.getString("value");
                final String[] persons = personsStr.split(",");
                for (String person : persons) {
                    ValidationInfo validationInfo = buildValidationInfo(keyMap);
                    final String info1 = strConcat(validationInfo.getInfo(), ResManager.loadKDString("人员", "ValidatorUtil_6", "bos-wf-engine"));
                    validationInfo.setInfo(info1);
                    validationInfo.setProperty("participant");
                    validationDatas.add(ValidatorUtil.getValidationDataByUser("user", person, validationInfo));
                }
            } else if ("role".equals(type)) {
                // One role item is added with dimensionValidation set to true, then the
                // participant's dimension fields are checked against that role's dimensions.
                final String roleId = String.valueOf(participantModelEntityImpl.getRoleId());
                final String roleDesc = participantModelEntityImpl.getValue();
                ValidationInfo validationInfo = buildValidationInfo(keyMap);
                final String info1 = strConcat(validationInfo.getInfo(),
                    String.format(ResManager.loadKDString("工作流角色(%1$s)", "ValidatorUtil_7", "bos-wf-engine"), roleDesc));
                validationInfo.setInfo(info1);
                Map<String, Object> map = new HashMap<String, Object>(1);
                map.put("dimensionValidation", Boolean.TRUE);
                validationDatas.add(ValidatorUtil.getValidationDataByRole("role", roleId, map, validationInfo));

                // 获取角色维度
                checkBillFieldForParticipant(dimensionMap.get(participantModelEntityImpl.getRoleId()), process, 
                    participantModelEntityImpl, validationDatas, keyMap, bizEntityNumber);

            } else if ("plugin".equals(type)) {
                // A plugin value is a JSON object whose type selects the kind; for script the
                // inner value is itself a JSON string whose number is the script number. Other
                // plugin types add nothing.
                final String valueStr = dynamicObject.getString("value");
                final JSONObject value = (JSONObject) JSONObject.parse(valueStr);
                final String pluginType = value.getString("type");
                if ("script".equals(pluginType)) {
                    final String ksScript = ((JSONObject) JSONObject.parse(value.getString("value"))).getString("number");
                    ValidationInfo validationInfo = buildValidationInfo(keyMap);
                    final String info1 = strConcat(validationInfo.getInfo(), String.format(ResManager.loadKDString("插件(%1$s)", "ValidatorUtil_8", "bos-wf-engine"), ksScript));
                    validationInfo.setInfo(info1);
                    validationDatas.add(ValidatorUtil.getValidationDataByKSScript("ks", ksScript, validationInfo));
                }
            } else if("position".equals(type)) {
                // Positions are comma-separated like persons; each id becomes a position item
                // whose label includes that id.
                final String personsStr = dynamicObject.getString("value");
                final String[] positions = personsStr.split(",");
				for (String position : positions) {
					ValidationInfo validationInfo = buildValidationInfo(keyMap);
					final String info = strConcat(validationInfo.getInfo(), String.format(ResManager.loadKDString("岗位(%1$s)", "ValidatorUtil_6_2", "bos-wf-engine"), position));
					validationInfo.setInfo(info);
					validationDatas.add(ValidatorUtil.getValidationDataByPosition("position", position, validationInfo));
				}
			}

			// Rule handling happens after the type branch, so a participant of any type, including
			// unknown ones, can still add condition-rule items.
			ConditionalRuleEntity conditionalRule = participantModelEntityImpl.getCondrule();
			if (null != conditionalRule) {
				// The label is written into keyMap itself, not a copy, so every item built later
				// from this map, including by other methods, carries it.
				if (countNum==0) {
                    final String info1 = strConcat((String) keyMap.get("info"), ResManager.loadKDString("条件规则 ", "ValidatorUtil_9", "bos-wf-engine"));
                    keyMap.put("info", info1);
				}
                // ruleType is overwritten for each participant's rule before its entries are
                // collected.
                keyMap.put("ruleType", conditionalRule.getType());
                collectValidationDatasFromConditionRules(process, conditionalRule.getEntryentity(), validationDatas, keyMap, bizEntityNumber);
				// Incremented only after the first rule's entries are collected, so those entries
				// already see the label added above.
				countNum++;
                // 基于条件规则检查
                validateAfterAuditFromConditionRules(process, conditionalRule.getExpression(), validationDatas, keyMap);
			}
		}
		// A single default branch is allowed; two or more add one condrule item, for example three
		// defaults still give only one item.
		if (countElse>1) {
			ValidationInfo validationInfo = buildValidationInfo(keyMap);
            final String info1 = strConcat(validationInfo.getInfo(), ResManager.loadKDString("逻辑符存在多个 否则", "ValidatorUtil_18", "bos-wf-engine"));
            validationInfo.setInfo(info1);
			validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
		}
	}

	/**
	 * Same shape as the other factories; the type passed in is position, which
	 * collatValidationDatas puts into its positions list.
	 */
	private static ValidationData getValidationDataByPosition(String type, String positionId, ValidationInfo validationInfo) {
		ValidationData validationData = new ValidationData();
		validationData.setType(type);
		validationData.setPositionId(positionId);
		validationData.setValidationInfo(validationInfo);
		return validationData;
	}

	/**
	 * Each message model's receivers go through collectValidationDatasFromParticipant first, then
	 * the model's own rule entries are collected. countNum here is separate from the one inside
	 * the participant method, so keyMap info can gain the condition-rule label once from each.
	 */
	public static void collectValidationDatasFromMessageSendModel(
	        kd.bos.workflow.bpmn.model.Process process, List<MessageSendModel> msg, List<ValidationData> validationDatas, Map<String, Object> keyMap, String bizEntityNumber) {
		if (msg != null && ! msg.isEmpty()) {
			int countNum = 0 ;
			for (MessageSendModel messageSendModel: msg) {
                final List<ParticipantModelEntityImpl> receiver = messageSendModel.getReceiver();
                collectValidationDatasFromParticipant(process, receiver, validationDatas, keyMap, bizEntityNumber);
                ConditionalRuleEntity conditionalRule = messageSendModel.getRule();
                if (null != conditionalRule) {
                    List<ConditionalEntity> condRules = conditionalRule.getEntryentity();
                    if (countNum == 0) {
                        keyMap.put("info", strConcat((String) keyMap.get("info"), ResManager.loadKDString("条件规则 ", "ValidatorUtil_9", "bos-wf-engine")));
                    }
                    keyMap.put("ruleType", conditionalRule.getType());
                    collectValidationDatasFromConditionRules(process, condRules, validationDatas, keyMap, bizEntityNumber);
                    countNum++;
                }
            }
        }
    }

	/**
	 * Only script listeners with a non-blank number produce items, each a ks item; billNumber is
	 * not read.
	 */
	public static void collectValidationDatasFromActivitiListener(
	        List<ActivitiListener> executionListeners, List<ValidationData> validationDatas, String billNumber, Map<String, Object> keyMap) {
        if (executionListeners == null || executionListeners.isEmpty()) {
            return;
        }
		for (ActivitiListener executionListener : executionListeners) {
			String implementation = executionListener.getImplementation();
			// Listeners without an implementation are skipped; later listeners are still
			// examined.
			if (WfUtils.isEmpty(implementation)) {
				continue;
			}
			// The implementation must parse to a JSON object with a type and, for scripts, a
			// nested value object holding the script number.
			final JSONObject activity = (JSONObject) JSONObject.parse(implementation);
			final String type = activity.getString(TYPE);
			if ("script".equals(type) ) {
				JSONObject value = activity.getJSONObject(VALUE);
				String classname = value.getString(NUMBER);
				if (StringUtils.isNotBlank(classname)) {
					ValidationInfo validationInfo = buildValidationInfo(keyMap);
                    // The script number is appended after the label, so the message reads keyMap
                    // info, the label, then the number.
                    final String info1 = strConcat(validationInfo.getInfo(), ResManager.loadKDString("脚本 ", "ValidatorUtil_10", "bos-wf-engine"), classname);
                    validationInfo.setInfo(info1);
					validationDatas.add(getValidationDataByKSScript("ks",classname,validationInfo));
				}
			}
		}

	}

	/**
	 * Reports the role dimensions a role participant leaves without a configured field as one
	 * warning item; nothing is added when every dimension is covered or roleDimension is empty.
	 */
	private static void checkBillFieldForParticipant(String roleDimension, kd.bos.workflow.bpmn.model.Process 
	        mainProcess, ParticipantModelEntityImpl participantModelEntityImpl, List<ValidationData> validationDatas, Map<String, Object> keyMap, String bizEntityNumber) {
		String entityNumber = (String) keyMap.get("entityNumber");
		if (ProcessType.BizFlow.name().equals(mainProcess.getProcessType()) && WfUtils.isNotEmpty(bizEntityNumber)) {
			entityNumber = bizEntityNumber;
		}
        // businessOrg is either a JSON object with selectType and parseInfo or a plain field
        // expression, and the two are handled in separate branches.
        String businessOrg = participantModelEntityImpl.getBusinessOrgField();
        String dimensionField = participantModelEntityImpl.getDimensionField();
        if (WfUtils.isNotEmpty(businessOrg)) {
            if (WfUtils.isJSONObject(businessOrg)) {
                JSONObject parseObject = JSONObject.parseObject(businessOrg);
                String selectType = String.valueOf(parseObject.get("selectType"));
                String parseInfo = (String) parseObject.get("parseInfo");
                if (CRRDimenTypeConstant.BUSINESSFIELD.getValue().equals(selectType)) {
                    ValidationInfo validationInfo = buildValidationInfo(keyMap);
                    String newParseInfo = ExpressionCalculatorUtil.removeFieldPrefix(parseInfo);
                    final String info1 = strConcat(validationInfo.getInfo(), ResManager.loadKDString("参照组织未能在单据实体上找到对应字段:", "ValidatorUtil_24", "bos-wf-engine"), newParseInfo);
                    validationInfo.setInfo(info1);
                }
            } else {
                ValidationInfo validationInfo = buildValidationInfo(keyMap);
                String newBusinessOrg = ExpressionCalculatorUtil.removeFieldPrefix(businessOrg);
                final String info1 = strConcat(validationInfo.getInfo(), 
                    ResManager.loadKDString("参照组织未能在单据实体上找到对应字段:", "ValidatorUtil_24", "bos-wf-engine"), newBusinessOrg);
                validationInfo.setInfo(info1);
            }
        }
        // Starts empty, so when the participant has no dimensionField every dimension of the role
        // counts as unset below.
        Map<String, Object> dimensionMap = new HashMap<>(0);
        if (WfUtils.isNotEmpty(dimensionField)) {
            // dimensionField is a JSON object keyed by dimension entity number; each value is
            // itself a JSON string with selectType and parseInfo.
            dimensionMap = (Map<String, Object>) SerializationUtils.fromJsonString(dimensionField, Map.class);
            for (Map.Entry<String, Object> entry : dimensionMap.entrySet()) {
                JSONObject obj = JSONObject.parseObject((String) entry.getValue());
                String selectType = String.valueOf(obj.get("selectType"));
                String parseInfo = (String) obj.get("parseInfo");
                if (CRRDimenTypeConstant.BUSINESSFIELD.getValue().equals(selectType)) {
                    ValidationInfo validationInfo = buildValidationInfo(keyMap);
                    String newParseInfo = ExpressionCalculatorUtil.removeFieldPrefix(parseInfo);
                    final String info1 = strConcat(validationInfo.getInfo(),
                        ResManager.loadKDString(
                            "参照维度%1$s%2$s%3$s未能在单据实体上找到对应字段:", "ValidatorUtil_25", "bos-wf-engine"),
                            newParseInfo);
                    validationInfo.setInfo(info1);
                }
            }
        }
        //维度
        if (WfUtils.isNotEmpty(roleDimension)) {
            StringBuilder delNumber = new StringBuilder();
            // The role's dimension string is expanded into RoleDimension objects under the
            // dimensions key.
            Map<String, Object> dimensionInfos = WfRoleDimensionUtil.getDimensionInfos(roleDimension);
            List<RoleDimension> list = (List<RoleDimension>) dimensionInfos.get("dimensions");
            for (RoleDimension dimension : list) {
                // A dimension is unset when its entity number is not a key of the participant's
                // dimension map.
                if (!dimensionMap.containsKey(dimension.getEntityNumber())) {
                    DynamicObject dynObject = WfRoleDimensionUtil.getObjectType(dimension.getEntityNumber());
                    // When the dimension entity type cannot be resolved, the label is the generic
                    // dimension word plus the last character of the index, so an index ending in 2
                    // yields that word followed by 2.
                    if (WfUtils.isNullObject(dynObject)) {
                        delNumber = delNumber.append(ResManager.loadKDString("维度","ValidatorUtil_26","bos-wf-engine"))
                            .append(dimension.getIndex().charAt(dimension.getIndex().length() - 1)).append("、");
                    } else {
                        delNumber = delNumber.append(dynObject.getDataEntityType().getDisplayName().getLocaleValue()).append("、");
                    }
                }
            }
            // The substring drops the trailing separator, so A、B、 becomes A、B. The message starts
            // with its own label rather than keyMap info.
            if (delNumber.length() != 0) {
                ValidationInfo validationInfo = buildValidationInfo(keyMap);
                final String info1 = strConcat(ResManager.loadKDString("参照维度未设置:", "ValidatorUtil_27", "bos-wf-engine"), delNumber.substring(0, delNumber.length() - 1));
                validationInfo.setInfo(info1);
                // The item is marked as a warning and typed default, which collatValidationDatas
                // puts into defaultValidationData.
                validationInfo.setInfoType("warning");
                ValidationData validationData = new ValidationData();
                validationData.setType("default");
                validationData.setValidationInfo(validationInfo);
                validationDatas.add(validationData);
            }
        }


    }

	/**
	 * 收集

	 * @param conditionRules 条件规则
	 * @param validationDatas validationData
	 * @param keyMap keyMap
	 */
    public static void collectValidationDatasFromConditionRules(kd.bos.workflow.bpmn.model.Process mainProcess, 
            List<ConditionalEntity> conditionRules, List<ValidationData> validationDatas, Map<String, Object> keyMap, String bizEntityNumber) {
        // Null or empty entries return before any metadata is read.
        if (null == conditionRules || conditionRules.isEmpty()) {
            return;
        }
        // For a business flow with an entity number given, that entity's metadata is read by
        // number; otherwise, or when the read returns null, the metadata cached in keyMap under
        // billEntityMeta is used.
        String entityNumber = (String) keyMap.get("entityNumber");
        EntityMetadata metadata = null;
        if (ProcessType.BizFlow.name().equals(mainProcess.getProcessType()) && WfUtils.isNotEmpty(bizEntityNumber)) {
            // 业务流程时，使用传入的业务实体编码
            entityNumber = bizEntityNumber;
            metadata =
                    (EntityMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity), MetaCategory.Entity);
        }
        if (null == metadata) {
            metadata = (EntityMetadata) keyMap.get("billEntityMeta");
        }
        for (ConditionalEntity conditionalEntity : conditionRules) {
            final String option = conditionalEntity.getOperation();
            String valueType = conditionalEntity.getValuetype();
            // Entries whose value type is fieldVal are skipped entirely.
            if ("fieldVal".equals(valueType)) {
                continue;
            }
            String expressionObj = conditionalEntity.getParamnumber();
            String expression = expressionObj;
            // Extracts the identifier after value=, so a text like value=boid gives boid. The
            // contains test also accepts value = with a space, but the pattern needs no space, so
            // such text finds no match and the whole string is used.
            if (expressionObj.contains("value=") || expressionObj.contains("value =")) {
                // value=boid => boid
                Pattern pattern = Pattern.compile("value=([\\w\\.]+)");
                Matcher matcher = pattern.matcher(expressionObj);
                if (matcher.find()) {
                    expression = matcher.group(1).trim();
                }
            }
            String eNum = "";
            // Only entries without an entity number resolve one from the expression; a copy of
            // keyMap gets validateFlag and the resolved entity number so the caller's map is not
            // changed.
            if (WfUtils.isEmpty(conditionalEntity.getEntitynumber())) {
                try {
                    Map<String, Object> map = new HashMap<>();
                    map.putAll(keyMap);
                    map.put("validateFlag", Boolean.TRUE);
                    map.put("entityNumber", entityNumber);
                    ExpressionProperty prop = ExpressionPropUtils.getPropByExpression(expression, metadata, mainProcess, map);
                    // A null property leaves eNum empty, so the entry adds nothing.
                    if (null != prop) {
                        // 判断基础资料字段，获取实体Id
                        if ("F7".equals(prop.getControlType())) {
                            eNum = prop.getEntityNumber();
                            // 使用业务组件时，实体id转业务组件编码
                            List<CompareTypeDto> compareTypeDtoList = CompareTypesUtils.get().getCompareTypesByType(prop.getControlType(), eNum);
                            if (null != compareTypeDtoList && ! compareTypeDtoList.isEmpty()) {
                                for (CompareTypeDto c : compareTypeDtoList) {
                                    if (null != option && option.equals(c.getId()) && c instanceof WfCompareTypeDto) {
                                        eNum = ((WfCompareTypeDto)c).getEntityId();
                                    }
                                }
                            }
                        } else {
                            continue;
                        }
                    }
                } catch (KDException e) {
                    // The exception is only logged, and eNum stays empty; for a business flow,
                    // marked in keyMap processType, the message is also added as a condrule item.
                    logger.error("getPropByExpression error:" + e.getMessage());
                    if ("BizFlow".equals(keyMap.get("processType"))) {
                        ValidationInfo validationInfo = buildValidationInfo(keyMap);
                        final String info1 = strConcat(validationInfo.getInfo(), e.getMessage());
                        validationInfo.setInfo(info1);
                        validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
                    }
                }
            } else {
                eNum = conditionalEntity.getEntitynumber();
            }
            if (WfUtils.isNotEmpty(eNum)) {
                List<Map<String, Object>> valueList = new ArrayList<>();
                // The value is either a JSON array of maps or a single map, so [{..},{..}] gives
                // two entries and {..} gives one.
                Object valueObject = conditionalEntity.getValue();
                if (WfUtils.isNotEmptyString(valueObject)) {
                    final String valueObjectString = valueObject.toString();
                    if (valueObjectString.startsWith("[")) {
                        List<Map<String, Object>> retList = SerializationUtils.fromJsonStringToList(valueObjectString, Map.class);
                        valueList.addAll(retList);
                    } else {
                        Map<String, Object> valueMap = (Map<String, Object>) JSON.parse(valueObjectString);
                        valueList.add(valueMap);
                    }
                }
                    if (valueList != null && ! valueList.isEmpty()) {
                    // The label lets the org-type branch move on to the next value as soon as one
                    // of its rows has been reported.
                    nextItem:
                    for (int i = 0; i < valueList.size(); i++) {
                        // Each value map holds the record number under number and the id, as a
                        // string, under value; both are cast to String.
                        final String number = (String) valueList.get(i).get("number");
                        String id = (String) valueList.get(i).get("value");
                        // Users, workflow roles, orgs and org types each get a dedicated item; any
                        // other entity falls through to a generic base data item.
                        if ("bos_user".equals(eNum)) {
                            ValidationInfo validationInfo = buildValidationInfo(keyMap);
                            final String info1 = strConcat(validationInfo.getInfo(), ResManager.loadKDString("人员", "ValidatorUtil_6", "bos-wf-engine"));
                            validationInfo.setInfo(info1);
                            validationDatas.add(ValidatorUtil.getValidationDataByUser("user", id, validationInfo));
                        } else if ("wf_role".equals(eNum)) {
                            final String roleId = (String) valueList.get(i).get("value");
                            // The role label uses the alias from the value map, not the number.
                            final String roleDesc = (String) valueList.get(i).get("alias");
                            ValidationInfo validationInfo = buildValidationInfo(keyMap);
                            final String info1 = strConcat(validationInfo.getInfo(),
                                String.format(ResManager.loadKDString("工作流角色(%1$s)", "ValidatorUtil_7", "bos-wf-engine"), roleDesc));
                            validationInfo.setInfo(info1);
                            validationDatas.add(ValidatorUtil.getValidationDataByRole("role", roleId, validationInfo));
                        } else if ("bos_org".equals(eNum)) {
                            ValidationInfo validationInfo = buildValidationInfo(keyMap);
                            final String info1 = strConcat(validationInfo.getInfo(), String.format(ResManager.loadKDString("组织(%1$s)", "ValidatorUtil_11", "bos-wf-engine"), number));
                            validationInfo.setInfo(info1);
                            validationDatas.add(ValidatorUtil.getValidationDataByOrg("org", id, validationInfo));
                        } else if ("wf_orgtype".equals(eNum)) {
							final String orgTypeId = (String) valueList.get(i).get(VALUE);
							final String orgTypeNumber = (String) valueList.get(i).get(NUMBER);
							// Reads the org type's status and its org entry rows; the id must
							// parse as a Long. Each returned row stands for one org entry.
							DynamicObjectCollection orgObjects = QueryServiceHelper.query("wf_orgtype", "status,entryentity.orgid,entryentity.orgnumber", new QFilter[]{new QFilter("id", "=", Long.valueOf(orgTypeId))});
							ValidationInfo validationInfo = buildValidationInfo(keyMap);
							String info = WfUtils.transBlank(validationInfo.getInfo());
							String orgTpNum = WfUtils.transBlank(orgTypeNumber);
							if (null != orgObjects && !orgObjects.isEmpty()) {
								for (DynamicObject dObject : orgObjects) {
									validationInfo = buildValidationInfo(keyMap);
									final String status = dObject.getString("status");
									final String orgId = dObject.getString("entryentity.orgid");
									final String orgNumber = dObject.getString("entryentity.orgnumber");
									// A status other than 1 adds one warning and skips the
									// remaining rows of this org type.
									if (!"1".equals(status)) {
										validationInfo.setInfo(String.format(ResManager.loadKDString("%1$s组织类型(编码：%2$s)未启用", "ValidatorUtil_16", "bos-wf-engine"), info, orgTpNum));
										validationInfo.setInfoType("warning");
										validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
										continue nextItem;
									}
									// A row without an org number adds an error-level message,
									// since infoType keeps the keyMap value, and skips the
									// remaining rows.
									if (WfUtils.isEmpty(orgNumber)) {
										validationInfo.setInfo(String.format(ResManager.loadKDString("%1$s组织类型(编码：%2$s)所属组织缺失。", "ValidatorUtil_14", "bos-wf-engine"), info, orgTpNum));
										validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
										continue nextItem;
									}
									validationInfo.setInfo(String.format(ResManager.loadKDString("%1$s组织类型(编码：%2$s)所属组织(%3$s)", "ValidatorUtil_15", "bos-wf-engine"), info, orgTpNum, WfUtils.transBlank(orgNumber)));
									validationDatas.add(ValidatorUtil.getValidationDataByOrg("org", orgId, validationInfo));
								}
								// After all rows are handled the loop moves to the next value, so
								// the missing-org message below is reached only when the query
								// returns no rows.
								continue nextItem;
							}
							validationInfo.setInfo(String.format(ResManager.loadKDString("%1$s组织类型(编码：%2$s)所属组织缺失。", "ValidatorUtil_14", "bos-wf-engine"), info, orgTpNum));
							validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
						} else {
                            // 其它基础资料
                            ValidationInfo validationInfo = buildValidationInfo(keyMap);
                            // Generic base data items keep keyMap's info unchanged, with no label
                            // appended.
                            validationDatas.add(ValidatorUtil.getValidationDataByBaseData("baseData", eNum, number, id, validationInfo));
                        }
                    }
                }
            }
        }
    }

    /**
     * 基于条件规则节点自动通过检查
     */
    public static void validateAfterAuditFromConditionRules(kd.bos.workflow.bpmn.model.Process mainProcess, 
            String conditionRule, List<ValidationData> validationDatas, Map<String, Object> keyMap) {
        // Runs only when the process has its after-audit option switched on; otherwise nothing is
        // checked.
        if (null != mainProcess.getAfterAudit() && mainProcess.getAfterAudit().getAfterAuditbtn()) {
            // Matching is by substring on the raw rule text. proc.lastAssignee also contains
            // Assignee, so a rule using only it still gets the assignee label.
            if (conditionRule.contains("AuditTask") || conditionRule.contains("proc.lastAssignee")) {
                StringBuilder sb = new StringBuilder();
                // Each matched keyword adds its label and a 、 separator; a text such as
                // AuditTask.AuditNumber and Comment lists two labels.
                if (conditionRule.contains("AuditNumber")) {
                    sb.append(ResManager.loadKDString("决策结果", "ValidatorUtil_28", "bos-wf-engine")).append("、");
                }
                if (conditionRule.contains("Comment")) {
                    sb.append(ResManager.loadKDString("审批意见", "ValidatorUtil_29", "bos-wf-engine")).append("、");
                }
                if (conditionRule.contains("ExecutionType")) {
                    sb.append(ResManager.loadKDString("执行类型", "ValidatorUtil_30", "bos-wf-engine")).append("、");
                }
                if (conditionRule.contains("Assignee")) {
                    sb.append(ResManager.loadKDString("节点处理人", "ValidatorUtil_31", "bos-wf-engine")).append("、");
                }
                // The trailing separator is removed before formatting. When the outer test matched
                // but none of the four keywords did, for example AuditTask.Foo, no warning is
                // added.
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                    ValidationInfo validationInfo = buildValidationInfo(keyMap);
                    validationInfo.setInfo(String.format(ResManager.loadKDString(
                        "条件规则应用了%s，可能导致计算重复审批场景出现偏差", "ValidatorUtil_32", "bos-wf-engine"),
                            sb.toString()));
                    validationInfo.setInfoType("warning");
                    validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
                }
            } 
        }
    }
    
    /**
     * 基于参照人检查
     */
    public static void validateAfterAuditFromReferencePerson(kd.bos.workflow.bpmn.model.Process mainProcess, 
            String referencePerson, List<ValidationData> validationDatas, Map<String, Object> keyMap) {
        // Same after-audit gate as the condition-rule check; any occurrence of Assignee in the
        // reference person adds one warning.
        if (null != mainProcess.getAfterAudit() && mainProcess.getAfterAudit().getAfterAuditbtn()) {
            if (referencePerson.contains("Assignee")) {
                String info = ResManager.loadKDString("节点处理人", "ValidatorUtil_31", "bos-wf-engine");
                ValidationInfo validationInfo = buildValidationInfo(keyMap);
                validationInfo.setInfo(String.format(ResManager.loadKDString(
                    "关系类型参与人的参照人应用了%s，可能导致计算重复审批场景出现偏差", "ValidatorUtil_33", "bos-wf-engine"), info));
                validationInfo.setInfoType("warning");
                validationDatas.add(ValidatorUtil.getValidationDataByCondRule("condrule", validationInfo));
            }
        }
    }

    public static void validateBillFieldFromPluginParam(
            String entityId, String entityNumber, List<ValidationError> errors, Map<String, Object> keyMap, String showInfo, String pluginJsonStr) {}

    /**
	 * 通过表达式内容参数校验单据字段是否存在
	 */
	public static void validateBillFieldFromExpressionContent(
	        String entityId, String entityNumber, List<ValidationError> errors, Map<String, Object> keyMap, String showInfo, String expression) {
        // Empty expressions, a null keyMap or a null error list end the check without reading
        // metadata.
        if (StringUtils.isEmpty(expression)) {
            return;
        }
        if (keyMap == null || errors == null) {
            return;
        }
        // Tokens come back with braces, for example {model.org.id}, and expressionClean turns each
        // into a bare field path such as org.
        List<String> fieldExpressions = matchFieldFromExpression(expression);
        if (fieldExpressions == null || fieldExpressions.isEmpty()) {
            return;
        }
        // Metadata is read once per call through the keyMap cache and shared by all tokens of the
        // expression.
        EntityMetadata entityMetadata = getEntityMetadataFromKeyMapCache(keyMap, entityId);
        for (String fieldExpression : fieldExpressions) {
            String field = expressionClean(fieldExpression);
			// Tokens that clean to an empty path, such as {model.}, are skipped.
			if (StringUtils.isEmpty(field)) {
				continue;
			}
            ValidationInfo validationInfo = buildValidationInfo(keyMap);
            // The full message is built before the check and passed in; validateFieldExist uses it
            // only when the field is missing.
            String info = String.format(ResManager.loadKDString(
                    "%1$s%2$s配置的字段(%3$s)在流程单据中不存在", "BillSettingBillInfoCollector_9", "bos-wf-engine"),
                    validationInfo.getInfo(), showInfo, field);
            validationInfo.setInfo(info);
            validateFieldExist(field, entityMetadata, errors, validationInfo, keyMap);
        }
    }

    public static void validateFromConditionRule(String entityId, String entityNumber, List<ValidationError> errors, Map<String, Object> keyMap, String showInfo, ConditionalRuleEntity conditionalRule) {

	}

    /**
     * 将原Map对象中已缓存的单据元数据复制到新的Map对象中
     */
    public static void copyMetadataCache(Map<String, Object> originalMap, Map<String, Object> targetMap) {
        // Only keys with the metadata cache prefix are copied, and putIfAbsent keeps any entry
        // already in the target; null keys are skipped.
        if (originalMap == null || targetMap == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : originalMap.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            if (entry.getKey().startsWith(METADATA_CACHE_PREFIX)) {
                targetMap.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Adds an error when a field path is not found in the metadata. Dotted paths go one segment at
     * a time, and keyMap parentFieldId carries the expected parent id between recursive calls.
     */
    public static void validateFieldExist(String field, EntityMetadata metadata, List<ValidationError> errors, ValidationInfo vInfo, Map<String, Object> keyMap) {
        if (StringUtils.isEmpty(field) || metadata == null || errors == null || vInfo == null) {
            return;
        }
        // Fields starting with mc_ are not checked here.
        if (field.startsWith("mc_")) {
            return;
        }
        // The map holds every item of the entity keyed by its key, so header and entry fields sit
        // side by side and are told apart only by parent id.
        Map<String, EntityItem> fieldItems = getItems(metadata);
        // For entry1.amount, entry1 must exist with the current parent id; if it is an entry
        // entity, its id becomes parentFieldId and amount is checked next, needing entry1 as its
        // parent.
        if (field.contains(".")) {
            // 若为交叉字段
            String firstField = field.split("\\.")[0];
            EntityItem fieldItem = fieldItems.get(firstField);
			Object parentFieldId = keyMap.get("parentFieldId");
            String parentIdStr = parentFieldId == null ? "" : parentFieldId.toString();
            // With no parentFieldId set, the item's parent id is compared with an empty string.
            if (fieldItem == null || !StringUtils.equals(parentIdStr, fieldItem.getParentId())) {
                // 当前实体找不到或父Id不一致，校验失败
                ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
                String info = vInfo.getInfo();
                validationError.setInfo(info);
                errors.add(validationError);
            } else {
				// For a base data field the rest of the path, for example name in customer.name,
				// is accepted without checking.
				if (fieldItem instanceof BasedataField) {
					// 直接返回校验成功
					return;
				} else if (fieldItem instanceof EntryEntity) {
					// 重新组装field,并递归调用该方法
					keyMap.put("parentFieldId", fieldItem.getId());
					field = field.substring(firstField.length() + 1);
					validateFieldExist(field, metadata, errors, vInfo, keyMap);
				}
            }
        } else {
			EntityItem fieldItem = fieldItems.get(field);
			Object parentFieldId = keyMap.get("parentFieldId");
			String parentIdStr = parentFieldId == null ? "" : parentFieldId.toString();
			if (fieldItem == null || !StringUtils.equals(parentIdStr, fieldItem.getParentId())) {
				ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
				String info = vInfo.getInfo();
				validationError.setInfo(info);
				errors.add(validationError);
			}
		}
		// Cleared on every return path that reaches here, so the next field starts at the top
		// level.
		keyMap.remove("parentFieldId");
	}

    /**
     * A null keyMap yields a new empty EntityMetadata that is not cached.
     */
    public static EntityMetadata getEntityMetadataFromKeyMapCache(Map<String, Object> keyMap, String entityId) {
		long start = System.currentTimeMillis();
		logger.debug("开始执行:" + entityId);
        if (keyMap == null) {
            return new EntityMetadata();
        }
        EntityMetadata entityMetadata = null;
        String cacheKey = ValidatorUtil.METADATA_CACHE_PREFIX + entityId;
		logger.debug("缓存能否查询到:" + (keyMap.get(cacheKey) instanceof EntityMetadata));
        // Only a value that really is an EntityMetadata counts as a hit; a stored null is read
        // again on the next call.
        if (keyMap.get(cacheKey) instanceof EntityMetadata) {
            entityMetadata = (EntityMetadata) keyMap.get(cacheKey);
        }
		if (entityMetadata == null) {
			logger.debug("查询实体元数据,实体id:" + entityId);
            entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
            keyMap.put(cacheKey, entityMetadata);
        }
		long end = System.currentTimeMillis();
		logger.debug("结束:" + (end - start));
		return entityMetadata;
    }

    /**
     * Items with the same key overwrite earlier ones, so the last item in list order wins.
     */
    public static Map<String, EntityItem> getItems(EntityMetadata entityMetadata) {
        List<EntityItem<?>> items = entityMetadata.getItems();
        Map<String, EntityItem> itemsMap = new HashMap<>(items.size());
        for (EntityItem<?> item : items) {
            itemsMap.put(item.getKey(), item);
        }
        return itemsMap;
    }

    /**
     * Returns whole tokens with their braces, so Total {model.amount} by {model.org.id} gives
     * {model.amount} and {model.org.id}.
     */
    private static List<String> matchFieldFromExpression(String expression) {
        List<String> result = new ArrayList<>();
        if (StringUtils.isEmpty(expression)) {
			return result;
		}
        try {
            // {model.xxx}
            Pattern pattern = Pattern.compile("\\{model\\.[^}]*}");
            Matcher matcher = pattern.matcher(expression);
            while (matcher.find()) {
                result.add(matcher.group());
            }
        } catch (Exception e) {
			logger.error("match field from expression error:" + e.getMessage());
			return result;
        }
		return result;
	}

    /**
     * For example {model.org.id} gives org and {model.amount} gives amount.
     */
    private static String expressionClean(String expression) {
        if (StringUtils.isEmpty(expression)) {
            return expression;
        }
        // 去除{}
        if (expression.startsWith("{") && expression.endsWith("}")) {
            expression = expression.substring(1, expression.length() - 1);
        }
        // 去除变量前缀,如{model.xxx}
        if (!expression.startsWith("model.")) {
            return "";
        }
        expression = expression.substring(6);
        // 去除.id结尾，如xxx.id
        if (expression.endsWith(".id")) {
            expression = expression.substring(0, expression.length() - 3);
        }
        return expression;
    }

    /**
     * Each supported language is read by its name; the language name in brackets is added to
     * showInfo so messages tell which translation holds the missing field.
     */
    public static void validFromMutilangContent(List<ValidationError> errors, Map<String, Object> keyMap, String entityNumber, String entityId, Map<String, String> mutilangContent, String showInfo) {
        if (mutilangContent == null) {
            return;
        }
        for (Lang supportLang : WfComMultiLangUtil.getSupportLangs()) {
            String contentStr = mutilangContent.get(supportLang.name());
            if (StringUtils.isNotEmpty(contentStr)) {
                validateBillFieldFromExpressionContent(entityId, entityNumber, errors, keyMap, showInfo + "(" + supportLang.name() + ") ", contentStr);
            }
        }
    }

    public static void validateForFilterDimensions(String entityId, String entityNumber, List<ValidationError> errors, Map<String, Object> keyMap, String showInfo, String expression) {
        if (StringUtils.isEmpty(expression)) {
            return;
        }
        // selectType falls back to 0 when absent and parseInfo must be non-empty; only types 2 and
        // 3 are checked.
        JSONObject filterDimensionJson = JSONObject.parseObject(expression);
        int selectType = filterDimensionJson.getIntValue("selectType");
        String parseInfo = filterDimensionJson.getString("parseInfo");
        if (StringUtils.isEmpty(parseInfo)) {
            return;
        }
        // For type 2, ENTRY_amount becomes {model.amount} and ENTI_org becomes {model.org}; a
        // value already starting with {model. is used as is.
        if (selectType == 2) {
            // 表字段
            if (parseInfo.startsWith("ENTI_")) {
                parseInfo = parseInfo.substring(5);
            } else if (parseInfo.startsWith("ENTRY_")) {
                parseInfo = parseInfo.substring(6);
            }
            if (!parseInfo.startsWith("{model.")) {
                parseInfo = "{model." + parseInfo + "}";
            }
            validateBillFieldFromExpressionContent(entityId, entityNumber, errors, keyMap, showInfo, parseInfo);
        } else if (selectType == 3) {
            // LinkEntity
            parseInfo = "{" + parseInfo + "}";
            validateBillFieldFromExpressionContent(entityId, entityNumber, errors, keyMap, showInfo, parseInfo);
        }
    }

    public static void validateBillOperation(String entityId, String entityNumber, List<ValidationError> errors, Map<String, Object> keyMap, String showInfo, String operation) {
        if (StringUtils.isEmpty(operation) || StringUtils.isEmpty(entityId) || keyMap == null) {
            return;
        }
        // The set of operation keys is cached under one key, whatever entityId is, so with one
        // keyMap later calls check against the entity read first.
        Set<String> metadataOperationCache = (Set<String>) keyMap.get("metadataOperationCache");
        if (metadataOperationCache == null) {
            EntityMetadata metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
            // Missing metadata or operations end the check without caching anything, so the next
            // call reads again.
            if (metadata == null) {
                return;
            }
            List<Operation> operations = metadata.getRootEntity().getOperations();
            if (operations == null) {
                return;
            }
            metadataOperationCache = new HashSet<>(operations.size());
            for (Operation operationObj : operations) {
                metadataOperationCache.add(operationObj.getKey());
            }
            keyMap.put("metadataOperationCache", metadataOperationCache);
        }
        // The value is a comma-separated list; blanks are trimmed and empty pieces skipped, for
        // example save, submit,,foo checks save, submit and foo.
        String[] ops = operation.split(",");
        for (String singleOp : ops) {
            String trimOp = singleOp.trim();
            if (StringUtils.isEmpty(trimOp)) {
                continue;
            }
            // At most one error is added per call: the first unknown key stops the loop, and the
            // message is keyMap info plus showInfo, not the key itself.
            if (!metadataOperationCache.contains(trimOp)) {
                ValidationInfo validationInfo = buildValidationInfo(keyMap);
                String info = strConcat(validationInfo.getInfo(), showInfo);
                validationInfo.setInfo(info);
                ValidationError validationError = getValidationError(validationInfo);
                errors.add(validationError);
                break;
            }
        }
    }

	/**
	 * Maps an event code to display text; process-level codes and node-level codes use separate
	 * tables, so end reads differently in each.
	 */
	public static String getOperationStr(String operation, boolean isProcessPlugin) {
		if (StringUtils.isEmpty(operation)) {
			return "";
		}
		if (isProcessPlugin) {
			switch (operation) {
			case "start":
				return ResManager.loadKDString("流程实例启动时", "ExecutionListenerSemanticizer_3", "bos-wf-engine");
			case "end":
				return ResManager.loadKDString("流程实例完成时", "ExecutionListenerSemanticizer_4", "bos-wf-engine");
			case "terminate":
				return ResManager.loadKDString("流程实例终止时", "ExecutionListenerSemanticizer_5", "bos-wf-engine");
			case "node_audit_start":
				return ResManager.loadKDString("所有审批节点进入时", "ExecutionListenerSemanticizer_6", "bos-wf-engine");
			case "node_audit_end":
				return ResManager.loadKDString("所有审批节点离开时", "ExecutionListenerSemanticizer_7", "bos-wf-engine");
			case "withdraw_audited_proc":
				return ResManager.loadKDString("整单撤回时", "ExecutionListenerSemanticizer_8", "bos-wf-engine");
			case "calculate_participant":
				return ResManager.loadKDString("计算任务参与人时", "ExecutionListenerSemanticizer_17", "bos-wf-engine");
			default:
			}
		} else {
			switch (operation) {
			case "normal":
				return ResManager.loadKDString("正常进入时", "ExecutionListenerSemanticizer_9", "bos-wf-engine");
			case "reject":
				return ResManager.loadKDString("驳回进入时", "ExecutionListenerSemanticizer_10", "bos-wf-engine");
			case "jump":
				return ResManager.loadKDString("跳转进入时", "ExecutionListenerSemanticizer_11", "bos-wf-engine");
			case "calculate_participant":
				return ResManager.loadKDString("计算任务参与人时", "ExecutionListenerSemanticizer_17", "bos-wf-engine");
			case "end":
				return ResManager.loadKDString("节点离开时", "WFMultiLangConstants_20", "bos-wf-engine");
			case "approverModify":
				return ResManager.loadKDString("处理人改变", "WFMultiLangConstants_21", "bos-wf-engine");
			case "afterCreate":
				return ResManager.loadKDString("任务创建之后", "WFMultiLangConstants_48", "bos-wf-engine");
			case "afterTransfer":
				return ResManager.loadKDString("任务转交之后", "WFMultiLangConstants_49", "bos-wf-engine");
			case "afterCoordReq":
				return ResManager.loadKDString("请求协办之后", "WFMultiLangConstants_51", "bos-wf-engine");
			case "afterCoordReply":
				return ResManager.loadKDString("回复协办之后", "WFMultiLangConstants_52", "bos-wf-engine");
			case "afterCoordCancel":
				return ResManager.loadKDString("协办取消之后", "WFMultiLangConstants_53", "bos-wf-engine");
			case "Consent":
				return ResManager.loadKDString("同意时", "WFMultiLangConstants_130", "bos-wf-engine");
			case "Reject":
				return ResManager.loadKDString("驳回至已选节点时", "WFMultiLangConstants_131", "bos-wf-engine");
			default:
			}
		}
		// Unknown codes, and codes from the other table, are returned unchanged.
		return operation;
	}

    /**
     * Each item must have a non-null type; types with no case label, such as an unrecognised
     * custom type, are dropped from the collator.
     */
    public static ValidationDataCollator collatValidationDatas(List<ValidationData> validationDatas) {
        ValidationDataCollator validationDataCollator = new ValidationDataCollator();
        List<ValidationData> bills = new ArrayList<>();
        List<ValidationData> summarys = new ArrayList<>();
        List<ValidationData> ks = new ArrayList<>();
        List<ValidationData> operations = new ArrayList<>();
        List<ValidationData> extItfs = new ArrayList<>();
        List<ValidationData> roles = new ArrayList<>();
        List<ValidationData> userIds = new ArrayList<>();
        List<ValidationData> orgs = new ArrayList<>();
        List<ValidationData> rules = new ArrayList<>();
        List<ValidationData> billCallActivity = new ArrayList<>();
        List<ValidationData> billField = new ArrayList<>();
        List<ValidationData> defaultValidationData = new ArrayList<>();
        List<ValidationData> positions = new ArrayList<>(validationDatas.size());
        List<ValidationData> baseDatas = new ArrayList<>(validationDatas.size());
        for (ValidationData validationData : validationDatas) {
            switch (validationData.getType()) {
                case "bill": bills.add(validationData); break;
                case "billsummary": summarys.add(validationData); break;
                case "ks": ks.add(validationData); break;
                case "billoperation": operations.add(validationData); break;
                case "extItf": extItfs.add(validationData); break;
                case "role": roles.add(validationData); break;
                case "user": userIds.add(validationData); break;
                case "org": orgs.add(validationData); break;
                case "condrule": rules.add(validationData); break;
                case "billCallActivity": billCallActivity.add(validationData); break;
                case "billField": billField.add(validationData); break;
                case "default": defaultValidationData.add(validationData); break;
	            case "position": positions.add(validationData);break;
	            case "baseData": baseDatas.add(validationData);break;
                default:
            }
        }

        validationDataCollator.setBills(bills);
        validationDataCollator.setKs(ks);
        validationDataCollator.setOperations(operations);
        validationDataCollator.setExtItfs(extItfs);
        validationDataCollator.setSummarys(summarys);
        validationDataCollator.setUserIds(userIds);
        validationDataCollator.setRoles(roles);
        validationDataCollator.setOrgs(orgs);
        validationDataCollator.setRules(rules);
        validationDataCollator.setBillCallActivity(billCallActivity);
        validationDataCollator.setBillField(billField);
        validationDataCollator.setDefaultValidationData(defaultValidationData);
        validationDataCollator.setPositions(positions);
		validationDataCollator.setBaseDatas(baseDatas);

        return validationDataCollator;
    }

    /**
     * Pieces that WfUtils.isNotEmpty rejects are skipped, so strConcat(null, a, "", b) returns ab;
     * a null array returns an empty string.
     */
    public static String strConcat(String... strs) {
        if (null == strs) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String s : strs) {
            if (WfUtils.isNotEmpty(s)) {
                sb.append(s);
            }
        }
        return sb.toString();
    }

	/**
	 * Joins the pieces that StringUtils.isNotEmpty accepts, placed directly next to each other.
	 */
	public static String strConcatWithSpaces(String... strs) {
		if (null == strs) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String s : strs) {
			if (StringUtils.isNotEmpty(s)) {
				sb.append(s);
			}
		}
		return sb.toString();
	}

    /**
     * 是否存在系统错误信息
     * @param errorList
     * @return
     */
    public static boolean hasErrorInfo(List<ValidationError> errorList) {
        // Only the infoType systemError counts; warnings and ordinary errors return false.
        if (null == errorList || errorList.isEmpty()) {
            return false;
        }
        for (ValidationError e : errorList) {
            if ("systemError".equals(e.getInfoType())) {
                return true;
            }
        }
        return false;
    }

    /**
     *获取bpmn模型中所有userTask节点的ID
     */
    public static Set<String> getAllUserTaskInfos(kd.bos.workflow.bpmn.model.Process process) {
        // A null process gives an empty set; only UserTask elements are included.
        Set<String> ret = new HashSet<>();
        if (null == process) {
            return ret;
        }
        List<FlowElement> flowElementList = process.getFlowElementList();
        for (FlowElement flowElement : flowElementList) {
            if (flowElement instanceof UserTask) {
                ret.add(flowElement.getId());
            }
        }
        return ret;
    }

    public static Set<String> getCanRejectTaskInfos(kd.bos.workflow.bpmn.model.Process process) {
        // Includes user tasks, auto tasks and call activities, the element kinds treated as reject
        // targets.
        Set<String> ret = new HashSet<>();
        if (null == process) {
            return ret;
        }
        List<FlowElement> flowElementList = process.getFlowElementList();
        for (FlowElement flowElement : flowElementList) {
            if (flowElement instanceof UserTask || flowElement instanceof AutoTask || flowElement instanceof CallActivity) {
                ret.add(flowElement.getId());
            }
        }
        return ret;
    }


    /**
     * 所有节点的ID
     */
    public static Set<String> getAllFlowElementIds(kd.bos.workflow.bpmn.model.Process process) {
        // Every element in the process's element list is included, whatever its kind.
        Set<String> ret = new HashSet<>(16);
        if (null == process) {
            return ret;
        }
        List<FlowElement> flowElementList = process.getFlowElementList();
        for (FlowElement flowElement : flowElementList) {
            ret.add(flowElement.getId());
        }
        return ret;
    }

    /**
     *存在节点出去的连接线存在多条且存在不合法的网关条件
     */
    public static boolean hasIllegalSequenceFlowOrNot(Object fork, List<SequenceFlow> outgoingFlows) {
        // A true fork flag returns false at once. Otherwise the result is true only with two or
        // more outgoing flows and none of them carrying a conditional rule; one rule among them,
        // or a single flow, gives false.
        boolean ret = false;
        if (null != fork && (Boolean) fork) {
            logger.debug("empty infos!");
        } else {
            if (null != outgoingFlows && outgoingFlows.size() > 1) {
                ret = true;
                for (int i = 0; i < outgoingFlows.size(); i++) {
                    SequenceFlow goingFlow = outgoingFlows.get(i);
                    if (null != goingFlow.getConditionalRule()) {
                        ret = false;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     *
     *存在节点出去的连接线，存在起点相同，终点相同的情况
     */
    public static List<String> getSameSequneceFlowInfo(FlowNode flowNode) {
        // The first flow to each target is remembered; each later flow to the same target adds a
        // message naming it, so three flows to one node give two messages.
        List<String> ret = new ArrayList<>(0);
        if (null != flowNode && null != flowNode.getOutgoingFlows() && flowNode.getOutgoingFlows().size() > 1) {
            String nodeName = flowNode.getName();
            Map<String, String> sMap = new HashMap<>();
            for (SequenceFlow outSeq : flowNode.getOutgoingFlows()) {
                String targetRef = outSeq.getTargetRef();
                if (sMap.containsKey(targetRef)) {
                    // No message is added when the target element is not resolved, though the
                    // duplicate is still not recorded.
                    if (null != outSeq.getTargetFlowElement()) {
                        String info = String.format(ResManager.loadKDString("%1$s节点到%2$s节点存在重复线“%3$s”。",
                            "ValidatorUtil_19", "bos-wf-engine"),nodeName,
                            outSeq.getTargetFlowElement().getName(), outSeq.getNumber());
                        ret.add(info);
                    }
                } else {
                    sMap.put(targetRef, "");
                }
            }
        }
        return ret;
    }

	public static String checkoutExpressionExt(boolean displaySetting, String displayInfo) {
		StringBuilder disappearExSB = new StringBuilder();
		// Empty input or displaySetting false returns an empty string without a query.
		if (WfUtils.isEmpty(displayInfo)) {
			return disappearExSB.toString();
		}
		if (displaySetting) {
			List<String> keys = ExpressionCalculatorUtil.getKeywords(displayInfo);
			if (keys == null || keys.isEmpty()) {
				return disappearExSB.toString();
			}
			int size = keys.size();
			List<String> expressionExtNumber = new ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				// Only keywords starting with mc_ are looked up in wf_expressionext.
				if (keys.get(i)!= null&& (keys.get(i).startsWith("mc_"))) {
					expressionExtNumber.add(keys.get(i));
				}
			}
			QFilter filter1 = new QFilter("number","in",expressionExtNumber);
			QFilter filter[] = {filter1};
			DynamicObjectCollection expressionExtColl = QueryServiceHelper.query("wf_expressionext", "number", filter);
			Set<String> numberSet = new HashSet<>();
			if (expressionExtColl!=null&&!expressionExtColl.isEmpty()) {
				for (DynamicObject expressionExt : expressionExtColl) {
					String number = (String) expressionExt.get("number");
					numberSet.add(number);
				}
			}
			// Numbers not found are joined with commas and the last comma removed, so keywords
			// mc_a and mc_b with only mc_a existing give mc_b.
			for (String expressionExtNumberOne : expressionExtNumber) {
				if (!numberSet.contains(expressionExtNumberOne)) {
					disappearExSB.append(expressionExtNumberOne).append(',');
				}
			}
		}
		String result = disappearExSB.toString();
		if (WfUtils.isNotEmpty(result)) {
			result = result.substring(0,result.length()-1);
		}
		return result;
	}

	/**
	 * Runs only for AuditFlow processes with a non-null model map; the walk starts at the first
	 * start event, and every reported problem is a warning.
	 */
	public static List<ValidationError> checkForkJoinModelPath(Map<String, NodeForkJoinModel> forkJoinModels, 
	        kd.bos.workflow.bpmn.model.Process process) {
		List<ValidationError> errorMsg = new ArrayList<>();
		if (forkJoinModels ==null || process == null || !"AuditFlow".equals(process.getProcessType())) {
			return errorMsg;
		}
		process.getFlowElements();
		List<StartEvent> events = process.findFlowElementsOfType(StartEvent.class);
		if (events == null || events.isEmpty()) {
			return errorMsg;
		}
		StartEvent start = events.get(0);
		FlowNode node = start;
		Set<String> checked = new HashSet<>();
		dfsCheck(node, forkJoinModels, checked, errorMsg, new HashMap<>(), process);
		return errorMsg;
	}

	/**
	 * Visits each node once, using checkedNodes, so cycles end. It compares the fork structures of
	 * a node's predecessors with the node's own fork/join settings, then recurses into the targets
	 * of non-dynamic outgoing flows.
	 */
	private static void dfsCheck(FlowNode node, Map<String, NodeForkJoinModel> forkJoinModels, Set<String> checkedNodes, List<ValidationError> errorMsg, Map<String, List<FlowNode>> preNodeMap, kd.bos.workflow.bpmn.model.Process process) {
		if (node == null || checkedNodes == null || checkedNodes.contains(node.getId())) {
			return;
		} else {
			checkedNodes.add(node.getId());
		}
		List<SequenceFlow> inComFlows = node.getIncomingFlows();
		List<SequenceFlow> outFlows = node.getOutgoingFlows();
		Map<String, FlowElement> flowElementMap = process.getFlowElementMap();
		// Nodes other than start events are checked only when they have incoming flows.
		if (node instanceof StartEvent || (inComFlows !=null && inComFlows.size() > 0)) {
			String nodeId = node.getId();
			String nodeName = node.getName();
			Set<String> preNodeForkJoinPathSet = new HashSet<>(16);
			List<FlowNode> preNodeList = new ArrayList<>(10);
			Set<String> preNodeForkNodeSet = new HashSet<>(16);
			// Dynamic flows, non-node sources and boundary events are ignored, so they never
			// affect the path comparison.
			for (SequenceFlow inComFlow : inComFlows) {
				if (inComFlow.isDynamic()) {
					continue;
				}
				if (! (inComFlow.getSourceFlowElement() instanceof FlowNode)) {
					continue;
				}
				FlowNode preNode = (FlowNode) inComFlow.getSourceFlowElement();
				if (preNode == null) {
					continue;
				}
				if (preNode instanceof BoundaryEvent) {
					continue;
				}
				NodeForkJoinModel preNodeForkJoinModel = forkJoinModels.get(preNode.getId());
				// A predecessor with no fork structure adds a warning and is left out of the
				// comparison.
				if (preNodeForkJoinModel == null || org.apache.commons.lang.StringUtils.isEmpty(preNodeForkJoinModel.getForkStructure())) {
					errorMsg.add(getForkJoinPathCheckErrorInfo(preNode.getId(), 
						String.format(ResManager.loadKDString("节点%1$s(%2$s)的拆分汇聚模型为空", "Process_7",
							"bos-wf-engine"), preNode.getName(), 
							getNodeNumber(preNode.getId())), process));
					continue;
				}
				// Predecessors that fork and leave only when all branches meet are recorded, since
				// they must not feed a join directly.
				if (preNode.getFork() != null && preNode.getFork() == true 
				        && "leavewhenallmeet".equals(preNode.getOutSet())) {
					preNodeForkNodeSet.add(preNode.getId());
				}
				preNodeForkJoinPathSet.add(preNodeForkJoinModel.getForkStructure());
				preNodeList.add(preNode);
				preNodeMap.put(nodeId, preNodeList);
			}
			//终点只能有一个分支
			if (node instanceof EndEvent) {
				// At an end event any predecessor structure other than #M means a branch was never
				// joined; the first one found is reported.
				boolean hasNotDefault = false;
				String notDefaultPath = "";
				for (String s : preNodeForkJoinPathSet) {
					if (!"#M".equals(s)) {
						hasNotDefault = true;
						notDefaultPath = s;
						break;
					}
				}
				if (hasNotDefault) {
					// The last $-separated segment is taken as the id of the node just after the
					// fork, so a structure a$b gives b.
					String[] split = notDefaultPath.split("\\$");
					String afterForkNodeId = "";
					if (split.length >= 1) {
						afterForkNodeId = split[split.length - 1];
					}
					FlowNode afterForkNode = (FlowNode) flowElementMap.get(afterForkNodeId);
					FlowNode forkNode = null;
					if (afterForkNode != null) {
						// The fork is found among that node's predecessors; if none qualifies, the
						// message shows the raw structure instead of a fork name.
						for (SequenceFlow inComFlow : afterForkNode.getIncomingFlows()) {
							if (inComFlow.isDynamic()) {
								continue;
							}
							if (! (inComFlow.getSourceFlowElement() instanceof FlowNode)) {
								continue;
							}
							FlowNode preNode = (FlowNode) inComFlow.getSourceFlowElement();
							if (preNode == null) {
								continue;
							}
							if (preNode.getFork() != null && preNode.getFork()
							        && "leavewhenallmeet".equals(preNode.getOutSet())) {
								forkNode = preNode;
								break;
							}
						}
					}
					if (forkNode == null) {
						errorMsg.add(getForkJoinPathCheckErrorInfo(nodeId, 
							String.format(ResManager.loadKDString("拆分节点没有找到对应的汇聚节点，当前拆分路径为：%s", "Process_8", "bos-wf-engine"), 
								notDefaultPath), process));
					} else {
						errorMsg.add(getForkJoinPathCheckErrorInfo(forkNode.getId(), 
							String.format(ResManager.loadKDString("未找到与拆分节点“%1$s”（%2$s）对应的汇聚节点，请检查流程配置", "Process_12", "bos-wf-engine"),
								forkNode.getName(), getNodeNumber(forkNode.getId())), process));
					}
				}
			}
			//汇聚节点校验
			if (node.getJoin() != null && node.getJoin() == true && "enterwhenallarrive".equals(node.getInSet())) {
				// A join that waits for all branches is wrong when a predecessor is itself such a
				// fork, reported once per fork, or when a predecessor is on #M, which means no
				// matching fork.
				boolean containsDefault = preNodeForkJoinPathSet.contains("#M");
				if (containsDefault || preNodeForkNodeSet.size() > 0) {
					if (preNodeForkNodeSet.size() > 0) {
						for (String s : preNodeForkNodeSet) {
							FlowElement forkNode = flowElementMap.get(s);
							String forkNodeName = forkNode == null ? "" : forkNode.getName();
							errorMsg.add(getForkJoinPathCheckErrorInfo(nodeId, 
								String.format(ResManager.loadKDString("拆分节点“%1$s”（%2$s）与汇聚节点“%3$s”（%4$s）不应直接相连，请检查流程配置", "Process_9", 
									"bos-wf-engine"), forkNodeName, getNodeNumber(s), nodeName, 
									getNodeNumber(nodeId)), process));
						}
					} else {
						errorMsg.add(getForkJoinPathCheckErrorInfo(nodeId, 
							String.format(ResManager.loadKDString("未找到与汇聚节点“%1$s”（%2$s）对应的拆分节点，请检查流程配置", "Process_10", "bos-wf-engine"), nodeName, 
								getNodeNumber(nodeId)), process));
					}
				}
			} else if (preNodeForkJoinPathSet.size() > 1) {
				// A node that is not such a join but has predecessors on two or more different
				// structures merges separate branches and is reported.
				errorMsg.add(getForkJoinPathCheckErrorInfo(nodeId, 
					String.format(ResManager.loadKDString("节点“%1$s”（%2$s）存在错误的交叉连接，流程分支未能独立流转，请检查流程配置", "Process_11", 
						"bos-wf-engine"), nodeName, getNodeNumber(nodeId)), process));
			}
			for (SequenceFlow out : outFlows) {
				if (out.isDynamic()) {
					continue;
				}
				// node is reused as the loop variable; each non-dynamic target is walked in turn
				// with the shared visited set.
				node = (FlowNode) out.getTargetFlowElement();
				dfsCheck(node, forkJoinModels, checkedNodes, errorMsg, preNodeMap, process);
			}
		}
	}

	/**
	 * The process number and name fill description and title, and the element type comes from
	 * looking up the activity id, empty when it is not found.
	 */
	private static ValidationError getForkJoinPathCheckErrorInfo(String activityId, String errorInfo, 
	        kd.bos.workflow.bpmn.model.Process process) {
		ValidationError error = new ValidationError();
		error.setDefaultDescription(process.getNumber());
		error.setTitle(process.getName());
		error.setInfo(errorInfo);
		error.setInfoType("warning");
		error.setActivityId(activityId);
		FlowElement flowElement = process.getFlowElement(activityId, true);
		error.setFlowElementType(flowElement == null ? "" : flowElement.getType());
		return error;
	}

	/**
	 * Returns the part after the last underscore, for example node_12 gives 12; an id without an
	 * underscore is returned whole.
	 */
	private static String getNodeNumber(String nodeId) {
		if (StringUtils.isEmpty(nodeId)) {
			return "";
		}
		String[] split = nodeId.split("_");
		if (split.length > 1) {
			return split[split.length - 1];
		}
		return nodeId;
	}

    /**
     * Calls the configured validation plugin only when some element has type HRActivity and a
     * plugin class is configured. Plugin parameters are a copy of keyMap overlaid with map, so map
     * wins on duplicate keys. Six message fields of each returned error are copied, and any
     * exception is logged as a warning, keeping errors added before it.
     */
    public static void executeHRNodeValidatePlugin(List<ValidationError> validationErrors, List<FlowElement> flowElementList, Map<String, Object> keyMap,
        Map<String, Object> map) {
        try {
            boolean hasHRNode = false;
            for (FlowElement element : flowElementList) {
                if ("HRActivity".equals(element.getType())) {
                    hasHRNode = true;
                    break;
                }
            }
            if (!hasHRNode) {
                return;
            }
            String hrPluginClass = WfConfigurationUtil.getHRNodeValidatePlugin();
            if (hrPluginClass == null) {
                return;
            }
            Map<String, Object> pluginParam = new HashMap<>(keyMap);
            pluginParam.putAll(map);
            List<WFValidationError> wfErrors = (List<WFValidationError>) ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.VALIDATEPLUGIN, hrPluginClass, pluginParam);
            if (wfErrors == null || wfErrors.isEmpty()) {
                return;
            }
            for (WFValidationError wfError : wfErrors) {
                ValidationError error = new ValidationError();
                error.setInfo(wfError.getInfo());
                error.setObjType(wfError.getObjType());
                error.setInfoType(wfError.getInfoType());
                error.setSecondTitle(wfError.getSecondTitle());
                error.setObjName(wfError.getObjName());
                error.setTitle(wfError.getTitle());
                validationErrors.add(error);
            }
        } catch (Exception e) {
            logger.warn("execute HR node validate plugin error, e = ", e);
        }
    }
}
