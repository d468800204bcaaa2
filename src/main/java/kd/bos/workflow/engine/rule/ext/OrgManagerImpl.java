/*
 * Resolves one or more organization references to the user IDs of their managers and returns them
 * as a comma-joined string. parseExpression normalizes the parameter into org IDs; it accepts a
 * Long, a DynamicObject, a numeric String, a DynamicObjectCollection, or a List of either. It then
 * calls PersonParticipantParser.handlePerson once per org with the MANAGER_OF_ORG query and
 * concatenates every returned user ID. A null parameter or an empty List gives null. An
 * unsupported type or an unparsable ID throws KDException.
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
 * 获取组织负责人的用户ID
 *
 */
public class OrgManagerImpl implements IExtExpressionParse {

    @Override
    public Object parseExpression(AgentExecution execution,Object param) {
        // Looked up on every call rather than held in a field.
        Log log = LogFactory.getLog(this.getClass());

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
            // A string that WfUtils.isNotEmptyString rejects adds no org ID, so the result is
            // built from an empty list.
            if(WfUtils.isNotEmptyString(param)){
                try{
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
                    // The message reuses the ManagerRoleImpl_3 resource key, so it shares its
                    // wording with the role parser.
                    throw new KDException(WFErrorCode.conditionParseError(),String.format(ResManager.loadKDString("负责人工作流角色解析错误，传入组织ID“%s”不能转化为正确的Long类型，请检查。", "ManagerRoleImpl_3", "bos-wf-engine", new Object[0]),param));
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
            // Only the first element is inspected to choose between a list of DynamicObjects and a
            // list of collections. Any other element type leaves the org list empty.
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
            throw new KDException(WFErrorCode.conditionParseError(),ResManager.loadKDString("无法解析组织ID，参数类型错误，请检查。", "OrgManagerImpl_1", "bos-wf-engine", new Object[0]));
        }


        //################  解析end

        String resultForHelper ="";

        // 根据组织ID获取负责人
        List<Long> userIds = new ArrayList<>();
        if(!orgIds.isEmpty()){
            for(Long orgId  : orgIds){
                List<Long> ud = new ArrayList<>();
                // Passes the org ID with user ID 0, so the query is driven by the organization.
                // Each call fills its own list, and managers of several orgs are appended in org
                // order without removing duplicates.
                resultForHelper = PersonParticipantParser.handlePerson(orgId, 0L, PersonQueryType.MANAGER_OF_ORG, null, ud);
                if(!ud.isEmpty()){
                    userIds.addAll(ud);
                }
            }
        }


        //拿到人的id
        String ret = WfUtils.listToString(userIds, ",");

        // Only the last org's helper text is logged, because resultForHelper is overwritten inside
        // the loop.
        log.debug(String.format("OrgManagerImpl resultForHelper[%s]:orgId[%s],ret[%s]",  resultForHelper,  WfUtils.listToString(orgIds, ","), ret));
        return ret;
    }
}
