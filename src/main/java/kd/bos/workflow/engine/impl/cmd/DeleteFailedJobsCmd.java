/*
 * Deletes the failed jobs whose ids are listed and writes one operation log entry for the whole
 * batch under the given app id. execute fetches the jobs with an id-in filter, appends a
 * description of each job before deleting it, and then logs the joined descriptions.
 */
package kd.bos.workflow.engine.impl.cmd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntity;

/**
 * 
 * 删除FailedJob并记录操作日志
 */
public class DeleteFailedJobsCmd implements Command<Void> {

	private List<Long> jobIds;
	private String appId;

	public DeleteFailedJobsCmd(List<Long> jobIds, String appId) {
		this.jobIds = jobIds;
		this.appId = appId;
	}

	@Override
	public Void execute(CommandContext commandContext) {

		QFilter[] filters = new QFilter[] { new QFilter("id", "in", this.jobIds) };
		// Ids that match no failed job are skipped without error.
		List<FailedJobEntity> failedJobs = commandContext.getFailedJobEntityManager().findByQueryFilters(filters);
		StringBuilder sb = new StringBuilder();
        Long id = null;
		for (FailedJobEntity failedJob : failedJobs) {
            id = failedJob.getId();
        	// The description is built before the delete, while the entity is still loaded.
        	sb.append(this.getTaskIdDesc(failedJob));
			commandContext.getFailedJobEntityManager().delete(failedJob, false);
		}

        WfUtils.addOpLogByAppId(appId, "wf_failedjob", "btndelete", 
                new MultiLangEnumBridge("删除失败任务","DeleteFailedJobsCmd_1","bos-wf-engine"),null,String.format("Id:[%s]%s", id, sb.toString()));
		
		return null;
	}
	
	/**
	 * Prefers the taskId inside the nested "model" JSON string of the handler configuration, so a
	 * model of {"taskId":5} gives "TaskId: 5. "; with no configuration or model it falls back to
	 * "JobId: " and the job id.
	 */
	private String getTaskIdDesc(FailedJobEntity failedJob) {
    	String ret = null;
    	JSONObject configuration = JSON.parseObject(failedJob.getJobHandlerConfiguration());
    	// A null configuration becomes an empty string, which sends control to the job-id branch.
    	String modelStr = configuration == null ? "" : configuration.getString("model");
    	if(WfUtils.isNotEmpty(modelStr)) {
    		JSONObject model = JSON.parseObject(modelStr);
    		ret = String.format("TaskId: %s. ", model.get("taskId"));
    	} else {
    		ret = String.format("JobId: %s. ", failedJob.getId());
    	}
    	return ret;
    }

}
