package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

/**
 * 单据在给定节点上的历史活动信息，按节点分组；isOnlyCompleted 为真时只取已结束的活动。
 */
public class GetActInstInfoCmd implements Command<Map<String, List<Map<String, Object>>>>, Serializable {
    private static final long serialVersionUID = 1L;

    private String businessKey;
    private List<String> activityIds;
    private boolean isOnlyCompleted;

    public GetActInstInfoCmd(String businessKey, List<String> activityIds, boolean isOnlyCompleted) {
        this.businessKey = businessKey;
        this.activityIds = activityIds;
        this.isOnlyCompleted = isOnlyCompleted;
    }

    @Override
    public Map<String, List<Map<String, Object>>> execute(CommandContext commandContext) {
        Map<String, List<Map<String, Object>>> ret = new HashMap<>();
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("businesskey", "=", businessKey));
        if (activityIds != null && !activityIds.isEmpty()) {
            filters.add(new QFilter("activityid", "in", activityIds));
        }
        for (HistoricActivityInstanceEntity act : commandContext.getHistoricActivityInstanceEntityManager()
            .findByQueryFilters(filters.toArray(new QFilter[0]), null, "createdate")) {
            if (isOnlyCompleted && act.getEndTime() == null) {
                continue;
            }
            Map<String, Object> info = new HashMap<>(8);
            info.put("id", act.getId());
            info.put("activityId", act.getActivityId());
            info.put("activityName", act.getActivityName());
            info.put("processInstanceId", act.getProcessInstanceId());
            info.put("executionId", act.getExecutionId());
            info.put("taskId", act.getTaskId());
            info.put("startTime", act.getCreateDate());
            info.put("endTime", act.getEndTime());
            ret.computeIfAbsent(act.getActivityId(), k -> new ArrayList<>()).add(info);
        }
        return ret;
    }
}
