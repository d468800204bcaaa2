/*
 * Builds flowchart view data for a historic process instance and, when prediction is on, overlays
 * the result of a precomputation run. initContext runs the base setup, then runs
 * FullViewFlowcharCmd for the instance id. It passes the returned record to
 * initPrecomputationContext, which sorts each predicted item into the shared context's edge, node,
 * skip and comment collections. adjustNode then reshapes sequence flows using the predicted edge
 * ids gathered there.
 */
package kd.bos.workflow.engine.impl.flowchart.cmd;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.precomputation.FullViewFlowcharCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

import org.dom4j.Node;

/**
 * 流程图初始化业务方法（带预估）
 */
public class GetPreComputerViewFlowchatDataCmd extends GetBizViewFlowchatDataCmd {
	private static Log log = LogFactory.getLog(GetPreComputerViewFlowchatDataCmd.class);
	/**
	 * Unboxed directly in initContext, so it must be non-null.
	 */
	private Boolean isPreComputator;
	private Boolean isImmediate;
	/**
	 * Left null by the three-argument constructor, and initContext treats null as false.
	 */
	private Boolean isThumbnail;

	public GetPreComputerViewFlowchatDataCmd(Boolean isPreComputator, Boolean isImmediate,
			HistoricProcessInstanceEntity hisProcInst) {
		super(hisProcInst, false);
		this.isPreComputator = isPreComputator;
		this.isImmediate = isImmediate;
	}
	
	public GetPreComputerViewFlowchatDataCmd(Boolean isPreComputator, Boolean isImmediate, Boolean isThumbnail,
			HistoricProcessInstanceEntity hisProcInst) {
		super(hisProcInst, false);
		this.isPreComputator = isPreComputator;
		this.isImmediate = isImmediate;
		this.isThumbnail = isThumbnail;
	}

	/**
	 * 初始化context
	 */
	@Override
	protected void initContext() {
		super.initContext();
		// With prediction off, the context stays exactly as the base class built it.
		if (isPreComputator) {
			// The flag is first written as false, so a null or false isThumbnail still leaves an
			// explicit value.
			context.getConfig().put("isThumbnail", false);
			if (isThumbnail != null && isThumbnail) {
				context.getConfig().put("isThumbnail", true);
			}
			Long p = context.getProcInstId();
			CommandContext commandContext = Context.getCommandContext();
			// The attribute is set on the shared command context before the precomputation command
			// runs, so code executed inside that command can see it.
			commandContext.addAttribute("fullViewFlowChat", "true");
			FullViewFlowcharCmd FullViewFlowcharCmd = new FullViewFlowcharCmd(p, isImmediate);
			IPreComputorRecord precomputationProcess = FullViewFlowcharCmd.execute(commandContext);
			initPrecomputationContext(precomputationProcess);
		}
	}

	/**
	 * 初始化预估计算流程基础数据
	 * 
	 * @param record 预估流程
	 */
	protected void initPrecomputationContext(IPreComputorRecord record) {
		// Each process-node item gets a fresh comment further down, and sequence-flow items never
		// touch it.
		CommentEntity comment = null;
		List<IPreComputorRecordItem> data = record.getPcrData();
		for (IPreComputorRecordItem node : data) {
			Boolean isnormal = node.getIsNormal();
			String nodeId = node.getNodeId();
			String nodeType = node.getNodeType();
			String status = node.getStatus();
			String errType = node.getErrType();
			// 节点状态：跳过，自动，待处理
			LocaleString assignee = new LocaleString();
			// The request language is read for each item, and all prompt text below is stored only
			// under that language.
			String lang = RequestContext.get().getLang().toString();
			log.debug("initPrecomputationContext:" + nodeId);
			// A participant error still counts as a usable prediction, so the node is drawn with a
			// "no participant" prompt instead of stopping the loop.
			if (isnormal || "participantError".equals(errType)) {
				// 预估计算正常，补充预估context里的初始化数据
				if (nodeType.contains("SequenceFlow")) {// 正常处理连线节点
					context.getPreEdgeIds().add(nodeId);
				} else { // 正常处理流程节点
					// The node is cleared from the traversed, skip and canceled sets, so its
					// predicted status replaces whatever status the base setup gave it.
					context.getTraversedNodeIds().remove(nodeId);
					context.getSkipNodeIds().remove(nodeId);
					context.getCanceledNodeIds().remove(nodeId);
					comment = Context.getCommandContext().getCommentEntityManager().create();
					// Gives a null-text default, so the skip and autonode branches still store a
					// comment.
					assignee.setItem(lang, null);
					comment.setAssignee(assignee);
					if ("skip".equals(status)) {// 跳过节点
						context.getSkipNodeIds().add(nodeId);
					} else if ("byAuto".equals(status)) {// 自动节点
						context.getPreNodeIds().add(nodeId);
						// For example, with both prompts found and a name present, the text reads:
						// auto-approval prompt, a space, the participant prompt, then the name. A
						// prompt that resolves to null is simply left out.
						StringBuilder assBuilder = new StringBuilder();
						ILocaleString ass = WfUtils.getPromptWordLocaleString("自动审批", "GetPreComputerViewFlowchatDataCmd_3",
								"bos-wf-engine");
						if (ass != null) {
							assBuilder.append(ass.get(lang));
							assBuilder.append(" ");
						}
						String assigneeName = node.getAssigneeName() == null ? null : node.getAssigneeName().toString();
						if (WfUtils.isNotEmpty(assigneeName)) {
							ILocaleString assName = WfUtils.getPromptWordLocaleString("预估的参与人:",
									"GetPreComputerViewFlowchatDataCmd_1", "bos-wf-engine"); // 预计参与人
							if (assName != null) {
								assBuilder.append(assName.get(lang));
								assBuilder.append(assigneeName);
							}
						} else {
							ILocaleString assName = WfUtils.getPromptWordLocaleString("未计算到预估的参与人。",
									"GetPreComputerViewFlowchatDataCmd_2", "bos-wf-engine");
							if (assName != null) {
								assBuilder.append(assName.get(lang));
							}
						}
						assignee.setItem(lang, assBuilder.toString());
						comment.setAssignee(assignee);
					} else if ("NotifyTask".equals(node.getNodeType())) {// 消息通知节点
						context.getPreNodeIds().add(nodeId);
						String assigneeName = node.getAssigneeName() == null ? null : node.getAssigneeName().toString();
						if (WfUtils.isNotEmpty(assigneeName)) {
							String displayName = ResManager.loadKDString("预测消息接收人：%1$s",
									"GetPreComputerViewFlowchatDataCmd_6", "bos-wf-engine",
									new Object[] { assigneeName });
							assignee.setItem(lang, displayName);
							comment.setAssignorName(assignee);
						} else {
							String displayName = ResManager.loadKDString("预测消息接收人：空",
									"GetPreComputerViewFlowchatDataCmd_7", "bos-wf-engine");
							assignee.setItem(lang, displayName);
							comment.setAssignorName(assignee);
						}
					} else if ("autonode".equals(status)) {
						context.getPreNodeIds().add(nodeId);
					} else {
						context.getPreNodeIds().add(nodeId);
						String assigneeName = node.getAssigneeName() == null ? null : node.getAssigneeName().toString();
						if (WfUtils.isNotEmpty(assigneeName)) {
							ILocaleString ass = WfUtils.getPromptWordLocaleString("预估的参与人:",
									"GetPreComputerViewFlowchatDataCmd_1", "bos-wf-engine");// 预计参与人
							if (ass != null) {
								// If the prompt is missing, the assignee keeps its null text but
								// is still set.
								assignee.setItem(lang, ass.get(lang) + assigneeName);
							}
							comment.setAssignee(assignee);
						} else {
							ILocaleString ass = WfUtils.getPromptWordLocaleString("未计算到预估的参与人。",
									"GetPreComputerViewFlowchatDataCmd_2", "bos-wf-engine");
							if (ass != null) {
								assignee.setItem(lang, ass.get(lang));
							}
							comment.setAssignee(assignee);
						}
					}
					// A later item with the same node id overwrites this comment.
					context.getCommentMap().put(nodeId, comment);
				}
			} else {
				// 预估计算异常，打印错误日志，处理异常提示问题
				context.setOtherInfos("tips", String.format(ResManager.loadKDString("节点%1$s预测失败：%2$s",
						"GetPreComputerViewFlowchatDataCmd_4", "bos-wf-engine"),
						WfUtils.isEmpty(node.getNodeName()) ? "" : node.getNodeName(), node.getErrMsg()));
				if (Integer.valueOf(1).equals(node.getLevel())) {
					context.setOtherInfos("tips", String.format(ResManager.loadKDString("流程预测结束：%1$s",
							"GetPreComputerViewFlowchatDataCmd_5", "bos-wf-engine"), node.getErrMsg()));
				}
				log.warn(String.format("在计算%1$s时出现异常%2$s", node.getNodeName(), node.getExceptionMsg()));
				// Items after the failure are not applied, while earlier items stay in the
				// context.
				break;
			}
		}
	}

	/**
	 * 按预估连线调整流程图
	 */
	@Override
	protected void adjustNode(Node node) {
		// The base adjustment runs first, then sequence flows are adjusted against the predicted
		// edges collected in initPrecomputationContext.
		super.adjustNode(node);
		adjustFlowSequence(node, context.getPreEdgeIds());
	}

}
