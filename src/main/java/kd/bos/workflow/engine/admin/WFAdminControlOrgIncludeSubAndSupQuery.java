/*
 * Collects the organisation IDs a workflow administrator may control from a cached level setting.
 * Each configured organisation is expanded to its superior and subordinate organisations in the
 * named view, and all results are merged into one set. The value under "viewIdAndOrgId" holds
 * entries split by ";", each shaped as "viewId#orgId,orgId", and the parameter argument is not
 * read. An empty map or the sole entry "orgAll" gives an empty set, while a value that splits into
 * no entries gives a set holding only -1.
 */
package kd.bos.workflow.engine.admin;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.relservice.org.WorkflowLevelControlQuery;

/**
 * 【组织控制】
 * 功能描述：该类主要判断当前用户是否有符合权限的组织ID，判断依据为：当配置的组织上级或下级存在当前用户所在组织则允许进行流程设置操作
 */
@SuppressWarnings("unchecked")
public class WFAdminControlOrgIncludeSubAndSupQuery implements WorkflowLevelControlQuery {

    @SuppressWarnings("rawtypes")
    @Override
    public Set<Long> getControlOrgIdsByUserId(WFAdminOrgControlParameter parameter, Map<String, Object> cacheControlLevel) {
        Set<Long> ret = new HashSet<Long>();
        // Returns before the lookup, so an empty cache never reaches the parsing below.
        if (WfUtils.isEmptyForMap(cacheControlLevel)) return new HashSet<>();
        String viewIdAndOrgId = (String)cacheControlLevel.get("viewIdAndOrgId");
        List<String> list = (List)WfUtils.stringToStringCollection(viewIdAndOrgId, ";");
        if (WfUtils.isNotEmptyForCollection(list)) {
            if (list.size() == 1 && list.get(0).equals("orgAll")) return new HashSet<>();
            for (String s : list) {
                // For "v1#10,20" the split gives viewId "v1" and ID list "10,20"; entries without
                // exactly one "#", such as "v1" or "v1#2#3", are skipped silently.
                String[] arr = s.split("#");
                if (arr.length == 2) {
                    String viewId = arr[0];
                    String orgIdsStr = arr[1];
                    List<Long> input = (List)WfUtils.stringToCollection(orgIdsStr, ",");
                    if (WfUtils.isNotEmptyForCollection(input)) {
                        // 上级组织
                        Map<Long, List<Long>> retMap = OrgUnitServiceHelper.getAllSuperiorOrgs(viewId, input);
                        if (WfUtils.isNotEmptyForMap(retMap)) {
                            // Each configured organisation maps to its own list of superiors, and
                            // all lists go into one set, so an organisation reached twice appears
                            // once.
                            Collection<List<Long>> vs = retMap.values();
                            for (List<Long> v : vs) {
                                ret.addAll(v);
                            }
                        }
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
