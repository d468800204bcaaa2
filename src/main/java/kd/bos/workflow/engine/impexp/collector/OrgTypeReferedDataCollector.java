/*
 * Collects the organizations referenced by organization type records: the type's own organization
 * and every organization listed in its entries, all as bos_org. Records are loaded in one query by
 * id. The overridden getters expose each record's id, name and number, plus the wf_orgtype entity
 * number, to the abstract parent.
 */
package kd.bos.workflow.engine.impexp.collector;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impexp.model.ReferenceData;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.OrgTypeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.OrgTypeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.OrgTypeEntryEntity;

/**
 * 节点引用的组织类型基础资料信息收集器
 */
public class OrgTypeReferedDataCollector extends AbstractProcBaseDataReferedDataCollector<OrgTypeEntity> {

	@Override
	protected void collectReferedBaseDatas(CommandContext commandContext, ReferenceData data, List<Object> ids) {
		OrgTypeEntityManager orgTypeManager = commandContext.getOrgTypeEntityManager();

		QFilter[] filters = { new QFilter("id", "in", ids) };

		List<OrgTypeEntity> orgTypes = orgTypeManager.findByQueryFilters(filters);

		for (OrgTypeEntity orgType : orgTypes) {
			collectOrgTypeReferencedBaseDatas(data, orgType);
		}

	}

	private void collectOrgTypeReferencedBaseDatas(ReferenceData data, OrgTypeEntity orgType) {
		// 组织类型所属组织
		Long orgUnit = orgType.getOrgUnit();
		String orgUnitNumber = orgType.getOrgUnitNumber();
		// Unlike the key auditor collector, this passes the organization number along with the id.
		addReferencedBaseData(data, orgType, orgUnit, "bos_org", orgUnitNumber);

		// 分录中配置的组织
		List<OrgTypeEntryEntity> entities = orgType.getOrgTypeEntryEntities();
		// Makes one call per entry, even when an organization repeats across entries or matches
		// the type's own organization.
		for (OrgTypeEntryEntity entity : entities) {
			Long orgId = entity.getOrgid();
			String orgNumber = entity.getOrgnumber();
			addReferencedBaseData(data, orgType, orgId, "bos_org", orgNumber);
		}

	}

	@Override
	protected Object getProcBaseDataId(OrgTypeEntity orgType) {

		return orgType.getId();
	}

	@Override
	protected String getProcBaseDataName(OrgTypeEntity orgType) {

		// String.valueOf turns a null name into the text "null".
		return String.valueOf(orgType.getName());
	}

	@Override
	protected String getProcBaseDataNumber(OrgTypeEntity orgType) {

		return orgType.getNumber();
	}

	@Override
	protected String getProcBaseDataEntityNumber() {

		return "wf_orgtype";
	}

}
