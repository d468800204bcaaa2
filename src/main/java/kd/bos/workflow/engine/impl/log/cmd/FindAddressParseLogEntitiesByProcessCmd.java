/*
 * Loads address-scene parse logs for one process instance, newest parse time first. Both
 * conditions must hold.
 */
package kd.bos.workflow.engine.impl.log.cmd;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;
import kd.bos.workflow.engine.impl.log.manager.RuntimeParseLogManager;

/**
 * 按流程实例查寻址解析日志
 */
public class FindAddressParseLogEntitiesByProcessCmd implements Command<List<RuntimeParseLogEntity>> {

	private final Long processInstanceId;

	public FindAddressParseLogEntitiesByProcessCmd(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	@Override
	public List<RuntimeParseLogEntity> execute(CommandContext commandContext) {
		RuntimeParseLogManager manager = commandContext.getEntityManager(RuntimeParseLogManager.class);
		QFilter filter = new QFilter("scenetype", "=", AddressLogScene.ADDRESS);
		filter.and(new QFilter("processinstanceid", "=", processInstanceId));
		// Offset 0 and limit 2000: an instance with, for example, 2500 matching logs returns only
		// the newest 2000.
		return manager.findByQueryFilters(0, 2000, new QFilter[] { filter }, "parsetime desc");
	}
}
