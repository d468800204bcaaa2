/*
 * Finds the process definition that a data entity and operation key would start, logs the match,
 * and returns its id or null. When the command context has an "ADDRESSSCENSE" attribute, only
 * audit-flow matches return an id.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.builder.AddressLogger;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.util.AddressProcessUtils;

public class AddressProcessCmd implements Command<Long> {
	
	private String opKey;
	
	private DynamicObject dataEntity;
	
	public AddressProcessCmd(String opKey, DynamicObject dataEntity) {
		this.opKey = opKey;
		this.dataEntity = dataEntity;
	}

	@Override
	public Long execute(CommandContext commandContext) {
		// 获取匹配的流程
		ProcessDefinitionStartInfo info = AddressProcessUtils.address(commandContext, dataEntity, this.opKey, null);
		// Logging runs before the null check, so a failed match is logged too, with a null info.
		AddressLogger.get(commandContext).logEnteredProcess(info);
		if(null == info) {
			return null;
		}
		
		Object obj = commandContext.getAttribute("ADDRESSSCENSE");
		if (null != obj) {
			// The process type is compared to the AuditFlow name ignoring case.
			if(ProcessType.AuditFlow.name().equalsIgnoreCase(info.getProcessType())) {
				return info.getId();
			}else {
				return null;
			}
		}

		return info.getId();
	}
}
