/*
 * Mutable holder of two maps from node-template key, one to attribute definitions as JSON arrays
 * and one to names.
 */
package kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate;

import com.alibaba.fastjson.JSONArray;
import java.util.HashMap;
import java.util.Map;

/**
 * 节点模板的扩展属性：模板编码 -> 属性定义，模板编码 -> 名称
 */
public class NodeTemplateExtAttrEntity {

	/**
	 * Starts as an empty map, while extNameMap stays null until it is set, so readers of names
	 * must allow for null.
	 */
	private Map<String, JSONArray> extAttrMap = new HashMap<>();
	private HashMap<String, String> extNameMap;

	public Map<String, JSONArray> getExtAttrMap() {
		return extAttrMap;
	}

	public void setExtAttrMap(Map<String, JSONArray> extAttrMap) {
		this.extAttrMap = extAttrMap;
	}

	public HashMap<String, String> getExtNameMap() {
		return extNameMap;
	}

	public void setExtNameMap(HashMap<String, String> extNameMap) {
		this.extNameMap = extNameMap;
	}

}
