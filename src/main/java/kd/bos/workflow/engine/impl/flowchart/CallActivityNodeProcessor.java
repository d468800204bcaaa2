/*
 * Builds the approval-history entries that a flowchart shows for a call-activity node, one entry
 * per recorded run of the node. getApprovalRecords reads the node's historic activity instances
 * for procInstId and activityId. Each instance becomes a record, built by the cross-tenant handler
 * when a third-party source record exists, or else from the called child process. Records are
 * grouped by consecutive sourceElementId. The first group is served as the latest records and all
 * later groups, flattened, as history.
 */
package kd.bos.workflow.engine.impl.flowchart;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.lang.Lang;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.crosstenant.CrossTenantInformationHelper;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTrdDataSourceRecordEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TrdDataSourceProcessUtil;

public class CallActivityNodeProcessor extends AbstractNodeApprovalRecordsProcessor {

	public CallActivityNodeProcessor(SharedParameters parameters) {
		super(parameters);
	}

	@Override
	public List<ApprovalHistoryRecord> getLatestRecords(List<IApprovalRecordItem> records) {
		return getCurrentLatestRecords(records);
	}

	/**
	 * Uses only the first group from getApprovalRecords. With no historic instances it formats an
	 * empty list instead of returning null.
	 */
	@Override
	public List<ApprovalHistoryRecord> getCurrentLatestRecords(List<IApprovalRecordItem> records) {
		List<List<IApprovalRecordItem>> result = getApprovalRecords();
		if (result.isEmpty()) {
			return getFormattedRecords(new ArrayList<IApprovalRecordItem>());
		}
		return getFormattedRecords(result.get(0));
	}

	/**
	 * Splits records into runs of equal sourceElementId in query order. For example, ids A, A, B,
	 * A give three groups, [A, A], [B] and [A], so a key that comes back later starts a new group
	 * instead of joining the first one.
	 */
	private List<List<IApprovalRecordItem>> getApprovalRecords() {
		List<List<IApprovalRecordItem>> result = new ArrayList<>();

		FlowElement flowElement = bpmnModel.getFlowElement(activityId);
		String nodeName = flowElement.getName();
		List<HistoricActivityInstanceEntity> historicActivityInstanceEntities = commandContext
				.getHistoricActivityInstanceEntityManager().findByActivityId(procInstId, activityId);
		if (CollectionUtil.isNotEmpty(historicActivityInstanceEntities)) {
			// The key comes from the first instance even if that instance later yields no record.
			// An unmatched first key then only leads to an empty group, which is never added.
			Long groupKey = historicActivityInstanceEntities.get(0).getSourceElementId();
			List<IApprovalRecordItem> groupItem = new ArrayList<>();
			for (HistoricActivityInstanceEntity historicActivityInstanceEntity : historicActivityInstanceEntities) {
				Long calledProcessInstanceId = historicActivityInstanceEntity.getCalledProcessInstanceId();
				Long sourceElementId = historicActivityInstanceEntity.getSourceElementId();


				ApprovalHistoryRecord callActivityRecord = null;

				// A third-party source record found for this execution takes priority. Only
				// without one is the called child instance id used.
				HistoricTrdDataSourceRecordEntity trdSource = TrdDataSourceProcessUtil.getTrdDataSourceProcessInfoByCallExecutionId(historicActivityInstanceEntity.getExecutionId(),"parent");
				if (trdSource != null) {
					callActivityRecord = CrossTenantInformationHelper.getCrossTenantViewFlowChartHandler(null,trdSource.getSourceType()).
								getCrossTenantApprovalHistoryRecord(nodeName, historicActivityInstanceEntity,trdSource);
				} else if (WfUtils.isNotEmpty(calledProcessInstanceId)){
						callActivityRecord = initApprovalHistoryRecordInfo(calledProcessInstanceId, nodeName);
					// When the instance has ended, its end time replaces any time that
					// initApprovalHistoryRecordInfo set from the create date.
					Date endTime = historicActivityInstanceEntity.getEndTime();
					if (endTime != null) {
						callActivityRecord.setTime(WfUtils.parseToUserZoneDateString(endTime));
					}
				}
				// Instances with neither a third-party source nor a called child instance are
				// dropped and do not affect grouping.
				if (callActivityRecord == null) {
					continue;
				}
				callActivityRecord.setGroupId(String.valueOf(sourceElementId));
				// Same key extends the current run. A new key closes the current run, if it is
				// non-empty, and starts another one.
				if (groupKey.equals(sourceElementId)) {
					groupItem.add(callActivityRecord);
				} else {
					if (WfUtils.isNotEmptyForCollection(groupItem)) {
						result.add(groupItem);
					}
					groupKey = sourceElementId;
					groupItem = new ArrayList<>();
					groupItem.add(callActivityRecord);
				}
			}
			// Flushes the last run, which the loop itself never adds.
			if (WfUtils.isNotEmptyForCollection(groupItem)) {
				result.add(groupItem);
			}
		}
		return result;
	}
	
	/**
	 * Fills a record from the child process instance: its process name and dimension value become
	 * the message, and its task or instance state becomes the result.
	 */
	private ApprovalHistoryRecord initApprovalHistoryRecordInfo(long childProcInstId, String nodeName) {
		ApprovalHistoryRecord approvalHistoryRecord = new ApprovalHistoryRecord();
		approvalHistoryRecord.setActivityName(nodeName);
		approvalHistoryRecord.setProcInstId(String.valueOf(childProcInstId));
		approvalHistoryRecord.setActivityId(activityId);
		approvalHistoryRecord.setCallActivity(true);
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(childProcInstId);
		String processName = bpmnModel.getMainProcess().getName();
		String dimensionValueName = "";
		try {
			HistoricProcessInstanceEntity entity = commandContext.getHistoricProcessInstanceEntityManager().findById(childProcInstId, "name");
			String name = WfMultiLangUtils.getCurrentLang(entity.getName(), Lang.get().toString());
			String processNumber = bpmnModel.getMainProcess().getNumber();
			// The number is quoted so that regex characters in it match literally. With number P01
			// and name P01(East)/x the group captures East. Because .+ is greedy, it runs to the
			// last ")/" in the name.
			Pattern pattern = Pattern.compile(Pattern.quote(processNumber) + "\\((.+)\\)/");
			Matcher matcher = pattern.matcher(name);
			if (matcher.find()) {
				dimensionValueName = matcher.group(1);
			}
		} catch (Exception e) {
			log.error("regular expression match error: " + WfUtils.getExceptionStacktrace(e));
		}
		// A tab separates the process name from the dimension value, which may be empty.
		approvalHistoryRecord.setMessage(processName + "\t" + dimensionValueName);
		List<TaskEntity> taskEntities = commandContext.getTaskEntityManager().findTasksByProcessInstanceId(childProcInstId);
		// No tasks means the child has either ended or is not at a task. An ended instance gets
		// the finished state name. Otherwise the result is set only when the execution is
		// suspended, and stays unset in every other case.
		if (CollectionUtil.isEmpty(taskEntities)) {
			HistoricProcessInstanceEntity historicProcessInstanceEntity = commandContext.getHistoricProcessInstanceEntityManager().findById(childProcInstId);
			if (historicProcessInstanceEntity != null && historicProcessInstanceEntity.getEndTime() != null) {
				approvalHistoryRecord.setResult(WFMultiLangConstants.getSSCStateName2());
			} else {
				ExecutionEntity executionEntity = commandContext.getExecutionEntityManager().findById(childProcInstId);
				// "2" 表示挂起状态
				if (executionEntity != null && executionEntity.getSuspensionState().equals("2")) {
					approvalHistoryRecord.setResult(WFMultiLangConstants.getHangUpStateName());
				}
			}
		} else {
			// The time comes from the parent's instances of this activity, not the child's, and
			// uses the first one's create date.
			approvalHistoryRecord.setResult(GraphCodecUtils.getHandleStateName(childProcInstId, null));
			List<HistoricActivityInstanceEntity> historicActivityInstanceEntities = commandContext.getHistoricActivityInstanceEntityManager().findByActivityId(procInstId, activityId);
			if (CollectionUtil.isNotEmpty(historicActivityInstanceEntities)) {
				String time = WfUtils.parseToUserZoneDateString(historicActivityInstanceEntities.get(0).getCreateDate());
				approvalHistoryRecord.setTime(time);
			}
		}
		return approvalHistoryRecord;
	}

	/**
	 * History is every group after the first, flattened in order. With zero or one group the
	 * result is an empty list.
	 */
	@Override
	public List<ApprovalHistoryRecord> getCurrentHistoryRecords(List<IApprovalRecordItem> records) {
		List<List<IApprovalRecordItem>> result = getApprovalRecords();
		if (result != null && result.size() > 1) {
			List<IApprovalRecordItem> historyResult = new ArrayList<>();
			for (int i = 1; i < result.size(); i++) {
				historyResult.addAll(result.get(i));
			}
			return getFormattedRecords(historyResult);
		}
		return new ArrayList<ApprovalHistoryRecord>();
	}

	/**
	 * The incoming records are ignored and history is rebuilt from the stored instances.
	 */
	@Override
	public List<ApprovalHistoryRecord> getHistoryRecords(List<IApprovalRecordItem> records) {
		return getCurrentHistoryRecords(records);
	}

}
