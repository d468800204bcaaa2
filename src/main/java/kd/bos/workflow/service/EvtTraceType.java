/*
 * Keeps one EvtTraceType per thread in a thread-local slot. Each instance lazily holds job-trace
 * data, namely a root job id and an update flag. create always replaces the current thread's
 * instance, getOrCreate reuses it, and get returns null if nothing was created on this thread.
 */
package kd.bos.workflow.service;

import kd.bos.util.ThreadLocals;

public class EvtTraceType {

	private static ThreadLocal<EvtTraceType> instance = ThreadLocals.create();
	private EvtTraceJobInfo jobInfo = null;

	public static EvtTraceType create() {
		EvtTraceType type = new EvtTraceType();
		instance.set(type);
		return type;
	}

	/**
	 * The job info is created on first access, so callers receive the same object on later calls
	 * for this instance.
	 */
	public EvtTraceJobInfo getEvtTraceJobInfo(){
		if(jobInfo == null)
			jobInfo = new EvtTraceJobInfo();
		return jobInfo;
	}

	public static EvtTraceType getOrCreate(){
		if(EvtTraceType.get()==null) {
			EvtTraceType.create();
		}
		return instance.get();
	}

	public static EvtTraceType get(){
		return instance.get();
	}

	public static class EvtTraceJobInfo{
		private Long rootJobId;
		private Boolean isUpdate;

		public Boolean getIsUpdate() {
			return isUpdate;
		}

		public void setIsUpdate(Boolean isUpdate) {
			this.isUpdate = isUpdate;
		}

		public Long getRootJobId() {
			return rootJobId;
		}

		public void setRootJobId(Long rootJobId) {
			this.rootJobId = rootJobId;
		}
	}
}
