/*
 * Builds update parameters for participant models when a user's participant entries are handed
 * over. For each (definition, activity, property) item it finds the definition's model and queries
 * that model's participant rows. For each value that names the transferred id, it emits the value
 * with the id replaced, together with the row's primary key.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * 移交流程定义的参与人时，模型上相同节点、相同属性的参与人模型也要移交：返回其更新参数（新值、主键）。
 * Each entry of procDefIdActIdProps is (procDefId, activityId, property).
 */
public class GetParticipantModelParamsListForModelCmd implements Command<List<Object[]>>, Serializable {
    private static final long serialVersionUID = 1L;

    private List<Object[]> procDefIdActIdProps;
    private String transferId;
    private String receiverIds;

    public GetParticipantModelParamsListForModelCmd(List<Object[]> procDefIdActIdProps, String transferId,
        String receiverIds) {
        this.procDefIdActIdProps = procDefIdActIdProps;
        this.transferId = transferId;
        this.receiverIds = receiverIds;
    }

    @Override
    public List<Object[]> execute(CommandContext commandContext) {
        List<Object[]> params = new ArrayList<>();
        if (procDefIdActIdProps == null) {
            return params;
        }
        // The id must not touch a letter or digit on either side, so for transferId "12" the value
        // "12,34" matches but "123" does not; Pattern.quote makes any regex characters in the id
        // literal.
        Pattern idPattern = Pattern.compile("(?<![0-9A-Za-z])" + Pattern.quote(transferId) + "(?![0-9A-Za-z])");
        for (Object[] item : procDefIdActIdProps) {
            ProcessDefinitionEntity def = commandContext.getProcessDefinitionEntityManager()
                .findById(WfUtils.getLongValueFromObj(item[0]));
            // Definitions that are missing or have no model produce no parameters.
            if (def == null || def.getModelId() == null) {
                continue;
            }
            List<QFilter> filters = new ArrayList<>(3);
            filters.add(new QFilter("procdefid", "=", def.getModelId()));
            // Activity and property filters are added only when the item holds them, so a shorter
            // item widens the query.
            if (item.length > 1 && item[1] != null) {
                filters.add(new QFilter("taskactivityid", "=", item[1].toString()));
            }
            if (item.length > 2 && item[2] != null) {
                filters.add(new QFilter("property", "=", item[2].toString()));
            }
            for (DynamicObject row : QueryServiceHelper.query("wf_participantmodel", "id,value",
                filters.toArray(new QFilter[0]))) {
                String value = row.getString("value");
                if (value != null && idPattern.matcher(value).find()) {
                    // For value "12,34", transferId "12" and receiverIds "56,78", the entry is
                    // {"56,78,34", id}; quoteReplacement keeps a dollar sign or backslash in the
                    // receiver ids literal.
                    params.add(new Object[] {
                        idPattern.matcher(value).replaceAll(Matcher.quoteReplacement(receiverIds)), row.getLong("id") });
                }
            }
        }
        return params;
    }
}
