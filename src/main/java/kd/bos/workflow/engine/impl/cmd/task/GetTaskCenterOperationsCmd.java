package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The operations a task centre rule can do with the tasks it takes: move them to a folder, set
 * their priority, or transfer them. Each is {"number", "name"}.
 */
public class GetTaskCenterOperationsCmd implements Command<List<Map<String, Object>>> {

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        List<Map<String, Object>> operations = new ArrayList<>(3);
        operations.add(operation("folder", ResManager.loadKDString("移动到文件夹", "GetTaskCenterOperationsCmd_1", "bos-wf-engine")));
        operations.add(operation("priority", ResManager.loadKDString("设置优先级", "GetTaskCenterOperationsCmd_2", "bos-wf-engine")));
        operations.add(operation("transfer", WfConfigurationUtil.getTransferName()));
        return operations;
    }

    private Map<String, Object> operation(String number, String name) {
        Map<String, Object> op = new HashMap<>(2);
        op.put("number", number);
        op.put("name", name);
        return op;
    }
}
