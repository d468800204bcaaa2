/*
 * Collects event jobs and dispatches them once the command context has closed. If system property
 * bec.threadpool.enable is true, the jobs go to a thread pool; otherwise they go straight to MQ.
 * Direct sends become retry sends whenever a type was supplied. The other close callbacks only
 * log.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.engine.impl.jobexecutor.EvtJobUtil;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;

public class EventDispatchJobsListener implements CommandContextCloseListener {

	private Log log = LogFactory.getLog(this.getClass());

	private List<EvtJobEntity> jobs = new ArrayList<EvtJobEntity>();
	/**
	 * Set only by the three-argument constructor. Null means a plain direct send; any non-null
	 * value selects the retry send when the thread pool is disabled.
	 */
	private String type;

	public EventDispatchJobsListener(EvtJobEntity job) {
		this.jobs.add(job);
	}

	public EventDispatchJobsListener(List<EvtJobEntity> jobs) {
		this.jobs.addAll(jobs);
	}

	public EventDispatchJobsListener(List<EvtJobEntity> jobs, String type) {
		this.jobs.addAll(jobs);
		this.type = type;
	}

	@Override
	public void closing(CommandContext commandContext) {
		log.debug("EventDispatchJobsListenerclosing...");
	}

	@Override
	public void afterSessionsFlush(CommandContext commandContext) {
		log.debug("EventDispatchJobsListenerafterSessionsFlush...");
	}

	@Override
	public void closed(CommandContext commandContext) {
		if (this.jobs == null || jobs.isEmpty()) {
			// An empty job list means nothing is sent.
			return;
		}
		if(isThreadPoolEnabled()) {
			EvtJobUtil.submitToThreadPool(jobs, type);
		}else {
			// 未指定类型时直接发送，否则按重试消息发送
			if (type == null) {
				EvtJobUtil.sendMqDirect(jobs);
			} else {
				EvtJobUtil.sendRetryMqDirect(jobs);
			}
		}
	}
	
	private boolean isThreadPoolEnabled() {
		try {
			String val = System.getProperty("bec.threadpool.enable");
			// The value is trimmed and parsed case-insensitively, so " TRUE " enables the pool. A
			// missing property or any other text disables it.
			return val != null && Boolean.parseBoolean(val.trim());
		}catch(Exception e) {
			// A failure reading the property, such as a SecurityException, also disables the pool.
			return false;
		}
	}

	@Override
	public void closeFailure(CommandContext commandContext) {
		log.debug("EventDispatchJobsListenercloseFailure...");
	}

}
