/*
 * Looks up the user records for a list of ids in one query on "bos_user" and keeps each non-empty
 * "useropenid". The result follows the rows the query returns, which need not match the order of
 * userIds.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The open ids (in the chat app) of the given users; users without one are left out.
 */
public class GetUserOpenIdsByIdsCmd implements Command<List<String>> {
    private final List<Long> userIds;

    public GetUserOpenIdsByIdsCmd(List<Long> userIds) {
        this.userIds = userIds;
    }

    @Override
    public List<String> execute(CommandContext commandContext) {
        List<String> openIds = new ArrayList<>();
        // Null or empty input returns the empty list at once, with no query.
        if (userIds == null || userIds.isEmpty()) {
            return openIds;
        }
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "id,useropenid",
                new QFilter[] {new QFilter("id", "in", userIds)})) {
            // Ids that match no user yield no row, so the list can be shorter than userIds.
            // Duplicate open ids are kept.
            String openId = row.getString("useropenid");
            if (WfUtils.isNotEmpty(openId)) {
                openIds.add(openId);
            }
        }
        return openIds;
    }
}
