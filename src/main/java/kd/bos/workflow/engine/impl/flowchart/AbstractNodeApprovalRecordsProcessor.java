/*
 * Base class for per-node approval-record collectors used by flowchart views. The constructor
 * reads the instance id and node id from the shared parameters. It also captures the current
 * command context and the instance's BPMN model, so a processor has to be created inside a running
 * command. Subclasses split records into the latest round and earlier rounds, and
 * getFormattedRecords normalises raw items for all of them.
 */
package kd.bos.workflow.engine.impl.flowchart;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 流程图上一个节点的审批记录：最新一轮（latest）与历史轮次（history），
 * 以及当前流程实例中的对应部分（current）。子类按节点类型收集记录。
 */
public abstract class AbstractNodeApprovalRecordsProcessor {

	protected static final Log log = LogFactory.getLog(AbstractNodeApprovalRecordsProcessor.class);
	/**
	 * Unknown properties are ignored, so other IApprovalRecordItem implementations convert even
	 * when they carry fields that ApprovalHistoryRecord lacks.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	protected final SharedParameters parameters;
	protected final Long procInstId;
	protected final String activityId;
	protected final CommandContext commandContext;
	protected final BpmnModel bpmnModel;

	protected AbstractNodeApprovalRecordsProcessor(SharedParameters parameters) {
		this.parameters = parameters;
		this.procInstId = parameters.getProcInstId();
		this.activityId = parameters.getActivityId();
		this.commandContext = Context.getCommandContext();
		// Loaded once per processor and shared by every subclass method.
		this.bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(procInstId);
	}

	/** 节点最新一轮的审批记录 */
	public abstract List<ApprovalHistoryRecord> getLatestRecords(List<IApprovalRecordItem> records);

	/** 当前流程实例中节点最新一轮的审批记录 */
	public abstract List<ApprovalHistoryRecord> getCurrentLatestRecords(List<IApprovalRecordItem> records);

	/** 节点此前各轮的审批记录 */
	public abstract List<ApprovalHistoryRecord> getHistoryRecords(List<IApprovalRecordItem> records);

	/** 当前流程实例中节点此前各轮的审批记录 */
	public abstract List<ApprovalHistoryRecord> getCurrentHistoryRecords(List<IApprovalRecordItem> records);

	/**
	 * 记录条目转成审批历史记录，节点 id 缺省时补上本节点
	 */
	protected List<ApprovalHistoryRecord> getFormattedRecords(List<IApprovalRecordItem> records) {
		// Null input gives an empty list, never null.
		List<ApprovalHistoryRecord> result = new ArrayList<>(records == null ? 0 : records.size());
		if (records == null) {
			return result;
		}
		for (IApprovalRecordItem item : records) {
			// Items that are already ApprovalHistoryRecord are reused and changed in place, so a
			// caller's item may get an activity id set. Other items are converted by Jackson into
			// new objects.
			ApprovalHistoryRecord record = item instanceof ApprovalHistoryRecord ? (ApprovalHistoryRecord) item
					: MAPPER.convertValue(item, ApprovalHistoryRecord.class);
			// Records without a node id are attributed to this processor's node.
			if (record.getActivityId() == null) {
				record.setActivityId(activityId);
			}
			result.add(record);
		}
		return result;
	}
}
