/*
 * Runs when a process definition is published and suspends the other enabled process definitions
 * for the same bill (entraBillId). The candidates come from the process definition manager, which
 * receives a flag telling it whether the context marks this as a sub-process. Any id stored under
 * the context attribute "alreadyDisabledId" is removed from the candidates first. For the ids that
 * remain, an operation-log entry listing them is registered to run when the command context
 * closes. The "env" attribute is set to "publish" for the duration of the call.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

public class DisableOtherProcessCmd implements Command<Void>, Serializable {
	private static final long serialVersionUID = 1L;
	private Log log = LogFactory.getLog(this.getClass());
	private ProcessDefinitionEntity processDefinition;

	public DisableOtherProcessCmd(ProcessDefinitionEntity processDefinition) {
		this.processDefinition = processDefinition;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		try {
			// Visible to calls made inside this command; the finally block removes it again,
			// including on early return or exception.
			commandContext.addAttribute("env", "publish");
			// 根据规则查询其他流程定义，不忽略WF-START-CONDITION属性
			List<String> otherProcessId = getOtherProcessIdByNoStartConditionRule(commandContext,
					processDefinition.getEntraBillId());
			// 为空说明不存在其他启用的流程
			if (otherProcessId == null || otherProcessId.isEmpty()) {
				return null;
			}
			// 移除已禁用的流程
			Long alreadyDisabledProcDefId = (Long) commandContext.getAttribute("alreadyDisabledId");
			if (alreadyDisabledProcDefId != null) {
				otherProcessId.remove(String.valueOf(alreadyDisabledProcDefId));
				log.debug(String.format ("%s already disabed, remove.", alreadyDisabledProcDefId));
			}
			// The list may now be empty if the only candidate was the already-disabled one, in
			// which case nothing is suspended or logged.
			if (!otherProcessId.isEmpty()) {
				// 禁用其他流程
				for (String id : otherProcessId) {
					// Each id is normalized before being suspended through the repository service.
					commandContext.getProcessEngineConfiguration().getRepositoryService()
							.suspendProcessDefinitionById(WfUtils.normalizeId(id));
				}
				// The id list is turned into text here, and the listener captures that text for
				// its log message.
				String otherProcessIdStr = otherProcessId.toString();
				// 添加日志
				commandContext.addCloseListener(new CommandContextCloseListener() {

					@Override
					public void closing(CommandContext commandContext) {

					}

					@Override
					public void closed(CommandContext commandContext) {
						// The "process definition ID" prefix is empty when this definition has no
						// id.
						String str = WfUtils.isEmpty(processDefinition.getId()) ? ""
								: String.format(
										ResManager.loadKDString("流程定义ID: %s ", "DisableOtherProcessCmd_1",
												"bos-wf-engine", new Object[] {}),
										processDefinition.getId());
						// The log goes under "bpm" for BizFlow definitions and under "wf" for
						// every other type.
						String appType = "wf";
						if ("BizFlow".equals(processDefinition.getType())) {
							appType = "bpm";
						}

						WfUtils.addOpLogByAppType(appType, "wf_processdefinition", "bardisable",
								new MultiLangEnumBridge("禁用流程", "WFMultiLangConstants_24", "bos-wf-engine"),
								new MultiLangEnumBridge("编码：%1$s，版本：%2$s，禁用其他流程：%3$s。",
										"DisableOtherProcessCmd_2", "bos-wf-engine"),
								processDefinition.getKey(), processDefinition.getVersion(), otherProcessIdStr);

					}

					@Override
					public void closeFailure(CommandContext commandContext) {

					}

					@Override
					public void afterSessionsFlush(CommandContext commandContext) {

					}
				});
			} else {
				log.debug("otherProcessIds is empty!");
			}
		} finally {
			commandContext.removeAttribute("env");
		}

		return null;
	}

	/**
	 * Returns true only when the "process_primarysubprocess" attribute is present and its string
	 * form equals "sub".
	 */
	private boolean isSubProcess(CommandContext commandContext) {
		Object primarysubprocessObject = commandContext.getAttribute("process_primarysubprocess");
		return (null != primarysubprocessObject && "sub".equals(primarysubprocessObject.toString())) ? true : false;
	}

	private List<String> getOtherProcessIdByNoStartConditionRule(CommandContext commandContext, String entrabillid) {
		boolean subMark = isSubProcess(commandContext);
		return commandContext.getProcessDefinitionEntityManager().findOtherProcessEnableByEntrabillid(entrabillid,
				subMark);
	}

}
