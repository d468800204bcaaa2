package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The bill fields the handler of an open task may change, as {"number", "name"}, from the node's
 * PC page settings ("mobile" as the second argument reads the mobile ones).
 */
public class GetAuditAllowModifiedFieldsCmd implements Command<List<Map<String, String>>> {
    private final Long taskId;
    private final String type;

    public GetAuditAllowModifiedFieldsCmd(Long taskId, String type) {
        this.taskId = taskId;
        this.type = "mobile".equals(type) ? "mobile" : "pc";
    }

    @Override
    public List<Map<String, String>> execute(CommandContext commandContext) {
        List<Map<String, String>> fields = new ArrayList<>();
        for (Map.Entry<String, String> field : new GetBillPageAttributeConfigCmd(taskId, type).execute(commandContext)
                .get("modifyField").entrySet()) {
            Map<String, String> item = new HashMap<>(2);
            item.put("number", field.getKey());
            item.put("name", field.getValue());
            fields.add(item);
        }
        return fields;
    }
}
