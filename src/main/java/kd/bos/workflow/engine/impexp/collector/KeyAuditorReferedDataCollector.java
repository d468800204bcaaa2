/*
 * Collects the base data used by key auditor records: each record's organization as bos_org and
 * each listed auditor user as bos_user. The overridden getters expose each record's id, name and
 * number, plus the wf_keyauditor entity number, to the abstract parent.
 */
package kd.bos.workflow.engine.impexp.collector;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impexp.model.ReferenceData;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.KeyAuditorEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.KeyAuditorEntityManager;

/**
 * 节点引用的关键审批人基础资料信息收集器
 */
public class KeyAuditorReferedDataCollector extends AbstractProcBaseDataReferedDataCollector<KeyAuditorEntity> {

	@Override
	protected void collectReferedBaseDatas(CommandContext commandContext, ReferenceData data, List<Object> ids) {
		KeyAuditorEntityManager keyAuditorManager = commandContext.getKeyAuditorEntityManager();

		// All ids are loaded in one query, and ids with no matching record simply produce no loop
		// iteration.
		QFilter[] filters = { new QFilter("id", "in", ids) };

		List<KeyAuditorEntity> keyAuditors = keyAuditorManager.findByQueryFilters(filters);

		for (KeyAuditorEntity auditor : keyAuditors) {
			collectKeyAuditorReferencedBaseDatas(data, auditor);
		}

	}

	private void collectKeyAuditorReferencedBaseDatas(ReferenceData data, KeyAuditorEntity keyAuditor) {
		// 审核单组织
		Long orgId = keyAuditor.getOrgUnit();

		addReferencedBaseData(data, keyAuditor, orgId, "bos_org");

		// 取是关键审批人资料
		DynamicObjectCollection auditors = keyAuditor.getKeyAudit();
		for (DynamicObject auditor : auditors) {
			// Each key audit row holds the user in its fbasedataid field, which is read here by
			// id.
			Long auditorId = auditor.getLong("fbasedataid.id");

			addReferencedBaseData(data, keyAuditor, auditorId, "bos_user");
		}

	}

	@Override
	protected Object getProcBaseDataId(KeyAuditorEntity keyAuditor) {

		return keyAuditor.getId();
	}

	@Override
	protected String getProcBaseDataName(KeyAuditorEntity keyAuditor) {

		// String.valueOf turns a null name into the text "null" rather than returning null.
		return String.valueOf(keyAuditor.getName());
	}

	@Override
	protected String getProcBaseDataNumber(KeyAuditorEntity keyAuditor) {

		return keyAuditor.getNumber();
	}

	@Override
	protected String getProcBaseDataEntityNumber() {

		return "wf_keyauditor";
	}

}
