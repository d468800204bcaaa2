/*
 * Loads address-scene parse logs for one entity number where a single given value matches either
 * the bill number or the business key, newest first, up to 2000 rows.
 */
package kd.bos.workflow.engine.impl.log.cmd;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;
import kd.bos.workflow.engine.impl.log.manager.RuntimeParseLogManager;

/**
 * 按单据（编号或主键）查寻址解析日志
 */
public class FindAddressParseLogEntitiesCmd implements Command<List<RuntimeParseLogEntity>> {

	private final String billNoOrBusinessKey;
	private final String entityNumber;

	public FindAddressParseLogEntitiesCmd(String billNoOrBusinessKey, String entityNumber) {
		this.billNoOrBusinessKey = billNoOrBusinessKey;
		this.entityNumber = entityNumber;
	}

	@Override
	public List<RuntimeParseLogEntity> execute(CommandContext commandContext) {
		RuntimeParseLogManager manager = commandContext.getEntityManager(RuntimeParseLogManager.class);
		QFilter filter = new QFilter("scenetype", "=", AddressLogScene.ADDRESS);
		filter.and(new QFilter("entitynumber", "=", entityNumber));
		// The or is built inside its own QFilter before being joined with and, so the query reads
		// scene and entity and (billno or businesskey). A value equal to one row's billno and
		// another row's businesskey returns both rows.
		filter.and(new QFilter("billno", "=", billNoOrBusinessKey).or(new QFilter("businesskey", "=", billNoOrBusinessKey)));
		return manager.findByQueryFilters(0, 2000, new QFilter[] { filter }, "parsetime desc");
	}
}
