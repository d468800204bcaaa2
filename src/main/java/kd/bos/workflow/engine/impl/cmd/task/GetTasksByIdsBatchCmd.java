/*
 * Loads tasks for a list of ids in batches, reading either the history task table or the running
 * task table depending on whether the type is "hitask" (compared case-insensitively). getTotal
 * turns the ids into strings. For each sublist, createSQL builds an IN query with one placeholder
 * per id and createParameter turns the same sublist back into Long values, so placeholders and
 * parameters always match in count. handleResult maps each row into a
 * HistoricTaskInstanceEntityImpl or a TaskEntityImpl and appends it to the list that createRet
 * starts empty.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.algo.Row;
import kd.bos.workflow.engine.impl.cmd.execution.AbstractBatchQueryCmd;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * 根据任务Id获取任务或历史任务批量处理类
 */
public class GetTasksByIdsBatchCmd extends AbstractBatchQueryCmd<List<TaskInfo>> {

	/**
	 * Type value that switches every step to the history table and history entity; any other
	 * value, null included, uses the running task table.
	 */
	private static final String HITASKTYPE = "hitask";

	// 任务Id列表
	private List<Long> taskIds;

	// 工作流相关类型
	private String type;

	/**
	 * 
	 * @param taskIds
	 *            任务Id列表
	 * @param type
	 *            工作流相关类型
	 */
	public GetTasksByIdsBatchCmd(List<Long> taskIds, String type) {
		// Inherited count field, set to 500 here for the batch base class.
		this.count = 500;
		this.taskIds = taskIds;
		this.type = type;
	}

	@Override
	protected void handleResult(List<TaskInfo> list, Row r) {
		Long id = r.getLong("id");
		Long processInstanceId = r.getLong("processInstanceId");
		Long processDefinitionId = r.getLong("processDefinitionId");
		String taskDefinitionKey = r.getString("taskDefinitionKey");
		String category = r.getString("category");
		String source = r.getString("source");
		String control = r.getString("control");
		// 流转类型
		String processType = r.getString("processtype");
		// The history branch fills only the columns its select list provides; the running-task
		// branch also sets batchOp, bizTraceNo and billNo.
		if (HITASKTYPE.equalsIgnoreCase(type)) {
			HistoricTaskInstanceEntity hitask = new HistoricTaskInstanceEntityImpl();
			hitask.setId(id);
			hitask.setProcessInstanceId(processInstanceId);
			hitask.setProcessDefinitionId(processDefinitionId);
			hitask.setTaskDefinitionKey(taskDefinitionKey);
			hitask.setCategory(category);
			hitask.setSource(source);
			hitask.setControl(control);
			hitask.setProcessType(processType);
			hitask.setHandleState(r.getString("handleState"));
			list.add(hitask);
		} else {
			String batchOp = r.getString("batchOp");
			String handleState = r.getString("handleState");
			String bizTraceNo = r.getString("biztraceno");
			TaskEntity task = new TaskEntityImpl();
			task.setId(id);
			task.setProcessInstanceId(processInstanceId);
			task.setProcessDefinitionId(processDefinitionId);
			task.setTaskDefinitionKey(taskDefinitionKey);
			task.setCategory(category);
			task.setSource(source);
			task.setBatchOp(batchOp);
			task.setControl(control);
			task.setHandleState(handleState);
			task.setBizTraceNo(bizTraceNo);
			task.setProcessType(processType);
			task.setBillNo(r.getString("billNo"));
			list.add(task);
		}
	}

	@Override
	protected Object[] createParameter(List<String> subList) {
		Object[] params = new Object[subList.size()];
		int i = 0;
		for (String t : subList) {
			// The strings come from String.valueOf(Long) in getTotal, so they parse back to the
			// same values; a null id would arrive as "null" and make parseLong throw
			// NumberFormatException.
			params[i] = Long.parseLong(t);
			i++;
		}
		return params;
	}

	@Override
	protected String createSQL(List<String> subList) {

		String tableName = "t_wf_task";
		if (HITASKTYPE.equalsIgnoreCase(type)) {
			tableName = "t_wf_hitaskinst";
		}

		StringBuilder sql = new StringBuilder();
		// getSelectFields ends with a space, which keeps "from" from running into the last alias.
		sql.append("select ").append(getSelectFields());
		sql.append("from ").append(tableName);
		// For three ids this yields "... from t_wf_task where fid in ( ?, ?, ?)".
		sql.append(" where fid in (");
		StringJoiner sj = new StringJoiner(",");
		int len = subList.size();
		for (int i = 0; i < len; i++) {
			sj.add(" ?");
		}
		sql.append(sj);
		sql.append(")");

		return sql.toString();
	}

	@Override
	protected Collection<String> getTotal() {
		List<String> list = new ArrayList<String>(taskIds.size());
		// A null taskIds list throws here, before any query runs.
		taskIds.forEach(id -> list.add(String.valueOf(id)));
		return list;
	}

	@Override
	protected List<TaskInfo> createRet() {
		return new ArrayList<>();
	}

	private StringBuilder getSelectFields() {
		StringBuilder selectFields = new StringBuilder();
		if (HITASKTYPE.equalsIgnoreCase(type)) {
			selectFields.append("FID id,FPROCINSTID processInstanceId,FPROCDEFID processDefinitionId,");
			selectFields
					.append("FTASKDEFKEY taskDefinitionKey,FCATEGORY category,FSOURCE source,FCONTROL control,fprocesstype processtype,FHANDLESTATE handlestate ");
		} else {
			selectFields.append("FID id,FPROCINSTID processInstanceId,FPROCDEFID processDefinitionId,");
			selectFields.append(
					"FTASKDEFID taskDefinitionKey,FCATEGORY category,FSOURCE source,FCONTROL control,");
			selectFields.append(
					"FBATCHOP batchop,FHANDLESTATE handlestate,FBIZTRACENO biztraceno,fprocesstype processtype,fbillno billno ");
		}
		return selectFields;
	}

}
