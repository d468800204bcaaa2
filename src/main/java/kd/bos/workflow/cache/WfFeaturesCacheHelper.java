/*
 * Keeps per-account workflow feature values in the distributed cache region "workflow":
 * cross-tenant tokens, three per-user boolean switches, and the original tenant shown when a
 * cross-tenant flow diagram is viewed. Each put, get and remove first builds its key with
 * getWholeKey, so entries are scoped by the current account id and a feature segment. It then goes
 * through the single cache instance that getDisCache creates on first use. The boolean switches
 * are stored as the text "true" or "false" and read back as a nullable Boolean, while tokens and
 * tenant info are plain strings with their own lifetimes.
 */
package kd.bos.workflow.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 * 工作流功能特性缓存，如api调用属性、control调用属性
 * 
 *
 */

public class WfFeaturesCacheHelper {
	/**
	 * Region name handed to the cache factory; every entry written by this helper lives under it.
	 */
	public static final String WORKFLOWDISTRICT = "workflow";
	/**
	 * Set by getDisCache on first access and then reused by every static method here.
	 */
	private static DistributeSessionlessCache disCache = null;
	/**
	 * Lifetimes in seconds as passed to put, for example 8 * 60 * 60 = 28800 for the user switches
	 * and 600 for the view-flow tenant info.
	 */
	private static final int EightHours = 8 * 60 * 60;
	private static final int TenMinutes = 10 * 60;
	private static final int FourHours = 4 * 60 * 60;
	private static final int OneHour = 1 * 60 * 60;
	private static final int ThreeDays = 3 * 24 * 60 * 60;
	private static final int TwoMINITUE = 120;
	/**
	 * Feature segments placed right after ".wf.features" in a key, so different features never
	 * overwrite each other's entries.
	 */
	private static final String CROSSTENANTTOKEN = "crossTenantToken";
	private static final String TRDBUSINESSOBJECTDATASOURCE = "trdBusinessObjectDataSource";
	private static final String CROSSTENANTVIEWORITENANT = "crossTenantViewOriTenant";
	private static final String AUTOGONEXTTASK = "autoGoNextTask";
	private static final String CHANGEOLDVERSION = "changeOldVersion";
	private static final String USETHEMECOLOR = "useThemeColor";
	/**
	 * 获取分布式缓存
	 * 
	 * @return
	 */
	private static DistributeSessionlessCache getDisCache() {
		// The cache is created only on first access, and later calls return the same instance.
		if (disCache == null) {
			disCache = CacheFactory.getCommonCacheFactory()
					.getDistributeSessionlessCache(WORKFLOWDISTRICT,
							new DistributeCacheHAPolicy());
		}
		return disCache;
	}
	/**
	 * 获取账号id
	 * @return
	 */
	public static String getAccountId() {
		return CacheKeyUtil.getAcctId();
	}
	/**
	 * 生成key，account + .wf.features + . + input
	 * @param args
	 * @return
	 */
	public static String getWholeKey(String... args){
		// Every key starts with the account id from CacheKeyUtil plus ".wf.features", so entries
		// of different accounts stay apart; the caller's segments are then joined on by
		// WfUtils.strAppend with "." as separator.
		StringBuilder sb = new StringBuilder();
		sb.append(getAccountId()).append(".wf.features");
		return WfUtils.strAppend(sb.toString(), ".", args);
	}

	//存储租户间Token，有效期6600秒
	public static void putTenantToken(String tenantId, String accountId, String token) {
		// Tenant id and account id are formatted into one segment, so one tenant reached through
		// two accounts gets two separate tokens; getTenantToken must build exactly the same key.
		String key = getWholeKey(CROSSTENANTTOKEN, String.format("%s.%s", tenantId, accountId));
		getDisCache().put(key, token, 6600);
	}
	//获取租户间token
	public static String getTenantToken(String tenantId, String accountId) {
		String key = getWholeKey(CROSSTENANTTOKEN, String.format("%s.%s", tenantId, accountId));
		return (String)getDisCache().get(key);
	}
	/**
	 * 设置是否有单据启动自动前往下一任务的权限缓存
	 * @param userId
	 * @param value
	 */
	public static void putAutoGoNextTask(String userId, boolean value) {
		String key = getWholeKey(AUTOGONEXTTASK, userId);
		// Stored as text so that isAutoGoNextTask can parse it; after eight hours the entry lapses
		// and the getter reports it unset.
		getDisCache().put(key, Boolean.toString(value), EightHours);
	}
	/**
	 * 清除是否有单据启动自动前往下一任务的权限缓存
	 * @param userId
	 */
	public static void removeAutoGoNextTask(String userId) {
		String key = getWholeKey(AUTOGONEXTTASK, userId);
		getDisCache().remove(key);
	}
	/**
	 * 判断某用户是否有单据启动自动前往下一任务的权限
	 * @param userId
	 * @return
	 */
	public static Boolean isAutoGoNextTask(String userId) {
		String key = getWholeKey(AUTOGONEXTTASK, userId);
		String value = (String)getDisCache().get(key);
		// Returns null rather than false when no usable value is cached, so the caller can tell
		// "unknown" from "off"; Boolean.valueOf is true only for "true", ignoring case.
		return WfUtils.isEmpty(value) ? null : Boolean.valueOf(value);
	}
	
	/**
	 * 设置旧版查看进度的权限缓存
	 * @param userId
	 * @param value
	 */
	public static void putChangeOldVersion(String userId, boolean value) {
		String key = getWholeKey(CHANGEOLDVERSION, userId);
		getDisCache().put(key, Boolean.toString(value), EightHours);
	}
	/**
	 * 清除旧版查看进度的权限缓存
	 * @param userId
	 */
	public static void removeChangeOldVersion(String userId) {
		String key = getWholeKey(CHANGEOLDVERSION, userId);
		getDisCache().remove(key);
	}

	/**
	 * 判断某用户是否有旧版查看进度的权限
	 * @param userId
	 * @return
	 */
	public static Boolean isChangeOldVersion(String userId) {
		String key = getWholeKey(CHANGEOLDVERSION, userId);
		String value = (String)getDisCache().get(key);
		// Same nullable read as isAutoGoNextTask: null means nothing usable is cached, and the
		// caller picks the default.
		return WfUtils.isEmpty(value) ? null : Boolean.valueOf(value);
	}

	/**
	 * 设置是否开启前端替换自定义样式的权限缓存
	 * @param userId
	 * @param value
	 */
	public static void putUseThemeColor(String userId, boolean value) {
		String key = getWholeKey(USETHEMECOLOR, userId);
		getDisCache().put(key, Boolean.toString(value), EightHours);
	}
	/**
	 * 清除是否开启前端替换自定义样式的权限缓存
	 * @param userId
	 */
	public static void removeUseThemeColor(String userId) {
		String key = getWholeKey(USETHEMECOLOR, userId);
		getDisCache().remove(key);
	}

	/**
	 * 判断某用户是否开启前端替换自定义样式的权限
	 * @param userId
	 * @return
	 */
	public static Boolean isUseThemeColor(String userId) {
		String key = getWholeKey(USETHEMECOLOR, userId);
		String value = (String)getDisCache().get(key);
		// Null again means nothing usable is cached, not that the theme switch is off.
		return WfUtils.isEmpty(value) ? null : Boolean.valueOf(value);
	}

	/**
	 * 存储跨租户工作流，查看流程图原始租户信息
	 * @param procInstId 流程实例id
	 * @param originalTenantInfo 原始租户信息
	 */
	public static void putCrossTenantViewFlowOriginalTenant(Long procInstId, String originalTenantInfo) {
		// The current request's trace id is part of the key, so only calls made under the same
		// trace id can read or remove this entry; if it is never removed it lapses after ten
		// minutes.
		String wholeKey = getWholeKey(CROSSTENANTVIEWORITENANT,
			String.valueOf(procInstId), RequestContext.get().getTraceId());
		getDisCache().put(wholeKey, originalTenantInfo, TenMinutes);
	}

	/**
	 * 获取跨租户工作流，查看流程图原始租户信息
	 * @param procInstId 流程实例id
	 */
	public static String getCrossTenantViewFlowOriginalTenant(Long procInstId) {
		// Must run under the same trace id as the matching put, otherwise the rebuilt key differs
		// and the stored value is not found.
		String wholeKey = getWholeKey(CROSSTENANTVIEWORITENANT,
			String.valueOf(procInstId), RequestContext.get().getTraceId());
		return (String) getDisCache().get(wholeKey);
	}

	/**
	 * 清除跨租户工作流，查看流程图原始租户信息
	 * @param procInstId 流程实例id
	 */
	public static void removeCrossTenantViewFlowOriginalTenant(Long procInstId) {
		String wholeKey = getWholeKey(CROSSTENANTVIEWORITENANT, String.valueOf(procInstId),
			RequestContext.get().getTraceId());
		// Removal rebuilds the key the same way and so also depends on the current trace id.
		getDisCache().remove(wholeKey);
	}
}
