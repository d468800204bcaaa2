/*
 * Computes user ids for a person-type participant whose "value" field holds comma-separated user
 * ids or, when a variable scope is given, proc expressions evaluated against the business object.
 * A shared instance is exposed through getInstance. The resulting list is written to the runtime
 * log, and any failure is rethrown as a KDException carrying the participant parse error code.
 * handlePerson separately queries organisation-based persons through UserServiceHelper and appends
 * them to the caller's list.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PersonQueryParam;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.engine.impl.log.ParticipantParseProcess;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.exception.WFErrorCode;

public class PersonParticipantParser implements IWorkflowPlugin {

	private Log log = LogFactory.getLog(getClass());

	private static PersonParticipantParser uniqueInstance = new PersonParticipantParser();

	protected static PersonParticipantParser getInstance() {
		return uniqueInstance;
	}

	@Override
	public List<Long> calcUserIds(DynamicObject pme, String entityNumber, String businessKey) {
		return getUserIdsForPersonParticipant(pme);
	}

	@Override
	public List<Long> calcUserIds(DynamicObject pme, String entityNumber, DynamicObject businessModel) {
		return getUserIdsForPersonParticipant(pme);
	}

	/**
	 * This is the only entry point that supplies a variable scope and business object, so it is
	 * the only one where expression entries are evaluated.
	 */
	public List<Long> calcUserIds(VariableScope variableScope, DynamicObject pme, String entityNumber, String businessKey) {
		return getUserIdsForPersonParticipant(variableScope, pme, WfUtils.findBusinessObject(businessKey, entityNumber));
	}

	/**
	 * Without a scope an expression entry is parsed as a literal id, and Long.valueOf fails. The
	 * failure surfaces as the KDException below.
	 */
	private List<Long> getUserIdsForPersonParticipant(DynamicObject pme) {
		return getUserIdsForPersonParticipant(null, pme, null);
	}

	private List<Long> getUserIdsForPersonParticipant(VariableScope variableScope, DynamicObject pme, DynamicObject bill) {

		List<Long> list = new ArrayList<>();
		try {
			String[] ids = pme.getString("value").split(",");
			for (int j = 0; j < ids.length; j++) {
				String id = ids[j].trim();
				// 必须是el表达式
				if (variableScope != null && id.matches("\\$?\\{\\s*proc\\..+?\\}")) {
					String personId = ExpressionCalculatorUtil.contentParser(
							id.replace("$", ""), bill, variableScope, false);
					if (personId != null && personId.matches("\\d+")) {
						list.add(Long.valueOf(personId));
					} else {
						log.debug(String.format("person expression value (%s) not a valid ID format.", personId));
					}
				} else if (!id.isEmpty() && !list.contains(Long.valueOf(id))) {
					list.add(Long.valueOf(id));
				}
			}

			// 运行时日志
			RunTimeLog.get().createBlock(
					String.format(ParticipantParseProcess.PERSONRE.getDesc(), list.size() == 0 ? ParticipantParseProcess.NULL.getDesc() : RunTimeLog.get().collectAndSubstitution(list, "user")));
			RunTimeLog.get().endBlock();
			return list;

		} catch (Exception e) {
			throw new KDException(WFErrorCode.participantParseError(), new Object[] { e.getMessage() });
		}
	}

	/**
	 * 对组织角色、组织角色+岗位、组织负责人类型处理人进行计算
	 * 
	 * @param orgId
	 * @param userId
	 * @param queryType
	 * @param isQuerySuperior
	 * @param userIds
	 * @return
	 */
	public static String handlePerson(long orgId, long userId, PersonQueryType queryType, Boolean isQuerySuperior, List<Long> userIds) {
		PersonQueryParam param = new PersonQueryParam();
		param.setOrgId(orgId);
		param.setUserId(userId);
		param.setQueryType(queryType);
		param.setIncludeMultipleUserTypes(Boolean.TRUE);
		// An explicit isQuerySuperior wins. Otherwise only a manager-of-organisation query turns
		// on querying the superior.
		if (null != isQuerySuperior) {
			param.setQuerySuperior(isQuerySuperior);
		} else if (queryType != null) {
			if (queryType.getValue() == PersonQueryType.MANAGER_OF_ORG.getValue()) {
				param.setQuerySuperior(Boolean.TRUE);
			}
		}
		// Found ids are appended to the caller's list. The parameter's error message is returned
		// whether or not anything was found.
		List<Long> resultList = UserServiceHelper.getPerson(param);
		if (null != resultList && !resultList.isEmpty()) {
			userIds.addAll(resultList);
			return param.getErrorMsg();
		}

		return param.getErrorMsg();
	}

}
