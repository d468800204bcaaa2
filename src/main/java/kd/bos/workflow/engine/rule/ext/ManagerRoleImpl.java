/*
 * Turns an organization reference into the workflow role IDs of that organization's managers,
 * returned as one comma-joined string. parseExpression first normalizes the parameter into a list
 * of org IDs. It then asks PersonParticipantParser for each org's managers and maps each manager
 * user to a role ID through OrgRelationUtil. A null parameter or an empty List gives null. An
 * unsupported parameter type or an unparsable ID string throws KDException. Finding no roles gives
 * an empty string.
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
 * 根据组织负责人获取其工作流角色ID
 *
 */
public class ManagerRoleImpl implements IExtExpressionParse {
	/**
	 * Created per instance from the runtime class, so subclasses log under their own class name.
	 */
	private Log log = LogFactory.getLog(this.getClass());

    @Override
    public Object parseExpression(AgentExecution execution,Object param) {
        if(param == null)
            return null;
        List<Long> orgIds = new ArrayList<>();
        if( param instanceof Long){
            Long orgId = (Long)param;
            orgIds.add(orgId);
        }else if(param instanceof DynamicObject){
            DynamicObject dynObj = (DynamicObject)param;
            Long orgId = dynObj.getLong("id");
            orgIds.add(orgId);
        }else if( param instanceof String){
            if(WfUtils.isNotEmptyString(param)){
                try{
                    // A string with commas is read as several org IDs, and pieces that
                    // WfUtils.isNotEmpty rejects are skipped, so "101,,102" yields 101 and 102.
                    // Any piece Long.parseLong cannot read lands in the catch below.
                    if(param.toString().contains(",")){
                        String[] oidArr =  param.toString().split(",");
                        for (int i= 0;i<oidArr.length;i++){
                            if(WfUtils.isNotEmpty(oidArr[i])){
                                orgIds.add(Long.parseLong(oidArr[i]));
                            }
                        }
                    }else {
                        Long orgId = Long.valueOf((String)param);
                        orgIds.add(orgId);
                    }
                }catch (Exception e){
                    throw new KDException(WFErrorCode.conditionParseError(),
                            String.format(ResManager.loadKDString("负责人工作流角色解析错误，传入组织ID“%s”不能转化为正确的Long类型，请检查。", "ManagerRoleImpl_3", "bos-wf-engine", new Object[0]),param));
                }
            }

        }else if(param instanceof DynamicObjectCollection){
            DynamicObjectCollection users = (DynamicObjectCollection) param;
            if( users!= null){
                for(int i = 0;i<users.size();i++){
                    orgIds.add(users.get(i).getLong("id"));
                }
            }
        }else if(param instanceof List){
            if(((List)param).isEmpty()){
                return null;
            }
            // The first element's type decides how the whole list is read. If it is neither a
            // DynamicObject nor a DynamicObjectCollection, no org IDs are collected and the method
            // ends with an empty string.
            if(((List)param).get(0) instanceof DynamicObject){
                for (DynamicObject d : (List<DynamicObject>)param){
                    orgIds.add(d.getLong("id"));
                }
            }else if(((List)param).get(0) instanceof DynamicObjectCollection ){
                for (DynamicObjectCollection collection : (List<DynamicObjectCollection>)param){
                    for(DynamicObject i : collection){
                        orgIds.add(i.getLong("id"));
                    }
                }
            }

        }else{
            throw new KDException(WFErrorCode.conditionParseError(),ResManager.loadKDString("无法解析组织ID。参数类型错误，请检查。", "ManagerRoleImpl_1", "bos-wf-engine", new Object[0]));
        }
        //################  解析end

        String resultForHelper ="";

        // 根据组织ID获取负责人
        List<Long> userIds = new ArrayList<>();
        if(!orgIds.isEmpty()){
            for(Long orgId  : orgIds){
                List<Long> ud = new ArrayList<>();
                // Each org gets its own fresh list for handlePerson to fill, so one org's results
                // never mix into the next. resultForHelper keeps only the last org's helper text,
                // which is used just for the debug log.
                resultForHelper = PersonParticipantParser.handlePerson(orgId, 0L, PersonQueryType.MANAGER_OF_ORG, null, ud);
                if(!ud.isEmpty()){
                    userIds.addAll(ud);
                }
            }
        }
        
        //根据用户ID获取工作流角色ID，以逗号拼接
        String ret = "";
        StringBuilder result = new StringBuilder();
        if (!userIds.isEmpty()) {
        	// Managers shared by several orgs stay duplicated, so the same role ID can appear more
        	// than once. Users without a role are skipped.
        	for(Long id : userIds) {
        		String role = OrgRelationUtil.getWfRoleIdByUid(id);
        		if(WfUtils.isNotEmpty(role)) {
        			result.append(role).append(",");
        		}
        	}
        	// Drops the trailing separator: roles "11" and "12" build "11,12," and become "11,12".
        	// If no role was appended, ret stays the empty string.
        	if(result.length() > 1 && result.toString().endsWith(",")) {
        		ret = result.substring(0, result.length()-1);
        	}
        }
        
        log.debug(String.format("ManagerRoleImpl resultForHelper[%s]:orgId[%s],userIds[%s],ret[%s]",  resultForHelper,  WfUtils.listToString(orgIds, ","), WfUtils.listToString(userIds, ","),ret));
        return ret;
    }
}
