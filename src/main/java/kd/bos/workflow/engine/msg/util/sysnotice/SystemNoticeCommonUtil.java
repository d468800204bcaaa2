/*
 * Resolves the receivers of a notice as string user ids and pushes the whole param map to them as
 * one web-socket action named by ACTION. toAll wins over the userId list, and with no receivers
 * nothing is pushed.
 */
package kd.bos.workflow.engine.msg.util.sysnotice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

/**
 * 系统公告：把公告推送到接收人（或全部启用的用户）的页面
 */
public final class SystemNoticeCommonUtil {

    private static final Log logger = LogFactory.getLog(SystemNoticeCommonUtil.class);

    /**
     * 公告默认的显示时长（毫秒）
     */
    public static final long TIMEOUT = 10000L;

    private static final String ACTION = "systemNotice";

    private SystemNoticeCommonUtil() {
    }

    /**
     * 推送公告；param 含 userId（接收人集合）与 toAll（发给全部用户），其余为公告内容与显示方式
     */
    public static void sendSystemNoticeMessage(Map<String, Object> param) {
        List<String> users = new ArrayList<>();
        // Only a Boolean TRUE counts; a String "true" falls through to the userId branch. Every
        // enabled bos_user then becomes a receiver.
        if (Boolean.TRUE.equals(param.get("toAll"))) {
            QFilter enable = new QFilter("enable", "=", Boolean.TRUE);
            for (DynamicObject user : QueryServiceHelper.query("bos_user", "id", new QFilter[] { enable })) {
                users.add(String.valueOf(user.getLong("id")));
            }
        } else if (param.get("userId") instanceof Collection) {
            for (Object userId : (Collection<?>) param.get("userId")) {
                if (userId != null) {
                    users.add(String.valueOf(userId));
                }
            }
        }
        // Empty receivers end here with a debug line, so the push helper is never called with an
        // empty list.
        if (users.isEmpty()) {
            logger.debug(String.format("SystemNoticeCommonUtil--no receiver of msg[%s]", param.get("msgId")));
            return;
        }
        PushServiceHelper.sendWebSocketAction(ACTION, param, users);
        logger.debug(String.format("SystemNoticeCommonUtil--pushed msg[%s] to %s users", param.get("msgId"), users.size()));
    }
}
