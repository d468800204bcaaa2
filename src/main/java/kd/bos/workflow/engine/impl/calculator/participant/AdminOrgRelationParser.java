/*
 * Resolves workflow participants from a list of reference persons by their
 * administrative-organization relation, such as self, superior, same department or subordinate.
 * Each public parse method passes a fixed relation key. Self, equal, subordinate and indirect
 * subordinate go through parse, which turns the key into a PersonQueryType, runs
 * PersonParticipantParser.handlePerson for every org/person pair and records the resolution in the
 * runtime log. Superior and indirect superior go through parseNew, which asks WorkflowUserService
 * once per pair. Both methods read the org ids from the "orgIds" entry of params.
 */
package kd.bos.workflow.engine.impl.calculator.participant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PersonQueryParam;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.PersonParticipantParser;
import kd.bos.workflow.engine.impl.log.ParticipantParseProcess;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.service.WorkflowUserService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 系统预制-管理组织关系
 */
public class AdminOrgRelationParser implements IRelationParser{

	/** 关系-本人 */
	public static final String SELF = "self";
	
	/** 关系-直属间接上级 */
	public static final String INDIRECT_SUPERIOR = "indirectSuperior";
	
	/** 关系-直属上级 */
	public static final String SUPERIOR = "superior";
	
	/** 部门 */
	public static final String EQUAL = "equal";
	
	/** 关系-直属下级 */
	public static final String SUBORDINATE = "subordinate";
	
	/** 关系-直属间接下级 */
	public static final String INDIRECT_SUBORDINATE = "indirectSubordinate";
	
	/**
	 * Shared by all instances; only parse writes debug output through it.
	 */
	protected static Log logger = LogFactory.getLog(AdminOrgRelationParser.class);
	
	/**
	 * 本人
	 * @param referencePersons
	 * @param businessKey 
	 * @param entityNumber 
	 * @param params
	 * @return List<Long>
	 */
	public List<Long> parseSelf(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params){
		// Even for self, parse returns an empty list when params carries no org ids.
		return parse(referencePersons, businessKey, entityNumber, params, SELF);
	}
	
	/**
	 * 直属间接上级
	 * @param referencePersons
	 * @param businessKey 
	 * @param entityNumber 
	 * @param params
	 * @return List<Long>
	 */
	public List<Long> parseIndirectSuperior(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params){
		// Uses parseNew rather than parse, so businessKey and entityNumber are ignored and no
		// runtime-log block is written.
		return parseNew(referencePersons, params, INDIRECT_SUPERIOR);
	}
	
	/**
	 * 直属上级
	 * @param referencePersons
	 * @param businessKey 
	 * @param entityNumber 
	 * @param params
	 * @return List<Long>
	 */
	public List<Long> parseSuperior(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params){
		return parseNew(referencePersons, params, SUPERIOR);
	}
	
	/**
	 * 部门
	 * @param referencePersons
	 * @param businessKey 
	 * @param entityNumber 
	 * @param params
	 * @return List<Long>
	 */
	public List<Long> parseEqual(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params){
		return parse(referencePersons, businessKey, entityNumber, params, EQUAL);
	}
	
	/**
	 * 直属下级
	 * @param referencePersons
	 * @param businessKey 
	 * @param entityNumber 
	 * @param params
	 * @return List<Long>
	 */
	public List<Long> parseSubordinate(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params){
		return parse(referencePersons, businessKey, entityNumber, params, SUBORDINATE);
	}
	
	/**
	 * 直属间接下级
	 * @param referencePersons
	 * @param businessKey 
	 * @param entityNumber 
	 * @param params
	 * @return List<Long>
	 */
	public List<Long> parseIndirectSubordinate(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params){
		return parse(referencePersons, businessKey, entityNumber, params, INDIRECT_SUBORDINATE);
	}
	
	/**
	 * 处理用户关系查找
	 * 
	 * <pre>
	 * 	PersonParticipantParser.handlePerson：
	 * 	间接上级：PersonQueryType.MANAGER_OF_INDIRECT_SUPERIOR -- 主任职上级
	 * 	直属上级：PersonQueryType.MANAGER_OF_SUPERIOR -- 直属上级
	 * 	同级：PersonQueryType.ALL_OF_EQUATIVE -- 同事
	 * 	直属下级：PersonQueryType.ALL_OF_SUBORDINATE -- 直属下级
	 * 	间接下级：PersonQueryType.ALL_OF_INDIRECT_SUBORDINATE -- 所有下级
	 * </pre>
	 * 
	 * @param referencePersons 相对的人
	 * @param personRelation 用户关系
	 * @return List<Long> 
	 */
	public List<Long> parse(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params, String personRelation){
		// params must be non-null here, unlike in parseNew. A missing "orgIds" entry leaves this
		// list empty, so the guard below returns early.
		List<Long> orgIds = new ArrayList<Long>();
		if(params.get("orgIds") != null) {
			orgIds = (List<Long>)params.get("orgIds");
		}
		List<Long> userIds = new ArrayList<Long>();
		// This early return comes before the runtime-log block, so empty input leaves no parse
		// path in the log.
		if (referencePersons == null || WfUtils.isEmpty(personRelation) || referencePersons.isEmpty() || orgIds.isEmpty()) {
			return userIds;
		}
		
		PersonQueryType queryType = null;
		logger.debug("RelationParticipantParser getUserIdsByPerson 参数 -- orgIds ："+WfUtils.listToString(orgIds, ",")+"; referencePersons : "+WfUtils.listToString(referencePersons, ",")+"");
		// No lookup is made for self: the reference persons are copied as given, duplicates
		// included.
		if (SELF.equals(personRelation)) {
			// 本人
			logger.debug("personRelation is "+SELF);
			// 待办本人处理特殊性，逻辑直接返回referencePersons
			userIds.addAll(referencePersons);
		} else {
			// A key that matches no case leaves queryType null. The result then stays empty, but
			// the log block is still written.
			switch (personRelation) {
			case INDIRECT_SUPERIOR:
				// 直属间接上级
				queryType = PersonQueryType.MANAGER_OF_INDIRECT_SUPERIOR;
				logger.debug("personRelation is "+INDIRECT_SUPERIOR+" and queryType :"+queryType);
				break;
			case SUPERIOR:
				// 直属上级
				queryType = PersonQueryType.MANAGER_OF_SUPERIOR;
				logger.debug("personRelation is "+SUPERIOR+" and queryType :"+queryType);
				break;
			case EQUAL:
				// 部门
				queryType = PersonQueryType.ALL_OF_EQUATIVE;
				logger.debug("personRelation is "+EQUAL+" and queryType :"+queryType);
				break;
			case SUBORDINATE:
				// 直属下级
				queryType = PersonQueryType.ALL_OF_SUBORDINATE;
				logger.debug("personRelation is "+SUBORDINATE+" and queryType :"+queryType);
				break;
			case INDIRECT_SUBORDINATE:
				// 直属间接下级
				queryType = PersonQueryType.ALL_OF_INDIRECT_SUBORDINATE;
				logger.debug("personRelation is "+INDIRECT_SUBORDINATE+" and queryType :"+queryType);
				break;
			default:
				break;
			}
			
			if (null != queryType) {
				// The sets drop repeated org and person ids, so each pair is queried once. HashSet
				// gives no fixed order, so results may arrive in any order.
				Set<Long> orgIdSet = new HashSet<Long>(orgIds);
				Set<Long> referencePersonSet = new HashSet<Long>(referencePersons);
				
				for (Long orgId : orgIdSet) {
					for (Long referencePerson : referencePersonSet) {
						String resultForHelper = null;
						Long queryOrgId = orgId;
						// An org id of 0 is replaced by the person's main org when the config
						// value is unset or parses as true. For example, a value of "false" or
						// "no" keeps 0 as the query org.
						if(orgId == 0L) {
							Object mainOrgDefault = WfConfigurationUtil.getConfigCenterVal("workflow.relation.mainorgdefault");
							if(mainOrgDefault == null || Boolean.parseBoolean(mainOrgDefault.toString())) {
								// 默认主组织
								queryOrgId = UserServiceHelper.getUserMainOrgId(referencePerson);
							}
						}
						// userIds is passed in and is the only list this branch returns, so
						// matches reach the result through this call. The returned string is used
						// only in the debug line.
						resultForHelper = PersonParticipantParser.handlePerson(queryOrgId, referencePerson, queryType, null, userIds);
						logger.debug("RelationParticipantParser getUserIdsByPerson result -- resultForHelper :" + resultForHelper + "; userIds :" + WfUtils.listToString(userIds, ",") + "");
					}
				}
			}
		}
		//设置解析路径
		RunTimeLog.get()
				.createBlock(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_4.getDesc(), RunTimeLog.get().collectAndSubstitution(referencePersons, "user"), RunTimeLog.get().collectAndSubstitution(userIds, "user")));
		// Closes the block opened just above; the two calls must stay paired.
		RunTimeLog.get().endBlock();
		return userIds;
	}

	/**
	 * 直属上级/直属间接上级
	 * @param referencePersons
	 * @param params
	 * @param personRelation
	 * @return
	 */
	public List<Long> parseNew(List<Long> referencePersons, Map<String, Object> params, String personRelation) {
		// Unlike parse, this method guards against null params, and an empty reference list
		// returns before any service is fetched.
		List<Long> userIds = new ArrayList<Long>();
		if (!WfUtils.isNotEmptyForCollection(referencePersons) || null == params || WfUtils.isEmpty(personRelation)) {
			return userIds;
		}
		
		List<Long> orgIds = new ArrayList<Long>();
		if(params.get("orgIds") != null) {
			// The entry is cast without a check, so a value that is not a List fails here.
			orgIds = (List<Long>)params.get("orgIds");
		}
		
		PersonQueryType queryType = null;
		// Only SUPERIOR and INDIRECT_SUPERIOR set a type, and these are the only two keys this
		// class passes in.
		switch (personRelation) {
			case SUPERIOR:// 直属上级
				queryType = PersonQueryType.MANAGER_OF_SUPERIOR;
				break;
			case INDIRECT_SUPERIOR:// 直属间接上级
				queryType = PersonQueryType.MANAGER_OF_INDIRECT_SUPERIOR;
				break;
			default:
				break;
		}
		
		WorkflowUserService wfUserService = ServiceFactory.getService(WorkflowUserService.class);
		Set<Long> referencePersonSet = new HashSet<Long>(referencePersons);
		Set<Long> orgIdSet = new HashSet<Long>(orgIds);
		// Persons form the outer loop here. An org id of 0 is sent as is, with no main-org
		// substitution, and empty orgIds gives an empty result without any query.
		for (Long userId : referencePersonSet) {
			for (Long orgId : orgIdSet) {
				PersonQueryParam personQueryParam = new PersonQueryParam();
				personQueryParam.setUserId(userId);
				personQueryParam.setOrgId(orgId);
				personQueryParam.setQueryType(queryType);
				// Results are appended without removing duplicates. For example, one manager found
				// through two orgs appears twice.
				userIds.addAll(wfUserService.getPerson(personQueryParam));
			}
		}
		// Unlike parse, no runtime-log block is recorded for this path.
		return userIds;
	}
}
