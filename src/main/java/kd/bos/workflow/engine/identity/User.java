/*
 * Read-only view of a user's id, localized name, number, image and open id.
 */
package kd.bos.workflow.engine.identity;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 用户
 */
public interface User {

	String getId();

	ILocaleString getName();

	String getNumber();

	String getImgUrl();

	String getOpenId();
}
