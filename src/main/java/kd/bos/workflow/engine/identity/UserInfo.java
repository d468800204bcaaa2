/*
 * An immutable User whose values are read once from a user data object in the constructor. A null
 * object gives null id, number, image and open id, but an empty LocaleString name. The same empty
 * name is used when the row's name is null, so getName never returns null.
 */
package kd.bos.workflow.engine.identity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

/**
 * 取自人员（bos_user）数据的用户；数据为空时各属性为空
 */
public class UserInfo implements User {

	private final String id;
	private final ILocaleString name;
	private final String number;
	private final String imgUrl;
	private final String openId;

	public UserInfo(DynamicObject user) {
		if (user == null) {
			id = null;
			name = new LocaleString();
			number = null;
			imgUrl = null;
			openId = null;
		} else {
			// The id is read as a string, so getId gives text even when the key is numeric.
			id = user.getString("id");
			ILocaleString userName = user.getLocaleString("name");
			name = userName == null ? new LocaleString() : userName;
			number = user.getString("number");
			imgUrl = user.getString("picturefield");
			openId = user.getString("useropenid");
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public ILocaleString getName() {
		return name;
	}

	@Override
	public String getNumber() {
		return number;
	}

	@Override
	public String getImgUrl() {
		return imgUrl;
	}

	@Override
	public String getOpenId() {
		return openId;
	}
}
