/*
 * Lists the macros that workflow nodes can use, as NodeMacro records. When a single node is given
 * as JSON, its id, name and stencil id are read into a bare BaseElement and paired with the
 * caller's process type. Otherwise the BPMN model comes from modelJson, or is loaded through the
 * model entity and its resource by modelId, and each flow element of the main process is
 * processed. Both paths end in addMacros, which applies the optional macroType filter and builds
 * the records.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.api.model.NodeMacro;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Macro;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 节点可用的宏：按模型（模型主键或模型JSON）的全部节点，或按流程类型与单个节点JSON；macroType 非空时只取该类宏。
 */
public class GetNodeMacrosCmd implements Command<List<NodeMacro>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long modelId;
    private String modelJson;
    private String procType;
    private String nodeJson;
    private String macroType;

    public GetNodeMacrosCmd(Long modelId, String macroType) {
        this.modelId = modelId;
        this.macroType = macroType;
    }

    public GetNodeMacrosCmd(String modelJson, String macroType) {
        this.modelJson = modelJson;
        this.macroType = macroType;
    }

    public GetNodeMacrosCmd(String procType, String nodeJson, String macroType) {
        this.procType = procType;
        this.nodeJson = nodeJson;
        this.macroType = macroType;
    }

    @Override
    public List<NodeMacro> execute(CommandContext commandContext) {
        List<NodeMacro> ret = new ArrayList<>();
        // nodeJson is checked first, so a command built with the three-argument constructor never
        // reads a stored model.
        if (nodeJson != null) {
            JSONObject node = JSON.parseObject(nodeJson);
            BaseElement elem = new BaseElement();
            elem.setId(node.getString("resourceId"));
            JSONObject props = node.getJSONObject("properties");
            // A missing properties or stencil object yields a null name or stencil type instead of
            // a NullPointerException.
            elem.setName(props == null ? null : props.getString("name"));
            JSONObject stencil = node.getJSONObject("stencil");
            addMacros(ret, elem, procType, stencil == null ? null : stencil.getString("id"));
            return ret;
        }
        // Model JSON supplied by the caller is used as is; the stored model and its resource are
        // read only when no JSON was given.
        String json = modelJson;
        if (json == null && modelId != null) {
            ModelEntity model = commandContext.getModelEntityManager().findById(modelId);
            ResourceEntity res = model == null ? null
                : commandContext.getResourceEntityManager().findById(model.getBPMNXMLID());
            json = res == null ? null : res.getData();
        }
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(json);
        Process process = bpmnModel == null ? null : bpmnModel.getMainProcess();
        // When no main process can be obtained, for instance because the model or its resource was
        // not found, the result is an empty list.
        if (process == null) {
            return ret;
        }
        for (FlowElement elem : process.getFlowElements()) {
            addMacros(ret, elem, process.getProcessType(), elem.getType());
        }
        return ret;
    }

    private void addMacros(List<NodeMacro> ret, BaseElement elem, String processType, String stencilType) {
        for (Macro macro : BpmnModelUtil.loadDefaultNodeMacro(elem, processType, stencilType)) {
            // A null or empty macroType keeps every macro; otherwise only macros whose type equals
            // it exactly are added.
            if (WfUtils.isNotEmpty(macroType) && !macroType.equals(macro.getType())) {
                continue;
            }
            NodeMacro nm = new NodeMacro();
            // The number qualifies the macro name with the element id, e.g. element "usertask1"
            // and macro "approver" give "usertask1.approver", so same-named macros of different
            // nodes stay distinct.
            nm.setNumber(elem.getId() + "." + macro.getName());
            nm.setName(macro.getName());
            nm.setType(macro.getType());
            nm.setDescription(macro.getDescription());
            ret.add(nm);
        }
    }
}
