/*
 * Decides, for one user and a set of bill ids of one entity, which bills the user may view and
 * which fields of each bill the user may not read. The constructor copies the ids and app and user
 * from a CheckPermissionParam. checkPermission then runs a function-permission check, either per
 * organization dimension or as one plain view check, and then a data-rule check on the bills that
 * are still allowed. The dimension parameters built from the bill rows are stored back on the
 * shared parameter object, so checkPermission and getCanNotReadFields query them at most once per
 * parameter. billIds and appId are mutable state that earlier calls change for later ones.
 */
package kd.bos.workflow.bizflow.graph.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * 单据权限验证工具
 */
public class CardPermissionChecker {

	private Long userId;
	private String appId;
	private List<Object> ids = new ArrayList<>();

	// 具有权限的单据id
	private List<Object> billIds = new ArrayList<>();

	private PermissionService permissionService;

	protected CheckPermissionParam permissionParam;

	protected Log log = LogFactory.getLog(this.getClass());

	public CardPermissionChecker(CheckPermissionParam permissionParam) {
		this.permissionParam = permissionParam;
		this.ids = permissionParam.getIds();
		// A separate copy, so that removing denied bills from billIds leaves ids, and the full
		// result map built from it, unchanged.
		this.billIds = new ArrayList<>(ids);
		this.appId = permissionParam.getAppId();
		this.userId = permissionParam.getUserId();
		permissionService = ServiceFactory.getService(PermissionService.class);
	}

	/**
	 * 验证权限
	 * 
	 * @param permissionParam 参数
	 * @return 验证结果
	 */
	protected Map<Object, Boolean> checkPermission(CheckPermissionParam permissionParam) {
		// Every id first gets a function-permission verdict; the data-rule check afterwards only
		// overwrites entries for ids left in billIds.
		String entityNumber = permissionParam.getEntityNumber();
		Map<Object, Boolean> result = new HashMap<>(ids.size());
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		boolean hasPermission = false;
		if (this.needDimControl(entityType)) {
			List<CheckDimObjParam> dimParams = permissionParam.getDimParams();
			if (dimParams == null) {
				dimParams = this.getCheckDimObjParams(entityNumber, ids, entityType);
				permissionParam.setDimParams(dimParams);
			}
			hasPermission = this.batchCheckPermission(entityNumber, ids, result, dimParams);
		} else {
			hasPermission = this.checkViewPermission(entityNumber, ids, result);
		}
		// When the function check denies everything (null batch result or no view permission), the
		// data-rule check is skipped and every id stays false.
		if (hasPermission == false) {
			return result;
		}
		checkDataPermission(entityNumber, billIds, result);
		return result;
	}

	/**
	 * 批量验证权限
	 * 
	 * @param entity 实体标识
	 * @param ids 单号集合
	 * @param result 验证结果
	 */
	protected boolean batchCheckPermission(String entity, List<Object> ids, Map<Object, Boolean> result,
                                           List<CheckDimObjParam> dimParams) {
		// Every entry in the returned list is treated as a bill the user lacks permission on; a
		// null list is treated as a failed check that denies all ids.
		List<CheckDimObjParam> checkResult = permissionService.checkPermissionBatch(userId, "", entity,
				"47150e89000000ac", dimParams, true);
		if (checkResult == null) {
			for (Object id : ids) {
				result.put(id, false);
			}
			log.info(String.format("user: %s, appId: %s, entityNumber: %s, checkResult: null", userId, appId, entity));
			return false;

		} else {
			// All ids are set true first, then the returned entries flip individual ids back to
			// false and drop them from billIds so the data-rule check ignores them.
			for (Object id : ids) {
				result.put(id, true);
			}
			if (checkResult.isEmpty() == false) {
				List<Object> pks = new ArrayList<>(checkResult.size());
				for (CheckDimObjParam param : checkResult) {
					pks.add(param.getId());
					billIds.remove(param.getId());
					result.put(param.getId(), false);
				}
				log.info(String.format(
						"user: %s, appId: %s, entityNumber: %s, checkResult: true, no permission bills: %s", userId,
						appId, entity, pks));
			}
			return true;
		}
	}

	private void checkDataPermission(String entityNumber, List<Object> billIds, Map<Object, Boolean> result) {
		// 需要再验证数据权限
		QFilter idFilter = new QFilter("id", "in", billIds);
		// Entries in the returned map replace the earlier verdicts in result; ids the map does not
		// contain keep their function-permission value.
		Map<Object, Boolean> permMap = permissionService.matchDataRule(userId, appId, entityNumber, "47150e89000000ac",
				new QFilter[] { idFilter }, null);
		for (Map.Entry<Object, Boolean> entry : permMap.entrySet()) {
			result.put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * 验证查看权限
	 * 
	 * @param entity 实体标识
	 * @param ids 单号集合
	 * @param result 验证结果
	 * @return 是否有查看权限
	 */
	protected boolean checkViewPermission(String entity, List<Object> ids, Map<Object, Boolean> result) {
		// One check for the whole entity, so every id gets the same boolean and billIds is not
		// narrowed on this path.
		boolean hasPermission = PermissionServiceHelper.checkPermission(userId, "", entity, "47150e89000000ac");
		log.info(String.format("user: %s, appId: %s, entityNumber: %s, has view permission: %s", userId, appId, entity,
				hasPermission));
		for (Object id : ids) {
			result.put(id, hasPermission);
		}
		return hasPermission;
	}

	/**
	 * 获取业务数据维度参数
	 * 
	 * @param entityNumber 实体标识
	 * @param ids 单号集合
	 * @param entityType 实体
	 * @return 业务数据参数
	 */
	private List<CheckDimObjParam> getCheckDimObjParams(String entityNumber, List<Object> ids, MainEntityType entityType) {
		String[] fields = getPermOrgField(entityType);
		// Either key may be null; getPermOrgField returns two nulls when the dimension is not
		// DIM_ORG.
		String orgFieldKey = fields[0], assistOrgFieldKey = fields[1];
		boolean hasOrgFieldKey = orgFieldKey != null, hasAssistOrgFieldKey = assistOrgFieldKey != null;
		StringBuilder queryFields = new StringBuilder();
		if (hasOrgFieldKey) {
			queryFields.append(orgFieldKey);
		}
		// A duplicate key is skipped so the select list never names a column twice; for org "org"
		// and assist "useorg" the list becomes "org,useorg,id", for equal keys "org,id", and with
		// neither just "id".
		if (hasAssistOrgFieldKey && assistOrgFieldKey.equals(orgFieldKey) == false) {
			if (queryFields.length() > 0) {
				queryFields.append(",").append(assistOrgFieldKey);
			} else {
				queryFields.append(assistOrgFieldKey);
			}
		}
		if (queryFields.length() > 0) {
			queryFields.append(",");
		}
		queryFields.append("id");
		QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids) };
		DynamicObjectCollection bills = QueryServiceHelper.query(entityNumber, queryFields.toString(), filters);
		Map<Object, DynamicObject> billMap = new HashMap<>(bills.size());
		for (DynamicObject bill : bills) {
			billMap.put(bill.get("id"), bill);
		}
		List<CheckDimObjParam> dimParams = new ArrayList<>(ids.size());
		for (Object id : ids) {
			CheckDimObjParam dimParam = new CheckDimObjParam();
			dimParam.setId(id);
			dimParam.setNumber(entityNumber);
			DynamicObject bill = billMap.get(id);
			// Ids with no row in the query are logged and left out, so the returned list can be
			// shorter than ids and later lookups by these ids find no dimension entry.
			if (bill == null) {
				log.debug(String.format("entityNumber: %s, businessKey: %s not found.", entityNumber, id));
				continue;
			}
			if (hasOrgFieldKey) {
				// When both keys are the same field, the same column value is set as both the main
				// and the assist organization.
				dimParam.setDimensionOrg(bill.getLong(orgFieldKey));
			}
			if (hasAssistOrgFieldKey) {
				dimParam.setAssistDimensionOrg(bill.getLong(assistOrgFieldKey));
			}
			dimParams.add(dimParam);
		}
		return dimParams;
	}

	/**
	 * Returns false when function control is off, when the dimension is DIM_NULL, when it is
	 * DIM_ORG and neither a data dimension field nor a main org is set, or when it is any other
	 * dimension with no data dimension field; only then does checking per organization dimension
	 * apply.
	 */
	private boolean needDimControl(MainEntityType entityType) {
		PermissionControlType permissionControlType = entityType.getPermissionControlType();
		boolean controlFunction = permissionControlType.isControlFunction();
		if (!controlFunction) {
			return false;
		}
		String dimension = permissionControlType.getDimension();
		if ("DIM_NULL".equals(dimension)) {
			return false;
		}else {
			if ("DIM_ORG".equals(dimension)) {
				String dataDimensionField = permissionControlType.getDataDimensionField();
				String mainOrg = entityType.getMainOrg();
				if (WfUtils.isEmpty(dataDimensionField) && WfUtils.isEmpty(mainOrg)) {
					return false;
				}
			} else {
				String dataDimensionField = permissionControlType.getDataDimensionField();
				if (WfUtils.isEmpty(dataDimensionField)) {
					return false;
				}
			}

		}
		return true;
	}

	/**
	 * 获取权限管控字段
	 * 
	 * @param entityType 实体
	 * @return 实体权限管控字段
	 */
	private String[] getPermOrgField(MainEntityType entityType) {
		String orgFieldKey = null, assistOrgFieldKey = null;
		PermissionControlType permCtrlType = entityType.getPermissionControlType();
		// Only the DIM_ORG dimension yields organization fields; any other dimension gets {null,
		// null}.
		if ("DIM_ORG".equals(permCtrlType.getDimension()) == false) {
			return new String[] { orgFieldKey, assistOrgFieldKey };
		}
		String assistDimField = permCtrlType.getDataAssistDimensionField();
		if (WfUtils.isNotEmpty(assistDimField)) {
			assistOrgFieldKey = assistDimField;
		}
		// An explicit data dimension field wins; the entity's main org field is only the fallback
		// when that field is empty.
		String mainDimField = permCtrlType.getDataDimensionField();
		if (WfUtils.isEmpty(mainDimField)) {
			String mainOrg = entityType.getMainOrg();
			if (WfUtils.isNotEmpty(mainOrg)) {
				orgFieldKey = mainOrg;
			}
		} else {
			orgFieldKey = mainDimField;
		}
		return new String[] { orgFieldKey, assistOrgFieldKey };
	}

	/**
	 * 获取字段权限管控信息
	 * 
	 * @return 字段权限管控信息 key为单据id，value为不可读字段集合
	 */
	protected Map<Object, Set<String>> getCanNotReadFields() {
		// Reads ids from the parameter object rather than the ids field, though the constructor
		// set both from the same call.
		List<Object> ids = this.permissionParam.getIds();
		String entityNumber = this.permissionParam.getEntityNumber();
		boolean isGetFullName = this.permissionParam.isUseFullName();

		Map<Object, Set<String>> result = new HashMap<>(ids.size());
		// 根据标识获取appId，获取不到时使用原始appId
		String originalAppId = BizAppServiceHelp.getAppIdByFormNum(entityNumber);
		// This overwrites the shared appId field, so any later checkDataPermission call and log
		// line on this instance use the resolved app id.
		if (originalAppId != null) {
			appId = originalAppId;
		}
		// 获取实体所有字段含上级实体路径的全名称
		List<String> canNotReadPropertys = this.getCompletedPropertyNamesByEntityNumber(entityNumber);
		log.debug(String.format("调用外部接口permissionService.getFieldControlRules()，参数：[userId:%s-appId:%s-entityNumber:%s]", userId, appId, entityNumber));
		FieldControlRules fieldControlRules = permissionService.getFieldControlRules(userId, appId, entityNumber);
		// With no rules the map is returned empty, meaning no bill has hidden fields.
		if (fieldControlRules == null || WfUtils.isEmptyForCollection(fieldControlRules.getFieldControlRuleDtos())) {
			log.debug("fieldControlRules返回结果为空,无需处理字段权限逻辑。");
			return result;
		}
		List<FieldControlRuleDto> ruleDtos = fieldControlRules.getFieldControlRuleDtos();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Set<String> fieldSet = new HashSet<>(16);
		// The same dimension decision as in checkPermission, so both paths reuse the cached
		// dimension parameters.
		if (this.needDimControl(entityType)) {
			List<CheckDimObjParam> dimParams = this.permissionParam.getDimParams();
			if (dimParams == null) {
				dimParams = this.getCheckDimObjParams(entityNumber, ids, entityType);
				this.permissionParam.setDimParams(dimParams);
			}
			// 按照组织维度缓存不同组织的不可读字段集合
			Map<Long, Set<String>> orgFieldMap = new HashMap<>(dimParams.size());
			Long orgId;
			Set<String> canNotReadFields;
			// 按组织单独匹配规则中的不可读字段
			for (CheckDimObjParam param : dimParams) {
				orgId = param.getDimensionOrg();
				// containsKey is used rather than a null check because an organization with no
				// matching rule is cached with a null set, and a null orgId is cached as a null
				// key.
				if (orgFieldMap.containsKey(orgId)) {
					continue;
				}
				canNotReadFields = this.matchCanNotReadFieldsByOrg(ruleDtos, orgId);
				// A null set means no rule matched, and it is kept as null instead of being
				// expanded to full names.
				if (isGetFullName && canNotReadFields != null) {
					canNotReadFields = this.checkAndGetCanNotReadProperty(canNotReadPropertys, canNotReadFields);
				}
				orgFieldMap.put(orgId, canNotReadFields);
			}
			// 填充结果集
			for (CheckDimObjParam param : dimParams) {
				// Bills sharing an organization share one set instance, and a bill whose
				// organization matched no rule maps to null; ids left out of the dimension
				// parameters get no entry.
				result.put(param.getId(), orgFieldMap.get(param.getDimensionOrg()));
			}
		} else {
			// 无维度管控：汇总所有规则中的不可读字段
			for (FieldControlRuleDto ruleDto : ruleDtos) {
				FieldControlRule fieldRule = ruleDto.getFieldControlRule();
				if (fieldRule == null || WfUtils.isNotEmptyForCollection(fieldRule.getCanNotReadFields()) == false) {
					continue;
				}
				fieldSet.addAll(fieldRule.getCanNotReadFields());
			}
			// No hidden field in any rule leaves the map empty rather than filling it with empty
			// sets.
			if (fieldSet.isEmpty()) {
				return result;
			}
			// 是否获取字段全称
			if (isGetFullName) {
				fieldSet = this.checkAndGetCanNotReadProperty(canNotReadPropertys, fieldSet);
			}
			// 填充结果集
			for (Object id : ids) {
				// Every id maps to the same set instance.
				result.put(id, fieldSet);
			}
		}
		return result;
	}

	/**
	 * 从集合中找出符合业务组织匹配的不可读字段
	 * 
	 * @param ruleDtos 字段权限管控dto
	 * @param orgId 组织id
	 * @return 不可读字段集合
	 */
	private Set<String> matchCanNotReadFieldsByOrg(List<FieldControlRuleDto> ruleDtos, Long orgId) {
		Set<String> mergedFields = null;
		for (FieldControlRuleDto dto : ruleDtos) {
			boolean matched = false;
			// A bill without a main organization matches no rule, so the method returns null at
			// once.
			if (orgId == null) {
				// 无组织维度时不匹配任何规则
				break;
			}
			// Only the main dimension organization is compared; the assist organization is not
			// used here.
			if (orgId.equals(dto.getMainOrgId())) {
				// 规则主业务组织
				matched = true;
			} else if (dto.getIncludeSubOrg() && dto.getSubOrgId() != null && dto.getSubOrgId().contains(orgId)) {
				// 规则包含业务组织下级
				matched = true;
			}
			// Rules that match are merged by union; null is returned when none matched or none
			// listed fields.
			if (matched && dto.getFieldControlRule() != null) {
				Set<String> fields = dto.getFieldControlRule().getCanNotReadFields();
				if (WfUtils.isNotEmptyForCollection(fields)) {
					if (mergedFields == null) {
						mergedFields = new HashSet<>(fields);
					} else {
						mergedFields.addAll(fields);
					}
				}
			}
		}
		return mergedFields;
	}

	/**
	 * 获取含上级实体路径的完整属性名称
	 * 
	 * @param entityNumber 实体标识
	 * @return 完整属性名称集合
	 */
	private List<String> getCompletedPropertyNamesByEntityNumber(String entityNumber) {
		List<String> propertyNames = new ArrayList<>(10);
		if (WfUtils.isEmpty(entityNumber)) {
			return propertyNames;
		}
		Map<String, IDataEntityProperty> entityPropertys = EntityMetadataCache.getDataEntityType(entityNumber)
				.getAllFields();
		if (WfUtils.isEmptyForMap(entityPropertys)) {
			return propertyNames;
		}
		IDataEntityType parentEntityType;
		StringBuilder completedPropertyName;
		for (IDataEntityProperty entityProperty : entityPropertys.values()) {
			// Fields declared directly on the entity keep their plain name.
			if (entityProperty.getParent().getName().equals(entityNumber)) {
				propertyNames.add(entityProperty.getName());
			} else {
				completedPropertyName = new StringBuilder(entityProperty.getName());
				parentEntityType = entityProperty.getParent();
				// Walks up the parents, putting each parent's name in front, until it reaches the
				// entity itself; a field qty on entry entryentity of the bill becomes
				// "entryentity.qty".
				while (parentEntityType.getName().equals(entityNumber) == false) {
					completedPropertyName = completedPropertyName.insert(0, parentEntityType.getName() + ".");
					parentEntityType = parentEntityType.getParent();
				}
				propertyNames.add(completedPropertyName.toString());
			}
		}
		return propertyNames;
	}

	/**
	 * 检查和获取符合条件的不可读字段
	 * 
	 * @param canNotReadPropertys 完整属性名称集合
	 * @param canNotReadFields 不可读字段集合
	 * @return 不可读字段的完整属性名称集合
	 */
	private Set<String> checkAndGetCanNotReadProperty(List<String> canNotReadPropertys, Set<String> canNotReadFields) {
		Set<String> result = new HashSet<>(16);
		if (WfUtils.isEmptyForCollection(canNotReadPropertys) || WfUtils.isEmptyForCollection(canNotReadFields)) {
			return result;
		}
		List<String> propertyNameList;
		for (String field : canNotReadFields) {
			for (String completedPropertyName : canNotReadPropertys) {
				// A rule field matches when it equals any segment of the dotted path, so field qty
				// matches "entryentity.qty", and field entryentity matches every property under
				// that entry.
				propertyNameList = Arrays.asList(completedPropertyName.split("\\."));
				if (propertyNameList.contains(field)) {
					result.add(completedPropertyName);
				}
			}
		}
		return result;
	}

}
