/*
 * Supplies per-category task counts for the process assistant by overriding the count hooks of
 * ProcessAssistantGetCountCmd, while execute delegates unchanged to the parent. Each override
 * builds a ProcessDataEntityQueryParams for the stored userId and runs
 * GetProcessAssistantDataCountCmd with it. The to-do and done counts take that path only when
 * workflow configuration flags allow it, and otherwise fall back to the parent's counts. The apply
 * and applied counts always use it, picking a "New" query type when the task menu configuration
 * has an item with that number. userId goes through Long.parseLong, so a non-numeric id throws
 * NumberFormatException.
 */
package kd.bos.workflow.engine.impl.cmd.task.processassistant;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.message.menuconfig.MenuConfigUtil;
import kd.bos.message.menuconfig.MessageMenuConfigObject;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.processassistant.GetProcessAssistantDataCountCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetProcessAssistantGetCountCmd extends ProcessAssistantGetCountCmd {

    public GetProcessAssistantGetCountCmd(String userId) {
        super(userId);
    }

    @Override
    public Map<String, Integer> execute(CommandContext commandContext) {
        return super.execute(commandContext);
    }

    @Override
    protected Integer getTodoTaskCount(CommandContext commandContext) {
        // Only when this configuration flag is on does the to-do count come from the
        // process-assistant query, with query type toHandle and end type mobile; otherwise the
        // parent's count is used.
        if(WfConfigurationUtil.isUpdateTaskToParticipantComplete()) {
            ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams("toHandle", Long.parseLong(userId))
                    .setEndType("mobile");
            return new GetProcessAssistantDataCountCmd(processDataEntityQueryParams).execute(commandContext);
        }else{
           return super.getTodoTaskCount(commandContext);
        }
    }

    @Override
    protected Integer getDoneTaskCount(CommandContext commandContext) {
        // Both flags must be true for the query with type handled; if either is false, the
        // parent's done count is returned.
        if(WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams("handled", Long.parseLong(userId))
                    .setEndType("mobile");
            return new GetProcessAssistantDataCountCmd(processDataEntityQueryParams).execute(commandContext);
        }
        return  super.getDoneTaskCount(commandContext);
    }

    @Override
    protected Integer getApplyTaskCount(CommandContext commandContext) {
        String queryType = "toApply";
        List<MessageMenuConfigObject> taskMenuConfigs = MenuConfigUtil.getTaskMenuConfig();
        // Item numbers are compared ignoring case, so any menu item numbered toApplyNew in any
        // letter case switches the query type.
        List<MessageMenuConfigObject> toApplyNew = taskMenuConfigs.stream().filter(item -> "toApplyNew".equalsIgnoreCase(item.getNumber())).collect(Collectors.toList());
        if (!toApplyNew.isEmpty()) {
            queryType = "toApplyNew";
        }
        // No end type is set here, unlike the to-do and done counts.
        ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams(queryType, Long.parseLong(userId));
        return new GetProcessAssistantDataCountCmd(processDataEntityQueryParams).execute(commandContext);
    }

    @Override
    protected Integer getApplyedTaskCount(CommandContext commandContext) {
        String queryType = "applyed";
        List<MessageMenuConfigObject> taskMenuConfigs = MenuConfigUtil.getTaskMenuConfig();
        // Same menu lookup as getApplyTaskCount, choosing applyedNew over applyed when such an
        // item exists.
        List<MessageMenuConfigObject> applyedNew = taskMenuConfigs.stream().filter(item -> "applyedNew".equalsIgnoreCase(item.getNumber())).collect(Collectors.toList());
        if (!applyedNew.isEmpty()) {
            queryType = "applyedNew";
        }
        ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams(queryType, Long.parseLong(userId));
        return new GetProcessAssistantDataCountCmd(processDataEntityQueryParams).execute(commandContext);
    }

}
