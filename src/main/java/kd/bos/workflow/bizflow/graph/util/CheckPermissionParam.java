/*
 * Carries the inputs of a bill permission check, plus derived data that the checker and its
 * callers share between calls. setDimParams stores the dimension parameters and also indexes them
 * by bill id. That index lets getSomeDimParams pick the parameters for a subset of bills.
 * initBillGroupByLayout groups the ids by layout for per-layout processing.
 */
package kd.bos.workflow.bizflow.graph.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.permission.model.CheckDimObjParam;

/**
 * 权限校验参数
 */
public class CheckPermissionParam {

	private Long userId;

	private String appId;

	private String entityNumber;

	private List<Object> ids;

	private boolean useFullName;

	private List<CheckDimObjParam> dimParams;

	/**
	 * Filled only by setDimParams with a non-empty list; when two parameters share an id, the
	 * later one wins.
	 */
	private Map<Object, CheckDimObjParam> dimParamMap;

	private Map<String, List<Object>> layoutBillIdMap;

	protected CheckPermissionParam() {
	}

	protected CheckPermissionParam(Long userId, String appId, String entityNumber, List<Object> ids) {
		this.userId = userId;
		this.appId = appId;
		this.entityNumber = entityNumber;
		this.ids = ids;
	}

	protected Long getUserId() {
		return userId;
	}

	protected void setUserId(Long userId) {
		this.userId = userId;
	}

	protected String getAppId() {
		return appId;
	}

	protected void setAppId(String appId) {
		this.appId = appId;
	}

	protected String getEntityNumber() {
		return entityNumber;
	}

	protected void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	protected List<Object> getIds() {
		return ids;
	}

	protected void setIds(List<Object> ids) {
		this.ids = ids;
	}

	protected boolean isUseFullName() {
		return useFullName;
	}

	protected void setUseFullName(boolean useFullName) {
		this.useFullName = useFullName;
	}

	protected List<CheckDimObjParam> getDimParams() {
		return dimParams;
	}

	protected void setDimParams(List<CheckDimObjParam> dimParams) {
		this.dimParams = dimParams;
		// On a null or empty list the earlier index is left as it was.
		if (dimParams == null || dimParams.isEmpty()) {
			return;
		}
		this.dimParamMap = new HashMap<>(dimParams.size());
		for (CheckDimObjParam dimParam : dimParams) {
			this.dimParamMap.put(dimParam.getId(), dimParam);
		}
	}

	protected Map<String, List<Object>> getLayoutBillIdMap() {
		return layoutBillIdMap;
	}

	/**
	 * Groups this.ids in their order. Example: ids [1,2,3] with layouts {1:"a",2:"b",3:"a"} give
	 * {"a":[1,3],"b":[2]}; ids missing from the map are grouped under a null key. This needs ids
	 * to be set first.
	 */
	protected void initBillGroupByLayout(Map<Object, String> billIdLayoutMap) {
		if (billIdLayoutMap == null || billIdLayoutMap.isEmpty()) {
			return;
		}
		List<Object> billIds = null;
		layoutBillIdMap = new HashMap<>(16);
		String layout;
		for (Object id : this.ids) {
			layout = billIdLayoutMap.get(id);
			billIds = layoutBillIdMap.get(layout);
			if (billIds == null) {
				billIds = new ArrayList<>();
				layoutBillIdMap.put(layout, billIds);
			}
			billIds.add(id);
		}
	}

	/**
	 * Returns null when no index exists. Otherwise the list has the same size and order as
	 * billIds, with a null element for any id that has no parameter.
	 */
	protected List<CheckDimObjParam> getSomeDimParams(List<Object> billIds) {
		if (dimParamMap == null || dimParamMap.isEmpty()) {
			return null;
		}
		List<CheckDimObjParam> params = new ArrayList<>(billIds.size());
		for (Object billId : billIds) {
			params.add(this.dimParamMap.get(billId));
		}
		return params;
	}

}
