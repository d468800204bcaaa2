/*
 * Builds a default BPMN model for the model type mapped from procType, seeded with the nodes list
 * from config. It converts the model to JSON, copies every other config entry into its properties
 * object and returns the result as a string.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 新建某类流程的空白模型JSON：config 的 nodes 为要放入的节点（节点类型或节点配置），其余项作为流程属性。
 */
public class CreateBlankProcessResourceCmd implements Command<String>, Serializable {
    private static final long serialVersionUID = 1L;
    private static final String NODES = "nodes";

    private String procType;
    private Map<String, Object> config;

    public CreateBlankProcessResourceCmd(String procType, Map<String, Object> config) {
        this.procType = procType;
        this.config = config;
    }

    @Override
    public String execute(CommandContext commandContext) {
        Object nodes = config == null ? null : config.get(NODES);
        // A nodes value that is missing or not a List gives an empty node list rather than an
        // error.
        List<?> nodeConfigs = nodes instanceof List ? (List<?>) nodes : new ArrayList<>();
        BpmnModel model = GraphCodecUtils.getDefaultBpmnModel(GraphCodecUtils.getModelTypeByProcessType(procType),
            nodeConfigs);
        JSONObject json = JSON.parseObject(GraphCodecUtils.convertBpmnModelToJSON(model));
        if (config != null) {
            JSONObject props = json.getJSONObject("properties");
            // Adds a properties object when the generated JSON lacks one, so the config entries
            // have a place to go.
            if (props == null) {
                props = new JSONObject();
                json.put("properties", props);
            }
            for (Map.Entry<String, Object> entry : config.entrySet()) {
                // Entries overwrite same-named generated properties. For example, config with
                // nodes and name puts only name into properties.
                if (!NODES.equals(entry.getKey())) {
                    props.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return json.toJSONString();
    }
}
