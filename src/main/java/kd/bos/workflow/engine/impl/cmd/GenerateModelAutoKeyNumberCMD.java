/*
 * Computes the next serial number for a process model key under a prefix.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;

/**
 * 生成流程编码的下一个序号：编码前缀（prefix）下已有模型编码末尾数字的最大值加一。
 */
public class GenerateModelAutoKeyNumberCMD implements Command<Integer>, Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, String> properties;

    public GenerateModelAutoKeyNumberCMD(Map<String, String> properties) {
        this.properties = properties;
    }

    @Override
    public Integer execute(CommandContext commandContext) {
        // The prefix comes from the prefix property. Failing that, it is the entraBill property
        // followed by an underscore. Failing both, or with no properties map, it is the empty
        // string, which makes the like filter match every key.
        String prefix = properties == null ? null : properties.get("prefix");
        if (prefix == null) {
            prefix = properties == null || properties.get("entraBill") == null ? "" : properties.get("entraBill") + "_";
        }
        int max = 0;
        for (ModelEntity model : commandContext.getModelEntityManager()
            .findByQueryFilters(new QFilter[] { new QFilter("key", "like", prefix + "%") }, "id,key", null)) {
            // Only all-digit suffixes shorter than 10 characters count, so parseInt cannot
            // overflow, because 999999999 fits in an int. For numbers P_3, P_12 and P_X under
            // prefix P_, max becomes 12 and the result is 13; with no usable suffix the result is
            // 1.
            String suffix = model.getNumber().substring(prefix.length());
            if (!suffix.isEmpty() && suffix.chars().allMatch(Character::isDigit) && suffix.length() < 10) {
                max = Math.max(max, Integer.parseInt(suffix));
            }
        }
        return max + 1;
    }
}
