/*
 * This manager stores runtime parse log entries in the wf_runtimeparselog log store and reads them
 * back. Its queries go through LogORM with a fixed field list. Each returned row is wrapped in a
 * new RuntimeParseLogEntityImpl; nothing is looked up in or added to a command's entity cache.
 */
package kd.bos.workflow.engine.impl.log.manager;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntityImpl;

/**
 * 运行时解析日志存于日志库 wf_runtimeparselog
 */
public class RuntimeParseLogManagerImpl extends AbstractLogItemManager<RuntimeParseLogEntity> implements RuntimeParseLogManager {

	public RuntimeParseLogManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends RuntimeParseLogEntity> getManagedEntityClass() {
		return RuntimeParseLogEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_runtimeparselog";
	}

	@Override
	public String getSelectFields() {
		// Only these columns are loaded. An entity built from these rows has no other fields
		// filled.
		return "id,scenetype,processdefinitionid,processinstanceid,activityid,activityname,taskid,businesskey,entitynumber,"
				+ "billno,processname,processtype,subprocess,started,parsetime,logcontent,createdate";
	}

	@Override
	public List<RuntimeParseLogEntity> findByQueryFilters(QFilter[] filters) {
		// The plain filter query returns at most the first 2000 matching rows, with no ordering.
		return findByQueryFilters(0, 2000, filters, null);
	}

	@Override
	public List<RuntimeParseLogEntity> findByQueryFilters(int start, int limit, QFilter[] qFilters, String orderBy) {
		// LogORM takes the limit before the start offset; for example, start 0 and limit 2000 read
		// rows 1 to 2000. A null orderBy leaves the row order to the store.
		DynamicObjectCollection rows = LogORM.create().query(getEntityName(), getSelectFields(), qFilters, orderBy, limit, start);
		List<RuntimeParseLogEntity> logs = new ArrayList<>(rows.size());
		for (DynamicObject row : rows) {
			logs.add(new RuntimeParseLogEntityImpl(row));
		}
		return logs;
	}
}
