/*
 * Finds the user ids of workflow admins who should get messages about a process definition's
 * application category. The other query methods return fixed values (null or false) and the void
 * ones do nothing. getUserIdsFromAppEntry first loads the definition's categoryid through
 * BusinessDataServiceHelper. It then queries the workflow database for enabled admins.
 * containsAppId keeps only rows whose app list holds that category exactly.
 */
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 流程管理员工具类
 * 
 */

@Deprecated
public class WfAdminUtil {

	private static final String CATEGORYID = "categoryid";

	// 获取当前流程管理员的管辖范围
	public static Map<String, HashSet<Long>> getWfOrgUnitsByUserId(Long wfLoginUserId) {
		return null;
	}
	
	// 过滤流程管理员数据
	public static void addWfOrgFilter(SetFilterEvent filterEvent, String billFormId) {
		
	}

	// 获取流程管理员缓存
	public static Map<String, Object> getWfAdminCache(String cacheusersign) {
		return null;
	}

	// 登录用户是否为流程管理员
	public static boolean isWfAdmin(Long userId) {
		return false;
	}

	// 是否为业务组织的管理员
	public static boolean isAdminForOrg(Long userId, Long orgId) {
		return false;
	}


	// 是否是工作流管理员
	public static boolean isWfManager(Long userId) {
		return false;
	}

	// 控制业务单据按钮显示状态
	public static boolean controlBtnByAdmin(Long userId) {
		return false;
	}

	// 是否可以执行管理员操作
	public static boolean canDoOperation(Long userId, Long orgId) {
		return false;
	}


	// 删除缓存
	public static void removeWfAdminCache(String cacheusersign) {
		
	}

	// 是否需要权限管控
	public static boolean needFilterData() {
		return false;
	}
	

	/**
	 * 查询应用，有权接受消息的管理员
	 */
	public static List<Long> getUserIdsFromAppEntry(Long processDefinitionId) {
		// The list is returned empty, never null, when the id is empty, no definition is found or
		// its category is empty.
		List<Long> userIds = new ArrayList<Long>();
		Long category = null;
		if (WfUtils.isNotEmpty(processDefinitionId)) {
			//查询流程定义的categoryid
			QFilter idFilter = new QFilter("id", "=", processDefinitionId);
			QFilter[] filters = { idFilter };
			DynamicObject processDefinition = BusinessDataServiceHelper.loadSingle("wf_processdefinition", CATEGORYID, filters);
			if(null != processDefinition){
				// If no definition row exists, category stays null and the database query below is
				// skipped.
				category = processDefinition.getLong(CATEGORYID);
			}
		}

		if (WfUtils.isNotEmpty(category)) {
			StringBuilder str = new StringBuilder();
			str.append("select t1.fuserid, t2.fappids from t_wf_admins t1 left join t_wf_adminsappentry t2 on t1.fid=t2.fid ");
			// Matches enabled admins who receive messages and whose fappids text contains the
			// category id; rows are then kept only if one comma-separated entry equals it.
			str.append("where t1.fstatus='1' and t2.freceivemsg='1' and t2.fappids like '%").append(category).append("%'");
			// Try-with-resources closes the DataSet even if reading a row throws.
			try (DataSet dataSet = DB.queryDataSet("getUserIdsFromAppEntry", DBRoute.workflow, str.toString())){
				Iterator<Row> iter = dataSet.iterator();
				while (iter.hasNext()){
					Row row = iter.next();
					if (containsAppId(row.getString("fappids"), String.valueOf(category))) {
						userIds.add(row.getLong("fuserid"));
					}
				}
			}
		}
		return userIds;
	}

	/**
	 * Splits on commas and trims each entry before an exact match. With appId "123", "45, 123"
	 * gives true, but "1234" gives false even though the LIKE filter matched it. A null list from
	 * the left join gives false.
	 */
	private static boolean containsAppId(String appIds, String appId) {
		if (appIds == null) {
			return false;
		}
		for (String id : appIds.split(",")) {
			if (appId.equals(id.trim())) {
				return true;
			}
		}
		return false;
	}
	
}
