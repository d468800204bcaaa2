package kd.bos.workflow.engine.delegate.event;

import java.util.Map;

public interface ActivitiEntityEvent extends ActivitiEvent {

	/**
	 * The entity object of the event.
	 */
	Object getEntity();

	/**
	 * 批量事件时的数据实体
	 * @return
	 */
	default Object[] getEntities(){
		// Single-entity events leave this null; only batch events supply an array.
		return null;
	}
	default Map<String, Object> getReferenceData() {
		return null;
	}

}
