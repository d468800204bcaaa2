/*
 * Finds the user ids of active workflow administrators for a process definition.
 * findAdminsByProcessDefinitionId reads the definition's org and app, takes the admins assigned to
 * that org, then climbs the superior-org chain through addRelateAdminsWithoutGlobal. Both paths
 * query through findAdminsByOrgId, and all results gather into one shared set, so duplicates
 * collapse. If the set stays empty, the admins of org 0 are used instead.
 */
package kd.bos.workflow.engine.impl.persistence.entity.system;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

public class AdministratorEntityManagerImpl extends AbstractEntityManager<AdministratorEntity>
		implements AdministratorEntityManager {

    private static Log logger = LogFactory.getLog(AdministratorEntityManagerImpl.class);

    
    public AdministratorEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }
  
    @Override
    public Class<? extends AdministratorEntity> getManagedEntityClass() {
        return AdministratorEntityImpl.class;
    }
  
    @Override
    public String getEntityName() {
        return "wf_administrator";
    }

	@Override
	public String getSelectFields() {
		// The orgentry fields here are what findAdminsByOrgId reads to match an admin's org and
		// its includesuborg flag.
		return "id, userid, type, busappid, busprocessid, status, createdate, modifydate, parentid, "
				+ "orgentry.orgid, orgentry.includesuborg, orgentry.orgtype, "
				+ "admintype, adminid, adminname, " 
				+"appentry.bizapp";
	}

	@Override
	public Set<Long> findAdminsByProcessDefinitionId(Long id) {
		Set<Long> userIds = new HashSet<Long>();
		ProcessDefinitionEntity processDefinitionEntity = processEngineConfiguration.getProcessDefinitionEntityManager().findById(id);
		if(processDefinitionEntity != null) {
			Long orgId = processDefinitionEntity.getOrgUnitId();
			String appId = processDefinitionEntity.getBizApp();
			// Returning here skips the org-0 fallback below, so a definition with neither org nor
			// app yields an empty set.
			if (WfUtils.isEmpty(orgId) && WfUtils.isEmpty(appId)) {
				return userIds;
			}
			List<Long> orgUserIds = findAdminsByOrgId(orgId, false);
			userIds.addAll(orgUserIds);
			int level = 0;
			// The callee queries orgId again, with the superior-org rule applied; the set absorbs
			// the repeated ids.
			addRelateAdminsWithoutGlobal(userIds, orgId, level);
		}
		if(userIds.isEmpty()) {
			List<Long> globalUserIds = findAdminsByOrgId(0L, false);
			userIds.addAll(globalUserIds);
		}
		return userIds;
	}

	private void addRelateAdminsWithoutGlobal(Set<Long> userIds, Long orgId, int level) {
		// level is the recursion depth: the first call runs at 1, and a call at level 10 logs a
		// warning and stops instead of descending further.
		level++;
		
		List<Long> orgUserIds = findAdminsByOrgId(orgId, true);
		userIds.addAll(orgUserIds);
		List<Long> superiorOrgIds = OrgServiceHelper.getSuperiorOrgs(orgId);
		if (superiorOrgIds != null && !superiorOrgIds.isEmpty()) {
			for (Long superiorOrgId : superiorOrgIds) {
				// Org 0 is skipped on the way up, so its admins come only from the fallback in the
				// caller.
				if(superiorOrgId.longValue() == 0) {
					continue;
				}
				if(level >= 10) {
					logger.warn(String.format("%s: %s %s","查找相关管理员递归至最大允许级数", level, "退出"));
					return;
				}
				addRelateAdminsWithoutGlobal(userIds, superiorOrgId, level);
			}
		}
	}

	private List<Long> findAdminsByOrgId(Long orgId, boolean isSuperOrg) {
		List<Long> userIds = new ArrayList<Long>();
		EntityQueryBuilder<AdministratorEntity> queryBuilder = createQueryBuilder();
		// With an empty orgId there is no org filter, and only admins without org entries are
		// added below.
		if(WfUtils.isNotEmpty(orgId)) {
			queryBuilder.addFilter(AdministratorConstants.ORG_ID, "=", orgId);
		}
		queryBuilder.addFilter(AdministratorConstants.STATUS, "=", Character.valueOf('1'));
		List<AdministratorEntity> administratorEntities = findByQueryBuilder(queryBuilder);
		if (administratorEntities == null || administratorEntities.isEmpty()) {
			return userIds;
		}
		for (AdministratorEntity administratorEntity : administratorEntities) {
			DynamicObjectCollection entries = administratorEntity.getOrgEntry();
			// An admin with no org entries is added for whatever org was queried.
			if(entries == null || entries.isEmpty()) {
				userIds.add(administratorEntity.getUserId());
				continue;
			}
			if(WfUtils.isNotEmpty(orgId)) {
				for (DynamicObject entry : entries) {
					if (entry.get("orgid") != null && orgId.equals(((DynamicObject)entry.get("orgid")).get("id"))) {
						// For a superior org, an admin counts only if that entry's includesuborg
						// flag is set.
						if(isSuperOrg) {
							// 上级组织的管理员需包含下级组织
							if(entry.getBoolean("includesuborg")) {
								userIds.add(administratorEntity.getUserId());
							}
						} else {
							userIds.add(administratorEntity.getUserId());
						}
					}
				}
			}
		}
		return userIds;
	}

}
