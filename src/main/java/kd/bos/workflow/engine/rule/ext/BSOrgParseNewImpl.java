/*
 * Looks up the superior organizations of the given orgs and returns them as bos_adminorg
 * DynamicObjects read through BusinessDataServiceHelper.loadFromCache. Every empty step, whether
 * input, superior map, id list or loaded map, returns an empty list rather than null. When
 * orgOrder is 1, the loaded objects are sorted by their position in the superior id list, last
 * first.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * @Description 组织上级部门人员参与人
 */
public class BSOrgParseNewImpl extends AbstractOrgParseImpl {

    @Override
    protected Object getOrgIds(String viewSchemaNumber, List orgIds) {
        List<DynamicObject> orgList = new ArrayList<>();
        if (WfUtils.isEmptyForCollection(orgIds)) {
            return orgList;
        }
        Map<Long, List<Long>> allSuperiorOrgs =
            OrgUnitServiceHelper.getAllSuperiorOrgs(viewSchemaNumber, orgIds);
        if (WfUtils.isEmptyForMap(allSuperiorOrgs)) {
            return orgList;
        }
        // Keeps duplicates and the order of the superior lists and drops null ids; the sort below
        // relies on this order.
        List<Long> idList = new ArrayList<>();
        allSuperiorOrgs.values().forEach(tmpList -> tmpList.forEach(orgId -> {
            if (null == orgId) {
                return;
            }
            idList.add(orgId);
        }));
        if (WfUtils.isEmptyForCollection(idList)) {
            return orgList;
        }
        QFilter[] filters = {new QFilter(ID, "in", idList)};
        Map<Object, DynamicObject> bosSuperMap =
            BusinessDataServiceHelper.loadFromCache("bos_adminorg", filters);
        if (WfUtils.isEmptyForMap(bosSuperMap)) {
            return orgList;
        }
        // Without the sort, the result follows the loaded map's iteration order.
        List<DynamicObject> values = new ArrayList<>(bosSuperMap.values());
        if (WfUtils.isEmptyForCollection(values)) {
            return orgList;
        }
        if (orgOrder == 1) {
            // 按上级组织列表中的位置倒序排列
            values.sort((obj1, obj2) -> {
                Long id1 = (Long)obj1.get(ID);
                Long id2 = (Long)obj2.get(ID);
                int index1 = idList.indexOf(id1);
                int index2 = idList.indexOf(id2);
                if (index1 == index2) {
                    return 0;
                }
                return index1 < index2 ? 1 : -1;
            });
        }
        return values;
    }
}
