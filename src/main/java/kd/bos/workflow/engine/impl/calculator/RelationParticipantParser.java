/*
 * Resolves workflow participants that are defined by a relation rule into lists of user ids.
 * getUsers and getUsersForCaculatorNextNode follow the same path. When a reference person is
 * configured, they load the cooperation type record (cache first, then the database) and pick the
 * API method whose relation number matches the person relation. They then build the reference
 * persons and orgs through buildRefrencePresonAndOrg and call either a locally registered
 * IRelationParser by reflection or a remote business service. When only a reference org is
 * configured, getReferenceOrgs finds the org ids and getUserIdsByOrg expands each one into users;
 * the class is a singleton with no instance fields, so calls share no per-call state.
 */
package kd.bos.workflow.engine.impl.calculator;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.participant.IRelationParser;
import kd.bos.workflow.engine.impl.calculator.participant.ParticipantServiceFactory;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.el.ExtExpressionELResolver;
import kd.bos.workflow.engine.impl.log.ParticipantParseProcess;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.engine.impl.persistence.entity.management.CollaborationParam;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.FilterDimemsionsUtils;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

import org.apache.commons.beanutils.MethodUtils;

/**
 * 解析业务模型下参与人-背景关系类型参与人
 */
public class RelationParticipantParser {
	/**
	 * Relation number meaning the reference person themselves; when the person relation equals it,
	 * reference orgs are not resolved and the org line is left out of the runtime log.
	 */
	private static final String SELF = "self";
	
	/**
	 * Entity holding cooperation types: a service name, app key and cloud key, plus an entry of
	 * relation types that each map a relation number to an API method name.
	 */
	private static final String WF_COOPERATION_DEF = "wf_cooperation_def";
	/**
	 * Entry field compared with the participant's person relation to choose which API method is
	 * invoked.
	 */
	private static final String RELTYPENUM = "reltypenum";
	private static final String SERVICENAME = "；serviceName：";
	private static final String METHODNAME = "；methodName：";
	private static final String APPKEY = "；appKey：";
	/**
	 * Label placed before the org id list in the debug messages built while resolving reference
	 * persons and orgs.
	 */
	private static final String ORGIDS = "orgIds：";
	
	/**
	 * Org relation values understood by getUserIdsByOrg, each mapped to a PersonQueryType; any
	 * other value maps to no query type and so to no users.
	 */
	private static final String MANAGER = "manager";
	private static final String DIRECT = "direct";
	private static final String ALL = "all";

	protected static Log logger = LogFactory.getLog(RelationParticipantParser.class);
	/**
	 * Created eagerly at class loading; the private constructor leaves getInstance as the only way
	 * to reach it.
	 */
	private static RelationParticipantParser uniqueInstance = new RelationParticipantParser();

	private RelationParticipantParser() {

	}

	protected static RelationParticipantParser getInstance() {
		return uniqueInstance;
	}

	/**
	 * Tries three branches in priority order: reference person, then reference org, then a plain
	 * value with relation type "org"; if none applies the list stays empty. A WFEngineException is
	 * rethrown as is, and any other exception becomes a KDException carrying only its message.
	 */
	protected List<Long> getUsers(VariableScope variableScope, ParticipantModelEntity pme, String businessKey) {
		List<Long> userIds = new ArrayList<>();
		
		try {
			// Entity number of the bill, used both for field lookups and as an argument to the
			// relation service.
			String entityNumber =  WfUtils.getEntityNumberFromVariableScope(variableScope);
			
			if (WfUtils.isNotEmpty(pme.getReferencePerson())) {
				// Opens the runtime log block that is closed at the end of the method, or early
				// when no bill object can be found.
				RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_1.getDesc(),pme.getValue()));
				//关系名称
				String relation = pme.getPersonRelation();
				String reportType = pme.getReportType();
				QFilter reportTypeFilter = new QFilter("number", "=", reportType);
				String selectProperties = "id,number,name,status,creator,enable,masterid,servicename,appkey,cloudkey,relationtypeentry.reltypenum,relationtypeentry.reltypename,relationtypeentry.apimethod";
				// Looks the cooperation type up by its number, first in the cache and then, just
				// below, in the database.
				DynamicObject doj = BusinessDataServiceHelper.loadSingleFromCache(WF_COOPERATION_DEF, selectProperties,new QFilter[] { reportTypeFilter });
				
				if (doj == null) {
					//缓存中取不到时，直接从数据库中取
					doj = BusinessDataServiceHelper.loadSingle(WF_COOPERATION_DEF, selectProperties,new QFilter[] { reportTypeFilter });
				}
				
				// A cooperation type missing from both cache and database aborts the parse with an
				// error naming the report type.
				if (doj == null) {
					throw new KDException(WFErrorCode.participantParseError(),new Object[] { String.format(ResManager.loadKDString("找不到协作类型：%s的数据。", "RelationParticipantParser_2", "bos-wf-engine", new Object[0]),
							reportType) });
				}
				
				String serviceName = doj.getString("servicename");
				String appkey = doj.getString("appkey");
				String cloudkey = doj.getString("cloudkey");
				// Stays empty when no entry's relation number equals the configured relation.
				String methodName = "";
				DynamicObjectCollection doc = (DynamicObjectCollection) doj.get("relationtypeentry");
				
				// The first entry whose non-empty relation number equals the relation wins; later
				// matches are ignored.
				for (DynamicObject o : doc) {
					if ((WfUtils.isNotEmptyString(o.get(RELTYPENUM))) && (o.get(RELTYPENUM).equals(relation))) {
						methodName = o.getString("apimethod");
						break;
					}
				}
				
				Map<String, Object> params = new HashMap<>();
				List<Long> orgIds = new ArrayList<>();
				// orgIds is filled in place by the builder and comes back holding at least one
				// element, a 0 placeholder when no org was found. Null node map and last assignee
				// mean Assignee-style references are read only from process variables.
				List<Long> referencePersons = buildRefrencePresonAndOrg(variableScope, pme, businessKey, entityNumber, params,
						orgIds, null, null);
				
				// A null parser means no local implementation is registered for this service name,
				// so the remote business service path below is taken.
				IRelationParser parser = ParticipantServiceFactory.getInstance().getRelationParser(serviceName);

				if (!SELF.equals(relation)) {
					// isOrgIdListEmpty treats the 0 placeholder as empty, so a list like [0] is
					// logged as NULL.
					RunTimeLog.get().appendLog(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_24.getDesc(),isOrgIdListEmpty(orgIds) ? ParticipantParseProcess.NULL.getDesc() : RunTimeLog.get().collectAndSubstitution(orgIds,"org")));
				}
				RunTimeLog.get().appendLog(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_25.getDesc(), RunTimeLog.get().collectAndSubstitution(referencePersons,"user")));

				// Local parser path: the method named by the cooperation entry is called by
				// reflection with (referencePersons, businessKey, entityNumber, params), where
				// params carries orgIds and the report-to id.
				if (parser != null) {
					params.put("orgIds", orgIds);
					params.put("reportTypeId", pme.getReportTo());
					// A null business key is replaced by a single space before the local call; the
					// remote path below passes the key unchanged.
					if (businessKey == null) {
						businessKey = " ";
					}
					Object result = MethodUtils.invokeMethod(parser, methodName,new Object[] { referencePersons, businessKey, entityNumber, params });
					// Any result that is not a List leaves userIds empty.
					if ((result instanceof List<?>)) {
						userIds = (List<Long>) result;
					}
				} else {
					// Remote path: collaboration parameters are turned into typed values, which
					// needs a bill object to evaluate expressions against.
					List<CollaborationParam> collaborationParams = pme.getCollaborationParams();
 
					DynamicObject billObj = null;
					//流程发起第一次审核人表达式的时候,业务对象还没创建出来,需要使用之前本地业务模型进行计算
					if (WfUtils.isEmpty(businessKey) && variableScope instanceof BusinessModelVariableScope) {
						billObj = ((BusinessModelVariableScope) variableScope).getModel();
					}else{
						billObj = WfUtils.findBusinessObject(businessKey, entityNumber);
						if (billObj == null) {
							billObj = Context.getCommandContext().getParsedBusinessObject();
						}
					}
 
					// Without a bill object no parameter can be evaluated, so the block is closed
					// with NULL and an empty list is returned without calling the service.
					if (billObj == null) {
						RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_3.getDesc(),pme.getValue(),
								ParticipantParseProcess.NULL.getDesc()));
						return userIds;
					}
					Map<String, Object> extraParams = new HashMap<>();

					// Every parameter with a number yields one entry in extraParams; parameters
					// without a number are skipped entirely.
					for (CollaborationParam i : collaborationParams) {
						String number = i.getNumber();
						if (WfUtils.isEmpty(number)) {
							continue;
						}
						String expression = i.getValueExpression();
						logger.debug("解析额外参数，参数名称：" + number + ",值：" + expression);
						// An empty expression is stored unchanged by the else branch below, with
						// no type conversion.
						if (WfUtils.isNotEmpty(expression)) {
							Object val = expression;
							// Value format "1" marks a literal even if it starts with "${"; any
							// other format with a "${" prefix is evaluated against the bill and
							// scope, and the result is stored without type conversion.
							if (!"1".equals(i.getValueFormat())
									&& expression.startsWith("${")) {
								val = ExpressionCalculatorUtil.parseValue(billObj,variableScope, expression, null);
								extraParams.put(number, val);
								continue;
							}

							// Literal text is converted by parameter type, e.g. decimal "12.50"
							// becomes BigDecimal 12.50 and boolean "true" becomes TRUE while any
							// other text becomes FALSE; unknown types keep the text.
							switch (i.getParamType()) {
							case "datetime":
								if ((val instanceof String)) {
									// Parses with the legacy java.util.Date string rules; text it
									// cannot parse raises IllegalArgumentException, which the
									// outer catch turns into a parse error.
									val = new Date((String) val);
								} else if (!(val instanceof Date)) {
									throw new Exception(String.format(ResManager.loadKDString("val类型应该为日期类型，但是不能转换成日期；val=%s","RelationParticipantParser_3", "bos-wf-engine", new Object[0]),val));
								}
								break;
							case "boolean":
								if ((val instanceof String)) {
									val = Boolean.valueOf((String) val);
								} else if (!(val instanceof Boolean)) {
									throw new Exception(String.format(ResManager.loadKDString("val类型应该为Boolean类型，但是不能转换成Boolean；val=%s","RelationParticipantParser_4", "bos-wf-engine", new Object[0]),val));
								}
								break;
							case "text":
								if (!(val instanceof String)) {
									val = val.toString();
								}
								break;
							case "decimal":
								if ((val instanceof String)) {
									// Non-numeric text raises NumberFormatException, reported
									// through the outer catch.
									val = new BigDecimal((String) val);
								} else if (!(val instanceof Number)) {
									throw new Exception(String.format(ResManager.loadKDString("val类型应该为数字类型，但是不能转换成数字；val=%s","RelationParticipantParser_5", "bos-wf-engine", new Object[0]),val));
								}
								break;
							case "entityobject":
								// The literal must be JSON with an "id" key; the object with that
								// id is loaded from the parameter's entity type, and a missing
								// object aborts the parse.
								val = WfUtils.findBusinessObject(JSONObject.parseObject(val.toString()).get("id").toString(),
										i.getEntityObjectType());
								if (val == null) {
									throw new Exception(String.format(ResManager.loadKDString("val类型应该为对象类型，出现异常；val=%s","RelationParticipantParser_6", "bos-wf-engine", new Object[0]),val));
								}
								break;
							}

							extraParams.put(number, val);
						} else {
							extraParams.put(number, expression);
						}
					}
					 
					params.put("parameters", extraParams);
					params.put("referencePersons", referencePersons);
					params.put("businesskey", businessKey);
					params.put("entityNumber", entityNumber);
					// Calls the service through cloud key, app key, service name and method name,
					// with the same argument order as the local parser but with the converted
					// parameters as the fourth argument.
					Object result = DispatchServiceHelper.invokeBizService(cloudkey, appkey, serviceName, methodName,
							new Object[] { referencePersons, businessKey, entityNumber, extraParams });
				 
					if ((result instanceof List<?>))
						userIds = (List<Long>) result; 
				}
				
			}  else if (WfUtils.isNotEmpty(pme.getReferenceOrg())) {
				
				// Reference-org path: each org id is expanded by the configured org relation and
				// the results are concatenated in org order without removing repeats.
				List<Long> orgIds = getReferenceOrgs(pme.getReferenceOrg(),entityNumber, businessKey, variableScope);
				RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_2.getDesc(),pme.getValue(),RunTimeLog.get().collectAndSubstitution(orgIds, "org")));
				
				if(0 != orgIds.size()){
					for(Long orgId : orgIds) {
						userIds.addAll(getUserIdsByOrg(orgId, pme.getOrgRelation()));
					}
				}
			} else if (WfUtils.isNotEmpty(pme.getValue())) {
				//取配置参与值
				String relationType = pme.getRelationType();
				//如果对象类型为org，则是将配置值作为组织ID
				if("org".equals(relationType)){
					// The configured value is used as an org id only when it is all digits, e.g.
					// "100123" gives org 100123, while "abc" adds nothing.
					if(pme.getValue().matches("\\d+")){
						Long orgId =  Long.valueOf(pme.getValue());
						userIds.addAll(getUserIdsByOrg(orgId, pme.getOrgRelation()));
					}
				}
			}
		} catch (Exception e) {
			// Engine exceptions keep their type and error code; everything else, including
			// conversion errors, is reported as a participant parse error with the original
			// message.
			if ((e instanceof WFEngineException)) {
				throw (WFEngineException) e;
			}
			throw new KDException(WFErrorCode.participantParseError(), new Object[] { e.getMessage() });
		}
		// Closes the log block with the user list, or NULL when no user was found.
		RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_3.getDesc(),pme.getValue(),
				userIds.size() == 0 ? ParticipantParseProcess.NULL.getDesc() : RunTimeLog.get().collectAndSubstitution(userIds, "user")));
		return userIds;
	}
	
	/**
	 * True for a null or empty list or one holding only zeros: [0] gives true, [0, 5] gives false.
	 */
	private boolean isOrgIdListEmpty(List<Long> orgIdList){
		if(WfUtils.isEmptyForCollection(orgIdList)){
			return true;
		}
		for(Long orgId:orgIdList){
			if(orgId != 0){
				return false;
			}
		}
		return true;
	}

	/**
	 *  获取关联关系的参与人
	 */
	private List<Long> buildRefrencePresonAndOrg(VariableScope variableScope, ParticipantModelEntity pme,
			String businessKey, String entityNumber, Map<String, Object> extraParams, List<Long> orgIds,Map<String,String> nodeIdMapAgreePersonId,String lastAssign) {
		// 参与人
		List<Long> referencePersons = new ArrayList<>();
		// Non-null here because both callers enter this method only when a reference person is
		// configured.
		String referencePerson = pme.getReferencePerson();
		
		// Splits at the first underscore, keeping it in the prefix: "ENTI_applier" gives prefix
		// "ENTI_" and rest "applier". Without an underscore the prefix is "" and the rest is the
		// whole string, which leads to the final else branch.
		int underlineIndex = referencePerson.indexOf('_');
		String prefix = referencePerson.substring(0, underlineIndex +1);
		String referencePersonWithoutPrefix = referencePerson.substring(underlineIndex+1);
		String actconf_typeOfValue;

		// 关系不是本人时，获取参照组织
		if (!SELF.equals(pme.getPersonRelation())) {
			// Orgs are resolved only when the relation is not self, and are appended to the
			// caller's list.
			orgIds.addAll(getReferenceOrgs(pme.getReferenceOrg(), entityNumber, businessKey, variableScope));
		}

		//没有参照组织时以0占位
		if(CollectionUtil.isEmpty(orgIds)){
			// A 0 placeholder keeps the list non-empty, so relation services receive [0] when
			// there is no reference org.
			orgIds.add(0L);
		}

		actconf_typeOfValue = "ENTI_";
		if(actconf_typeOfValue.equals(prefix)){
			// Bill field value: a non-empty Long adds one person, a List adds all its ids, and a
			// String is parsed, with a parse failure logged and skipped.
			Object personObj = ExpressionCalculatorUtil.getFieldValue(entityNumber, businessKey, referencePersonWithoutPrefix);

			if (null != personObj){
				//单个
				if(personObj instanceof Long){
					Long person = (Long) personObj;
					if(WfUtils.isNotEmpty(person)) {
						referencePersons.add(person);
					}
				}else if(personObj instanceof List){
					//多人员字段
					referencePersons.addAll((List<Long>) personObj);
				}else if(personObj instanceof String){
					try{
						referencePersons.add(Long.valueOf((String)personObj));
					} catch (Exception e) {
						logger.error(WfUtils.getExceptionStacktrace(e));
					}
				}
			}

			logger.debug(String.format("获取参与人调用接口，获取参照人：businessKey：%1$s，字段名：%2$s:%3$s%4$s参照人：%5$s", businessKey, actconf_typeOfValue, ORGIDS,WfUtils.listToString(orgIds, ","),WfUtils.listToString(referencePersons, ",")));
		}else if("ENTRY_".equals(prefix)){ // 分录：例子ENTRY_application id.mc_manager
			// Entry field paths get " id " appended so the entry lookup returns rows carrying an
			// id.
			String fieldWithEntryKey = referencePersonWithoutPrefix + " id ";
			DynamicObjectCollection collection = ExpressionCalculatorUtil.getEntryFieldValue(entityNumber, fieldWithEntryKey, businessKey);
			
		   //分录字段有值
           if (null != collection && !collection.isEmpty()){
			   //判断是否为多人员字段
			   String fieldWithoutPrefix = ExpressionCalculatorUtil.removeFieldPrefix(fieldWithEntryKey);
			   // The field's properties decide whether ids come from the multi-basedata helper or
			   // from each row's own "id".
			   String[] props = ExpressionCalculatorUtil.getPropsFromField(fieldWithoutPrefix);
			   boolean isMulBasedataPropForEntry = ExpressionCalculatorUtil.isMulBasedataPropForEntry(entityNumber, props);

			   if(isMulBasedataPropForEntry){
				   //获取多人员字段的参与人
				   referencePersons.addAll(ExpressionCalculatorUtil.getObjIdsForMulbaseDataProp(collection));
			   }else{
				   // Each entry row's "id" is read as a Long and empty ids are skipped.
				   Long person = null;
				   if(1 == orgIds.size()){
					   for(DynamicObject obj : collection){
						   person = (Long) obj.get("id");
						   if(WfUtils.isNotEmpty(person)) {
							   referencePersons.add(person);
						   }
					   }
				   } else {
					   for(int i=0;i<collection.size();i++){
						   person = (Long) collection.get(i).get("id");
						   if(WfUtils.isNotEmpty(person)) {
							   referencePersons.add(person);
						   }
					   }
				   }
			   }
		   }
			
			logger.debug(String.format("获取参与人调用接口，获取参照人：businessKey：%1$s，字段名：%2$s:%3$s%4$s参照人：%5$s", businessKey, "ENTRY_", ORGIDS,WfUtils.listToString(orgIds, ","),WfUtils.listToString(referencePersons, ",")));
		}else if("PROC_".equals(prefix)){ //流程 例子PROC_dept 
			logger.debug(String.format("referencePersonWithoutPrefix [%s]", referencePersonWithoutPrefix));
			// Reads the current task's "currentParticipant" variable as comma-separated ids,
			// trimming each; a non-numeric part throws and aborts the parse.
			if ("currentParticipant".equals(referencePersonWithoutPrefix)) { //取节点上人员
			    TaskEntity task = null;
                if ((variableScope instanceof ExecutionEntity)) {
                    task = ((ExecutionEntity) variableScope).getCurrentTask();
                    logger.debug(String.format("execution[%s], task[%s]", ((ExecutionEntity) variableScope).getId(), task));
                }
				String person = null;
				if (task != null && WfUtils.isNotEmptyString((person = (String) task.getVariable("currentParticipant")))){
                    logger.debug(String.format("persion [%s] ", person));
                    for (String p : person.split("\\,")) {
                        if (WfUtils.isNotEmpty(p)) {
                            referencePersons.add(Long.valueOf(p.trim()));
                        }
                    }
				}
			}
 
			Object value = null;
			// lastAssignee takes the passed last assignee when it is non-empty; other names, and
			// lastAssignee without one, are read as process variables.
			if("lastAssignee".equals(referencePersonWithoutPrefix) && WfUtils.isNotEmpty(lastAssign)){
				value = lastAssign;
			}else{
				value = ExpressionCalculatorUtil.getVariableValue(variableScope, referencePersonWithoutPrefix);

				// For a name ending in "Assignee" whose variable is empty, the node map is
				// consulted with the suffix removed, e.g. "node1Assignee" looks up "node1".
				if (WfUtils.isEmptyString(value) && referencePersonWithoutPrefix.endsWith("Assignee") && nodeIdMapAgreePersonId != null) {
					String uid = nodeIdMapAgreePersonId.get(referencePersonWithoutPrefix.substring(0, referencePersonWithoutPrefix.length() - "Assignee".length()));
					value = WfUtils.isEmpty(uid) ? "" : uid;
				}

			}
			if(WfUtils.isNotEmptyString(value)){
				// Comma-separated ids are parsed into Longs, skipping empty ones.
				referencePersons.addAll(splitValueToList(value));
			}
			logger.debug(String.format("获取参与人调用接口，获取参照人：businessKey：%1$s，字段名：%2$s:%3$s%4$s%5$s参照人：%6$s", businessKey, "PROC_", prefix, ORGIDS,WfUtils.listToString(orgIds, ","),WfUtils.listToString(referencePersons, ",")));
		}else {
			//为了兼容之前的数据,以前使用的是proc.currentParticipant来获取节点上配置的人员
            if("proc.currentParticipant".equals(referencePerson) && (variableScope instanceof ExecutionEntity)){
				TaskEntity task = ((ExecutionEntity) variableScope).getCurrentTask();
				String person = null;
				if(task != null && WfUtils.isNotEmptyString((person = (String)task.getVariable("currentParticipant")))){
					for (String p : person.split("\\,")) {
						if (WfUtils.isNotEmpty(p)) {
							referencePersons.add(Long.valueOf(p.trim()));
						}
					}
				}
				return referencePersons;
			}
			// proc.lastAssignee returns early only when a last assignee was passed; otherwise it
			// falls through to expression extraction.
			if("proc.lastAssignee".equals(referencePerson) && WfUtils.isNotEmpty(lastAssign)){
				referencePersons.addAll(splitValueToList(lastAssign));
				return referencePersons;
			}
			//_bizApplier_改成bizApplier
			if ("_bizApplier_".equals(referencePerson)){
				log("current referencePerson is _bizApplier_, transfer to bizApplier");
				referencePerson = "bizApplier";
			}

			// Any reference other than handledPerson or allocatedPerson is resolved as an
			// expression, and the result replaces the list.
			if(!("handledPerson".equals(referencePerson) || "allocatedPerson".equals(referencePerson))){
			    referencePersons =  FilterDimemsionsUtils.extractExpressField(referencePerson, businessKey, entityNumber, variableScope);

            }else if(pme.getSource() == 1 && variableScope instanceof ExecutionEntity){
			    //获取已处理人或已分配人，范围为当前流程实例及根流程下所有审批流实例
                referencePersons = new ArrayList<>(10);
                // Scope of the search: the current process instance plus, when a root exists,
                // every AuditFlow instance under that root; the set drops repeats such as the
                // current instance.
                Set<Long> procInstIds = new HashSet<>(16);
                Long processInstanceId = ((ExecutionEntity) variableScope).getProcessInstanceId();
                procInstIds.add(processInstanceId);

                ExecutionEntity rootExecution = ((ExecutionEntity) variableScope).getRootProcessInstance();
                if (rootExecution != null && rootExecution.getProcessInstanceId() != null) {
                    //查询根流程下所有审批流实例
                    DynamicObjectCollection allProcId = QueryServiceHelper.query("wf_hiprocinst", "id",
                            new QFilter[]{new QFilter("rootprocessinstanceid", "=", rootExecution.getProcessInstanceId())
                                    .and(new QFilter("processtype", "=", "AuditFlow"))});
                    if (allProcId != null) {
                        for (DynamicObject procIdObj : allProcId) {
                            procInstIds.add(procIdObj.getLong("id"));
                        }
                    }
                }

                // Handled persons are the distinct non-zero user ids on the comments of those
                // instances; the order comes from a HashSet and is not defined.
                if("handledPerson".equals(referencePerson)){

                    log("current referencePerson is handledPerson");
                    //从这些流程实例的审批意见中获取已处理人
					DynamicObjectCollection assigneeIdObjs = QueryServiceHelper.query("wf_hicomment", "userid", new QFilter[]{new QFilter("processinstanceid", "in", procInstIds)});
                    if (assigneeIdObjs != null && assigneeIdObjs.size() > 0) {
                        Set<Long> assigneeIds = new HashSet<>(assigneeIdObjs.size());
                        for (DynamicObject assigneeIdObj : assigneeIdObjs) {
                            if (assigneeIdObj.getLong("userid") != 0L) {
                                assigneeIds.add(assigneeIdObj.getLong("userid"));
                            }
                        }
                        referencePersons = new ArrayList<Long>(assigneeIds);
                    }

                } else if("allocatedPerson".equals(referencePerson)){

                    // Allocated persons are the non-starter participants of those instances plus
                    // the current task's participants, appended without removing repeats between
                    // the two.
                    log("current referencePerson is allocatedPerson");
                    //从这些流程实例的参与人中获取已分配人
					referencePersons.addAll(getReferencePersonsFromTaskOrHiTask(procInstIds, "wf_participant"));
                    //从当前任务的参与人获取审批人
                    if ((variableScope instanceof ExecutionEntity)) {
                        TaskEntity currentTask = ((ExecutionEntity) variableScope).getCurrentTask();

                        if (currentTask != null && currentTask.getParticipants() != null) {
                            log("get task participant from taskVariable");
                            referencePersons.addAll(currentTask.getParticipants());
                        }
                    }
                }
            }
			//兼容指定审批人节点获取审批人逻辑
			if(WfUtils.isEmptyForCollection(referencePersons)){
				// Still empty and of the form "proc.<nodeId>Assignee": the text between "proc."
				// and "Assignee" is the node id, e.g. "proc.node3Assignee" gives "node3", whose
				// entry in the node map supplies the ids.
				if(referencePerson.startsWith("proc.") && referencePerson.endsWith("Assignee") && nodeIdMapAgreePersonId != null){
					String nodeId = referencePerson.substring(5, referencePerson.length() - 8);
					String uid = nodeIdMapAgreePersonId.get(nodeId);
					referencePersons.addAll(splitValueToList(uid));
					return referencePersons;
				}
			}
			logger.debug("表达式获取到的参照人id:" + WfUtils.listToString(referencePersons, ","));
		}
		
		return referencePersons;
	}
	/**
	 * Sends the message to the class logger at debug level.
	 */
	private void log(String info){
	    logger.debug(info);
    }
	/**
	 * 从流程参与人中获取人员id（排除发起人）, processInstanceIds不能为空
	 * @param processInstanceIds
	 * @param entityNumber 只支持wf_participant
	 * @return
	 */
	private List<Long> getReferencePersonsFromTaskOrHiTask(Set<Long> processInstanceIds, String entityNumber) {
		// Returns an empty list without querying when there are no instances or the entity is not
		// wf_participant.
		if (processInstanceIds == null || processInstanceIds.isEmpty() || !"wf_participant".equals(entityNumber)) return new ArrayList<>(10);
		// Queries participant user ids of the given instances excluding starters; the set below
		// removes repeats, so a user found in several instances appears once.
		DynamicObjectCollection users = QueryServiceHelper.query(entityNumber, "userid",
		new QFilter[]{new QFilter("processinstanceid", "in", processInstanceIds).and(new QFilter("type", "!=", "starter"))});
		if (users == null || users.size() == 0) return new ArrayList<Long>(10);
		Set<Long> userIds = new HashSet<>(10);
		for (DynamicObject user : users) {
			userIds.add(user.getLong("userid"));
		}
		return new ArrayList<Long>(userIds);
	}

	/**
	 * Splits the text form of the value on commas and parses each trimmed part, e.g. "1001, 1002"
	 * gives [1001, 1002]; empty ids are dropped and a non-numeric part throws
	 * NumberFormatException.
	 */
	private Collection<Long> splitValueToList(Object value){
		// 参与人
		List<Long> referencePersons = new ArrayList<>();
		if(WfUtils.isEmptyString(value)){
			return referencePersons;
		}
		String person = String.valueOf(value);
		for (String p : person.split(",")) {
			Long personId = Long.valueOf(p.trim());
			if (WfUtils.isNotEmpty(personId)) {
				referencePersons.add(personId);
			}
		}
		
		return referencePersons;
	}
	

	/**
	 * Accepts a JSON option object or a prefixed field path. JSON with selectType other than "2"
	 * is delegated to option-data parsing, while "2" reuses parseInfo as a field path. Paths
	 * starting with ENTI_ or ENTRY_ read a bill or entry field; other forms yield an empty list.
	 */
	private List<Long> getReferenceOrgs(String referenceOrg, String entityNumber, String businessKey,
			VariableScope variableScope) {
		List<Long> orgIds = new ArrayList<>();
		if (WfUtils.isNotEmpty(referenceOrg)) {
			// 原组织：例子ENTI_$dept, ENTI_$dept1.number.name, ENTI_$dept2.number.name
			//{"selectType":"2","parseInfo":"org#parentorg"}
			if(referenceOrg.startsWith("{")){
				JSONObject parseObject = JSONObject.parseObject(referenceOrg);
				String selectType = (String)parseObject.get("selectType");
				String parseInfo = (String)parseObject.get("parseInfo");

				if(!"2".equals(selectType)){
					orgIds = FilterDimemsionsUtils.parseOptionData(selectType, parseInfo, businessKey, entityNumber
							, variableScope);
					logger.debug("通过json解析得到的组织id集合:"+WfUtils.listToString(orgIds, ","));
					return orgIds;
				}
				referenceOrg = parseInfo;
			}
			
			int underlineIndexForOrg = referenceOrg.indexOf('_');
			if(underlineIndexForOrg > -1){
				String prefixForOrg = referenceOrg.substring(0, underlineIndexForOrg +1);
				String referenceOrgWithoutPrefixForOrg = referenceOrg.substring(underlineIndexForOrg +1);
				String actconf_typeOfValue;
				String extProp = "";
				// A ".mc_" suffix names an extension property whose parse method maps the field
				// value to orgs, e.g. "dept.mc_parent" reads field "dept" and uses extension
				// "mc_parent".
				if (referenceOrgWithoutPrefixForOrg.indexOf(".mc_") > -1) {
					String[] parts = referenceOrgWithoutPrefixForOrg.split(".mc_");
					referenceOrgWithoutPrefixForOrg = referenceOrgWithoutPrefixForOrg.substring(0, referenceOrgWithoutPrefixForOrg.indexOf(".mc_"));
					extProp = "mc_"+parts[parts.length-1];
				}
				
				actconf_typeOfValue = "ENTI_";
				if(actconf_typeOfValue.equals(prefixForOrg)){
					// Bill field value: a non-empty Long is added or mapped through the extension,
					// a List is added wholesale or mapped as a whole, and other types add nothing.
					Object org = ExpressionCalculatorUtil.getFieldValue(entityNumber, businessKey, referenceOrgWithoutPrefixForOrg);
				 	if (null != org) { 
						if(org instanceof Long){
							Long orgId = (Long) org;
							if(WfUtils.isNotEmpty(orgId)) {
								if (WfUtils.isNotEmpty(extProp)) {
									orgIds.addAll(getExtOrg(extProp, org, variableScope));
								}else{
									orgIds.add(orgId);
								}
							}
						}else if(org instanceof List) {
							if (WfUtils.isNotEmpty(extProp)) {
								orgIds.addAll(getExtOrg(extProp, org, variableScope));
							}else{
								orgIds.addAll((List<Long>) org);
							}
						}
					}
					
					logger.debug(String.format("获取参与人调用接口，获取参照组织：businessKey：%1$s，字段名：%2$s:%3$s%4$s%5$s", businessKey, actconf_typeOfValue, prefixForOrg , ORGIDS,WfUtils.listToString(orgIds, ",")));
				}else if("ENTRY_".equals(prefixForOrg)){
					// Entry rows are fetched with " id " appended; with an extension the whole
					// collection is mapped at once, otherwise each non-null row id is added.
					DynamicObjectCollection collection = ExpressionCalculatorUtil.getEntryFieldValue(entityNumber, referenceOrgWithoutPrefixForOrg + " id ", businessKey);
					if(null != collection && !collection.isEmpty()){
						if (WfUtils.isNotEmpty(extProp)) {
							orgIds.addAll(getExtOrg(extProp, collection, variableScope));
						}else {
							for(DynamicObject obj : collection) {
	                            Long org = (Long) obj.get("id");
	                            if (org != null) {
	                                orgIds.add(org);
	                            }
	                        }
						}
					}
					logger.debug(String.format("获取参与人调用接口，获取参照组织：businessKey：%1$s，字段名：%2$s:%3$s%4$s%5$s", businessKey, "ENTRY_",prefixForOrg , ORGIDS,WfUtils.listToString(orgIds, ",")));
				}
			}
		}

		return orgIds;
	}

	/**
	 * 通过动态扩展字段配置的解析方法获取组织id
	 * @param extProp
	 * @param param
	 * @param variableScope
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private List<Long> getExtOrg(String extProp, Object param, VariableScope variableScope) {
		// Runs the extension parse method and normalises its result to org ids; an empty result
		// gives an empty list.
		List<Long> extOrgList = new ArrayList<>();
		Object extOrg = ExtExpressionELResolver.invokeExtPropParseMethod(extProp, variableScope, param);
		if(WfUtils.isEmptyString(extOrg)){
			return extOrgList;
		}
		// 多选情况下，返回基础资料类型的集合
		List<Long> parserResult = listWithDynamicParser(extOrg);
		if (null != parserResult) {
			return parserResult;
		}
		// 单选情况下，返回基础资料类型object
		String extOrgStr = extOrg instanceof DynamicObject ? String.valueOf(((DynamicObject) extOrg).getLong("id")) : extOrg.toString();
		if (extOrgStr.contains(",")) {
			String[] extOrgArr = extOrgStr.split(",");
			for (String s : extOrgArr) {
				Long tmp = Long.parseLong(s);
				if (tmp != null && !tmp.equals(0L)) {
					extOrgList.add(tmp);
				}
			}
		}else{
			Long tmp = Long.parseLong(extOrgStr);
			if (tmp != null && !tmp.equals(0L)) {
				extOrgList.add(tmp);
			}
		}
		
		return extOrgList;
	}
	
	/**
	 * Returns the ids only when the value is a List whose every element is a DynamicObject (an
	 * empty list gives an empty result); otherwise returns null to tell the caller to treat the
	 * value as single.
	 */
	private List<Long> listWithDynamicParser(Object extOrg) {
		List<Long> extOrgList = new ArrayList<>();
		if (extOrg instanceof List) {
			boolean isAllDyn = true;
			List<Object> orgList = (List<Object>) extOrg;
			for (Object o : orgList) {
				if (o instanceof DynamicObject) {
					extOrgList.add(((DynamicObject) o).getLong("id"));
				}
				else {
					isAllDyn = false;
				}
			}
			if (isAllDyn) { return extOrgList; }
		}
		return null;
	}

	/**
	 * 按组织取用户Ids
	 */
	private List<Long> getUserIdsByOrg(Long referenceOrgId, String orgRelation) {
		// Any exception, including one from the person lookup, is rethrown as an engine
		// WFException carrying the original cause.
		try {
			List<Long> userIds = new ArrayList<>();
			
			// A null or zero org, or no relation, returns an empty list before any log block is
			// opened, so no create/end pair is left unbalanced.
			if (referenceOrgId == null || referenceOrgId == 0 || WfUtils.isEmpty(orgRelation)) {
				return userIds;
			}
			
			String resultForHelper = null;
			
			PersonQueryType queryType = null;
		    StringBuilder log = new StringBuilder();
		    log.append(String.format("RelationParticipantParser getUserIdsByOrg:orgId:[%s]" ,referenceOrgId));
			RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.RELATIONPARTICIPANTPARSER_1.getDesc(),
					RunTimeLog.get().collectAndSubstitution(Collections.singletonList(referenceOrgId), "org")));
		    // manager selects the org's managers, direct the org's own members, all the members
		    // including sub-orgs; an unknown value leaves queryType null and userIds empty.
		    switch (orgRelation) {
			case MANAGER:
				queryType = PersonQueryType.MANAGER_OF_ORG;
				RunTimeLog.get().appendLog(ParticipantParseProcess.RELATIONPARTICIPANTPARSER_2.getDesc());
				break;
			case DIRECT:
				queryType = PersonQueryType.ALL_OF_ORG;
				RunTimeLog.get().appendLog(ParticipantParseProcess.RELATIONPARTICIPANTPARSER_3.getDesc());
				break;
			case ALL:
				queryType = PersonQueryType.ALL_OF_ORG_INCLUDE_SUB;
				RunTimeLog.get().appendLog(ParticipantParseProcess.RELATIONPARTICIPANTPARSER_4.getDesc());
				break;
			}
			log.append(String.format("orgRelation[%s]", queryType));
			if (null != queryType) {
				// Read on every call, so a configuration change takes effect on the next
				// resolution; it is passed on to decide whether superiors are queried in manager
				// lookups.
				Boolean querySuperWhenOrgManager = WfConfigurationUtil.getQuerySuperWhenOrgManager();
				log.append(String.format("QuerySuperior[%s]", querySuperWhenOrgManager));
				RunTimeLog.get().appendLog(String.format(ParticipantParseProcess.RELATIONPARTICIPANTPARSER_6.getDesc(),querySuperWhenOrgManager ? ParticipantParseProcess.OPEN.getDesc() : ParticipantParseProcess.CLOSE.getDesc()));
				// userIds is filled in place by the helper; the returned string is used only for
				// the debug log.
				resultForHelper = PersonParticipantParser.handlePerson(referenceOrgId.longValue(), 0L, queryType,querySuperWhenOrgManager, userIds);
			}
			log.append(String.format("resultForHelper[%s],userIds[%s]", resultForHelper, WfUtils.listToString(userIds, ",")));
			logger.debug(log.toString());
			RunTimeLog.get().appendLog(String.format(ParticipantParseProcess.RELATIONPARTICIPANTPARSER_5.getDesc(),RunTimeLog.get().collectAndSubstitution(userIds, "user")));
			// Closes the block opened before the relation switch.
			RunTimeLog.get().endBlock();
			return userIds;
		} catch (Exception e) {
			throw new WFException(e, WFErrorCode.engineError(), e.getMessage());
		}
	}

	
	
	/**
	 *  从审批算法中获取下一个节点审批人,使用场景：审批算法计算下一个节点
	 * @param variableScope
	 * @param pme
	 * @param businessKey
	 * @return
	 */
	protected List<Long> getUsersForCaculatorNextNode(VariableScope variableScope, ParticipantModelEntity pme, String businessKey, Map<String, String> nodeIdMapAgreePersonId1, String lastAssign) {
		// Variant used when calculating the next node. The scope must be an ExecutionEntity, the
		// node map and last assignee reach the reference-person builder, and nothing is written to
		// the runtime log. Unlike getUsers, a null business key is not replaced, the bill is
		// loaded only by key, and there is no plain-value branch.
		List<Long> userIds = new ArrayList<>();
		
		try {
			// A scope of any other type fails this cast, and the failure is reported as a
			// participant parse error by the catch below.
			String entityNumber = ((ExecutionEntity) variableScope).getEntityNumber();

			if (WfUtils.isNotEmpty(pme.getReferencePerson())) {
				//关系名称
				String relation = pme.getPersonRelation();
				String reportType = pme.getReportType();
				QFilter reportTypeFilter = new QFilter("number", "=", reportType);
				String selectProperties = "id,number,name,status,creator,enable,masterid,servicename,appkey,cloudkey,relationtypeentry.reltypenum,relationtypeentry.reltypename,relationtypeentry.apimethod";
				DynamicObject doj = BusinessDataServiceHelper.loadSingleFromCache(WF_COOPERATION_DEF, selectProperties,new QFilter[] { reportTypeFilter });
				if (doj == null) {
					//缓存中取不到时，直接从数据库中取
					doj = BusinessDataServiceHelper.loadSingle(WF_COOPERATION_DEF, selectProperties,new QFilter[] { reportTypeFilter });
				}
				
				if (doj == null) {
					throw new KDException(WFErrorCode.participantParseError(),new Object[] { String.format(ResManager.loadKDString("找不到协作类型：%s的数据。", "RelationParticipantParser_2", "bos-wf-engine", new Object[0]),reportType) });
				}
				
				String serviceName = doj.getString("servicename");
				String appkey = doj.getString("appkey");
				String cloudkey = doj.getString("cloudkey");
				String methodName = "";
				DynamicObjectCollection doc = (DynamicObjectCollection) doj.get("relationtypeentry");
				for (DynamicObject o : doc) {
					if ((WfUtils.isNotEmptyString(o.get(RELTYPENUM))) && (o.get(RELTYPENUM).equals(relation))) {
						methodName = o.getString("apimethod");
						break;
					}
				}
				
				Map<String, Object> params = new HashMap<>();
				List<Long> orgIds = new ArrayList<>();
				// Passing the node-id map and the last assignee lets Assignee references resolve
				// to approvers chosen earlier in the same calculation.
				List<Long> referencePersons = buildRefrencePresonAndOrg(variableScope, pme, businessKey, entityNumber,params, orgIds,nodeIdMapAgreePersonId1,lastAssign);
				
				IRelationParser parser = ParticipantServiceFactory.getInstance().getRelationParser(serviceName);

				// Same local-parser call as in getUsers, but businessKey is passed even when null.
				if (parser != null) {
					params.put("orgIds", orgIds);
					params.put("reportTypeId", pme.getReportTo());
					Object result = MethodUtils.invokeMethod(parser, methodName,new Object[] { referencePersons, businessKey, entityNumber, params });
					if ((result instanceof List<?>)) {
						userIds = (List<Long>) result;
					}
				} else {
					List<CollaborationParam> collaborationParams = pme.getCollaborationParams();
					
					// The bill is loaded directly by key; there is no business-model or
					// command-context fallback and no early return when it is missing.
					DynamicObject billObj = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
					Map<String, Object> extraParams = new HashMap<>();
					for (CollaborationParam i : collaborationParams) {
						String number = i.getNumber();
						if (WfUtils.isEmpty(number)) {
							continue;
						}
						String expression = i.getValueExpression();
						Object val = expression;
						// Parameters with an empty expression are stored unchanged and skip
						// evaluation and conversion.
						if (WfUtils.isEmpty(expression)) {
							extraParams.put(number, val);
							continue;
						}
						
						// Same rule as in getUsers: only a "${" expression whose value format is
						// not "1" is evaluated, and its result is stored without conversion.
						if (!"1".equals(i.getValueFormat())
								&& expression.startsWith("${")) {
							val = ExpressionCalculatorUtil.parseValue(billObj,variableScope, expression, null);
							extraParams.put(number, val);
							continue;
						}
						
						// Converts literal text by parameter type exactly as getUsers does;
						// unknown types keep the text.
						switch (i.getParamType()) {
						case "datetime":
							if ((val instanceof String)) {
								val = new Date((String) val);
							} else if (!(val instanceof Date)) {
								throw new Exception(String.format(ResManager.loadKDString("val类型应该为日期类型，但是不能转换成日期；val=%s","RelationParticipantParser_3", "bos-wf-engine", new Object[0]),val));
							}
							break;
						case "boolean":
							if ((val instanceof String)) {
								val = Boolean.valueOf((String) val);
							} else if (!(val instanceof Boolean)) {
								throw new Exception(String.format(ResManager.loadKDString("val类型应该为Boolean类型，但是不能转换成Boolean；val=%s","RelationParticipantParser_4", "bos-wf-engine", new Object[0]),val));
							}
							break;
						case "text":
							if (!(val instanceof String)) {
								val = val.toString();
							}
							break;
						case "decimal":
							if ((val instanceof String)) {
								val = new BigDecimal((String) val);
							} else if (!(val instanceof Number)) {
								throw new Exception(String.format(ResManager.loadKDString("val类型应该为数字类型，但是不能转换成数字；val=%s","RelationParticipantParser_5", "bos-wf-engine", new Object[0]),val));
							}
							break;			
						case "entityobject":
							val = WfUtils.findBusinessObject(JSONObject.parseObject(val.toString()).get("id").toString(),
									i.getEntityObjectType());
							if (val == null) {
								throw new Exception(String.format(ResManager.loadKDString("val类型应该为对象类型，出现异常；val=%s","RelationParticipantParser_6", "bos-wf-engine", new Object[0]),val));
							}
							break;
						}
						extraParams.put(number, val);
					}
					
					params.put("parameters", extraParams);
					params.put("referencePersons", referencePersons);
					params.put("businesskey", businessKey);
					params.put("entityNumber", entityNumber);
					// The remote service receives the converted parameters as its fourth argument;
					// a non-List result leaves userIds empty.
					Object result = DispatchServiceHelper.invokeBizService(cloudkey, appkey, serviceName, methodName,
							new Object[] { referencePersons, businessKey, entityNumber, extraParams });
				 
					if ((result instanceof List<?>))
						userIds = (List<Long>) result;
				}
				
			}  else if (WfUtils.isNotEmpty(pme.getReferenceOrg())) {

				List<Long> orgIds = getReferenceOrgs(pme.getReferenceOrg(),entityNumber, businessKey, variableScope);
				// Org ids are expanded one by one and concatenated without removing repeated
				// users.
				if(CollectionUtil.isNotEmpty(orgIds)) {
					for(Long orgId : orgIds) {
						userIds.addAll(getUserIdsByOrg(orgId, pme.getOrgRelation()));
					}
				}
			}
			
		} catch (Exception e) {
			// Every failure, engine exceptions included, is rewrapped as a participant parse error
			// with the original message.
			throw new KDException(WFErrorCode.participantParseError(), new Object[] { e.getMessage() });
		}
		
		return userIds;
	}
	
	
}
