/*
 * Collects the organisation IDs a workflow administrator may control by expanding each
 * organisation in the cached "viewIdAndOrgId" setting to its subordinates in the named view,
 * without adding superiors. Entries are split by ";" into "viewId#orgId,orgId" pairs, results are
 * merged into one set, and the parameter argument is unused. An empty map or the sole entry
 * "orgAll" gives an empty set, while no entries at all gives {-1}.
 */
package kd.bos.workflow.engine.admin;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.relservice.org.WorkflowLevelControlQuery;

/**
 * 【组织控制】
 * 功能描述：该类主要判断当前用户是否有符合权限的组织ID，判断依据为：当配置的组织下级存在当前用户所在组织则允许进行流程设置操作
 */
@SuppressWarnings("unchecked")
public class WFAdminControlOrgIncludeSubQuery implements WorkflowLevelControlQuery {

    @SuppressWarnings("rawtypes")
    @Override
    public Set<Long> getControlOrgIdsByUserId(WFAdminOrgControlParameter parameter, Map<String, Object> cacheControlLevel) {
        Set<Long> ret = new HashSet<Long>();
        if (WfUtils.isEmptyForMap(cacheControlLevel)) return new HashSet<>();
        String viewIdAndOrgId = (String)cacheControlLevel.get("viewIdAndOrgId");
        List<String> list = (List) WfUtils.stringToStringCollection(viewIdAndOrgId, ";");
        if (WfUtils.isNotEmptyForCollection(list)) {
            if(list.size()==1&&list.get(0).equals("orgAll")){
                return new HashSet<>();
            }
            for (String s : list) {
                String[] arr = s.split("#");
                // Entries that do not split into exactly a view ID and an ID list, such as "v1" or
                // "v1#2#3", are ignored and add nothing to the result.
                if (arr.length == 2) {
                    String viewId = arr[0];
                    String orgIdsStr = arr[1];
                    List<Long> input = (List) WfUtils.stringToCollection(orgIdsStr, ",");
                    if (WfUtils.isNotEmptyForCollection(input)) {
                        // 下级组织
                        List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, input, true);
                        ret.addAll(subOrgIds);
                    }
                }
            }
        } else {
            ret.add(-1L);
        }
        return ret;
    }
}
