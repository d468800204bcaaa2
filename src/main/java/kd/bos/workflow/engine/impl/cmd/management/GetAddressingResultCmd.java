/*
 * Works out which process definition would start for a data entity and an operation, using
 * AddressProcessUtils.address. It returns that process's id, number, localized name, type, org id
 * and whether it has no start condition; it returns null when addressing finds no process.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.AddressProcessUtils;

public class GetAddressingResultCmd implements Command<EnabledProcessInfo> {
	
	private String operation;
	private DynamicObject dataEntity;
	
	public GetAddressingResultCmd(DynamicObject dataEntity, String operation) {
		this.dataEntity = dataEntity;
		this.operation = operation;
	}

	@Override
	public EnabledProcessInfo execute(CommandContext commandContext) {
		ProcessDefinitionStartInfo info = AddressProcessUtils.address(commandContext, dataEntity, operation, null);
		if (info == null) {
			return null;
		}
		// The name stays empty when no definition is found for the addressed id.
		String name = "";
		ProcessDefinitionEntity proc = commandContext.getProcessDefinitionEntityManager().findById(info.getId());
		if (null != proc) {
			name = proc.getName().getLocaleValue();
		}
		// The last argument is true when the addressed process has an empty start condition.
		return new EnabledProcessInfo(info.getId(), info.getNumber(), name, info.getProcessType(), info.getOrgId(), WfUtils.isEmpty(info.getStartCondition()));
	}
}
