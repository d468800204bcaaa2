/*
 * Stores incoming data as a wf_concurrentdata row in CREATE state. Unless the caller opts out, it
 * then bumps a cache counter for the type and starts a ConcurrentDataThread for that type when
 * none seems to be running. A cache sign and the distributed lock info are both checked to avoid
 * starting duplicate workers; the worker clears the sign when it ends.
 */
package kd.bos.workflow.engine.impl.concurrent.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentBizType;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataService;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataState;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataThread;
import kd.bos.workflow.thread.WorkFlowThreadPool;
import kd.bos.workflow.thread.WorkFlowThreadTaskType;

/**
 * 消息并发处理，接收消息
 */
public class ConcurrentDataServiceImpl implements ConcurrentDataService {

    private Log logger = LogFactory.getLog(this.getClass());


    @Override
    public void gatherConcurrentData(String data, ConcurrentBizType bizType, Map<String, Object> param) {
        // Delegates with a null creator, so the creater column is left unset.
        this.gatherConcurrentData(null, data, bizType, param);
    }

    @Override
    public void gatherConcurrentData(Long creator, String data, ConcurrentBizType bizType, Map<String, Object> param) {
        // A null type stores nothing and raises no error.
        if (bizType == null) {
            return;
        }
        logger.debug(String.format("gatherConcurrentData and bizType[%s],data[%s]", (bizType != null ? bizType.getType() : ""), data));
        DynamicObject concurrentData = BusinessDataServiceHelper.newDynamicObject("wf_concurrentdata");
        concurrentData.set("type", bizType.getType());
        if (WfUtils.isNotEmpty(data)) {
            concurrentData.set("data", data);
        }
        concurrentData.set("state", ConcurrentDataState.CREATE.getState());
        if (WfUtils.isNotEmpty(creator)) {
            concurrentData.set("creater", creator);
        }
        // A null or empty param map is stored as a single space rather than as JSON.
        concurrentData.set("param", WfUtils.isEmptyForMap(param) ? " " : SerializationUtils.toJsonString(param));
        try {
            // The row is committed in its own transaction before the worker starts, so the
            // worker's query can see it. A save failure is only logged; the counter and trigger
            // below do not run then.
            TXHandle h = TX.requiresNew();
            try {
                SaveServiceHelper.save(new DynamicObject[] {concurrentData});
            } catch (Exception e) {
                h.markRollback();
                logger.warn(WfUtils.getExceptionStacktrace(e));
                return;
            } finally {
                h.close();
            }
            //可通过参数取消立即处理，默认情况下会立即处理并发数据
            boolean isImmediatelyhandle = true;//默认是立即处理并发
            // The value under this key must be a Boolean; any other value makes the cast throw,
            // which the outer catch only logs, after the row has already been saved.
            if (param != null && param.containsKey("isImmediatelyhandle")) {
                isImmediatelyhandle = (boolean) param.get("isImmediatelyhandle");
            }
            if (isImmediatelyhandle){
                //处理数据前先放入计数器，有效期48小时
                MsgServiceCacheHelper.incConcurrentCounter(bizType.getType(),172800);
                dealConcurrentBizData(bizType);
            }
        } catch (Exception e) {
            logger.error("gatherConcurrentData is error " + WfUtils.getExceptionStacktrace(e));
        }
    }

    //查询缓存中的处理标记，防止多次触发线程调用
    private void dealConcurrentBizData(ConcurrentBizType bizType) {
        try{
            // If reading the sign fails, the code goes on as if no worker were running.
            String concurrentDataSign = MsgServiceCacheHelper.getConcurrentDataSign(bizType.getType());
            if (WfUtils.isNotEmpty(concurrentDataSign)){
                logger.debug("find concurrentDataSign and the deal thread exist");
                return;
            }
        }catch (Exception e){
            logger.warn("query concurrent sign from redis is error "+WfUtils.getExceptionStacktrace(e));
        }
        // Set before any worker starts, so concurrent gather calls for the same type return early
        // at the check above.
        MsgServiceCacheHelper.putConcurrentDatdSign(bizType.getType());
        String key = "wf_dealConcurrentData_" + bizType.getType();
        DLockInfo lockInfo = DLock.getLockInfo(key);
        // Lock info means a worker already holds the lock; then no thread is started and the sign
        // set above stays in place.
        if (lockInfo == null) {
            String threadName = Thread.currentThread().getName();
            // Threads whose name starts with this prefix submit through
            // ThreadPools.executeOnceIncludeRequestContext keyed by the lock key; all other
            // threads use the workflow pool.
            if (threadName != null && threadName.startsWith("bos-wfs-threadpool")) {
                ThreadPools.executeOnceIncludeRequestContext(key, new ConcurrentDataThread(bizType));
            } else {
                WorkFlowThreadPool.execute(new ConcurrentDataThread(bizType), WorkFlowThreadTaskType.MSG_DEAL_CONCURRENT_DATA);
            }
            logger.debug(String.format("dealConcurrentBizData_thread, begine newThread deal data, bizType[%s]", bizType.getType()));
        } else {
            logger.debug("find lockinfo and the deal thread exist");
        }
    }

}
