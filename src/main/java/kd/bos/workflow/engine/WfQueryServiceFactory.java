/*
 * Hands out workflow history and task query services; each call builds a new implementation
 * instance, so callers share no service state.
 */
package kd.bos.workflow.engine;

import kd.bos.workflow.engine.impl.HistoryQueryServiceImpl;
import kd.bos.workflow.engine.impl.TaskQueryServiceImpl;

public class WfQueryServiceFactory {
	public static HistoryQueryService getHistoryQueryService(){
		return new HistoryQueryServiceImpl();
	}
	
	public static TaskQueryService getTaskQueryService(){
		return new TaskQueryServiceImpl();
	}
}
