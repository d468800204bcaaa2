/*
 * Drains rows of one business type from the wf_concurrentdata table that are still in CREATE
 * state, oldest first, and passes them in batches to the plugin for that type. run holds a
 * distributed lock named after the type, so only the thread that wins it processes data, and it
 * clears the type's cache sign on every exit. dealBizData loops: load a batch, let
 * canContinueDealData decide whether it is big or old enough, hand it to the plugin, then
 * afterDealData deletes or marks the handled rows and lowers the shared cache counter. The loop
 * ends on a null or empty result, an error, the per-thread limit, an empty read with no counter
 * left, or 100 empty reads while the counter stays positive.
 */
package kd.bos.workflow.engine.impl.concurrent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 * 并发消息处理
 */
public class ConcurrentDataThread implements Runnable {

    private Log logger = LogFactory.getLog(this.getClass());

    //连续空读取次数
    private static final int maxEmptyLoopTimes = 100;
    public static final int MAXDEALQSINFOS = 500000;//每个线程最大处理数据的数量

    /**
     * Assigned on each loop pass in dealBizData; dealData and canContinueDealData read it, so they
     * must only run after that assignment.
     */
    private ConcurrentDataDealService concurrentDataDealService = null;
    private ConcurrentBizType bizType;

    public ConcurrentDataThread(ConcurrentBizType bizType) {
        this.bizType = bizType;
    }

    @Override
    public void run() {
        try {
            logger.debug(String.format("dealConcurrentBizData_thread, ready for start newThread, bizType[%s] ", bizType
                .getType()));
            // The gathering service looks up lock info under this same key before it starts a
            // worker.
            String key = "wf_dealConcurrentData_" + bizType.getType();
            String descption = "use lock and traceId_" + RequestContext.get().getTraceId();
            try (DLock lock = DLock.create(String.format(key), descption).fastMode()) {
                // Waits up to 60000 ms; if the lock is not won, nothing is processed and only the
                // finally block below runs.
                boolean lockSuccess = lock.tryLock(60000L);
                if (lockSuccess) {
                    logger.debug(String.format("dealConcurrentBizData_thread, get lock, bizType[%s] ", bizType.getType()));
                    dealBizData();
                }
            }
        } catch (Exception e) {
            logger.error("dealConcurrentBizData_thread, run thread to deal biz data has error:" + WfUtils.getExceptionStacktrace(e));
            return;
        } finally {
            // Runs on every exit path, including a failed lock or an exception, so that a later
            // gather call can start a new worker.
            MsgServiceCacheHelper.removeConcurrentDataSign(bizType.getType());
        }
    }

    //每收集一条数据计数递增1，处理成功后按处理条数递减
    private void dealBizData() {
        boolean isBreakLoops = Boolean.FALSE;
        int emptyLoopTimes = 0;
        int dealQSInfosCount = 0;//当前线程本次处理数据量
        //最大可处理数量
        int max_dealQSInfosCount = WfConfigurationUtil.getMaxDealQSInfos();
        do {
            try {
                // Refreshed on each pass so the gathering service keeps seeing a live worker while
                // this loop runs.
                MsgServiceCacheHelper.putConcurrentDatdSign(bizType.getType());
                // 连续空读，退出
                if (emptyLoopTimes >= maxEmptyLoopTimes) {
                    logger.info("ConcurrentDataThread_emptyLoopTimes_break:");
                    return;
                }
                //获取处理类引用
                concurrentDataDealService = ConcurrentBizPluginFactory.getPlugin(bizType);
                // 从wf_concurrentdata读取本次要处理的数据
                QFilter f1 = new QFilter("type", "=", bizType.getType());
                QFilter f2 = new QFilter("state", "=", ConcurrentDataState.CREATE.getState());
                // 先按时间顺序拿数据，提高处理数据的成功率
                DynamicObject[] dataArray = BusinessDataServiceHelper.load("wf_concurrentdata", "id,data,param,modifydate,state,createdate,creater", new QFilter[] {f1, f2},
                    "createdate", concurrentDataDealService.maxQueryDatas());
                if (dataArray != null && dataArray.length > 0) {
                    // 处理数据
                    ConcurrentDataDealResult dealResult = dealData(dataArray);
                    //处理结果的判断，若为Null,表示数据需要继续累计，减少线程对资源的占用，无需如以前一样不停的循环
                    if (dealResult == null || dealResult.getConcurrentDataIds() == null || dealResult.getConcurrentDataIds().isEmpty()) {
                        isBreakLoops = Boolean.TRUE;
                        logger.info("dealConcurrentBizData_thread dealResult is null,so break loop");
                    } else {
                        //每次处理成功后，修改处理量大小
                        dealQSInfosCount += dealResult.getConcurrentDataIds().size();
                        if (dealQSInfosCount >= max_dealQSInfosCount) {
                            logger.info(String.format("dealConcurrentBizData_thread dealData count[%s] more than [%s], so break loop.", dealQSInfosCount, max_dealQSInfosCount));
                            isBreakLoops = Boolean.TRUE;
                        }
                        //处理数据步骤不断线程，继续循环处理，推动数据快速处理完毕
                    }
                } else {
                    Thread.sleep(1000);// 睡不睡无所谓，保持业务的响应的一致性，有些场景还是希望立刻处理数据
                    //查看数量计数器，若还存在数量的，继续循环处理。否则，退出
                    String concurrentCounter = MsgServiceCacheHelper.getConcurrentCounter(bizType.getType());
                    // The counter is stored as text; a non-numeric value makes parseInt throw,
                    // which the catch below turns into the end of the loop.
                    if (concurrentCounter != null && Integer.parseInt(concurrentCounter) > 0) {
                        logger.info("ConcurrentDataThread_emptyLoopTimes:" + emptyLoopTimes);
                        emptyLoopTimes++;
                    } else {
                        logger.info("dealConcurrentBizData_thread break no data need deal,so break loop");
                        isBreakLoops = Boolean.TRUE;
                    }
                }
            } catch (Exception e) {
                logger.error("dealConcurrentBizData_thread has error" + WfUtils.getExceptionStacktrace(e));
                // Any failure ends the loop instead of retrying; unprocessed rows stay in CREATE
                // state for a later worker.
                isBreakLoops = Boolean.TRUE;
            }
        } while (!isBreakLoops);
        logger.info("dealConcurrentBizData_thread break");
    }

    /**
     * Returns null when the batch is held back, leaving the rows untouched in CREATE state;
     * bookkeeping in afterDealData only happens when the plugin returns a non-null result.
     */
    private ConcurrentDataDealResult dealData(DynamicObject[] dataArray) {
        List<ConcurrentData> concurrentDatas = new ArrayList<>(dataArray.length);
        for (DynamicObject dc : dataArray) {
            concurrentDatas.add(packageConcurrentData(dc));
        }
        if (!canContinueDealData(concurrentDatas)) {
            return null;
        }
        ConcurrentDataDealResult dealResult = concurrentDataDealService.dealConcurrentDataToBizDB(concurrentDatas);
        if (dealResult == null) {
            return dealResult;
        }
        afterDealData(dealResult, dataArray);
        return dealResult;
    }

    /**
     * The caller passes a non-empty list sorted by createdate, so the first element is the oldest.
     * For example, with minDataSize 10 and minTimeSpan 5, four rows whose oldest was created 3 s
     * ago are held back; once the oldest is 6 s old they go through.
     */
    private boolean canContinueDealData(List<ConcurrentData> concurrentDatas) {
        RegulationConfig regulationConfig = concurrentDataDealService.getRegulationConfig();
        if (regulationConfig == null) {
            return true;
        }
        int minDataSize = regulationConfig.getMinDataSize();
        // A non-positive minimum size turns the batching gate off.
        if (minDataSize <= 0) {
            return true;
        }
        if (concurrentDatas.size() >= minDataSize) {
            return true;
        }
        long minTimeSpan = regulationConfig.getMinTimeSpan();
        // Without a positive time span, a batch smaller than minDataSize is always held back,
        // however old it is.
        if (minTimeSpan <= 0) {
            return false;
        }
        Date firstDate = concurrentDatas.get(0).getCreaterDate();
        long firstTime = firstDate.getTime();
        // minTimeSpan is in seconds and is scaled to milliseconds to compare with the current
        // time.
        if ((firstTime + minTimeSpan * 1000) > System.currentTimeMillis()) {
            logger.debug(String.format("dealConcurrentBizData_thread canContinueDealData size[%s]", concurrentDatas.size()));
            return false;
        }
        return true;
    }

    /**
     * Runs in a new transaction: when the result asks to clear, the handled rows are deleted by
     * id; otherwise the matching loaded rows are set to DEALDONE with a fresh modifydate and
     * saved.
     */
    private void afterDealData(ConcurrentDataDealResult dealResult, DynamicObject[] dataArray) {
        List<Long> concurrentDataIds = dealResult.getConcurrentDataIds();
        if (concurrentDataIds == null || concurrentDataIds.isEmpty()) {
            return;
        }
        TXHandle tx = TX.requiresNew("ConcurrentDataThread_afterDealData");
        try {
            boolean isClear = dealResult.isClear();
            if (isClear) {
                QFilter[] filters = new QFilter[] {new QFilter("id", "in", concurrentDataIds)};
                DeleteServiceHelper.delete("wf_concurrentdata", filters);
            } else {
                List<DynamicObject> updateDynamicObjects = new ArrayList<>(concurrentDataIds.size());
                for (DynamicObject dataObject : dataArray) {
                    // Ids that are not in the loaded batch get no update, but they still count in
                    // the counter decrement below.
                    if (concurrentDataIds.contains(dataObject.getLong("id"))) {
                        dataObject.set("state", ConcurrentDataState.DEALDONE.getState());
                        dataObject.set("modifydate", WfUtils.now());
                        updateDynamicObjects.add(dataObject);
                    }
                }
                if (!updateDynamicObjects.isEmpty()) {
                    DynamicObject[] data = new DynamicObject[updateDynamicObjects.size()];
                    SaveServiceHelper.save(updateDynamicObjects.toArray(data));
                }
            }
            // Lowered by the number of returned ids, and only after the delete or save succeeds; a
            // failure skips the decrement.
            MsgServiceCacheHelper.decrConcurrentCounter(bizType.getType(), concurrentDataIds.size());
        } catch (Exception e) {
            logger.warn(String.format("dealConcurrentBizData_thread afterDealData error[%s]", WfUtils.getExceptionStacktrace(e)));
            // The delete or update is rolled back and only a warning is logged, so those rows stay
            // in CREATE state and can be read again.
            tx.markRollback();
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    /**
     * Maps one table row to a ConcurrentData; when the param column is empty, the params map is
     * left null.
     */
    private ConcurrentData packageConcurrentData(DynamicObject data) {
        ConcurrentData concurrentData = new ConcurrentData();
        concurrentData.setId(data.getLong("id"));// 数据专用id
        concurrentData.setData(data.getString("data"));// 业务数据
        concurrentData.setCreator(data.getLong("creater"));// 创建人
        concurrentData.setCreaterDate(data.getDate("createdate"));// 创建时间
        Map<String, Object> params = null;
        String param = data.getString("param");
        if (WfUtils.isNotEmpty(param)) {
            params = SerializationUtils.fromJsonString(param, Map.class);
        }
        concurrentData.setParam(params);// 参数
        return concurrentData;
    }

}
