/*
 * Collects base data referenced by a node's timeout operation, choosing the path from the
 * operation number. For a transfer timeout, the config is parsed as a participant model and handed
 * to the participant collector. For a send-message timeout, the config is parsed as JSON and the
 * string values of its message title and content are scanned for expression extension numbers. The
 * expression collector then records those numbers. Parse and collection errors are logged and
 * swallowed, so one bad config does not stop the caller.
 */
package kd.bos.workflow.engine.impexp.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.ExpireOperation;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impexp.model.ReferenceData;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

/**
 * 超时相关配置中引用的业务对象数据收集器
 */
public class ExpireOperationReferedDataCollector implements IReferedDataCollector<ExpireOperation> {

	private Log log = LogFactory.getLog(this.getClass());

	private ExpressionReferedBaseDataCollector expressionCollector = new ExpressionReferedBaseDataCollector();

	private ParticipantReferedBaseDataCollector participantCollector = new ParticipantReferedBaseDataCollector();

	@Override
	public void collectReferencedBaseDatas(ReferenceData data, ContextInfo context, ExpireOperation operation) {
		if (operation == null) {
			return;
		}
		// An empty config returns before the context property is changed, leaving the property as
		// the caller set it.
		if (WfUtils.isEmpty(operation.getConfig())) {
			return;
		}

		// 设置上下文类型
		context.setProperty("timeControls");

		String operationNumber = operation.getOperationNumber();
		// Any other operation number sets the property but collects nothing.
		if ("transferExpire".equals(operationNumber)) {
			collectReferedBaseDatasFromTransferConfig(data, context, operation);
		} else if ("sendMessageExpire".equals(operationNumber)) {
			collectReferedBaseDataFromSendMessageConfig(data, context, operation);
		}
	}

	// 从转办配置中收集引用的基础资料
	private void collectReferedBaseDatasFromTransferConfig(ReferenceData data, ContextInfo context,
			ExpireOperation operation) {
		String config = operation.getConfig();
		try {
			ParticipantModelEntityImpl participant = JSON.parseObject(config, ParticipantModelEntityImpl.class);
			participantCollector.collectReferencedBaseDatas(data, context, participant);
		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
		}
	}

	// 从发送信息超时配置中收集引用的基础资料。
	private void collectReferedBaseDataFromSendMessageConfig(ReferenceData data, ContextInfo context,
			ExpireOperation operation) {
		String config = operation.getConfig();
		try {
			JSONObject msgConfig = JSON.parseObject(config);
			JSONObject msgContent = msgConfig.getJSONObject("msgContent");
			if (msgContent == null) {
				return;
			}
			// Numbers from the title and the content are merged into one set, so a number used in
			// both is recorded once.
			Set<String> expExtNumbers = new HashSet<>(16);
			JSONObject title = msgContent.getJSONObject("title");
			collectReferedBaseDataFromSendMessageConfig(expExtNumbers, title);

			JSONObject content = msgContent.getJSONObject("content");
			collectReferedBaseDataFromSendMessageConfig(expExtNumbers, content);

			
			if (!expExtNumbers.isEmpty()) {

				// 添加解释器扩展基础资料
				expressionCollector.addReferencedExpressionExts(data, context, expExtNumbers);
			}

		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
		}

	}

	/**
	 * Scans only the direct String values of the given object, whether it is the title or the
	 * content; nested objects and non-string values are ignored.
	 */
	private void collectReferedBaseDataFromSendMessageConfig(Set<String> expExtNumbers, JSONObject title) {
		if (title == null) {
			return;
		}
		for (Object value : title.values()) {
			if (value instanceof String) {
				expExtNumbers.addAll(
						expressionCollector.getReferedExpressionExtNumbersFromExpressions((String) value));
			}
		}

	}
}
