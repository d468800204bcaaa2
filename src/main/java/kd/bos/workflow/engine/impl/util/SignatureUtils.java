/*
 * Handles approval signatures in three places. It picks a default signature from the user's latest
 * comment when the task's control settings allow signing. It turns stored signature paths in
 * approval records into full image URLs. It also checks a fork's parallel branches for composite
 * audit tasks whose allow-signature settings disagree. The branch check walks the graph
 * depth-first from each outgoing flow of the fork and stops at join nodes and at nodes it has
 * already seen.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.util.WfCommonUtil;

/**
 * 审批签名（电子签章）：默认签名、审批记录中签名图片的地址、并行分支聚合待办节点的签名配置检查。
 */
public class SignatureUtils {

	/** 任务控制信息中“允许签名”的键 */
	public static final String ALLOW_SIGNATURE = "aS";

	private SignatureUtils() {
	}

	/**
	 * 节点允许签名时，取处理人最近一次审批用过的签名作为默认签名；不允许或没有时返回 null
	 */
	public static String getDefaultSignatureIfAllow(TaskInfo task, Long userId) {
		if (task == null || userId == null) {
			return null;
		}
		Map<String, Object> control = WfCommonUtil.getValueFromMapJson(task.getControl());
		// The control is parsed as a JSON map; only an explicit true under the aS key allows
		// signing, so a missing key returns null.
		if (!Boolean.TRUE.equals(WfCommonUtil.getBooleanValueFromJson(control, ALLOW_SIGNATURE))) {
			return null;
		}
		// Skips comments whose signature is null or a single blank and takes only the newest one
		// by create date.
		QFilter[] filters = new QFilter[] { new QFilter("userid", "=", userId), new QFilter("signature", "!=", " "),
				new QFilter("signature", "is not null", null) };
		DynamicObjectCollection rows = QueryServiceHelper.query("wf_hicomment", "signature", filters, "createdate desc", 1);
		if (rows == null || rows.isEmpty()) {
			return null;
		}
		String signature = rows.get(0).getString("signature");
		return WfUtils.isEmpty(signature) ? null : signature;
	}

	/**
	 * 审批记录中的签名由存储路径换成可访问的图片地址
	 */
	public static void handleApprovalRecordSignatureUrl(List<IApprovalRecordItem> items) {
		if (items == null) {
			return;
		}
		for (IApprovalRecordItem item : items) {
			String signature = item.getSignature();
			// Values already starting with http count as full addresses and are left alone; any
			// other non-empty value is treated as a stored path.
			if (WfUtils.isNotEmpty(signature) && !signature.startsWith("http")) {
				item.setSignature(UrlService.getImageFullUrl(signature));
			}
		}
	}

	/**
	 * 接口返回的审批记录（按组）同样给出签名图片地址
	 */
	public static void handleApprovalRecordGrpApiSignature(List<IApprovalRecordGroup> groups) {
		if (groups == null) {
			return;
		}
		for (IApprovalRecordGroup group : groups) {
			// Groups whose children are null are skipped by the null check in
			// handleApprovalRecordSignatureUrl.
			handleApprovalRecordSignatureUrl(group.getChildren());
		}
	}

	/**
	 * 分支节点后各并行分支上开启“聚合并行分支的待办任务”的审批节点，“允许签名”不一致时返回这些节点，一致或没有时返回空
	 */
	public static List<AuditTask> filterOutCompositeSignatureNode(FlowNode node) {
		List<AuditTask> result = new ArrayList<>();
		if (node == null || !Boolean.TRUE.equals(node.getFork())) {
			return result;
		}
		// Keyed by node id in insertion order, so a task reached through several branches is kept
		// once and tasks are listed in the order they were found.
		Map<String, AuditTask> composites = new LinkedHashMap<>();
		Set<String> visited = new HashSet<>();
		for (SequenceFlow flow : node.getOutgoingFlows()) {
			collectComposite(flow.getTargetFlowElement(), composites, visited);
		}
		Set<Boolean> allowValues = new HashSet<>();
		for (AuditTask task : composites.values()) {
			// A task without a signature model counts as not allowing signing; e.g. A allowing and
			// B without a model give {true, false}, size 2, so both are returned, while all-equal
			// settings, one task or none give an empty list.
			allowValues.add(task.getSignatureModel() != null && task.getSignatureModel().isAllowSignature());
		}
		if (allowValues.size() > 1) {
			result.addAll(composites.values());
		}
		return result;
	}

	private static void collectComposite(FlowElement element, Map<String, AuditTask> composites, Set<String> visited) {
		// visited is shared across all branches, so shared paths and cycles are walked once;
		// elements that are not flow nodes end the path.
		if (!(element instanceof FlowNode) || !visited.add(element.getId())) {
			return;
		}
		FlowNode flowNode = (FlowNode) element;
		// 汇聚节点处分支结束
		if (Boolean.TRUE.equals(flowNode.getJoin())) {
			return;
		}
		if (flowNode instanceof AuditTask && ((AuditTask) flowNode).isCompositeTasks()) {
			composites.put(flowNode.getId(), (AuditTask) flowNode);
		}
		for (SequenceFlow flow : flowNode.getOutgoingFlows()) {
			collectComposite(flow.getTargetFlowElement(), composites, visited);
		}
	}
}
