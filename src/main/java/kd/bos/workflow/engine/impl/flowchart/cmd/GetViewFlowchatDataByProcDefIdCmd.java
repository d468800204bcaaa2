/*
 * Produces flowchart data from a process definition id rather than a running instance, predicting
 * the path for a given bill. execute returns null when no id is given. Otherwise it resolves the
 * scheme id, loads the BPMN model if none is loaded, and builds a fresh codec context. When a bill
 * object is present it runs DefaultPrecomputatorCmd into that context, then converts the model to
 * graph XML adjusted by the predicted edges. The result map carries graph_xml, an optional tips
 * entry and the process definition information.
 */
package kd.bos.workflow.engine.impl.flowchart.cmd;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecContext;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.GetBpmnModelCmd;
import kd.bos.workflow.engine.impl.cmd.GetSchemeIdByProcDefIdAndDymCmd;
import kd.bos.workflow.engine.impl.cmd.precomputation.impl.DefaultPrecomputatorCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;

import org.dom4j.Node;

/**
 * 流程图初始化业务方法（带预估）(初始化流程定义)
 */
public class GetViewFlowchatDataByProcDefIdCmd extends GetPreComputerViewFlowchatDataCmd {
	private Long procDefId;
	private DynamicObject billObj;
	/**
	 * Kept here because the parent's field of the same name is private.
	 */
	private Boolean isThumbnail;

	public GetViewFlowchatDataByProcDefIdCmd(Long procDefId, DynamicObject billObj) {
		// Passing false turns off the parent's instance-based prediction; this class does its own
		// prediction in initContext.
		super(false, false, null);
		this.procDefId = procDefId;
		this.billObj = billObj;
	}
	
	public GetViewFlowchatDataByProcDefIdCmd(Long procDefId, DynamicObject billObj, Boolean isThumbnail) {
		super(false, false, isThumbnail, null);
		this.procDefId = procDefId;
		this.billObj = billObj;
		this.isThumbnail = isThumbnail;
	}

	@Override
	public Map<String, Object> execute(CommandContext commandContext) {
		if (WfUtils.isNotEmpty(procDefId)) {
			return getFlowchartInitDataByprocDefId(procDefId, billObj);
		}
		return null;
	}

	/**
	 * 初始化流程定义数据
	 */
	public Map<String, Object> getFlowchartInitDataByprocDefId(Long procDefId, DynamicObject billObj) {
		Map<String, Object> result = new HashMap<>();
		Long schemeId = new GetSchemeIdByProcDefIdAndDymCmd(procDefId, billObj).execute(Context.getCommandContext());
		// 获取BPMN模型对象
		if (bpmnModel == null) {
			// An already loaded model is reused.
			bpmnModel = new GetBpmnModelCmd(procDefId, schemeId, null).execute(Context.getCommandContext());
		}
		// 构建图形编码上下文
		context = new GraphCodecContext(bpmnModel);
		if (billObj != null) {
			// Without a bill object no prediction runs, so no edges are adjusted and no tips are
			// produced.
			initContext(procDefId, schemeId, billObj);
		}
		setContextConfig();
		// Applied after setContextConfig so the thumbnail flag is not overwritten by it.
		if (isThumbnail != null && isThumbnail) {
			context.getConfig().put("isThumbnail", true);
		}
		// 将 bpmnModel 转换成 Node,即基础图片xml
		Node node = GraphCodecUtils.convertBpmnModelToNode(bpmnModel, context);
		// 按照预估数据调整流程图
		adjustFlowSequence(node, context.getPreEdgeIds());
		result.put("graph_xml", node.asXML());
		// Present only when a precomputation item failed.
		Object error = context.getOtherInfo("tips");
		if (error != null) {
			result.put("tips", error);
		}
		// 流程定义信息
		addProcessDefinitionInfo(result, billObj, schemeId);
		return result;
	}

	/**
	 * 初始化context
	 */
	private void initContext(Long procDefId, Long schemaId, DynamicObject billObj) {
		CommandContext commandContext = Context.getCommandContext();
		// Same marker that the parent sets before the instance-based prediction.
		commandContext.addAttribute("fullViewFlowChat", "true");
		IPreComputorRecord precomputationProcess = new DefaultPrecomputatorCmd(procDefId, schemaId, billObj)
				.execute(commandContext);
		initPrecomputationContext(precomputationProcess);
	}
}
