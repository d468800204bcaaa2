/*
 * Finds the direct superiors of one or more users and returns their user IDs as a comma-joined
 * string. parseExpression turns the parameter into a list of user IDs and calls getManager for
 * each. getManager asks PersonParticipantParser for the MANAGER_OF_SUPERIOR of that user, and
 * every result is appended. A null parameter gives null and an empty List gives an empty string.
 * An unsupported type or an unparsable ID string throws KDException.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.PersonParticipantParser;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 用户的直接上级
 *
 */
public class UserManagerImpl implements IExtExpressionParse {

	/**
	 * Protected and per instance, so subclasses log through it under their own class name.
	 */
	protected Log log = LogFactory.getLog(this.getClass());

	@Override
	public Object parseExpression(AgentExecution execution, Object param) {
		if (param == null)
			return null;

		List<Long> userId = new ArrayList<>();
		if (param instanceof Long) {
			// A Long is taken as is; IDs read from entities are kept only when WfUtils.isNotEmpty
			// accepts them.
			userId.add((Long) param);
		} else if (param instanceof DynamicObject) {
			DynamicObject dynObj = (DynamicObject) param;
			Long val = dynObj.getLong("id");
			if (WfUtils.isNotEmpty(val)) {
				userId.add(val);
			} else {
				log.debug("no userId in dynamicObject");
			}
		} else if( param instanceof DynamicObjectCollection){
			DynamicObjectCollection users = (DynamicObjectCollection) param;
			for(int i = 0;i<users.size();i++){
				Long tmp = users.get(i).getLong("id");
				if (WfUtils.isNotEmpty(tmp)){
					userId.add(tmp);
				}
			}
		}else if (param instanceof String) {
			if (WfUtils.isNotEmptyString(param)) {
				try {
					String paramStr = param.toString();
					// "8,,9" gives users 8 and 9. A piece such as "x" makes Long.valueOf throw,
					// and the catch rewraps that as a KDException naming the whole parameter.
					if (paramStr.contains(",")) {
						String[] uidArr = paramStr.split(",");
						for (int i = 0; i < uidArr.length; i++) {
							if (WfUtils.isNotEmpty(uidArr[i])) {
								userId.add(Long.valueOf(uidArr[i]));
							}
						}
					} else {
						Long uid = Long.valueOf(paramStr);
						userId.add(uid);
					}
				} catch (Exception e) {
					StringBuilder s = new StringBuilder();
					s.append(String.format(
							ResManager.loadKDString("属于工作流条件解析错误，传入用户ID不能转化为正确的Long类型，请检查，param：%s。", "UserManagerImpl_1",
									"bos-wf-engine", new Object[0]),
							param));
					throw new KDException(WFErrorCode.conditionParseError(), new Object[] { s });
				}
			}
		}else if(param instanceof List){
			if(((List) param).isEmpty()){
				return "";
			}
			// The first element decides whether the list holds DynamicObjects or collections of
			// them. Other element types yield no users and an empty result.
			if(((List) param).get(0) instanceof  DynamicObject){
				for(DynamicObject d: (List<DynamicObject>)param){
					Long tmp = d.getLong("id");
					if (WfUtils.isNotEmpty(tmp)){
						userId.add(tmp);
					}
				}
			}else if(((List) param).get(0) instanceof DynamicObjectCollection){
				for (DynamicObjectCollection collection : (List<DynamicObjectCollection>)param){
					for(DynamicObject d : collection){
						Long tmp = d.getLong("id");
						if (WfUtils.isNotEmpty(tmp)){
							userId.add(tmp);
						}
					}
				}
			}

		}else {
			throw new KDException(WFErrorCode.conditionParseError(), ResManager.loadKDString("属于工作流条件解析错误，参数类型错误，请检查。",
					"UserManagerImpl_2", "bos-wf-engine", new Object[0]));
		}

		List<Long> ret = new ArrayList<>();
		if(userId.size()>0){
			// 根据用户ID获取上级
			for(Long id : userId){
				List<Long> userIds = getManager(id);
				if(userIds.size()>0){
					ret.addAll(userIds);
				}
			}
		}

		String o = WfUtils.listToString(ret, ",");
		log.debug(String.format("lastResult:[%s]", o));
		return o;
	}

	/**
	 * Queries with org ID 0 and the given user ID, fills a fresh list and logs the helper text.
	 * Being protected, it can be overridden to change how a user's superior is found.
	 */
	protected List<Long> getManager(Long id) {
		List<Long> userIds = new ArrayList<>();
		String resultForHelper = PersonParticipantParser.handlePerson(0L, id,
				PersonQueryType.MANAGER_OF_SUPERIOR, null, userIds);
		log.debug(String.format("user direct manager resultForHelper[%s]:userId[%s],ret[%s]", resultForHelper, id,
				WfUtils.listToString(userIds, ",")));
		return userIds;
	}
}
