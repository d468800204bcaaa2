/*
 * Runs a configured operation on the business records named by a custom event job. execute
 * restores the dispatch context and reads the subscription config as a map holding a target entity
 * id, an operation name and an optional filter. It passes that map to executeCustomOpertaion,
 * which takes primary keys from the source event's "businesskey" field, narrows them by a query
 * and invokes the operation. Log text collects in one map of StringBuilders that every step
 * appends to, and execute saves that map to an event log in its finally block; failures are
 * reported and rethrown as WFEngineException.
 */
package kd.bos.bec.engine.servicehanler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.exception.EVTMulLangLogException;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.util.WfCommonUtil;

import org.apache.commons.lang.StringUtils;

public class ExeCustomEvtOperationJobHandler extends AbstractEventServiceJobHandler {
	
    public static final String TYPE = "customevent-execute-operation";

    /**
     * Keys read from the subscription config map: the target entity id, which is turned into an
     * entity number through MetadataDao, the operation name, and the filter condition JSON.
     */
    public static final String TARGETENTITY = "targetentity";
    public static final String OPERATION = "operation";
    public static final String FILTERGRIDAP = "filtergridap";
    
	@Override
    public String getType() {
        return TYPE;
    }
	
    @Override
    public String getName() {
        return "execute custom event operation service";
    }
	
	@Override
	public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution,
			CommandContext commandContext) {
		
		// This log map is passed down the whole call chain, then serialized both into the
		// exception on failure and into the saved event log.
		Map<String, StringBuilder> sbMap = EvtLogUtils.createLogMap();
		long begin = System.currentTimeMillis();
		EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("执行ExeCustomEvtOperationJobHandler：%1$s开始执行自定义订阅操作服务。", "ExeCustomEvtOperationJobHandler_0", "bos-wf-engine"), new Date(begin));
		// The context is restored outside the try, so if this call throws, no event log is saved
		// and no error message is sent.
		EventDispatchContext edContext = restoreEventContext(configuration);
		EventLogEntity evtLog = null;
		try {
			// 设置日志实体
			evtLog = buildEventLog(edContext, job);
			
			if (WfUtils.isNotEmpty(configuration))
				changeContext(configuration, edContext);
			
			String config = edContext.getSubscriptionConfig();
			@SuppressWarnings("unchecked")
			Map<String, Object> serviceParams = (Map<String, Object>) SerializationUtils.fromJsonString(config, Map.class);
			
			executeCustomOpertaion(serviceParams, sbMap, job, configuration);
		} catch (Exception e) {
			EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("自定义事件【%1$s】操作执行失败。", "ExeCustomEvtOperationJobHandler_5", "bos-wf-engine"), job.getId());
			EvtLogUtils.getContent(sbMap);
			// The error message is sent before rethrowing, and the log gathered so far, plus any
			// multi-language error map, travels inside the WFEngineException.
			String errorMsg = formatExecptionMsg(job, edContext, e);
			sendEventErrorMsg(edContext, errorMsg, job, sbMap);
			if (e instanceof EVTMulLangLogException) {
				EvtLogUtils.getContent(sbMap, ((EVTMulLangLogException) e).getErrorMap());
			}
			throw new WFEngineException(e, WFErrorCode.bizEventError(), "MulLangLog", EvtLogUtils.toJsonString(sbMap));
		} finally {
			long end = System.currentTimeMillis();
			// Timing is logged in finally so it appears on both success and failure, but after a
			// failure it is not in the exception's log snapshot, because that was serialized in
			// the catch.
			EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("执行自定义事件调用苍穹操作服务耗时：%dms。","ExeCustomEvtOperationJobHandler_8", "bos-wf-engine"), end-begin);
			if ( null != evtLog ) {
				evtLog.setContent(EvtLogUtils.toJsonString(sbMap));
				EvtLogUtils.saveEvtLog(evtLog);
			} 
		}
		
	}
	
   /**
    * Sets fixed option variables first, then lets setOperationParams apply values from the job
    * configuration before the operation runs on all ids at once.
    */
   private static OperationResult invokeOperation(final String entityNumber,
           final String operation, final Collection<?> ids, final String configuration) {
       final OperateOption options = OperateOption.create();
       options.setVariableValue("ishasright", String.valueOf(true));
       options.setVariableValue("mutex_ignoremodify", "true");
       options.setVariableValue("isFromBec", "true");
       
       setOperationParams(configuration, options);
       
       return WfCommonUtil.executeOperate(operation, entityNumber,  ids.toArray(), options);
   }
    
   /**
    * Public entry that has no separate StringBuilder and passes null for it.
    */
   public static void executeCustomOpertaion(Map<String, Object> serviceParams, Map<String, StringBuilder> sbMap, EvtJobEntity job,  String configuration ) {
	   executeCustomOpertaion(serviceParams, null, sbMap, job,  configuration);
   }
    
   /**
    * Uses its own fresh log map and appends that map's JSON to sb in finally, so the caller's
    * builder gets the log even when the operation throws.
    */
   @Deprecated
   public static void executeCustomOpertaion(Map<String, Object> serviceParams, StringBuilder sb, EvtJobEntity job,  String configuration ) {
	   Map<String, StringBuilder> logMap = EvtLogUtils.createLogMap();
	   try {
		   executeCustomOpertaion(serviceParams, sb, logMap, job,  configuration);
	   } finally {
		   if (sb != null) {
			   sb.append(EvtLogUtils.toJsonString(logMap));
		   }
	   }
   }
   
   private static void executeCustomOpertaion(Map<String, Object> serviceParams, StringBuilder sb, Map<String, StringBuilder> sbMap, EvtJobEntity job,  String configuration ) {
	   
	    String targetEntityId = (String) serviceParams.get(TARGETENTITY);
        String operation = (String) serviceParams.get(OPERATION);
        // Both the target entity id and the operation are required; otherwise only a parameter
        // error is logged and the method returns without throwing.
        if (WfUtils.isNotEmpty(targetEntityId) && WfUtils.isNotEmpty(operation)) {
            String targetEntityNumber = MetadataDao.getNumberById(targetEntityId);
        		
        	// The keys come from the source event found by the job's source job id; for example,
        	// "101,,102" yields 101 and 102 because empty pieces are skipped, while a value with
        	// no comma is added as it is.
        	String json = EventJobHandlerUtil.getJsonEventSrcByJobId(job.getSrcJobId());
            List<String> pks = new ArrayList<>();
            if ( WfUtils.isNotEmpty(json)) {
                JSONObject jobj = JSON.parseObject(json);
            	String businesskeys = jobj.getString("businesskey");
            	if( WfUtils.isNotEmpty(businesskeys) ) {
            		if( businesskeys.contains(",")) {
            			String[] pk = businesskeys.split("\\,");
            			for(String p : pk ) {
            				if ( WfUtils.isNotEmpty(p) )
            					pks.add(p);
            			}
            		} else {
            			pks.add(businesskeys);
            		}
            	}
            }
            
            // With no keys the method logs and returns normally, so no exception reaches the
            // caller.
            if( pks.isEmpty() ) {
            	EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("找不到要执行的操作的实体pk。", "ExeCustomEvtOperationJobHandler_1", "bos-wf-engine"));
                return;
            }
           
        	QFilter filter = null;
            String filterJson = (String)serviceParams.get(FILTERGRIDAP);

            // The optional filter is built against the target entity's metadata and later combined
            // with the key filter.
            if (WfUtils.isNotEmpty(filterJson)) {
                FilterCondition filterCondition = SerializationUtils
                        .fromJsonString(filterJson, FilterCondition.class);

                FilterBuilder filterBuilder = new FilterBuilder(
                		EntityMetadataCache.getDataEntityType(targetEntityNumber), filterCondition);
                filterBuilder.buildFilter(false);
                filter = filterBuilder.getQFilter();
            }
        	
            //查找受影响的单据
            ISimpleProperty prop = EntityMetadataCache.getDataEntityType(targetEntityNumber).getPrimaryKey();
            QFilter pkFilter = null;
	        // For a Long primary key each string is parsed, so "101" becomes 101L; a non-numeric
	        // key throws NumberFormatException, which execute's catch turns into a
	        // WFEngineException.
	        if ( prop instanceof LongProp ) {
	        	List<Object> bpks = new ArrayList<>( pks.size() );
	        	for( String itm : pks ) {
	        		bpks.add(Long.valueOf(itm));
	        	}
	        	pkFilter = new QFilter("id", "in", bpks );
	        } else {
	        	pkFilter = new QFilter("id", "in", pks );
	        }
	        
	        if ( filter != null ) 
            	pkFilter.and(filter);
            // Only records that exist and pass the filter come back, and the set drops duplicates,
            // so "101,101" targets one record.
            DynamicObjectCollection targetObjs = QueryServiceHelper.query(targetEntityNumber, "id", new QFilter[] { pkFilter });
            Set<Object> targetBusinesskes = new HashSet<>(targetObjs.size());
            targetObjs.forEach(obj -> targetBusinesskes.add(obj.get("id")));
             
            // If nothing matches, the method logs the same missing-key message and returns without
            // running the operation.
            if ( targetBusinesskes.isEmpty() ) {
            	EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("找不到要执行的操作的实体pk。", "ExeCustomEvtOperationJobHandler_1", "bos-wf-engine"));
                return;
            }
          
            long beginInvokeOperation = System.currentTimeMillis();
           
            OperationResult ret = invokeOperation(targetEntityNumber, operation, targetBusinesskes, configuration);
            long endInvokeOperation = System.currentTimeMillis();
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("调用操作耗时：%dms。", "ExecuteOperationJobHandler_20",
                    "bos-wf-engine"), endInvokeOperation-beginInvokeOperation);

            // The result is treated as a failure when the success ids are fewer than the targeted
            // ids, for example 2 of 3; a null result skips this check and is logged as success.
            if (ret != null && targetBusinesskes.size() != ret.getSuccessPkIds().size()) {
                // 返回失败的需要记录到日志中
                StringBuilder ssb = new StringBuilder();
                ssb.append(ret.getMessage());

                // 错误查询
                List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();
                boolean isError = false;
                boolean isAllWarn = false;
                Set<String> errorCodeSet = new HashSet<>();
                if (errs != null && !errs.isEmpty()) {
                    ErrorLevel errorLevel = null;
                    int warnCount = 0;
                    // Every entry's title and message go into ssb, but only OperateErrorInfo
                    // entries are checked for error codes and levels. After the first Error or
                    // FatalError, later entries only add their codes.
                    for (IOperateInfo info : errs) {
                        ssb.append("\n").append(info.getTitle()).append(":").append(info.getMessage());
                        if (!(info instanceof OperateErrorInfo)) {
                            continue;
                        }
                        //获取错误码
                        String errorCode = ((OperateErrorInfo) info).getErrorCode();
                        if (isError) {
                            if (StringUtils.isNotEmpty(errorCode)) {
                            	errorCodeSet.add(errorCode);
                            }
                            continue;
                        }
                        errorLevel = ((OperateErrorInfo) info).getLevel();
                        // An entry with no level still gives its code but counts neither as an
                        // error nor as a warning.
                        if (null == errorLevel){
                            if (StringUtils.isNotEmpty(errorCode)) {
                            	errorCodeSet.add(errorCode);
                            }
                            continue;
                        }else if (ErrorLevel.FatalError.getValue() == errorLevel.getValue()
                                || ErrorLevel.Error.getValue() == errorLevel.getValue()) {
                            isError = true;
                            EvtLogUtils.getContent(sbMap,
                                    ResManager.getLocaleString("发现红/黄色错误，单据：【%1$s】。", "ExecuteOperationJobHandler_30", "bos-wf-engine"), info.getPkValue());
                            if (StringUtils.isNotEmpty(errorCode)) {
                            	errorCodeSet.add(errorCode);
                            }
                        } else {
                            // Any other non-null level is counted as a warning.
                            warnCount++;
                        }
                    }
                    // True only when every entry is a warning-level OperateErrorInfo; one plain
                    // IOperateInfo or null-level entry makes it false, and an empty list leaves it
                    // false.
                    isAllWarn = warnCount == errs.size();
                }

                // 全部警告不抛出异常且控制字符没打开
                if (!(!isError && isAllWarn) || WfConfigurationUtil.ifEvtOpreationCatchAllErr()) {
                	EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("执行失败，原因：%1$s%2$s。%1$s", "ExecuteOperationJobHandler_23", "bos-wf-engine"), "\r\n", ssb);
                    KDBizException e = new KDBizException(WFErrorCode.businessBizOperationValidateError(
                            StringUtils.join(errorCodeSet.toArray(), ",")), ssb.toString());
                    throw e;
                } 
                // In the all-warning case the messages are only logged, and the run ends as a
                // success.
                EvtLogUtils.getContent(sbMap, ssb.toString());
            }
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("执行成功。","ExeCustomEvtOperationJobHandler_3", "bos-wf-engine"));
        } else {
        	// Reached when the entity id or the operation is missing; no exception is raised.
        	EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("参数异常，找不到实体编码或操作。", "ExeCustomEvtOperationJobHandler_4", "bos-wf-engine"));
        }
   }
}
