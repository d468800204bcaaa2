/*
 * Handles a business event that carries user ids and clears repeated user names for those users in
 * batches. Events that are not entity events, and events with no business keys, are ignored. Empty
 * keys are skipped, and the rest are parsed to Long and passed to WfUtils.clearRepeatUserName in
 * groups of at most SHARD_SIZE. The handler always returns null.
 */
package kd.bos.workflow.relservice.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;

public class SyncUserRepeatNamePlugin implements IEventServicePlugin {
    private static Log logger = LogFactory.getLog(SyncUserRepeatNamePlugin.class);
    //每批次500
    private static final int SHARD_SIZE = 500;

    @Override
    public Object handleEvent(KDBizEvent evt) {
        logger.info("SyncUserRepeatNamePlugin handleEvent");
        if (!(evt instanceof EntityEvent)) {
            return null;
        }
        EntityEvent entityEvent = (EntityEvent) evt;
        List<String> idStrings = entityEvent.getBusinesskeys();
        if (WfUtils.isEmptyForCollection(idStrings)) {
            return null;
        }
        // The capacity is capped at the batch size, so 3 ids allocate 3 slots and 1200 allocate
        // 500.
        List<Long> userIdList = new ArrayList<Long>(Math.min(SHARD_SIZE, idStrings.size()));
        for (String userIdStr : idStrings) {
            if (WfUtils.isEmpty(userIdStr))
                continue;
            // A non-numeric key throws NumberFormatException, and the handler stops without
            // sending the ids collected so far.
            Long userId = Long.valueOf(userIdStr);
            userIdList.add(userId);
            // The list is cleared and reused after each full batch. For example, 1200 ids produce
            // calls of 500 and 500, then 200 after the loop.
            if (userIdList.size() >= SHARD_SIZE) {
                WfUtils.clearRepeatUserName(userIdList);
                if (null != userIdList) {
                    userIdList.clear();
                }else {
                    userIdList = new ArrayList<Long>(Math.min(SHARD_SIZE, idStrings.size()));
                }
            }
        }
        if(!WfUtils.isEmptyForCollection(userIdList)){
            WfUtils.clearRepeatUserName(userIdList);
            if (null != userIdList) {
                userIdList.clear();
            }
        }
        return null;
    }
}
