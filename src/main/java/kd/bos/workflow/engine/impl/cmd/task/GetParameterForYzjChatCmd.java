/*
 * Reads the historic process instance for its bill identifiers and subject. It collects the
 * starter together with every user listed in wf_hiparticipant for that instance. Those user ids
 * are then turned into open ids through GetUserOpenIdsByIdsCmd, run in the same command context.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

/**
 * What a chat group about a process needs: the process and its bill, its subject, and the open ids
 * of the people who took part in it (starter and participants).
 */
public class GetParameterForYzjChatCmd implements Command<Map<String, Object>> {
    private final Long processInstanceId;

    public GetParameterForYzjChatCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        Map<String, Object> params = new HashMap<>(8);
        HistoricProcessInstanceEntity procInst = commandContext.getHistoricProcessInstanceEntityManager()
                .findById(processInstanceId);
        // An unknown instance id gives an empty map with none of the keys below.
        if (procInst == null) {
            return params;
        }
        params.put("processInstanceId", processInstanceId);
        params.put("businessKey", procInst.getBusinessKey());
        params.put("entityNumber", procInst.getEntityNumber());
        params.put("billNo", procInst.getBillNo());
        params.put("subject", procInst.getSubject());
        List<Long> userIds = new ArrayList<>();
        // The starter always comes first. Later ids are added only when not already present, so
        // the order of first appearance is kept. For example, starter 7 and rows 7, 8, 8 give [7,
        // 8].
        userIds.add(procInst.getStartUserId());
        for (DynamicObject row : QueryServiceHelper.query("wf_hiparticipant", "userid",
                new QFilter[] {new QFilter("procinstid", "=", processInstanceId)})) {
            if (!userIds.contains(row.getLong("userid"))) {
                userIds.add(row.getLong("userid"));
            }
        }
        params.put("userIds", userIds);
        // Open ids are computed from the de-duplicated list. The raw ids are also returned under
        // "userIds".
        params.put("openIds", new GetUserOpenIdsByIdsCmd(userIds).execute(commandContext));
        return params;
    }
}
