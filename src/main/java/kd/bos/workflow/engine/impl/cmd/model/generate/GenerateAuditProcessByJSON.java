/*
 * Regenerates the flow of an existing model from a JSON description. It loads the model, fills
 * unnamed nodes from nodeNames by their type, and hands the node list to the default-model builder
 * for the model's own type. It copies the model's number, name and entity onto the main process,
 * saves, and returns the id, the number and the resulting model JSON.
 */
package kd.bos.workflow.engine.impl.cmd.model.generate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.model.SaveModelCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * 按流程描述JSON生成审批流并存入模型：描述的 nodes 为依次连接的节点（type、name 及其他属性），
 * 没有名称的节点取 nodeNames 中该类型的名称。
 */
public class GenerateAuditProcessByJSON implements Command<ModelExtend>, Serializable {
    private static final long serialVersionUID = 1L;

    private String processJson;
    private Long modelId;
    private Map<String, String> nodeNames;

    public GenerateAuditProcessByJSON(String processJson, Long modelId, Map<String, String> nodeNames) {
        this.processJson = processJson;
        this.modelId = modelId;
        this.nodeNames = nodeNames;
    }

    @Override
    public ModelExtend execute(CommandContext commandContext) {
        ModelEntity model = commandContext.getModelEntityManager().findById(modelId);
        if (model == null) {
            // A missing model raises an error rather than returning null.
            throw new WFObjectNotFoundException(String.format("model %s not found", modelId), ModelEntity.class);
        }
        JSONObject description = JSON.parseObject(processJson);
        // If the description parses to null or has no nodes array, the config list stays empty.
        JSONArray nodes = description == null ? null : description.getJSONArray("nodes");
        List<Object> configs = new ArrayList<>();
        if (nodes != null) {
            for (int i = 0; i < nodes.size(); i++) {
                JSONObject node = nodes.getJSONObject(i);
                // Only blank names are replaced, and a type missing from nodeNames sets the name
                // to null. For example, {"type":"X"} with nodeNames mapping X to "Approve" ends up
                // named "Approve".
                if (WfUtils.isEmpty(node.getString("name")) && nodeNames != null) {
                    node.put("name", nodeNames.get(node.getString("type")));
                }
                // Nodes keep their list order, which the description uses as the order in which
                // they are connected.
                configs.add(node);
            }
        }
        // The model's stored type, not a fixed AuditFlow, selects the default-model builder.
        BpmnModel bpmnModel = GraphCodecUtils.getDefaultBpmnModel(
            GraphCodecUtils.getModelTypeByProcessType(model.getType()), configs);
        Process process = bpmnModel.getMainProcess();
        process.setNumber(model.getNumber());
        process.setName(model.getName() == null ? null : model.getName().getLocaleValue());
        process.setEntraBill(model.getEntraBill());
        process.setEntraBillId(model.getEntraBillId());
        new SaveModelCmd(model, bpmnModel).execute(commandContext);
        // The returned JSON is converted from the in-memory model that was just saved, not re-read
        // from storage.
        return new ModelExtend(model.getId(), model.getNumber(), GraphCodecUtils.convertBpmnModelToJSON(bpmnModel));
    }
}
