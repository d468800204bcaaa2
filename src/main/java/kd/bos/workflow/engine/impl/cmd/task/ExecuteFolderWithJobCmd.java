/*
 * Submits a background job that applies folder rules to one folder for one user and returns the
 * job's id. When no ISC job manager is available it returns -1 and submits nothing. userId must be
 * non-null, since it is unboxed for the job.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.service.job.JobManager;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.IscJobManagerUtil;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.ApplyFolderRuleJob;

public class ExecuteFolderWithJobCmd implements Command<Long> {

	private final Long userId;

	private final Long folderId;

	public ExecuteFolderWithJobCmd(Long userId, Long folderId) {
		this.userId = userId;
		this.folderId = folderId;
	}

	@Override
	public Long execute(CommandContext commandContext) {
		JobManager jobManager = IscJobManagerUtil.getIscJobManager();
		if (jobManager == null) {
			return -1L;
		}
		String jobTitle = ResManager.loadKDString("文件夹规则匹配", "ExecuteFolderWithJobCmd_1",
				"bos-wf-engine", new Object[0]);
		ApplyFolderRuleJob job = new ApplyFolderRuleJob("wf", jobTitle, userId.longValue(), "wf", folderId);
		jobManager.submit(job);
		return job.getId();
	}
}
