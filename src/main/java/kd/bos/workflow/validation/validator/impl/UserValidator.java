/*
 * Checks that each user id in the workflow validation data names an existing, usable user, and
 * adds a ValidationError for each problem found. Numeric ids are gathered into a set and fetched
 * with a single bos_user query, and the returned rows are indexed by id. Each entry is then
 * checked against that index: process macro expressions are skipped, unknown ids are reported as
 * missing, and users that are not enabled or are forbidden get warnings.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 检查用户有效性
 */
public class UserValidator extends DataValidatorImpl {
	@Override
	public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
		List<ValidationData> validationDatas = validationDataCollator.getUserIds();
		// Returning early on a null or empty list means no query is run.
		if (validationDatas == null || validationDatas.size() <= 0) {
			return;
		}
		Set<Long> userIds = new HashSet<>(validationDatas.size());	//用户id
		for (ValidationData validationData : validationDatas) {
			String userIdStr = validationData.getUserId();
			// Only all-digit ids are queried, so "1001" becomes 1001L, while "abc" or a macro
			// expression is left out here.
			if (userIdStr != null && userIdStr.matches("^\\d+$")) { // 只收集纯数字的用户id
				userIds.add(Long.parseLong(validationData.getUserId()));
			}
		}

		// 查询用户信息
		String selectFields = "id,enable,name,number,isforbidden";
		QFilter idFilter = new QFilter("id", "in", userIds);
		QFilter[] filters = new QFilter[] { idFilter };
		DynamicObjectCollection userObjects = QueryServiceHelper.query("bos_user", selectFields, filters);
		
		Map<String, DynamicObject> userInfos = new HashMap<>();
		if (userObjects.size() > 0) {
			for (DynamicObject userObject : userObjects) {
				// Rows are keyed by their id string so the raw getUserId value can be looked up
				// directly below.
				userInfos.put(userObject.getString("id"), userObject);
			}
		}
		for (ValidationData validationData : validationDatas) {
			String userId = validationData.getUserId();
			DynamicObject userInfo = userInfos.get(userId);
			ValidationInfo vInfo = validationData.getValidationInfo();
			String info = vInfo.getInfo();
			// Macro references such as "${proc.x}" are skipped before the existence check, but any
			// other non-numeric id finds no row and is reported as missing.
			boolean isMacroExpression = userId != null && userId.matches("\\$?\\{\\s*proc\\..+?\\}");
			if(isMacroExpression) {
				continue;
			}
			if(userInfo == null) {
				ValidationError error = ValidatorUtil.getValidationError(vInfo);
				// The id is appended only when the info has no bracketed detail yet.
				if (!info.contains("(")) {
					info = ValidatorUtil.strConcat(info, "(", userId, ")");
				}
				String info1 = ValidatorUtil.strConcat(info, ResManager.loadKDString("不存在", "UserValidator_0", "bos-wf-engine"));
				error.setInfo(info1);
				errors.add(error);
				continue;
			}
			boolean enable = userInfo.getBoolean("enable");
			boolean userenable = userInfo.getBoolean("isforbidden");
			// Both of these checks yield warnings rather than errors, and one user can receive
			// both.
			if (!enable) {
				ValidationError error = ValidatorUtil.getValidationError(vInfo);
				if (!info.contains("(")) {
					info = ValidatorUtil.strConcat(info, "(", userInfo.getString("number"), userInfo.getString("name"), ")");
				}
				String info1 = ValidatorUtil.strConcat(info, ResManager.loadKDString("人员使用状态未启用", "UserValidator_2", "bos-wf-engine"));
				error.setInfo(info1);
				error.setInfoType("warning");
				errors.add(error);
			}
			if (userenable) {
				ValidationError error = ValidatorUtil.getValidationError(vInfo);
				// Because info was reassigned in the enable branch, a user who fails both checks
				// gets the "(number name)" suffix only once.
				if (!info.contains("(")) {
					info = ValidatorUtil.strConcat(info, "(", userInfo.getString("number"), userInfo.getString("name"), ")");
				}
				String info1 = ValidatorUtil.strConcat(info, ResManager.loadKDString("用户禁用状态未启用", "UserValidator_3", "bos-wf-engine"));
				error.setInfo(info1);
				error.setInfoType("warning");
				errors.add(error);
			}
		}

		
	}
}
