/*
 * Runs the parent's permission checks once per layout when the permission parameter carries a map
 * from layout to business keys, and otherwise makes one parent check over all ids. A group with a
 * null layout is checked under the entity itself. All groups write into one result map, and true
 * is returned when any group passes.
 */
package kd.bos.workflow.bizflow.graph.util;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.permission.model.CheckDimObjParam;

public class CardLayoutPermissionChecker extends CardPermissionChecker {
	public CardLayoutPermissionChecker(CheckPermissionParam permissionParam) {
		super(permissionParam);
	}

	@Override
	protected boolean batchCheckPermission(String entity, List<Object> ids, Map<Object, Boolean> result,
			List<CheckDimObjParam> dimenParams) {
		boolean hasPermission = false;

		Map<String, List<Object>> layoutBillIdMap = permissionParam.getLayoutBillIdMap();
		if (layoutBillIdMap == null || layoutBillIdMap.isEmpty()) {
			hasPermission = super.batchCheckPermission(entity, ids, result, dimenParams);
		} else {
			for (Entry<String, List<Object>> entry : layoutBillIdMap.entrySet()) {
				String layout = entry.getKey();
				List<Object> businessKeys = entry.getValue();
				List<CheckDimObjParam> someDimParams = permissionParam.getSomeDimParams(businessKeys);
				if (layout == null) {
					// 没有布局id的情况，布局id默认为单据实体标识
					layout = entity;
				}
				// The call comes before the OR, so every group is still checked after one passes;
				// with group A passing and B failing the result is true. Each group uses dimension
				// params for its own keys only.
				boolean ret = super.batchCheckPermission(layout, businessKeys, result, someDimParams);
				hasPermission = hasPermission || ret;
			}
		}

		return hasPermission;
	}

	@Override
	protected boolean checkViewPermission(String entity, List<Object> ids, Map<Object, Boolean> result) {

		boolean hasPermission = false;

		Map<String, List<Object>> layoutBillIdMap = permissionParam.getLayoutBillIdMap();
		if (layoutBillIdMap == null || layoutBillIdMap.isEmpty()) {
			hasPermission = super.checkViewPermission(entity, ids, result);
		} else {
			for (Entry<String, List<Object>> entry : layoutBillIdMap.entrySet()) {
				String layout = entry.getKey();
				if (layout == null) { // 没有布局id的情况，布局id默认为单据实体标识
					layout = entity;
				}
				List<Object> businessKeys = entry.getValue();
				boolean ret = super.checkViewPermission(layout, businessKeys, result);
				hasPermission = hasPermission || ret;
			}
		}

		return hasPermission;
	}

}
