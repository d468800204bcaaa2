/*
 * Loads address-scene parse logs for one business key and entity number, newest parse time first.
 * All three conditions are joined with and, so a row must match the scene, the key and the entity
 * number.
 */
package kd.bos.workflow.engine.impl.log.cmd;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;
import kd.bos.workflow.engine.impl.log.manager.RuntimeParseLogManager;

/**
 * 按单据主键查寻址解析日志
 */
public class FindAddressParseLogByBusinessKey implements Command<List<RuntimeParseLogEntity>> {

	private final String businessKey;
	private final String entityNumber;

	public FindAddressParseLogByBusinessKey(String businessKey, String entityNumber) {
		this.businessKey = businessKey;
		this.entityNumber = entityNumber;
	}

	@Override
	public List<RuntimeParseLogEntity> execute(CommandContext commandContext) {
		RuntimeParseLogManager manager = commandContext.getEntityManager(RuntimeParseLogManager.class);
		QFilter filter = new QFilter("scenetype", "=", AddressLogScene.ADDRESS);
		filter.and(new QFilter("businesskey", "=", businessKey));
		filter.and(new QFilter("entitynumber", "=", entityNumber));
		// Reads from offset 0 with a limit of 2000, so when more than 2000 rows match, the oldest
		// beyond that count are not returned.
		return manager.findByQueryFilters(0, 2000, new QFilter[] { filter }, "parsetime desc");
	}
}
