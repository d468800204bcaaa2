/*
 * Contract for nodes that expose their extension attribute groups, keyed by string.
 */
package kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate;

import java.util.Map;

import kd.bos.workflow.bpmn.model.ExtendAttributeGroup;

/**
 * 可按节点模板扩展属性的节点：节点上启用的扩展属性组
 */
public interface ISupportExtension {

	Map<String, ExtendAttributeGroup> getExtAttrGroup();
}
