/*
 * Sets the strategy property in the stored model JSON of every process model whose key is in the
 * given list. Each matching model's JSON resource is parsed, its properties object gets the new
 * strategy and the JSON is saved back. The number of resources rewritten is returned as a string.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;

/**
 * 批量修改流程的策略：给定编码的流程模型，模型JSON的流程属性 strategy 改为新策略；返回修改的模型数。
 */
public class BatchModifyStrategyCmd implements Command<String>, Serializable {
    private static final long serialVersionUID = 1L;

    private List<String> procKeys;
    private String newStrategy;

    public BatchModifyStrategyCmd(List<String> procKeys, String newStrategy) {
        this.procKeys = procKeys;
        this.newStrategy = newStrategy;
    }

    @Override
    public String execute(CommandContext commandContext) {
        int count = 0;
        // A null or empty key list returns "0" without querying the models.
        if (procKeys == null || procKeys.isEmpty()) {
            return String.valueOf(count);
        }
        // Every model with a matching key is rewritten, so one key can account for several models
        // and raise the count by more than one.
        for (ModelEntity model : commandContext.getModelEntityManager()
            .findByQueryFilters(new QFilter[] { new QFilter("key", "in", procKeys) })) {
            ResourceEntity resource = commandContext.getResourceEntityManager().findById(model.getBPMNXMLID());
            // Models whose resource or its data is missing are skipped and not counted. With keys
            // a and b matching two models, one of them without data, the result is "1".
            if (resource == null || resource.getData() == null) {
                continue;
            }
            JSONObject json = JSON.parseObject(resource.getData());
            JSONObject props = json.getJSONObject("properties");
            // JSON without a properties object gets a new empty one, so the strategy is always
            // written rather than the model being skipped.
            if (props == null) {
                props = new JSONObject();
                json.put("properties", props);
            }
            props.put("strategy", newStrategy);
            resource.setData(json.toJSONString());
            commandContext.getResourceEntityManager().update(resource);
            count++;
        }
        return String.valueOf(count);
    }
}
