/*
 * Builds the show parameters for two person-assignment pickers of a workflow node: a floating
 * mobile form and a multi-select user list. Both public methods first pass the caller's string
 * variables and the business data entity through the shared builder. That builder turns ids into
 * longs, maps the scene and way codes, picks a caption and installs the close callback. Each
 * public method then adds its own extra custom parameters. The list variant depends on a user
 * filter for the current user type and yields null when no filter is available.
 */
package kd.bos.workflow.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class AssignPersonFormUtil {
	
	private static final String NODEID = "nodeId";
	private static final String EMPTYALLOW = "emptyallow";
	private static final String NEXTNODE = "nextNode";
	private static final String AFTERASSIGNNODE = "afterAssignNode";
	private static final String WF_TASKNODEHANDLERLISTF7 = "wf_tasknodehandlerlistf7";
	private static final String ALLINSTANCE = "all";
	private static final String NEXTNODES = "nextNodes";
	private static final String PARENTPAGEID = "parentPageId";
	/**
	 * The mobile form's close callback is identified by this class name together with the action
	 * id below, so the handler class has to exist under exactly this name.
	 */
	private static final String CALLBACK_CLASSNAME = "kd.bos.workflow.runtime.plugin.AssignPersonMobCloseCallBack";
	private static final String ACTIONID = "assignPersonMobile";

    /**
     * Adds nextNodes (an empty string when absent), the entity's primary key as businesskey and
     * its entity type name as entityId. The fixed caption is set after the shared builder has
     * already set its scene-based caption.
     */
    public static MobileFormShowParameter getMobAssignPersonShowParameter(Map<String,String> variables, DynamicObject dataEntity) {

		MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
		formShowParameter.setFormId("wf_assignpersonmobile"); 
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		CloseCallBack mobCloseCallBack = new CloseCallBack(CALLBACK_CLASSNAME, ACTIONID);
		// Runs first so the per-form parameters below are added on top of the shared map it
		// installs.
		buildCommonFormShowParameter(formShowParameter, variables, dataEntity ,mobCloseCallBack);
		
		String nextNodes = (variables.get(NEXTNODES)!=null) ? variables.get(NEXTNODES):"";
		formShowParameter.setCustomParam(NEXTNODES, nextNodes);
	
		formShowParameter.setCustomParam("businesskey", dataEntity.getPkValue());
		formShowParameter.setCustomParam("entityId", dataEntity.getDataEntityType().getName());
		
		formShowParameter.setCaption(ResManager.loadKDString("指定参与人","AssignPersonFormUtil_1","bos-wf-engine", new Object[0]));
		return formShowParameter;
	}

	/**
	 * Uses the caller's callback, unlike the mobile variant. It marks the list to cover all
	 * external user types, allow multiple selection and show frequent entries.
	 */
	public static ListShowParameter getAllowPersonListShowParameter(Map<String, String> variables, DynamicObject dataEntity, CloseCallBack closeCallBack) {
    	ListShowParameter formFormShow = ShowFormHelper.createShowListForm("bos_user", false);
    	buildCommonFormShowParameter(formFormShow, variables, dataEntity ,closeCallBack);
    	formFormShow.setCustomParam("externalUserType", ALLINSTANCE);
		String nextNodes = (variables.get(NEXTNODES)!=null) ? variables.get(NEXTNODES):"";
		formFormShow.setCustomParam(NEXTNODES, nextNodes);
    	// 允许多选
    	formFormShow.setMultiSelect(true);
		formFormShow.setFormId(WF_TASKNODEHANDLERLISTF7);
		//显示常用选项
		formFormShow.setShowFrequent(true);
		//根据内部用户or外部用户or全部 给过滤option进行赋值
		QFilter qfilter = UserShowFormUtil.getUserFilterByCurUserType();
		// When the current user type yields no filter, no list parameter is returned at all, so
		// callers must handle null.
		if ((qfilter == null)) {
			return null;
		}
		ListFilterParameter parameter = new ListFilterParameter();
    	List<QFilter> qFilters = new ArrayList<>(1);
		qFilters.add(qfilter);
		parameter.setQFilters(qFilters);
		formFormShow.setListFilterParameter(parameter);
		return formFormShow;
	}
    
    /**
     * Derives the shared custom parameters from the variable map and also returns that map; every
     * key is written even when its value is null. procdefid and procinstid go through
     * Long.parseLong, so a non-numeric value throws NumberFormatException, while a non-numeric
     * schemeid is simply left out.
     */
    private static Map<String, Object> buildCommonFormShowParameter(FormShowParameter showParameter, Map<String, String> variables, DynamicObject dataEntity ,CloseCallBack closeCallBack){
        Map<String, Object> customParams = new HashMap<String, Object>(8);
        Long processDefinitionId = null;
        if(variables.get("procdefid") != null){
            processDefinitionId = Long.parseLong(variables.get("procdefid"));
        }
        Long processInstId = null;
        if(variables.get("procinstid") != null){
            processInstId = Long.parseLong(variables.get("procinstid"));
        }
        Object schemeIdObj = variables.get("schemeid");
        // Example: schemeid "123" is stored as 123L, while "abc" adds no schemeid key.
        if(schemeIdObj != null && StringUtils.isNumeric(schemeIdObj.toString())){
            customParams.put("schemeid", Long.parseLong(schemeIdObj.toString()));
        }
        String nodeId = null;
        if(variables.get(NODEID) != null){
            nodeId = variables.get(NODEID);
        }
        String participantway = null;
        if(variables.get("participantway") != null){
            participantway = variables.get("participantway");
        }
        //后继节点名称（用在 ''指定后续节点参与人'' 和 ''指定下一步节点参与人''）
        String nextNodeName = null;
        if(variables.get("nextnodename") != null){
            nextNodeName = variables.get("nextnodename");
        }
        // 参与人方式
        if("empty".equals(participantway)){
            // The code empty is translated to emptyallow; any other way is passed through
            // unchanged.
            participantway = EMPTYALLOW;
        }
        // 场景方式（按照不同场景指定后继不同节点参与人）
        String participantscene = null;
        if(variables.get("participantscene")  != null){
            participantscene = variables.get("participantscene");
        }
        String caption = null;
        // 参与人场景（依赖于参与人场景，用来区别 ''指定后续节点参与人'' 和 ''指定下一步节点参与人''，在后台操作时正确传递参与人）
        if("assign".equals(participantscene)){
            participantscene = AFTERASSIGNNODE;
            if(nextNodeName != null){
                caption = String.format(ResManager.loadKDString("指定[%s]参与人","WorkflowServiceImpl_55","bos-wf-engine", new Object[0]), nextNodeName);
            } else {
                caption = ResManager.loadKDString("指定后续节点参与人","WorkflowServiceImpl_46","bos-wf-engine", new Object[0]);
            }
        } else if("only".equals(participantscene)) {
            participantscene = NEXTNODE;
            if(nextNodeName != null){
                caption = String.format(ResManager.loadKDString("指定[%s]参与人","WorkflowServiceImpl_55","bos-wf-engine", new Object[0]), nextNodeName);
            } else {
                caption = ResManager.loadKDString("指定下一步节点参与人","WorkflowServiceImpl_56","bos-wf-engine", new Object[0]);
            }
        }
        String businessKey = null;
        // A primary key of 1001L becomes the business key "1001"; a null key is stored as null.
        Object pkValue = dataEntity.getPkValue();
        if (pkValue != null) {
            businessKey = String.valueOf(pkValue);
        }
        String nodeAssignValue = null;
        if(variables.get("nodeassignvalues") != null){
            nodeAssignValue = variables.get("nodeassignvalues");
        }
        customParams.put("nodeassignvalue", nodeAssignValue);
        customParams.put("processdefinitionid", processDefinitionId);
        customParams.put("processinstanceid", processInstId);
        customParams.put("taskdefinitionkey", nodeId);
        customParams.put("personscence", participantscene);
        customParams.put("personway", participantway);
        customParams.put("nodetype", "UserTask");
        customParams.put("formid", businessKey);
        customParams.put("formnum", dataEntity.getDataEntityType().getName());
        // parentPageId is copied through exactly as given, possibly null.
        customParams.put(PARENTPAGEID, variables.get(PARENTPAGEID));
        showParameter.setCustomParams(customParams);
        showParameter.setCaption(caption);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setShowTitle(false);
        return customParams;
    }
}
