package kd.bos.workflow.util;

import java.util.Collections;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.RootPageCache;

/**
 * 视图相关的工具类
 */
public class ViewUtil {
	/**
	 * 获取某个视图
	 * 
	 * @param pageId 视图 id
	 * @return 当前会话中的对应视图
	 */
	public static IFormView getView(String pageId) {
		// Looks the view up within the current session only.
		return SessionManager.getCurrent().getView(pageId);
	}

	/**
	 * 获取全部根视图
	 * 
	 * @return 缓存的全部根视图 ids，没有时返回空列表
	 * @see RootPageCache#getRootPageIds()
	 */
	public static List<String> getRootPageIds() {
		List<String> rootPageIds = RootPageCache.getRootPageIds();
		// A null from the cache becomes an immutable empty list, so callers must not add to it.
		return rootPageIds != null ? rootPageIds : Collections.emptyList();
	}
}
