/*
 * Sends a workflow notification as an asynchronous job of type "async-msg". execute restores the
 * job configuration into a payload map, turns its model entry into a MessageInfo and hands it to
 * the message center service. After the send returns, notifications whose source is NoCodeFlow and
 * whose element id contains NotifyTask get one detail log row per channel. Process ids for those
 * rows come from the payload's context JSON. Failures leave as WFMessageServiceException.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.message.api.MessageChannels;
import kd.bos.service.ServiceFactory;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.message.api.IMessageCenterService;

public class MessageJobHandler extends AbstractJobHandler {

	/**
	 * CONTEXT and MODEL are the payload keys read below: context holds JSON with process and
	 * element ids, model holds the serialized message.
	 */
	public static final String CONTEXT = "context";
	public static final String MODEL = "model";
	public static final String SERVICE_KEY = "service";
	public static final String TYPE = "async-msg";

	@Override
	public String getType() {
		return TYPE;
	}

	public String getName() {
		return ResManager.loadKDString("通知", "MessageJobHandler_0", "bos-wf-engine", new Object[0]);
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		try {
			// 解析configuration,获取Payload
			Map<String, Object> payload = this.restoreContext(configuration);

			String jsonModel = (String) payload.get(MODEL);
			MessageInfo model = MessageServiceUtil.getMessageInfoFromString(jsonModel);
			IMessageCenterService service = ServiceFactory.getService(IMessageCenterService.class);
			service.sendMessage(model);


			// Logging runs only after sendMessage returns, so a send that throws records no detail
			// log.
			recordNoCodeFlowDetailLog(model, payload, commandContext);
		}catch (WFMessageServiceException e) {
			throw e;
		} catch (KDException e) {
			throw ExceptionUtil.createWFMessageServiceException(job, e);
        } catch (Exception e) {
			throw ExceptionUtil.createWFMessageServiceException(job, e, WFErrorCode.messageJobHandlerException());
		}
	}


	private static void recordNoCodeFlowDetailLog(MessageInfo model, Map<String, Object> payload, CommandContext commandContext) {
		// The source check ignores case, and messages from any other source skip detail logging
		// entirely.
		if (!"NoCodeFlow".equalsIgnoreCase(model.getSource())) {
			return;
		}
		JSONObject context = JSONObject.parseObject((String) payload.get(CONTEXT));
		String elementId = context.getString("elementId");
		// Only elements whose id contains NotifyTask are logged; the element id is expected to be
		// present in the context.
		if (!elementId.contains("NotifyTask")) {
			return;
		}

		Long processInstanceId = context.getLong("processInstanceId");
		Long processDefinitionId = context.getLong("processDefinitionId");
		// The activity name stored on each row is read from the BPMN model of this process
		// definition and instance.
		FlowElement flowElement = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, processInstanceId).getFlowElement(elementId);
		String activityName = flowElement.getName();
		String businessKey = context.getString("businessKey");
		String entityNumber = context.getString("entityNumber");
		// 如果没有mc则需要在后面追加一个 mc
		String notifyType = model.getNotifyType();
		// The check is a substring match on the MC channel number. For example, a notifyType of
		// "a,b" without it becomes "a,b,<MC number>", which produces three rows.
		if (!notifyType.contains(MessageChannels.MC.getNumber())) {
			notifyType = notifyType + "," + MessageChannels.MC.getNumber();
		}
		String[] channels = notifyType.split(",");
		// Every row shares the message id, and the message send time becomes each row's create
		// date.
		for (String channel : channels) {
			DetailLogEntity detailLog = new DetailLogEntityImpl();
			detailLog.setProcInstId(processInstanceId);
			detailLog.setProcDefId(processDefinitionId);
			detailLog.setEntityNumber(entityNumber);
			detailLog.setBusinessKey(businessKey);
			detailLog.setActivityId(elementId);
			detailLog.setActivityName(new LocaleString(activityName));
			detailLog.setMessageId(model.getId());
			detailLog.setChannel(channel);
			detailLog.setCreateDate(model.getSendTime());
			detailLog.setType("message");
			commandContext.getDetailLogEntityManager().recordDetailLog(commandContext, detailLog);
		}
	}
}
