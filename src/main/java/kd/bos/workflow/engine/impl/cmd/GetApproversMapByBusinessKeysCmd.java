/*
 * Maps each given bill key to its list of task users.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 多张单据各自当前待办任务的处理人。
 */
public class GetApproversMapByBusinessKeysCmd implements Command<Map<String, List<Long>>>, Serializable {
    private static final long serialVersionUID = 1L;

    private String[] businessKeys;

    public GetApproversMapByBusinessKeysCmd(String[] businessKeys) {
        this.businessKeys = businessKeys;
    }

    /**
     * Each key runs its own GetApproverByBusinessKeyCmd in the same context. A null array yields
     * an empty map, and a repeated key simply overwrites its own entry. The HashMap does not keep
     * the input order.
     */
    @Override
    public Map<String, List<Long>> execute(CommandContext commandContext) {
        Map<String, List<Long>> ret = new HashMap<>();
        if (businessKeys != null) {
            for (String key : businessKeys) {
                ret.put(key, new GetApproverByBusinessKeyCmd(key).execute(commandContext));
            }
        }
        return ret;
    }
}
