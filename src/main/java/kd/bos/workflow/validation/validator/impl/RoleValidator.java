/*
 * Validates the role (wf_role) entries that ValidationDataCollator.getRoles supplies, loading all
 * the referenced roles in one query keyed by id. For each entry it reports a role that cannot be
 * found, one whose enable field is "0", one with no detail rows, and a row that has neither the
 * core object for its role type nor an alternate user. Users found in the rows, and the bill
 * entities named by the role's dimensions when dimensionValidation is set, go into two lists.
 * After the loop these lists are handed to a new UserValidator and a new BillValidator, which
 * append to the same errors list.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfRoleDimensionUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.RoleDimension;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 校验岗位节点
 *
 */
public class RoleValidator extends DataValidatorImpl{
	
	private static final String APPROVALPOSITION = "approvalposition";
	
	private static final String USER = "user";
	
	private static final String ROLETYPE = "roletype";
	
	@Override
	public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
		// A null or empty list returns before any query, so no errors are added.
		List<ValidationData> validationDatas = validationDataCollator.getRoles();
		// Collects one bill check per dimension entity, from every role whose entry asks for
		// dimension validation.
		List<ValidationData> dimensionDatas = new ArrayList<>(0);
		if(validationDatas == null || validationDatas.size() <= 0){
			return;
		}
		
		// 构建所有的岗位ID
		Set<Long> roleNumbers = new HashSet<>(validationDatas.size());
		for (ValidationData validationData : validationDatas) {
			// Role numbers must be numeric, because Long.parseLong throws NumberFormatException on
			// anything else and ends the whole validation. The set removes duplicates from the
			// query filter, but each entry is still checked on its own in the loop below.
			roleNumbers.add(Long.parseLong(validationData.getRoleNumber()));
		}
		
		// A single "in" query loads every role at once; an id with no matching record just returns
		// no row and is reported as missing later.
		DynamicObject[] roleObjects = BusinessDataServiceHelper.load("wf_role",
				"roletype, "
				//查询岗位配置里的明细
				+ "roleentry.user,"
				//查询岗位编码
				+ "number,"
				+ "roleentry.alternateuser,"
				+ "roledimension,"
				+ "roletype,"
				+ "roleentry.approvalposition,"
				+ "enable",
				new QFilter[]{new QFilter("id", "in", roleNumbers)});
		
		Map<String, DynamicObject> roleInfos = new HashMap<String, DynamicObject>();
		
		if(roleObjects.length > 0){
			for (DynamicObject roleObject : roleObjects) {
				// Keyed by the id as a string, so the lookup below succeeds only when
				// getRoleNumber's text equals that string exactly.
				roleInfos.put(roleObject.getString("id"), roleObject);
			}
		}
		
		// Holds one user ValidationData per user found in the role rows, not raw ids.
		List<ValidationData> userIds = new ArrayList<>();
		
		for (ValidationData validationData : validationDatas) {
			DynamicObject roleInfo = roleInfos.get(validationData.getRoleNumber());
			ValidationInfo vInfo = validationData.getValidationInfo();
			
			// 用于构建校验信息
			Map<String, Object> keyMap = new HashMap<String, Object>();
			// Copies the node's context so that every ValidationInfo built later for a user or
			// bill keeps the same title, activity and element type; only the "info" key changes
			// per item.
			keyMap.put("defaultDescription", vInfo.getDefaultDescription());
			keyMap.put("title", vInfo.getTitle());
			keyMap.put("secondTitle", vInfo.getSecondTitle());
			keyMap.put("objName", vInfo.getObjName());
			keyMap.put("objType", vInfo.getObjType());
			keyMap.put("infoType", vInfo.getInfoType());
			keyMap.put("activityId", vInfo.getActivityId());
			keyMap.put("elementType", vInfo.getFlowElementType());
			String info = vInfo.getInfo();
			
			// Missing role: message RoleValidator_0 is appended to the node's info, and the
			// remaining checks for this entry are skipped.
			if(roleInfo == null ){
				
				ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
				String info1 = ValidatorUtil.strConcat(info, ResManager.loadKDString("\u4e0d\u5b58\u5728", "RoleValidator_0", "bos-wf-engine", new Object[0]));
				validationError.setInfo(info1);
				errors.add(validationError);
				continue;
			}
			
			// 岗位被禁用时，不做人员的校验
			if("0".equals(roleInfo.get("enable"))){
				ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
				String info1 = ValidatorUtil.strConcat(info, ResManager.loadKDString("\u5df2\u7981\u7528", "RoleValidator_1", "bos-wf-engine", new Object[0]));
				validationError.setInfo(info1);
				errors.add(validationError);
				continue;
			}
			
			Map<String, Object> map = validationData.getGeneralMap();
            // Dimension checks run only when the general map holds true for dimensionValidation;
            // the cast unboxes the value, so a null stored under that key would throw.
            if (map != null && map.containsKey("dimensionValidation") && (boolean) map.get("dimensionValidation")) {

                // 收集岗位维度对应的单据
                String roleDimension = roleInfo.getString("roledimension");
                if (WfUtils.isNotEmptyString(roleDimension)) {
                    // Parses the role's dimension setting and reads its "dimensions" list; each
                    // RoleDimension becomes a "bill" check for its entity number.
                    Map<String, Object> dimensionInfos = WfRoleDimensionUtil.getDimensionInfos(roleDimension);
                    List<RoleDimension> rd = (List<RoleDimension>) dimensionInfos.get("dimensions");
                    for (RoleDimension dimension : rd) {
                        // 维度的单据编码
                        String entityNumber = dimension.getEntityNumber();
                        String info1 = ValidatorUtil.strConcat(info, String.format(
                                ResManager.loadKDString("\u91cc\u7684\u7ef4\u5ea6\u8bbe\u7f6e(%s)", "RoleValidator_10",
                                        "bos-wf-engine", new Object[0]),
                                entityNumber));
                        // The shared keyMap's "info" is overwritten before each build, so each
                        // built ValidationInfo carries the message for its own entity.
                        keyMap.put("info", info1);
                        ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
                        dimensionDatas.add(
                                ValidatorUtil.getValidationDataByBill("bill", entityNumber, validationInfo));
                    }
                }
            }
			
			// 判断是否有人员明细
			DynamicObjectCollection roleentrys = roleInfo.getDynamicObjectCollection("roleentry");

			// A role with no detail rows is reported with message RoleValidator_14 and its number,
			// and no users are collected from it.
			if (roleentrys.size() > 0) {
				for (DynamicObject roleentry : roleentrys) {
					//根据岗位类型获取明细里对应的核心对象
					DynamicObject obj = WfRoleDimensionUtil.getRoleEntryRoleEntryCoreObjByRoleType(roleentry, roleInfo.getString("roletype"));
					DynamicObject alternateuserObjecty = roleentry.getDynamicObject("alternateuser");
					//明细里既没有核心对象，也没有替换人员
					if(null == obj && null == alternateuserObjecty){
						ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
						String info1 = ValidatorUtil.strConcat(info, String.format(ResManager.loadKDString("(\u7f16\u7801\uff1a%s)\u91cc\u7684\u4eba\u5458\u7f3a\u5931", "RoleValidator_12", "bos-wf-engine", new Object[0]), roleInfo.get("number")));
						validationError.setInfo(info1);
						errors.add(validationError);
						break;
					}
					//根据岗位类型获取明细里的默认人员
					List<DynamicObject> users = WfRoleDimensionUtil.getUserFromRoleEntryCoreFieldByRoleType(roleentry, roleInfo.getString("roletype"));
					if (WfUtils.isNotEmptyForCollection(users)) {
						users.forEach(user -> {
							String userId1 = user.getString("id");
							String userNumber1 = user.getString("number");
							String userName1 = user.getString("name");
							String info1 = ValidatorUtil.strConcat(info, String.format(ResManager.loadKDString("\u91cc\u7684\u4eba\u5458(%s)", "RoleValidator_13", "bos-wf-engine", new Object[0]), ValidatorUtil.strConcat(userName1, userNumber1)));
							keyMap.put("info", info1);
							ValidationInfo validationInfo1 = ValidatorUtil.buildValidationInfo(keyMap);
							userIds.add(ValidatorUtil.getValidationDataByUser("user", userId1, validationInfo1));
						});
					}
					//明细里存在替换人员时，一并校验
					if(null != alternateuserObjecty){
						String userId = alternateuserObjecty.getString("id");
						String userNumber = alternateuserObjecty.getString("number");
						String userName = alternateuserObjecty.getString("name");
						String info1 = ValidatorUtil.strConcat(info, String.format(ResManager.loadKDString("\u91cc\u7684\u4eba\u5458(%s)", "RoleValidator_13", "bos-wf-engine", new Object[0]),ValidatorUtil.strConcat(userName,userNumber)));
						keyMap.put("info", info1);
						ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
						userIds.add(ValidatorUtil.getValidationDataByUser("user",userId,validationInfo));
					}
				}
			
			
			} else {
				ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
				String info1 = ValidatorUtil.strConcat(info, String.format(ResManager.loadKDString("(\u7f16\u7801\uff1a%s)\u91cc\u65e0\u4eba\u5458\u660e\u7ec6", "RoleValidator_14", "bos-wf-engine", new Object[0]), roleInfo.get("number")));
				validationError.setInfo(info1);
				errors.add(validationError);
				continue;
			}

		}
		
		// Users are validated only if at least one was collected, and those findings land in the
		// same errors list.
		if(userIds.size() > 0){
			ValidationDataCollator userValidationDataCollator = new ValidationDataCollator();
			userValidationDataCollator.setUserIds(userIds);
			new UserValidator().validate(userValidationDataCollator, errors);
		}
		// Dimension bills run through BillValidator after the user checks, sharing the same errors
		// list.
		if(dimensionDatas.size() > 0){
			ValidationDataCollator dimensionValidationDataCollator = new ValidationDataCollator();
			dimensionValidationDataCollator.setBills(dimensionDatas);
			new BillValidator().validate(dimensionValidationDataCollator, errors);
		}
		
	}

	
	
}
