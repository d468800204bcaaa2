/*
 * Loads the roles a process references, by id, and records what each role points at. For every
 * role this is its org unit and its manager; for each row of its role entry it is the org,
 * approval position, user, alternate user and any dynamic dimension values. Entries are added
 * through the addReferencedBaseData helpers inherited from
 * AbstractProcBaseDataReferedDataCollector. The overrides at the end report the role's id, name,
 * number and the entity number wf_role to that base class.
 */
package kd.bos.workflow.engine.impexp.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impexp.model.ReferenceData;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager;

public class RoleReferedDataCollector extends AbstractProcBaseDataReferedDataCollector<RoleEntity> {

    @Override
    protected void collectReferedBaseDatas(CommandContext commandContext, ReferenceData data, List<Object> ids) {
        RoleEntityManager roleManager = commandContext.getRoleEntityManager();
        // All roles are fetched in one query, and ids with no matching role are skipped without
        // notice.
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
        List<RoleEntity> roles = roleManager.findByQueryFilters(filters);
        for (RoleEntity role : roles) {
            this.collectRoleReferencedBaseDatas(data, role);
        }
    }

    private void collectRoleReferencedBaseDatas(ReferenceData data, RoleEntity role) {
        // The org unit and manager are handed over for every role, even one whose entry is empty.
        Long orgUnit = role.getOrgUnit();
        addReferencedBaseData(data, role, orgUnit, "bos_org");
        
        Long manager = role.getManager();
        addReferencedBaseData(data, role, manager, "bos_user");
        
        // 获取维度对应的基础数据类型
        Map<String, String> dimEntityMap = new HashMap<>();
        String roleDimension = role.getRoleDimension();
        if (WfUtils.isNotEmpty(roleDimension)) {
            JSONArray dimensions = null;
            // The dimension config is either a JSON object whose "dimensions" string holds the
            // array, or a bare array; text starting with anything else leaves the map empty. For
            // [{"index":"dim1","entityNumber":"bos_org"}] the map becomes dim1 → bos_org.
            if (roleDimension.startsWith("{")) {
                JSONObject dimensionConfig = JSON.parseObject(roleDimension);
                String dimensionsStr = dimensionConfig.getString("dimensions");
                if (WfUtils.isNotEmpty(dimensionsStr)) {
                    dimensions = JSON.parseArray(dimensionsStr);
                }
            } else if (roleDimension.startsWith("[")) {
                dimensions = JSON.parseArray(roleDimension);
            }
            if (dimensions != null && !dimensions.isEmpty()) {
                for (Object dim : dimensions) {
                    // Each array element must be a JSON object or the cast throws, and a repeated
                    // index keeps the last entity number.
                    JSONObject dimension = (JSONObject) dim;
                    String dimIndex = dimension.getString("index");
                    String entityNumber = dimension.getString("entityNumber");
                    dimEntityMap.put(dimIndex, entityNumber);
                }
            }
        }
        
        DynamicObjectCollection roleEntry = role.getRoleEntry();
        // With no entry rows, only the org unit and manager have been recorded, and the dimension
        // map goes unused.
        if (roleEntry.isEmpty()) {
            return;
        }

        for (DynamicObject roleRow : roleEntry) {
            Long org = roleRow.getLong("org.id");
            addReferencedBaseData(data, role, org, "bos_org");
            
            Long position = roleRow.getLong("approvalposition.id");
            addReferencedBaseData(data, role, position, "bos_position");
            
            Long user = roleRow.getLong("user.id");
            addReferencedBaseData(data, role, user, "bos_user");

            Long alternateUser = roleRow.getLong("alternateuser.id");
            addReferencedBaseData(data, role, alternateUser, "bos_user");
            
            // 动态维度收集，取维度后面基础数据的类型对应的实体编码
            for (Map.Entry<String, String> entry : dimEntityMap.entrySet()) {
                String dimIdx = entry.getKey();
                String entityNumber = entry.getValue();

                // Each row holds a dimension's id in a field named by the index itself and its
                // number in "number" plus the index; for index dim1 these are dim1 and numberdim1.
                String dimBaseDataId = roleRow.getString(dimIdx); // 维度中基础数据的id
                String dimBaseDataNumber = roleRow.getString(String.format("number%s", dimIdx));
                // A dimension value is skipped only when both id and number are empty, so either
                // one alone is enough to record it.
                if (WfUtils.isEmpty(dimBaseDataId) && WfUtils.isEmpty(dimBaseDataNumber)) {
                    continue;
                }

                addReferencedBaseData(data, role, dimBaseDataId, entityNumber, dimBaseDataNumber);
            }
        }
    }

    @Override
    protected Object getProcBaseDataId(RoleEntity role) {
        return role.getId();
    }

    @Override
    protected String getProcBaseDataName(RoleEntity role) {
        return role.getName_2();
    }

    @Override
    protected String getProcBaseDataNumber(RoleEntity role) {
        return role.getNumber();
    }

    @Override
    protected String getProcBaseDataEntityNumber() {
        return "wf_role";
    }
}
