/*
 * Holds one start-node binding of a workflow model: node id, entity number and name, an optional
 * filter condition, whether starting is allowed, batch-start settings and allowed operations kept
 * as JSON text. getOperationNumbers turns that JSON into a comma-separated list of each element's
 * "number" value. clone builds a new item and clones the condition through its own clone, while
 * copy rewrites the node id of this same item for a duplicated model and returns it.
 */
package kd.bos.workflow.bpmn.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impexp.ConditionRule;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class StartItem extends BaseElement {
	private static final long serialVersionUID = -7692491477776574741L;
	private String nodeid;// 节点ID
	private String entitynumber;
	private String entityname;
	@ConditionRule
	private ConditionalRuleEntity condition; // 筛选条件
	private boolean allowstart;// 是否允许启动
	private String batchnumber;//允许批量启动
	private String batchnumname;
	/**
	 * Expected to be a JSON array of objects that carry a "number" key, as read by
	 * getOperationNumbers.
	 */
	private String operation; // 允许启动的工作流操作

	public String getNodeid() {
		return nodeid;
	}

	public void setNodeid(String nodeid) {
		this.nodeid = nodeid;
	}

	public String getEntitynumber() {
		return entitynumber;
	}

	public void setEntitynumber(String entitynumber) {
		this.entitynumber = entitynumber;
	}

	public String getEntityname() {
		return entityname;
	}

	public void setEntityname(String entityname) {
		this.entityname = entityname;
	}

	public ConditionalRuleEntity getCondition() {
		return condition;
	}

	public void setCondition(ConditionalRuleEntity condition) {
		this.condition = condition;
	}

	public boolean isAllowstart() {
		return allowstart;
	}

	public void setAllowstart(boolean allowstart) {
		this.allowstart = allowstart;
	}
	
	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}
	
	/**
	 * 批量发起
	 * @return
	 */
	public String getBatchnumber() {
		return batchnumber;
	}
    
	/**
	 * 批量发起
	 * @param batchnumber
	 */
	public void setBatchnumber(String batchnumber) {
		this.batchnumber = batchnumber;
	}

	/**
	 * 批量发起名称
	 * @return
	 */
	public String getBatchnumname() {
		return batchnumname;
	}
	
	/**
	 * 批量发起名称
	 * @param batchnumname
	 */
	public void setBatchnumname(String batchnumname) {
		this.batchnumname = batchnumname;
	}
	
	public String getOperationNumbers() {
		// For example, [{"number":"submit"},{"number":"audit"}] yields "submit,audit"; when
		// isNotEmpty rejects the value, the result is the empty string.
		if (WfUtils.isNotEmpty(operation)) {
			JSONArray opers = JSON.parseArray(operation);
			StringBuilder sb = new StringBuilder();
			int size = opers.size();
			for (int i = 0; i < size; i++) {
				JSONObject oper = opers.getJSONObject(i);
				sb.append(oper.getString("number"));
				// The comma goes only between elements, so the result never ends with a separator.
				if (i < size -1) {
					sb.append(",");
				}
			}
			return sb.toString();
		}
		return "";
	}

	@Override
	public StartItem clone() {
		StartItem item = new StartItem();
		item.setNodeid(getNodeid());
		item.setEntitynumber(getEntitynumber());
		item.setEntityname(getEntityname());
		// The condition may be null; only a non-null one is cloned, otherwise the new item keeps a
		// null condition.
		if (null != getCondition()) {
			item.setCondition((ConditionalRuleEntity) ((BaseConditionalRuleEntity)getCondition()).clone());
		}
		item.setAllowstart(isAllowstart());
		item.setOperation(getOperation());
		item.setBatchnumber(getBatchnumber());
		item.setBatchnumname(getBatchnumname());
		return item;
	}
	
	
	@Override
    public StartItem copy(DuplicateModel model) {

		// Changes this item in place; only the node id is rewritten, using the old and new model
		// keys.
		String oldValue=model.getModelKeyOld();
		String newValue=model.getModelKey();
		
        //节点ID
		String nodeId = getNodeid();
		// An empty node id is left as it is.
		if (WfUtils.isNotEmpty(nodeId)) {
			setNodeid(BpmnModelUtil.getCopyValueForReplace(nodeId,oldValue,newValue));
		}
        
        
        return this;
    }

}
