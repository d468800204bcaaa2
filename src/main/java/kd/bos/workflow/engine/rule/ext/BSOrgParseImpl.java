/*
 * Builds a comma-joined string of the superior organizations of the given orgs, each id at most
 * once, using OrgUnitServiceHelper.getAllSuperiorOrgs. When orgOrder is 1, each superior list is
 * reversed before its ids are appended. An older deprecated path collects the ids through
 * OrgRelationUtil instead.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;

/**
 * @Description 组织上级部门人员参与人
 */
public class BSOrgParseImpl extends AbstractOrgParseImpl {

    @Override
    protected Object getOrgIds(String viewSchemaNumber, List orgIds) {
        StringJoiner sj = new StringJoiner(COMMA);
        // Empty input returns "" without calling the org service.
        if (WfUtils.isNotEmptyForCollection(orgIds)) {
            Map<Long, List<Long>> allSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(viewSchemaNumber, orgIds);
            if (allSuperiorOrgs == null || allSuperiorOrgs.isEmpty()) {
                return sj.toString();
            }
            Collection<List<Long>> values = allSuperiorOrgs.values();
            // Collects ids across all input orgs, so an id shared by two superior lists is written
            // once, at its first position.
            Set<Long> duplicate = new HashSet<>(16);
            values.forEach(tmpList -> {
                if (orgOrder == 1) {
                    // Reverses the helper's list in place. Example: lists [5,3] and [3,7] give
                    // "5,3,7"; reversed they give "3,5,7".
                    Collections.reverse(tmpList);
                }
                tmpList.forEach(
                    orgId -> Optional.ofNullable(orgId).ifPresent(
                        org -> {
                            // Null ids are skipped; add returns false for ids already written.
                            if (duplicate.add(orgId)) {
                                sj.add(String.valueOf(org));
                            }
                        }));
            });
        }
        return sj.toString();
    }

    @Deprecated
    public String getBSOrgIdsByOrgId(final Long orgId, final AgentExecution execution) {
        final String orgViewType = "01";
        Set<String> dBSOrgIds = OrgRelationUtil.getBSOrgIdsByOrgId(orgId, orgViewType);
        dBSOrgIds.remove(orgId.toString());
        StringBuilder sb = new StringBuilder();
        String orgIds = "";
        for (String i : dBSOrgIds) {
            sb.append(i).append(",");
        }
        // Strips the trailing comma; an empty set leaves "".
        if (sb.length() > 0) {
            orgIds = sb.substring(0, sb.length() - 1);
        }
        return orgIds;
    }
}
