/*
 * Builds user-picker restrictions for the current user. It looks up that user's base type, derives
 * a QFilter of visible users from it, and either stores picker parameters on a list show parameter
 * or puts them in a plain map. Every path starts from an isforbidden = false filter and ANDs the
 * type filter onto it. When no type is found, a tip is shown on the view and the setters return
 * false. Each public method looks up the type itself, so they can be called in any order.
 */
package kd.bos.workflow.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;

/**
 * 根据当前用户生成选人参数
 */
public class UserShowFormUtil {

	/**
	 * Returns false only when the base type is unavailable. The parameter must be a
	 * ListShowParameter, because it is cast to one at the end on every path.
	 */
	public static boolean setUserFormShowParameter(FormShowParameter parameter, List<QFilter> qFilters, IFormView view) {
		ListFilterParameter listFilterParameter = new ListFilterParameter();
		// A null list is replaced so that the combined filter can still be added; a list passed in
		// is appended to.
		if (qFilters == null) {
			qFilters = new ArrayList<>(1);
		}
		QFilter qFilter = new QFilter("isforbidden", "=", false);
		boolean isShow = true;
		long currUserId = RequestContext.get().getCurrUserId();
		Map<Long, Integer> userBaseTypeByIds = UserServiceHelper.getUserBaseTypeByIds(Collections.singletonList(currUserId));
		Integer userBaseType = null;
		if (userBaseTypeByIds != null && userBaseTypeByIds.size() > 0) {
			userBaseType = userBaseTypeByIds.get(currUserId);
		}
		// The filter is null for a null type or for any type other than 100, 200 or 300, and then
		// only isforbidden applies.
		QFilter userFilter = getUserFilterForCurUserType(userBaseType);

		if (userBaseType != null) {
			if (userBaseType.equals(300)) {
				parameter.setCustomParam("externalUserType", "all");
				if (userFilter != null) {
					qFilter.and(userFilter);
				}
			} else if (userBaseType.equals(200)) {
				parameter.setCustomParam("isOnlyShowExternalUser", true);
				if (userFilter != null) {
					qFilter.and(userFilter);
				}
			} else if (userBaseType.equals(100)) {
				if (WfConfigurationUtil.isShowAllUserForInternal()) {
					parameter.setCustomParam("externalUserType", "all");
				}
				if (userFilter != null) {
					qFilter.and(userFilter);
				}
				// A type 100 user with no main org (id <= 0) is switched to the bos_listf7 form
				// with F7 style 2 when users without org are hidden; the type filter is already id
				// = 0 in that case.
				if(!WfConfigurationUtil.isShowUserWithoutOrg()){
					long mainOrgId = UserServiceHelper.getUserMainOrgId(currUserId);
					if(mainOrgId <=0){
						parameter.setFormId("bos_listf7");
						((ListShowParameter)parameter).setF7Style(2);
					}
				}
			}
		} else {
			// The isforbidden filter is still added and set below, so only the return value tells
			// the caller not to show the form.
			isShow = false;
			view.showTipNotification(ResManager.loadKDString("无法确定您的人员类型，请及时联系管理员处理。", "UserShowFormUtil_1", "bos-wf-formplugin",
					new Object[0]));
		}
		qFilters.add(qFilter);
		listFilterParameter.setQFilters(qFilters);
		((ListShowParameter) parameter).setListFilterParameter(listFilterParameter);
		return isShow;
	}

	/**
	 * Follows the same rules as setUserFormShowParameter but writes into customParams and has no
	 * form switch. qFilters is not replaced when null, so callers must pass a list.
	 */
	public static boolean setUserCustomParams(Map<String, Object> customParams, List<QFilter> qFilters, IFormView view) {
		QFilter qFilter = new QFilter("isforbidden", "=", false);
		boolean isShow = true;
		long currUserId = RequestContext.get().getCurrUserId();
		Map<Long, Integer> userBaseTypeByIds = UserServiceHelper.getUserBaseTypeByIds(Collections.singletonList(currUserId));
		Integer userBaseType = null;
		if (userBaseTypeByIds != null && userBaseTypeByIds.size() > 0) {
			userBaseType = userBaseTypeByIds.get(currUserId);
		}
		QFilter userFilter = getUserFilterForCurUserType(userBaseType);
		if (userBaseType != null) {
			if (userBaseType.equals(300)) {
				customParams.put("externalUserType", "all");
				if (userFilter != null) {
					qFilter.and(userFilter);
				}
			} else if (userBaseType.equals(200)) {
				customParams.put("isOnlyShowExternalUser", true);
				if (userFilter != null) {
					qFilter.and(userFilter);
				}
			} else if (userBaseType.equals(100)) {
				if (WfConfigurationUtil.isShowAllUserForInternal()) {
					customParams.put("externalUserType", "all");
				}
				if (userFilter != null) {
					qFilter.and(userFilter);
				}
			}
		} else {
			isShow = false;
			view.showTipNotification(ResManager.loadKDString("无法确定您的人员类型，请及时联系管理员处理。", "UserShowFormUtil_1", "bos-wf-formplugin",
					new Object[0]));
		}
		qFilters.add(qFilter);
		return isShow;
	}

	public static QFilter getUserFilterByCurUserType(){
		long currUserId = RequestContext.get().getCurrUserId();
		Map<Long, Integer> userBaseTypeByIds = UserServiceHelper.getUserBaseTypeByIds(Collections.singletonList(currUserId));
		Integer userBaseType = null;
		if (userBaseTypeByIds != null && userBaseTypeByIds.size() > 0) {
			userBaseType = userBaseTypeByIds.get(currUserId);
		}
		return getUserFilterForCurUserType(userBaseType);
	}

	/**
	 * Derives the visible-user filter from the base type and returns null for a null type or an
	 * unlisted one.
	 */
	private static QFilter getUserFilterForCurUserType(Integer userBaseType) {
		HashSet<Long> userIds = null;
		long currUserId = RequestContext.get().getCurrUserId();
		if(userBaseType!=null){
			if (!userBaseType.equals(100)) {
				// For every type except 100, this collects the ids of users linked to the current
				// user's biz partners through bos_bizpartneruser. userIds stays null when there
				// are no partners or no linked users.
				List<Long> bizPartnerIds = UserServiceHelper.getBizPartnerByUserId(currUserId);
				if (bizPartnerIds != null && bizPartnerIds.size() > 0) {
					QFilter qFilter2 = new QFilter("bizpartner", "in", bizPartnerIds);
					DynamicObjectCollection userInfos = QueryServiceHelper.query("bos_bizpartneruser", "user", new QFilter[]{qFilter2});
					if (userInfos != null && userInfos.size() > 0) {
						userIds = userInfos.stream().map(r -> r.getLong("user")).collect(Collectors.toCollection(HashSet::new));
					}
				}
			}
			// Type 300 sees category "1" users, widened by OR to the partner users when any were
			// found.
			if (userBaseType.equals(300)) {
				QFilter qFilter1 = new QFilter("usertypes.fbasedataid.category", "=", "1");
				if (userIds != null) {
					QFilter qFilter2 = new QFilter("id", "in", userIds);
					return qFilter1.or(qFilter2);
				}
				return qFilter1;
			} else if (userBaseType.equals(200)) {
				if (userIds != null) {
					return new QFilter("id", "in", userIds);
				}
				// With no partner users, type 200 gets an id = 0 filter rather than null.
				return new QFilter("id", "=", 0L);
			} else if (userBaseType.equals(100)) {
				if(!WfConfigurationUtil.isShowUserWithoutOrg()){
					long mainOrgId = UserServiceHelper.getUserMainOrgId(currUserId);
					if(mainOrgId <=0){
						return new QFilter("id", "=", 0L);
					}
				}
				// Type 100 gets category "1" users, or id != 0 when isShowAllUserForInternal is
				// on.
				if (!WfConfigurationUtil.isShowAllUserForInternal()) {
					return new QFilter("usertypes.fbasedataid.category", "=", "1");
				} else {
					return new QFilter("id", "!=", 0L);
				}
			}
		}
		return null;
	}
}
