/*
 * Builds what an approval record shows for an RPA node: a prompt text looked up by key, the robot
 * icon as a full image URL, and a one-element list holding a link to the RPA execution-log form.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.url.UrlService;
import kd.bos.workflow.component.approvalrecord.CustomizeLink;
import kd.bos.workflow.engine.WfUtils;

/**
 * RPA 节点在审批记录中的展示：发起 RPA 流程的提示、RPA 机器人头像、查看执行日志的链接。
 */
public class RPAUtil {

	public static final String RPA_AVATAR = "/icons/pc/entrance/rpa_robot_48_48.png";
	public static final String RPA_LOG_FORM = "wf_rpaexecutelog";

	private RPAUtil() {
	}

	/**
	 * 审批记录中 RPA 节点的说明：已发起 RPA 流程
	 */
	public static ILocaleString getSendStartRPAProcMsgText() {
		return WfUtils.getPromptWordLocaleString("已发起RPA流程，等待执行结果。", "RPAUtil_1", "bos-wf-engine");
	}

	/**
	 * RPA 机器人头像地址
	 */
	public static String getRPAApprovalRecordAvatar() {
		return UrlService.getImageFullUrl(RPA_AVATAR);
	}

	/**
	 * 查看 RPA 执行日志的链接（按 RPA 任务）
	 */
	public static List<CustomizeLink> createViewLogLink(String taskId) {
		List<CustomizeLink> links = new ArrayList<>(1);
		CustomizeLink link = new CustomizeLink();
		link.setName(WfUtils.getPromptWordLocaleString("查看日志", "RPAUtil_2", "bos-wf-engine").getLocaleValue());
		// The link opens the log form with the task id as a query parameter; a null id leaves that
		// parameter with an empty value.
		link.setUrl(String.format("%s/index.html?formId=%s&taskId=%s", UrlService.getDomainContextUrl(), RPA_LOG_FORM,
				taskId == null ? "" : taskId));
		links.add(link);
		return links;
	}
}
