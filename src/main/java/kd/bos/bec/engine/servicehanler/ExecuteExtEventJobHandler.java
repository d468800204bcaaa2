/*
 * Runs a subscribed custom service whose implementation class is named on an evt_service record.
 * execute restores the dispatch context, builds the event log, calls transferEvtLine and applies
 * the configuration, then loads the service by the context's service id and reflectively invokes
 * its "execute" method with the event and the subscription config. Any exception is logged with
 * the service name, reported through sendEventErrorMsg and rethrown as a WFEngineException
 * carrying the log JSON. The finally block appends the total time and queue name and saves the log
 * whenever the log entity was built.
 */
package kd.bos.bec.engine.servicehanler;

import java.util.Date;
import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.exception.EVTMulLangLogException;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

public class ExecuteExtEventJobHandler extends AbstractEventServiceJobHandler {

	public static final String TYPE = "execute-ext-event";
	
	
	@Override
    public String getType() {
        return TYPE;
    }
    @Override
    public String getName() {
        return "execute ext event";
    }
	
	@Override
	public void execute(EvtJobEntity job, String configuration, final ExecutionEntity execution,
			CommandContext commandContext) {
		Map<String, StringBuilder> sbMap = EvtLogUtils.createLogMap();
		long begin = System.currentTimeMillis();
		EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("执行ExecuteExtEventJobHandler：%1$s开始执行订阅自定义服务。", "ExecuteExtEventJobHandler_9", "bos-wf-engine"), new Date(begin));
		// Starts empty so the failure message still has a value when the service was never loaded.
		String serviceName = "";
		EventLogEntity evtLog = null;
		// Restored outside the try block, so a failure here skips the error reporting and log
		// saving.
		EventDispatchContext edContext = restoreEventContext(configuration);
		try {
			evtLog = buildEventLog(edContext, job);
			transferEvtLine(job, commandContext, sbMap, edContext);
			
			if (WfUtils.isNotEmpty(configuration))
				changeContext(configuration, edContext);
				
			EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("开始执行自定义服务。", "ExecuteExtEventJobHandler_2", "bos-wf-engine"));
			
			Long serviceId = edContext.getServiceId();
			DynamicObject service = BusinessDataServiceHelper.loadSingle(serviceId, "evt_service");
			// The name is read before the implementation class so that a later failure can name
			// the service.
			serviceName = service.getString("name");
			
			String implClass = service.getString("implementation");
			EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("服务的实现类：%s，开始执行；", "ExecuteExtEventJobHandler_3", "bos-wf-engine"), implClass);
			
			long beginInvokeMethod = System.currentTimeMillis();
			// Only this call is timed for the per-call duration logged below.
			invokeMethod(implClass, "execute", new Object[] { edContext.getEvent(), edContext.getSubscriptionConfig() });
			long endInvokeMethod = System.currentTimeMillis();
			EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("执行成功，耗时%dms。", "ExecuteExtEventJobHandler_4", "bos-wf-engine"), 
					endInvokeMethod - beginInvokeMethod);
		} catch (Exception e) {
			EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("事件【%1$s】自定义服务【%2$s】执行失败。", "ExecuteExtEventJobHandler_0", "bos-wf-engine"), job.getId(), serviceName);
			EvtLogUtils.getContent(sbMap);
			
			String errorMsg = formatExecptionMsg(job, edContext, e);
			sendEventErrorMsg(edContext, errorMsg, job, sbMap);
			if (e instanceof EVTMulLangLogException) {
				EvtLogUtils.getContent(sbMap, ((EVTMulLangLogException) e).getErrorMap());
			}
			// The collected log travels in the exception under the "MulLangLog" key.
			throw new WFEngineException(e, WFErrorCode.bizEventError(), "MulLangLog", EvtLogUtils.toJsonString(sbMap));
		} finally {
			// 日志记录到DB
			long end = System.currentTimeMillis();
			// The total time covers loading, logging and invocation, unlike the per-call duration.
			EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("执行自定义服务耗时：%dms，执行队列：%s。", "ExecuteExtEventJobHandler_8", "bos-wf-engine"), end-begin, job.getQueueName());
			if ( null != evtLog ) {
				evtLog.setContent(EvtLogUtils.toJsonString(sbMap));
				EvtLogUtils.saveEvtLog(evtLog);
			} 
		}
	}
}
