/*
 * Starts process instances on a timer. startProcess resolves the BPMN process for the given
 * definition, finds the timer start element and asks the subclass for the bills to launch. It then
 * creates one process instance per bill, starting at that element. Subclasses supply only
 * getStartProcessBillInfos, while the start loop, the variables and the scheme choice are shared
 * here.
 */
package kd.bos.workflow.engine.timing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHelper;
import kd.bos.workflow.exception.WFEngineException;

public abstract class AbstractProcessStarter implements IProcessStarter {
    protected Log log = LogFactory.getLog(this.getClass());


    @Override
    public void startProcess(CommandContext commandContext, TimingStartProcessParam param) {

        ProcessDefinitionEntity processDefinition = param.getProcessDefinition();
        //获取流程定义对应的process元素
        Long processDefinitionId = processDefinition.getId();
        // The process model is looked up by definition id so that the start element can be found
        // among its flow elements.
        kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcDefId(processDefinitionId);

        //定时器StartEvent元素id
        String startActivityId = param.getStartActivityId();
        log.debug(String.format("timer Start Process: %s, %s", processDefinitionId, startActivityId));

        // Only a named start element is handled; with a null id, nothing is started and only an
        // info line is logged.
        if (startActivityId != null) {  //元素开始节点
            FlowElement flowElement = process.getFlowElement(startActivityId, true);
            if (flowElement == null) {
                throw new WFEngineException("Could not find matching FlowElement for activityId " + startActivityId);
            }

            //子类发起流程具体实现
            List<StartProcessBillInfo> billInfos = getStartProcessBillInfos(processDefinition, flowElement);
            // A null or empty list from the subclass ends the run before any scheme is read or any
            // instance is created.
            if (billInfos == null || billInfos.isEmpty()) {
                log.info("The StartProcessBillInfos is null or empty.");
                return;
            }
            log.info(String.format("StartProcessBillInfos: %s", SerializationUtils.toJsonString(billInfos)));

            //取流程定义的第一个方案id
            List<DynamicConfigSchemeEntity> processSchemes = commandContext.getDynamicConfigSchemeEntityManager().getSchemesByProcDefId(processDefinitionId, false);
            // Every instance in this run gets the id of the first scheme returned for the
            // definition; an empty scheme list makes get(0) throw IndexOutOfBoundsException.
            Long schemeId = processSchemes.get(0).getId();

            ProcessInstanceHelper processInstanceHelper = commandContext.getProcessEngineConfiguration().getProcessInstanceHelper();
            //逐条启动流程
            for (StartProcessBillInfo billInfo : billInfos) {
                // Each bill gets a fresh variable map with its entity number, the shared scheme id
                // and its initiator; the business key is passed separately to the create call.
                Map<String, Object> variables = new HashMap<>();
                String businessKey = billInfo.getBusinessKey();
                variables.put("entityNumber", billInfo.getEntityNumber());
                variables.put("SCHEMEID", schemeId);
                variables.put("_initiator_", billInfo.getInitiator());

                // Each bill is started in turn with no per-bill error handling, so an exception
                // from one call stops the bills after it.
                processInstanceHelper.createAndStartProcessInstanceWithInitialFlowElement(processDefinition, businessKey, null,
                        flowElement, process, variables, null, true);
            }
        } else {
            //未指定开始节点时暂不支持
            log.info("startActivityId is null, Not currently supported.");
        }
    }

    /**
     * 由子类按流程类型提供需要发起流程的单据信息
     */
    protected abstract List<StartProcessBillInfo> getStartProcessBillInfos(ProcessDefinitionEntity processDefinition, FlowElement startElement);

}
