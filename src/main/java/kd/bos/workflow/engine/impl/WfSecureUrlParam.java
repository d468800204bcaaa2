/*
 * Mutable holder for the parameters of a link opened without login: the target path, the user who
 * made the link, a guest-visit flag and extra named parameters.
 */
package kd.bos.workflow.engine.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * 免登录访问链接的参数
 */
public class WfSecureUrlParam {

	private String path;
	private String userId;
	private boolean guestVisit;
	/**
	 * Starts as an empty map, so getParams returns null only after setParams(null).
	 */
	private Map<String, Object> params = new HashMap<>();

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * 生成链接的用户
	 */
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean isGuestVisit() {
		return guestVisit;
	}

	public void setGuestVisit(boolean guestVisit) {
		this.guestVisit = guestVisit;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

}
