/*
 * Writes a computed value to the database when a command context closes, while coordinating
 * concurrent handlers that share a cache key. The first handler to set the block state for the key
 * becomes the writer. Others compute their value and push it onto the key's blocked queue instead.
 * The writer writes, drains the queue, recomputes and writes again if anything was queued, then
 * clears the queue and state. calculateValue computes the value and insertToDB stores it.
 */
package kd.bos.workflow.util.concurrent;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public abstract class AbstractConcurrentInfoHandler implements CommandContextCloseListener,
    IConcurrentInfoHandler {
  private static Log logger = LogFactory.getLog(AbstractConcurrentInfoHandler.class);
  /**
   * Names the shared block state and queue in WfCacheHelper; handlers with equal keys coordinate
   * through them.
   */
  private String cacheKey;
  protected ExecutionEntity execution;
  protected Map<String, Object> params;

  public AbstractConcurrentInfoHandler(String cacheKey, ExecutionEntity execution) {
    super();
    this.cacheKey = cacheKey;
    this.execution = execution;
  }

  public AbstractConcurrentInfoHandler(String cacheKey, ExecutionEntity execution,
      Map<String, Object> params) {
    super();
    this.cacheKey = cacheKey;
    this.execution = execution;
    // A null map is replaced by an empty one, so subclasses can read params without a null check.
    if (params == null) {
      params = new HashMap<>();
    }
    this.params = params;
  }

  /**
   * Both closed and closeFailure run the same logic, so the value is handled whether the context
   * closes normally or fails.
   */
  @Override
  public void closed(CommandContext commandContext) {
    insertOrCacheValue(commandContext);
  }

  protected void insertOrCacheValue(final CommandContext ctx) {
    // 本质上是把缓存的值取出来写库
    try {
      CommandExecutor commandExecutor = ctx.getProcessEngineConfiguration().getCommandExecutor();
      // Runs in a new transaction so that the write does not depend on the transaction of the
      // context being closed.
      CommandConfig commandConfig = commandExecutor.getDefaultConfig().transactionRequiresNew();
      commandExecutor.execute(commandConfig, new Command<Void>() {

        @Override
        public Void execute(final CommandContext commandContext) {
            boolean isUpdateInstance = false;
            try {
                commandContext.addAttribute("haha", "ssss");
                logger.debug(
                        String.format("执行并发更新：%s,%s", cacheKey, execution.getId()));
                String value;
                    if (!WfCacheHelper.exsitBlockState(cacheKey)){
                    	// Under the lock, the block state is checked again after tryLock(6000). If
                    	// the lock is not obtained, or another handler set the state first, this
                    	// handler only queues its value. The lock is released at the end of the
                    	// try block, before any calculation.
                    	if(WfConfigurationUtil.isEnableLockForUpdateConcurrentData()){
                    		//可以使用锁的版本
                    		try (DLock lock = DLock
                        			.create(String.format("wf/updateConcurrentData/%s", cacheKey), ResManager.loadKDString("更新并发数据",
                        					"AbstractConcurrentInfoHandler_1",
                        					"bos-wf-engine",
                        					new Object[0])).fastMode()){
                    			//获取到锁后，进行二次判断，没有抢到资源则不继续
                    			if(isUpdateInstance = lock.tryLock(6000)
                    					&& !WfCacheHelper.exsitBlockState(cacheKey)){
                              	         WfCacheHelper.setBlockState(cacheKey, "bolcking");
                                }  
                    		}
                    	}else{
                    		// Fallback without a lock: the first handler to see no block state
                    		// marks itself as writer.
                    		if (!WfCacheHelper.exsitBlockState(cacheKey)) {
                            	 //不使用锁的Fallback版本
                            	 isUpdateInstance = true;
                            	 WfCacheHelper.setBlockState(cacheKey, "bolcking");
                    		}
                    	}
                         
                           // Calculated by writers and non-writers alike, because non-writers need
                           // the value to queue it.
                           value = calculateValue(commandContext);
                           logger.debug(String.format("calculateValue:%s", value));
                           if (isUpdateInstance) {
                                 insertToDB(value, commandContext);
                                 int i = 0;
                                 boolean hasMore = false;
                                 // Reads queued items until none is returned. On the 16th non-null
                                 // read i becomes 16 and the loop stops with a warning.
                                 while (WfCacheHelper.getBlockedItem(cacheKey) != null) {
                                     hasMore = true;
                                     i = i + 1;
                                     if (i > 15) {
                                         logger.warn(
                                                 String.format("排空队列超过15次，当前队列%s",
                                                         WfUtils.listToString(WfCacheHelper.getBlockQueueValus(cacheKey), ",")));
                                         break;
                                     }
                                 }
                                 // Anything queued means another handler computed while this one
                                 // was writing, so the value is recomputed and written once more.
                                 if (hasMore) {
                                     //需要对当前的值进行更新
                                     value = calculateValue(commandContext);
                                     insertToDB(value, commandContext);
                                 }
                                 WfCacheHelper.removeBlockQueue(cacheKey);
                                 WfCacheHelper.removeBlockState(cacheKey);
                           } else {
                                 // Empty values and values already in the queue are not queued
                                 // again.
                                 if (WfUtils.isNotEmpty(value) && !WfCacheHelper
                                         .getBlockQueueValus(cacheKey).contains(value)) {
                                     logger.debug(String.format("计算结果为%s", value));
                                     WfCacheHelper.setBlockedItem(cacheKey, value);
                                 }
                              
                           }
                    } else {
                         value = calculateValue(commandContext);
                         if (WfUtils.isNotEmpty(value)
                                 && !WfCacheHelper.getBlockQueueValus(cacheKey).contains(value)) {
                             logger.debug(String.format("计算结果为%s", value));
                             WfCacheHelper.setBlockedItem(cacheKey,value);
                         }
                    }
                  
                logger.debug(String.format("队列中已经存在计算结果%s", value));
            } catch (Exception e) {
                // On any error the value is recomputed and written directly, bypassing the queue,
                // so that the result is still stored.
                try {
                	// 由于出错了，先考虑写库
                    String value = calculateValue(commandContext);
                    insertToDB(value, commandContext);
                } catch (Exception ee) {
                    logger.error(String.format("异常后重新计算缓存数据又出错 %s",
                            WfUtils.getExceptionStacktrace(ee)));
                }
                logger.error(String.format("计算并发更新数据出错 %s", WfUtils.getExceptionStacktrace(e)));
            } finally {
                // Only the writer clears the queue and state, so the key does not stay blocked
                // after an error.
                if (isUpdateInstance){
                	WfCacheHelper.removeBlockQueue(cacheKey);
                    WfCacheHelper.removeBlockState(cacheKey);
                }
                
            }
            return null;
        }
    });


    } catch (Exception e) {
      logger.error(String.format("计算并发更新写库时出错 %s", WfUtils.getExceptionStacktrace(e)));
    }
  }


  @Override
  public void closeFailure(CommandContext commandContext) {
    insertOrCacheValue(commandContext);
  }

  /**
   * Closing and afterSessionsFlush need no action; the work happens only once the context has
   * closed.
   */
  @Override
  public void closing(CommandContext commandContext) {
  }

  @Override
  public void afterSessionsFlush(CommandContext commandContext) {
  }

}
