/*
 * Collects approval record groups for one business object across its process instances. When the
 * caller passes no instances, it looks them up with GetParentProcessInstanceInfoCmd sorted by
 * createdate. If there are still none, it falls back to a query by business key alone. Otherwise
 * it asks, for each instance, either ApprovalRecordCmd or ApprovalRecordOptimizationCmd, chosen by
 * a configuration switch, and joins their groups in instance order.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.cmd.procinst.GetParentProcessInstanceInfoCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

public class ApprovalRecordSupportAllCmd implements Command<List<IApprovalRecordGroup>> {
	
	private String businesskey;
	
	private String entityNumber;
	
	private boolean allRecord;
	
	private List<HistoricProcessInstanceEntity> entities;

	public ApprovalRecordSupportAllCmd(String businesskey, String entityNumber, boolean allRecord, List<HistoricProcessInstanceEntity> entities) {
		this.businesskey = businesskey;
		this.entityNumber = entityNumber;
		this.allRecord = allRecord;
		this.entities = entities;
	}

	@Override
	public List<IApprovalRecordGroup> execute(CommandContext commandContext) {
		// Instances from the caller take precedence; the lookup runs only when the list is null or
		// empty, and its result replaces the field.
		if(null == entities || entities.isEmpty()) {
			// Requests only the four columns read in the loop, ordered by createdate, passing the
			// negation of allRecord.
			entities = new GetParentProcessInstanceInfoCmd(businesskey, entityNumber,
					"processinstanceid,processdefinitionid,createdate,endtype", "createdate", !allRecord).execute(commandContext);
		}
		// With no instance to go on, the record query runs with a null instance id and only the
		// business key.
		if(null == entities || entities.isEmpty()) {
			if(WfConfigurationUtil.disableApprovalRecordOptimization()) {
				return new ApprovalRecordCmd(null, businesskey).execute(commandContext);
			}
			return new ApprovalRecordOptimizationCmd(null, businesskey).execute(commandContext);
		}
		List<IApprovalRecordGroup> approvalRecordGroups = new ArrayList<>(entities.size());
		List<IApprovalRecordGroup> approvalRecordGroupsChild = null;
		Long processInstanceId = null;
		for(HistoricProcessInstanceEntity entity: entities) {
			// A null entry stops the whole command with null, discarding groups already gathered
			// for earlier instances.
			if(null == entity) {
				return null;
			}
			processInstanceId = entity.getProcessInstanceId();
			Long procDefId = entity.getProcessDefinitionId();
			String endType = entity.getEndType();
			// The switch is read again for each instance rather than once before the loop.
			if(WfConfigurationUtil.disableApprovalRecordOptimization()) {
				approvalRecordGroupsChild = new ApprovalRecordCmd(processInstanceId, businesskey, procDefId, endType).execute(commandContext);
			} else {
				approvalRecordGroupsChild = new ApprovalRecordOptimizationCmd(processInstanceId, businesskey, procDefId, endType).execute(commandContext);
			}
			// Null or empty child results are skipped, so an instance with no records adds
			// nothing.
			if(null != approvalRecordGroupsChild && !approvalRecordGroupsChild.isEmpty()) {
				approvalRecordGroups.addAll(approvalRecordGroupsChild);
			}
		}
		return approvalRecordGroups;
	}

}
