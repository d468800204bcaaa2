/*
 * Runs a configured business operation on bills found from a business event, as an event-service
 * job of type "event-execute-operation". execute restores the dispatch context, reads the
 * subscription's JSON parameters and either hands off to ExeCustomEvtOperationJobHandler or
 * gathers target bill ids. Ids come from the event's own bills, from BOTP upstream or downstream
 * tracking, or from a field-based relation, narrowed by an optional filter. invokeOperation then
 * runs the operation with fixed options, and the result is sorted into warnings, which are logged,
 * and errors, which are thrown. One log map collects messages from every step and is saved to the
 * event log in the finally block.
 */
package kd.bos.bec.engine.servicehanler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.exception.EVTMulLangLogException;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.util.WfCommonUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 事件执行操作服务处理类
 *
 */
public class ExecuteOperationJobHandler extends AbstractEventServiceJobHandler{

	/**
	 * 执行事件服务类型
	 */
	public static final String TYPE = "event-execute-operation";

	/**
	 * 订阅的源单实体
	 */
	public static final String EVENTENTITY = "evententity"; 
	/**
	 *目标单实体
	 */
	public static final String TARGETENTITY = "targetentity"; 
	/**
	 * 待处理的操作 
	 */
	public static final String OPERATION = "operation";
	/**
	 * 执行操作的类型
	 */
	public static final String OPTYPE = "optype";
	
	/**
	 * 实体范围：当前单据；指定实体，该实体需要和当前实体关联取得；
	 */
    public static final String ENTITYRANGE = "entityrange";
	/**
	 * Only ENTITYRANGE_ANYENTITY is tested in execute; any other value, null included, takes the
	 * current-bill branch.
	 */
	public static final String ENTITYRANGE_CURRENTENTITY = "currententity";
	public static final String ENTITYRANGE_ANYENTITY = "anyentity";

	/**
	 * 关联关系(任意实体) : 上游取得、下游取得、自定义上游、自定义下游
	 */
    public static final String RELATIONTYPE = "relationtype";
    public static final String RELATIONTYPE_UPSTREAM = "upStream";
    public static final String RELATIONTYPE_DOWNSTREAM = "downStream";
    /**
     * In execute's switch, upStream and downStream use BOTP tracking. Every other value goes to
     * the default branch, where only customUp walks srcfield on the source bills and anything else
     * is handled as custom downstream.
     */
    public static final String RELATIONTYPE_CUSTOMUP = "customUp";
    public static final String RELATIONTYPE_CUSTOMDOWN = "customDown";
    /**
     * 关联字段(任意实体) ： 不同的RelationType对应着不同的含义
     * 1 自定义上游：记录的是源实体的关联字段，这个关联字段需要指向目标实体；
     * 2 自定义下游：记录的是目标实体的关联字段，这个关联字段需要指向源实体；
     *
     */
    public static final String SRCFIELD = "srcfield";
    /**
     * In both custom relations the final query matches targetfield on the target entity against
     * the collected values. For customUp, srcfield is a dotted path walked on the source bills.
     * For customDown, srcfield is read directly from each source bill, with "id" meaning its
     * primary key.
     */
    public static final String TARGETFIELD = "targetfield";

    /**
     * 目标单过滤条件
     */
    public static final String FILTERGRIDAP = "filtergridap";

	/**
	 * Returns TYPE, the key that marks this handler's service type.
	 */
	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {

	    // Start time, used both in the opening log line and for the total duration logged in the
	    // finally block.
	    long begin = System.currentTimeMillis();

	    // Every step writes localized messages into this map; it is serialized into the saved
	    // event log and into any thrown WFEngineException.
	    Map<String, StringBuilder> sbMap = EvtLogUtils.createLogMap();
        EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("执行ExecuteOperationJobHandler：%1$s开始执行订阅操作服务。","ExecuteOperationJobHandler_3", "bos-wf-engine"), new Date(begin));

		String operation = null;
		EventLogEntity evtLog = null;
		// Called before the try block, so if it fails the exception propagates without the failure
		// handling or the event-log save below.
		EventDispatchContext edContext = restoreEventContext(configuration, job, sbMap);
		try {
            // Built first inside the try so the finally block can save the log even when a later
            // step throws.
            evtLog = buildEventLog(edContext, job);

            transferEvtLine(job, commandContext, sbMap, edContext);

            if(WfUtils.isNotEmpty(configuration)) {
                changeContext(configuration, edContext);
            }

            String config = edContext.getSubscriptionConfig();
            // The parameter map is keyed by the constants above (optype, evententity, entityrange
            // and so on).
            Map<String, Object> serviceParams = SerializationUtils.fromJsonString(config, Map.class);

            String optype = (String) serviceParams.get(OPTYPE);

            // The early return still passes through finally, so the duration is logged and the
            // event log saved.
            if ("custom".equals(optype)) {
                ExeCustomEvtOperationJobHandler.executeCustomOpertaion(serviceParams, sbMap, job, configuration);
                return;
            }
            //源单实体
            String srcEntityNumber = (String) serviceParams.get(EVENTENTITY);
            //目标单实体
            String targetEntityNumber = "";
            //实体范围
            String entityRange = (String)serviceParams.get(ENTITYRANGE);
            // Ordered target ids passed to the operation; each branch checks contains before
            // adding, so an id appears only once.
            List<Object> targetBusinesskes = new ArrayList<>();
            //目标单过滤条件
            String filterJson = (String)serviceParams.get(FILTERGRIDAP);
            // Stays null when no filter is configured; the BOTP and custom branches then apply no
            // extra restriction.
            QFilter qFilter = null;

            KDBizEvent event = edContext.getEvent();

            //如果是不同单据类型的操作，需要取得对应单据对象，并执行对应的操作
            if(ENTITYRANGE_ANYENTITY.equals(entityRange)){
                targetEntityNumber = (String)serviceParams.get(TARGETENTITY);

                if(WfUtils.isNotEmpty(filterJson)){
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
                    FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(targetEntityNumber),
                        filterCondition);
                    filterBuilder.buildFilter(false);

                    qFilter = filterBuilder.getQFilter();

                    EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("获取目标实体，过滤条件=%s。","ExecuteOperationJobHandler_4", "bos-wf-engine"), qFilter);
                }

                //关联关系
                DynamicObject[] entitys = getEntityFromEvent(srcEntityNumber, event, sbMap);
                String relationType = (String)serviceParams.get(RELATIONTYPE);
                // Primary keys of the loaded source bills, used as arguments to the BOTP tracker
                // calls.
                List<Object> billIds = new ArrayList<>(entitys.length);
                for(DynamicObject o : entitys){
                    billIds.add((Long)o.getPkValue());
                }
                switch(relationType){
                    case RELATIONTYPE_UPSTREAM:
                        EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("调用接口【findSourceBills】参数：【%1$s,%2$s】获取BOTP上游单据；","ExecuteOperationJobHandler_5", "bos-wf-engine"), srcEntityNumber, WfUtils.listToString(billIds, ","));
                        //根据当前源实体的ids，获取到BOTP的所有上游单据id，判断是否符合当前订阅实体的条件；
                        Map<String, HashSet<Long>> upResult = BFTrackerServiceHelper.findSourceBills(srcEntityNumber, billIds.toArray(new Long[0]));
                        EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("得到结果：%s。","ExecuteOperationJobHandler_6", "bos-wf-engine"), upResult == null ? "null" : SerializationUtils.toJsonString(upResult));
                        HashSet<Long> upPks;
                        // A null result, or a map with no entry for the target entity, leaves the
                        // set null or empty; buildBotpType then adds nothing and the empty check
                        // below returns.
                        if(upResult != null){
                            upPks = upResult.get(targetEntityNumber);
                        } else {
                            upPks = new HashSet<>();
                        }

                        buildBotpType(targetEntityNumber, qFilter, targetBusinesskes, upPks);

                        // Returning here skips the "not found" message at the end, but finally
                        // still logs the elapsed time and saves the log.
                        if(targetBusinesskes.isEmpty()){
                            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("没有目标实体【%s】的pk集合，返回。","ExecuteOperationJobHandler_8", "bos-wf-engine"), targetEntityNumber);
                            return;
                        }
                        break;
                    case RELATIONTYPE_DOWNSTREAM:
                        EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("调用接口“findTargetBills”，参数1原单：%1$s，参数2单据IDs：%2$s，获取BOPT下游单据。","ExecuteOperationJobHandler_10", "bos-wf-engine"), srcEntityNumber, WfUtils.listToString(billIds, ","));
                       //根据当前源实体的pks，获取到BOTP的所有下游单据id，判断是否符合当前订阅实体的条件需要；
                        Map<String, HashSet<Long>> downResult = BFTrackerServiceHelper.findTargetBills(srcEntityNumber, billIds.toArray(new Long[0]));
                        // The downstream case mirrors upStream, using findTargetBills instead of
                        // findSourceBills.
                        EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("得到结果“%s”。","ExecuteOperationJobHandler_11", "bos-wf-engine"), downResult == null ? "null" : SerializationUtils.toJsonString(downResult));
                        HashSet<Long> targetPks;
                        if(downResult != null){
                            targetPks = downResult.get(targetEntityNumber);
                        } else {
                            targetPks = new HashSet<>();
                        }

                        buildBotpType(targetEntityNumber, qFilter, targetBusinesskes, targetPks);

                        if(targetBusinesskes.isEmpty()){
                            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("没有目标实体【%s】的pk集合，返回。","ExecuteOperationJobHandler_8", "bos-wf-engine"), targetEntityNumber);
                            return;
                        }
                        break;
                    default: {
                        //自定义关联关系
                        String srcField = (String)serviceParams.get(SRCFIELD);
                        String targetField = (String)serviceParams.get(TARGETFIELD);

                        List<Object> pkIds = new ArrayList<>();

                        if(RELATIONTYPE_CUSTOMUP.equals(relationType)){
                            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("获取自定义上游单据，当前单据中字段“%s”为目标单的pk。","ExecuteOperationJobHandler_12", "bos-wf-engine"), srcField);
                            for(DynamicObject d : entitys){
                                // split takes a regular expression, so the dot is escaped;
                                // "entry.material" becomes ["entry", "material"], which
                                // getPksFromEventEntitys follows level by level.
                                String[] fields = srcField.split("\\.");
                                getPksFromEventEntitys(pkIds, d, Arrays.asList(fields), 0);
                            }
                        }
                        else {
                            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("获取自定义下游单据，当前单据pk为目标单的pk字段“%s”。","ExecuteOperationJobHandler_14", "bos-wf-engine"), targetField);
                            //获取targetField的字段类型，方便下面转化数据类型
                            Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(targetEntityNumber).getAllFields();
                            String fieldForProp = targetField;
                            // Only the last segment of a dotted path is a field key, e.g.
                            // "entry.srcbillid" is looked up as "srcbillid".
                            if(fieldForProp.contains(".")) {
                                String[] longFields = fieldForProp.split("\\.");
                                fieldForProp = longFields[longFields.length - 1];
                            }
                            IDataEntityProperty prop = allFields.get(fieldForProp);
                            for (DynamicObject d : entitys) {
                                String tpk = null;
                                // "id" is handled separately so the primary key is taken from
                                // getPkValue rather than read as an ordinary property.
                                if ("id".equals(srcField)) {
                                    tpk = String.valueOf(d.getPkValue());
                                } else {
                                    tpk = String.valueOf(d.get(srcField));
                                }
                                // Values are converted to Long when the target field, or a
                                // basedata field's reference id, is a LongProp or BigIntProp, so
                                // the "in" filter compares numbers to a numeric column; otherwise
                                // they stay strings.
                                if (prop instanceof LongProp || prop instanceof BigIntProp) {
                                    pkIds.add(Long.valueOf(tpk));
                                } else if (prop instanceof BasedataProp && ((BasedataProp) prop).getRefIdProp() instanceof LongProp) {
                                    pkIds.add(Long.valueOf(tpk));
                                } else {
                                    pkIds.add(tpk);
                                }
                            }
                        }

                        // One "in" query over all collected values; when a configured filter
                        // exists, it is joined with AND so both must hold.
                        QFilter filter = new QFilter(targetField, "in", pkIds);
                        if(qFilter != null){
                            filter.and(qFilter);
                        }
                        EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("根据定义条件查询目标单，查询条件为：%s。","ExecuteOperationJobHandler_16", "bos-wf-engine"), filter);
                        // Loads only the "id" property, since only the primary keys are used
                        // afterwards.
                        DynamicObject[] targetObjs = BusinessDataServiceHelper.load(targetEntityNumber, "id", new QFilter[]{filter});
                        for(int k=0;k<targetObjs.length;k++){
                            Object id = targetObjs[k].getPkValue();
                            if(!targetBusinesskes.contains(id)){
                                targetBusinesskes.add(id);
                            }
                        }
                        EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("获取目标单ID集合“%s”。","ExecuteOperationJobHandler_17", "bos-wf-engine"),
                            WfUtils.listToString(targetBusinesskes, ","));
                        break;
                    }
                }
            }
            else{
                //当前单据
                if(!(event instanceof EntityEvent)){
                    EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("暂不支持非苍穹事件的操作。","ExecuteOperationJobHandler_2", "bos-wf-engine"));
                    throw new EVTMulLangLogException(sbMap);
                }
                // Here the operation runs on the event's own entity, so the configured filter is
                // built against the source entity type.
                targetEntityNumber = srcEntityNumber;

                if(WfUtils.isNotEmpty(filterJson)){
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
                    FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(targetEntityNumber),
                        filterCondition);
                    filterBuilder.buildFilter(false);

                    qFilter = filterBuilder.getQFilter();

                    EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("获取目标实体，过滤条件=%s。","ExecuteOperationJobHandler_4", "bos-wf-engine"), qFilter);
                }

                EntityEvent entityEvent = (EntityEvent)event;
                List<String> businesskeys = entityEvent.getBusinesskeys();

                ISimpleProperty prop = EntityMetadataCache.getDataEntityType(targetEntityNumber).getPrimaryKey();

                QFilter idf = null;
                // The business keys arrive as strings; they are converted to Long when the primary
                // key is a LongProp, so the "in" filter matches a numeric id column.
                if(prop instanceof LongProp){
                    List<Object> bpks = new ArrayList<>(businesskeys.size());
                    for(String itm : businesskeys) bpks.add(Long.valueOf(itm));
                    idf = new QFilter("id", "in", bpks);
                    EvtLogUtils.getContent(sbMap, "bpks-size:%s。", businesskeys.size());
                } else {
                    idf = new QFilter("id", "in", businesskeys);
                    EvtLogUtils.getContent(sbMap, "businesskeys-size:%s。", businesskeys.size());
                }

                // Re-queries the event's bills together with the configured filter, so only bills
                // that still match it become targets. try-with-resources closes the DataSet.
                try(DataSet dataSet = QueryServiceHelper.queryDataSet("ExecuteOperationJobHandler",targetEntityNumber, "id", new QFilter[] {idf, qFilter}, null)){

                    while(dataSet != null && dataSet.hasNext()){
                        Object id = dataSet.next().get("id");
                        if(!targetBusinesskes.contains(id)){
                            targetBusinesskes.add(id);
                        }
                    }
                }
            }

            // An empty list means no bill matched, so only a message is logged and no operation
            // runs.
            if(!targetBusinesskes.isEmpty()){
                operation = (String)serviceParams.get(OPERATION);
                EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("调用微服务接口，执行实体编码为“%1$s”的单据集合“%2$s”的%3$s操作。","ExecuteOperationJobHandler_19", "bos-wf-engine"), targetEntityNumber, WfUtils.listToString(targetBusinesskes, ","), operation);

                long beginInvokeOperation = System.currentTimeMillis();

                OperationResult ret = invokeOperation(targetEntityNumber, operation, targetBusinesskes, configuration);

                long endInvokeOperation = System.currentTimeMillis();
                EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("调用操作耗时：%dms。","ExecuteOperationJobHandler_20", "bos-wf-engine"), (endInvokeOperation - beginInvokeOperation));

                // A null result is treated as success. Otherwise every id must appear among the
                // success ids, e.g. 5 targets with 3 successes leads to the error analysis below.
                if(ret != null && targetBusinesskes.size() != ret.getSuccessPkIds().size()){
                    //提醒性的操作校验，不认为是错误，也不需要产生错误日志
                    StringBuilder ssb = new StringBuilder();
                    ssb.append(ret.getMessage());
                    List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();
                    // isError is set by the first FatalError or Error entry. isAllWarn is true
                    // only when every entry counted as a warning.
                    boolean isError = false, isAllWarn = false;
                    Set<String> errorCodeSet = new HashSet<>();
                    if(errs != null && !errs.isEmpty()){
                        int warnCount = 0;
                        ErrorLevel errorLevel = null;
                        for(IOperateInfo info : errs){
                            ssb.append("\n").append(info.getTitle()).append(":").append(info.getMessage());
                            // Entries that are not OperateErrorInfo still add their text to the
                            // message but are not counted as warnings, so their presence makes
                            // isAllWarn false.
                            if(!(info instanceof OperateErrorInfo)) {
                                continue;
                            }
                            String errorCode = ((OperateErrorInfo) info).getErrorCode();

                            // Once an error is found, the remaining entries only add their error
                            // codes for the exception.
                            if(isError){
                                if(StringUtils.isNotEmpty(errorCode)) {
                                    errorCodeSet.add(errorCode);
                                }
                                continue;
                            }
                            errorLevel = ((OperateErrorInfo) info).getLevel();
                            // Entries with no level add their code but are not counted as
                            // warnings, which also prevents isAllWarn.
                            if(null==errorLevel){
                                if(StringUtils.isNotEmpty(errorCode)) {
                                    errorCodeSet.add(errorCode);
                                }
                                continue;
                            }
                            // 校验级别为错误时视为执行失败
                            if(ErrorLevel.FatalError.getValue() == errorLevel.getValue() ||
                                    ErrorLevel.Error.getValue() == errorLevel.getValue()) {
                                isError = true;
                                EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("发现红/黄色错误，单据：【%1$s】。","ExecuteOperationJobHandler_30", "bos-wf-engine"), info.getPkValue());
                                if(StringUtils.isNotEmpty(errorCode)) {
                                    errorCodeSet.add(errorCode);
                                }
                            } else {
                                warnCount++;
                            }
                        }
                        // Example: 3 entries, all Warning level, gives warnCount 3 == 3, so only a
                        // log line is written. With 2 warnings and one null-level entry, 2 != 3
                        // and the job fails. If errs is empty, isAllWarn stays false, so a
                        // mismatch with no details also fails.
                        isAllWarn = warnCount == errs.size();
                    }
                    // When the configuration switch ifEvtOpreationCatchAllErr is on, even an
                    // all-warning result is treated as a failure.
                    if(!isError && isAllWarn && (!WfConfigurationUtil.ifEvtOpreationCatchAllErr())){
                        EvtLogUtils.getContent(sbMap, ssb.toString());
                    } else {
                        EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("执行失败，原因：%1$s%2$s。%1$s","ExecuteOperationJobHandler_23", "bos-wf-engine"), "\r\n", ssb);
                        // Distinct error codes are joined with commas in the error code, and the
                        // collected message text is passed as the argument. The catch below wraps
                        // this exception like any other.
                        KDBizException e = new KDBizException(WFErrorCode.businessBizOperationValidateError(StringUtils.join(errorCodeSet.toArray(), ",")), new Object[]{ssb.toString()});
                        throw e;
                    }
                }
                EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("执行成功。","ExecuteOperationJobHandler_24", "bos-wf-engine"));

            } else {
                EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("未找到目标单，已返回。","ExecuteOperationJobHandler_18", "bos-wf-engine"));
            }

        } catch(Exception e){
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("事件【%1$s】操作执行失败。","ExecuteOperationJobHandler_25", "bos-wf-engine"), job.getId());
            EvtLogUtils.getContent(sbMap);
            String errorMsg = formatExecptionMsg(job, edContext, e);
            sendEventErrorMsg(edContext, errorMsg, job, sbMap);
            if(e instanceof EVTMulLangLogException) {EvtLogUtils.getContent(sbMap, ((EVTMulLangLogException)e).getErrorMap());}
            throw new WFEngineException(e, WFErrorCode.bizEventError(), "MulLangLog", EvtLogUtils.toJsonString(sbMap));
        }
        finally {
            // Runs on success, early return and failure alike. The log is saved only when
            // buildEventLog succeeded, since evtLog stays null otherwise.
            long end = System.currentTimeMillis();
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("执行操作耗时：%dms，执行队列：%s。","ExecuteOperationJobHandler_29", "bos-wf-engine"), (end - begin), job.getQueueName());
			if(evtLog != null) {
			    evtLog.setContent(EvtLogUtils.toJsonString(sbMap));
			    EvtLogUtils.saveEvtLog(evtLog);
			}
		}

	}

    /**
     * 构建目标单条件
     * @param targetEntityNumber
     * @param qFilter
     * @param targetBusinesskes
     * @param upPks
     */
    private void buildBotpType(String targetEntityNumber, QFilter qFilter, List<Object> targetBusinesskes,
        HashSet<Long> upPks) {
        // Nothing to add when tracking found no bills of the target entity.
        if(upPks == null || upPks.isEmpty()){
            return;
        }
        // Without a filter, the tracked ids are taken as they are, with no query.
        if(qFilter == null){
            for(Long pks : upPks){
                targetBusinesskes.add(pks);
            }
        }
        else{
            // Limits the configured filter to the tracked ids, then queries so only tracked bills
            // that also match the filter are added, without duplicates.
            qFilter.and(new QFilter("id", "in", upPks));
            DynamicObjectCollection targetObjs = QueryServiceHelper.query(targetEntityNumber, "id", new QFilter[]{qFilter});
            for(int k=0;k<targetObjs.size();k++){
                Object id = targetObjs.get(k).get("id");
                if(!targetBusinesskes.contains(id)){
                    targetBusinesskes.add(id);
                }
            }
        }
    }

    /**
     * Follows a dotted field path from base, one segment per recursion level i, and adds what it
     * finds at the end to pks. Example: fields [entry, material] reads the entry collection; for
     * each row it reads material and, when that is a DynamicObject, adds its primary key. A path
     * ending in a plain value, or a null, adds that value itself.
     */
    private void getPksFromEventEntitys(List<Object> pks, DynamicObject base, List<String> fields, int i){

        // The path is used up, so the current object's primary key is the value collected.
        if(fields.size() == i){
            pks.add(base.getPkValue());
            return;
        }

        Object result = base.get(fields.get(i));
        if(result instanceof DynamicObjectCollection){
            // Each collection row is followed separately. A copy j of i is advanced so i stays the
            // same depth for the next row.
            for(DynamicObject dynObj : (DynamicObjectCollection)result){
                int j=i;
                // Multi-basedata rows are replaced by the basedata object held in "fbasedataid",
                // so the rest of the path is read from that object.
                if(isMulBasedata(dynObj)){
                    dynObj = (DynamicObject)dynObj.get("fbasedataid");
                }
                getPksFromEventEntitys(pks, dynObj, fields, ++j);
            }
        }
        else if(result instanceof DynamicObject){
            getPksFromEventEntitys(pks, (DynamicObject)result, fields, ++i);
        }
        else{
            pks.add(result);
        }
    }

	/**
	 * Loads the complete source bills named by an EntityEvent's business keys, converting the keys
	 * to Long when the entity's primary key is a LongProp. A non-numeric key then makes
	 * Long.valueOf throw NumberFormatException. Any other event type is logged and raises
	 * EVTMulLangLogException.
	 */
	private DynamicObject[] getEntityFromEvent(String entityNumber, KDBizEvent event, Map<String, StringBuilder> sbMap){
		if(event instanceof EntityEvent){
			EntityEvent entityEvent = (EntityEvent)event;
			List<String> businesskeys = entityEvent.getBusinesskeys();
			EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("获取事件实体集entityNumber=%1$s，businesskeys=%2$s。","ExecuteOperationJobHandler_26", "bos-wf-engine"), entityNumber, WfUtils.listToString(businesskeys, ","));
			ISimpleProperty prop = EntityMetadataCache.getDataEntityType(entityNumber).getPrimaryKey();
			//主键为long类型时按Long加载，否则按字符串加载
			Object[] pkArray = new Object[businesskeys.size()];
			if(prop instanceof LongProp) {
				for (int i = 0; i < pkArray.length; i++) {
					pkArray[i] = Long.valueOf(businesskeys.get(i));
				}
			}
			else{
				pkArray = businesskeys.toArray(new String[businesskeys.size()]);
			}
			return BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType(entityNumber));
		}
		EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("暂不支持非苍穹事件的操作。","ExecuteOperationJobHandler_2", "bos-wf-engine"));
		throw new EVTMulLangLogException(sbMap);
	}

    /**
     * Detects a multi-basedata row: its type name is looked up among the parent entity type's
     * properties, and the result is true only when that property is a MulBasedataProp. A row with
     * no DynamicObject parent returns false.
     */
    private boolean isMulBasedata(DynamicObject dynObj) {
        String fieldName = dynObj.getDynamicObjectType().getName();
        if (dynObj.getParent() instanceof DynamicObject) {
            IDataEntityType dataParentEntityType = ((DynamicObject)dynObj.getParent()).getDataEntityType();
            if (dataParentEntityType.getProperties().get(fieldName) instanceof MulBasedataProp) {
                return true;
            }
        }
        return false;
    }


	/**
	 * Runs the named operation on the ids through WfCommonUtil.executeOperate. The options first
	 * set fixed variables for skipping rights checks, ignoring modify mutex and marking the call
	 * as coming from Bec; setOperationParams then applies the job configuration to the same
	 * options.
	 */
	private OperationResult invokeOperation(String entityNumber, String operation, List<?> ids, String configuration) {
		OperateOption options = OperateOption.create();
		options.setVariableValue("ishasright", String.valueOf(true)); //跳过权限检查
		options.setVariableValue("mutex_ignoremodify", "true"); //忽略修改互斥
		options.setVariableValue("isFromBec", "true");
		setOperationParams(configuration, options);
		return WfCommonUtil.executeOperate(operation, entityNumber, ids.toArray(), options);
	}
}
