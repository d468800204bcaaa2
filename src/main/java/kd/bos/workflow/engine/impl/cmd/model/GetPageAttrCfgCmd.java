/*
 * Reads the page attribute configuration of a user task from the BPMN model that GetBpmnModelCmd
 * resolves for the given definition and instance ids.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.cmd.GetBpmnModelCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 节点的单据页面属性配置：pcShow 为真取PC端配置，否则取移动端配置；key 为 “billSetting” 时返回整个单据设置。
 */
public class GetPageAttrCfgCmd implements Command<Object>, Serializable {
    private static final long serialVersionUID = 1L;

    private String key;
    private Long procDefId;
    private Long processInstanceId;
    private String taskActivityId;
    private String pageNumber;
    private Boolean pcShow;

    public GetPageAttrCfgCmd(String key, Long procDefId, Long processInstanceId, String taskActivityId,
        String pageNumber, Boolean pcShow) {
        this.key = key;
        this.procDefId = procDefId;
        this.processInstanceId = processInstanceId;
        this.taskActivityId = taskActivityId;
        this.pageNumber = pageNumber;
        this.pcShow = pcShow;
    }

    @Override
    public Object execute(CommandContext commandContext) {
        BpmnModel model = new GetBpmnModelCmd(procDefId, processInstanceId).execute(commandContext);
        FlowElement element = model == null ? null : model.getFlowElement(taskActivityId);
        // A missing model, an unknown activity id, or a node that is not a UserTask all give null.
        if (!(element instanceof UserTask)) {
            return null;
        }
        BillSetting billSetting = ((UserTask) element).getBillSetting();
        // With no bill setting the result is null whatever the key is. The key "billSetting"
        // returns the whole setting whenever one exists.
        if (billSetting == null || "billSetting".equals(key)) {
            return billSetting;
        }
        // Only an explicit Boolean.FALSE selects the mobile configuration; a null pcShow takes the
        // PC branch just as true does. For example, pcShow null returns getPageAttrConfigModel.
        return Boolean.FALSE.equals(pcShow) ? billSetting.getMobilePageAttrConfigModel()
            : billSetting.getPageAttrConfigModel();
    }
}
