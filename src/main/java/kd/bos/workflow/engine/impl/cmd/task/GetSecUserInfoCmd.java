/*
 * Queries bos_user for one row by id and copies each selected field into a map under the same
 * field name.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The basic data of a user: id, number, name, phone, mail and open id; empty for an unknown user.
 */
public class GetSecUserInfoCmd implements Command<Map<String, Object>> {
    /**
     * Serves as both the select list and the map keys, so a field added here is queried and
     * returned. It also holds username, which the class comment does not list.
     */
    private static final String FIELDS = "id,number,name,username,phone,email,useropenid";
    private final Long userId;

    public GetSecUserInfoCmd(Long userId) {
        this.userId = userId;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        Map<String, Object> info = new HashMap<>(8);
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", FIELDS,
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("id", "=", userId)});
        // An unknown user leaves the map empty rather than returning null.
        if (user != null) {
            for (String field : FIELDS.split(",")) {
                info.put(field, user.get(field));
            }
        }
        return info;
    }
}
