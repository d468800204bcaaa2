/*
 * Builds a WFProcess summary of a deployed process definition, found either by process key and
 * version or by a bill and an operation. execute picks the lookup from which constructor fields
 * are set, then loads the resource the definition points to. It passes both to getProcessInfo,
 * which parses the resource data as JSON and reads its "properties" object. Helper methods each
 * turn one section of those properties into engine objects (bill exception operations, execution
 * listeners, variables, extended attribute groups), returning empty collections when a section is
 * absent. A missing definition, or any failure while parsing, ends in a null result.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFBillExceptionOp;
import kd.bos.workflow.engine.dynprocess.freeflow.WFExtendAttributeGroup;
import kd.bos.workflow.engine.dynprocess.freeflow.WFListener;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.dynprocess.freeflow.WFVariable;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class GetProcessInfoCmd implements Command<WFProcess>, Serializable {

	private static final long serialVersionUID = -6136573379663911690L;
	private static final String ID = "id";
	
	/**
	 * Marked transient, so the logger is not part of the serialized state of the command.
	 */
	private transient Log log = LogFactory.getLog(this.getClass());	
	private String number;
	/**
	 * An empty value and the literal "latest" are treated the same when looking up the definition.
	 */
	private String version;
	private DynamicObject bill;
	/**
	 * When empty, the bill lookup uses the "submit" operation.
	 */
	private String operation;
	
	public GetProcessInfoCmd(String number, String version) {
		this.number = number;
		this.version = version;
	}
	
	public GetProcessInfoCmd(DynamicObject bill, String operation) {
		this.bill = bill;
		this.operation = operation;
	}

	@Override
	public WFProcess execute(CommandContext commandContext) {
		// Rejects the call only when neither lookup key is available; when both are given, a
		// non-empty number takes precedence over the bill.
		if(WfUtils.isEmpty(number) && bill == null) {
			throw new WFIllegalArgumentException(ResManager.loadKDString("参数流程编码(number)和单据信息(bill)不能同时为空。",
					"GetProcessInfoCmd_1", "bos-wf-engine", new Object[0]));
		}
		
		ProcessDefinitionEntity processDefinition = null;
		if(WfUtils.isNotEmpty(number)) {
			processDefinition = getProcessDefinition(commandContext, number, version);
		} else {
			processDefinition = getProcessDefinition(commandContext, bill, operation);
		}		
		// A definition that cannot be found is not an error here; the caller simply gets null.
		if(processDefinition == null) {
			return null;
		}
		
		ResourceEntity resource = commandContext.getResourceEntityManager().findById(processDefinition.getResourceId());
		// Any exception from parsing or mapping the resource, such as malformed JSON, is logged as
		// a warning and turned into a null return instead of propagating.
		try {
			return getProcessInfo(processDefinition, resource);
		} catch(Exception e) {
			log.warn(WfUtils.getExceptionStacktrace(e));
		}
		
		return null;
	}
	
	private ProcessDefinitionEntity getProcessDefinition(CommandContext commandContext, String number, String version) {
		// A concrete version is passed through as given; an empty version and "latest" both pass
		// null, so they behave identically.
		if(WfUtils.isNotEmpty(version) && !"latest".equals(version)) {
			return BPMNUtil.findProcessDefinition(commandContext, number, version);
		} else {
			return BPMNUtil.findProcessDefinition(commandContext, number, null);
		}
	}
	
	private ProcessDefinitionEntity getProcessDefinition(CommandContext commandContext, DynamicObject bill, String operation) {
		// The default operation key, replaced by any non-empty operation supplied to the
		// constructor.
		String key = "submit";
		if(WfUtils.isNotEmpty(operation)) {
			key = operation;
		}
		return BPMNUtil.findProcessDefinition(commandContext, bill, key);
	}
	
	private WFProcess getProcessInfo(ProcessDefinitionEntity procDef, ResourceEntity resource) {		
		// The resource data is the JSON model; its "properties" object holds the process-level
		// settings that the methods below read.
		JSONObject datas = JSON.parseObject(resource.getData());
		JSONObject properties = datas.getJSONObject("properties");
		//本地化数据
		JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatasFromResource(resource);
		
		WFProcess process = new WFProcess();
		
		// The number comes from the definition key rather than from the JSON, so it always matches
		// the definition that was found.
		process.setNumber(procDef.getKey());
		process.setName(getProcessName(properties, multiLangDatas));
		process.setEntraBill(properties.getString("entraBill"));
		process.setEntraBillId(properties.getString("entraBillId"));
		process.setEntraBillName(getProcessEntraBillName(properties, multiLangDatas));
		// fastjson's getBoolean yields null when the key is absent, so this flag and
		// withdrawProcInAuditing may be null rather than false.
		process.setAutoAuditWhenSamePerson(properties.getBoolean("autoAuditWhenSamePerson"));
		process.setBillExceptionOp(getBillExceptionOp(properties));
		process.setExecutionListeners(getExecutionListeners(properties));
		process.setVariables(getVairables(properties));
		process.setExtAttrGroup(getExtAttrGroup(properties));
		process.setWithdrawProcInAuditing(properties.getBoolean("withdrawProcInAuditing"));

		return process;
	}
	
	 /**
	  * Maps each key of extAttrGroup, a node number, to a group holding its groupEnable flag and
	  * its raw extAttrValue JSON object. For example,
	  * {"n1":{"groupEnable":true,"extAttrValue":{...}}} gives one entry keyed "n1". A missing
	  * section yields an empty map.
	  */
	 private Map<String, WFExtendAttributeGroup> getExtAttrGroup(JSONObject properties)
	   {
	     JSONObject extAttrGroup = properties.getJSONObject("extAttrGroup");
	     if (extAttrGroup == null) {
	       return new HashMap<>();
	     }
	     Map<String, WFExtendAttributeGroup> extGroups = new HashMap<>(extAttrGroup.size());
	     for (String nodeNumber : extAttrGroup.keySet()) {
	       JSONObject extAttrInfo = extAttrGroup.getJSONObject(nodeNumber);
	       WFExtendAttributeGroup wfExtendAttributeGroup = new WFExtendAttributeGroup();
	       wfExtendAttributeGroup.setGroupEnable(extAttrInfo.getBoolean("groupEnable"));
	       
	       wfExtendAttributeGroup.setExtAttrValue(extAttrInfo.getJSONObject("extAttrValue"));
	       
	       extGroups.put(nodeNumber, wfExtendAttributeGroup);
	     }
	     return extGroups;
	   }
	
	/**
	 * Reads path node_1.name from the localized data, with the plain "name" property as the
	 * default value; the cast relies on the util returning a LocaleString.
	 */
	private LocaleString getProcessName(JSONObject properties, JSONObject multiLangDatas) {
		String namePath = "node_1.name";
		String defaultValue = properties.getString("name");
		return (LocaleString) BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, namePath, defaultValue);
	}
	
	/**
	 * Same lookup as getProcessName, but for the path node_1.entraBillName and the "entraBillName"
	 * default.
	 */
	private LocaleString getProcessEntraBillName(JSONObject properties, JSONObject multiLangDatas) {
		String namePath = "node_1.entraBillName";
		String defaultValue = properties.getString("entraBillName");
		return (LocaleString) BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, namePath, defaultValue);
	}
	
	/**
	 * Converts each element of billExceptionOp, in array order, into an operation carrying id,
	 * oper and procaction. A missing or empty array gives an empty list.
	 */
	private List<WFBillExceptionOp> getBillExceptionOp(JSONObject properties) {
		JSONArray billExceptions = properties.getJSONArray("billExceptionOp");
		if(billExceptions == null || billExceptions.isEmpty()) {
			return new ArrayList<WFBillExceptionOp>();
		}
		
		int size = billExceptions.size();
		JSONObject billException = null;
		WFBillExceptionOp exceptionOp = null;
		List<WFBillExceptionOp> exceptionOps = new ArrayList<WFBillExceptionOp>(size);
		for(int i = 0; i < size; ++i) {
			billException = billExceptions.getJSONObject(i);
			exceptionOp = new WFBillExceptionOp();
			exceptionOp.setId(billException.getString(ID));
			exceptionOp.setOper(billException.getString("oper"));
			exceptionOp.setProcaction(billException.getString("procaction"));
			exceptionOps.add(exceptionOp);
		}
		
		return exceptionOps;
	}
	
	/**
	 * Copies each entry of executionListeners in order. Note that the JSON key for the type is the
	 * lower-case "implementationtype".
	 */
	private List<WFListener> getExecutionListeners(JSONObject properties) {
		JSONArray executionListeners = properties.getJSONArray("executionListeners");
		if(executionListeners == null || executionListeners.isEmpty()) {
			return new ArrayList<WFListener>();
		}
		
		int size = executionListeners.size();
		WFListener listener = null;
		JSONObject executionListener = null;
		List<WFListener> listeners = new ArrayList<WFListener>(size);
		for(int i = 0; i < size; ++i) {
			executionListener = executionListeners.getJSONObject(i);
			listener = new WFListener();
			listener.setId(executionListener.getString(ID));
			listener.setEvent(executionListener.getString("event"));
			listener.setImplementation(executionListener.getString("implementation"));
			listener.setImplementationType(executionListener.getString("implementationtype"));
			listeners.add(listener);
		}
		
		return listeners;
	}
	
	/**
	 * Variables sit two levels down, under variableGroup.variables. A missing group, or a missing
	 * or empty array, gives an empty list.
	 */
	private List<WFVariable> getVairables(JSONObject properties) {
		JSONObject variableGroup = properties.getJSONObject("variableGroup");
		if(variableGroup == null) {
			return new ArrayList<WFVariable>();
		}
		JSONArray vars = variableGroup.getJSONArray("variables");
		if(vars == null || vars.isEmpty()) {
			return new ArrayList<WFVariable>();
		}
		
		int size = vars.size();
		JSONObject var = null;
		WFVariable variable = null;
		Object value = null;
		List<WFVariable> variables = new ArrayList<WFVariable>(size);
		for(int i = 0; i < size; ++i) {
			var = vars.getJSONObject(i);
			variable = new WFVariable();
			variable.setId(var.getString(ID));
			variable.setName(var.getString("name"));
			variable.setType(var.getString("type"));
			// The default is kept only if it is Serializable. Strings, numbers and fastjson
			// objects pass, while a null value fails the instanceof test and leaves the default
			// unset.
			value = var.get("defaultvalue");
			if(value instanceof Serializable) {
				variable.setDefaultValue((Serializable)value);
			}
			variable.setDescription(var.getString("description"));
			variables.add(variable);
		}
		
		return variables;
	}

}
