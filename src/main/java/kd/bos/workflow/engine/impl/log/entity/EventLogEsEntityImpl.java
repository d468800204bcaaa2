/*
 * Keeps the business event log fields of EventLogEntityImpl unchanged, as a separate type for
 * records written to the log store. Both constructors only pass on to the parent.
 */
package kd.bos.workflow.engine.impl.log.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntityImpl;

/**
 * 业务事件日志（写入日志库）
 */
public class EventLogEsEntityImpl extends EventLogEntityImpl {

	private static final long serialVersionUID = 1L;

	public EventLogEsEntityImpl() {
		super();
	}

	public EventLogEsEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	/**
	 * Gives callers a new, empty record typed as the EventLogEntity interface.
	 */
	public static EventLogEntity create() {
		return new EventLogEsEntityImpl();
	}
}
