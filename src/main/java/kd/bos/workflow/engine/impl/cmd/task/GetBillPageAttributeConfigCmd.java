package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Map;

import kd.bos.workflow.engine.dynprocess.billpage.BillPageAttributeConfig;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The bill page settings of an open task's node for the PC or mobile page (type "pc" or
 * "mobile"), each field or button on its own: the node keeps them as comma-separated numbers with
 * comma-separated names.
 */
public class GetBillPageAttributeConfigCmd implements Command<BillPageAttributeConfig> {
    private final Long taskId;
    private final String type;

    public GetBillPageAttributeConfigCmd(Long taskId, String type) {
        this.taskId = taskId;
        this.type = type;
    }

    @Override
    public BillPageAttributeConfig execute(CommandContext commandContext) {
        BillPageAttributeConfig config = new BillPageAttributeConfig();
        for (Map.Entry<String, Map<String, String>> kind : new GetAuditBillPageAttributeConfigsCmd(taskId, type)
                .execute(commandContext).entrySet()) {
            for (Map.Entry<String, String> entry : kind.getValue().entrySet()) {
                String[] numbers = entry.getKey().split(",");
                String[] names = entry.getValue() == null ? new String[0] : entry.getValue().split(",");
                for (int i = 0; i < numbers.length; i++) {
                    if (!numbers[i].trim().isEmpty()) {
                        config.put(kind.getKey(), numbers[i].trim(), i < names.length ? names[i].trim() : numbers[i].trim());
                    }
                }
            }
        }
        return config;
    }
}
