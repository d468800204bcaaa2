/*
 * Encodes a BpmnModel as an mxGraphModel XML element, and sets the model's default canvas geometry
 * when it is initiated. encodeObject writes the grid flag from the context config, then adds a
 * root element with a placeholder cell "node_0", then appends the main process cell and the
 * drawing cells. Without pools, every element of the main process is encoded under the process
 * resource id. With pools, the pools are encoded under "node_1", then the elements of each pool's
 * lanes, then each process's elements that no lane claimed. The context's current node parent is
 * shared state, set right before each child codec call so that the child picks up its parent id.
 */
package kd.bos.workflow.bpmn.graph.codec;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.workflow.bpmn.graph.model.GraphIcon;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.Lane;
import kd.bos.workflow.bpmn.model.Pool;

import org.dom4j.Element;
import org.dom4j.Node;

public class GraphModelCodec extends GraphObjectCodec {

	public GraphModelCodec() {
		super("mxGraphModel");
	}

	@Override
	protected void encodeObject(GraphCodecContext ctx, Object instance, Node node) {
		// Anything other than a BpmnModel yields no output, and the node is left unchanged.
		if (!(instance instanceof BpmnModel)) {
			return;
		}

		if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {

			Element elm = (Element) node;

			// 初始化绘图配置
			initGraphConfig(elm, ctx);

			Element root = elm.addElement("root");
			// Only config-scheme encoding stamps the root with the current epoch milliseconds as
			// an XML comment.
			if (ctx.isConfigScheme()) {
				root.addComment(String.format("Time: %s", System.currentTimeMillis()));
			}

			// 添加一个空的mxCell 这里直接就是0 后面就是重1开始了
			GraphCodecUtils.appendNode(root, "mxCell", "node_0");
			// The process cell is appended before the drawing cells, so it directly follows node_0
			// in document order.
			encodeChildren(root, ctx);
		}
	}

	/**
	 * 初始化绘图配置信息
	 * 
	 * @param graph
	 * @param ctx
	 */
	protected void initGraphConfig(Element graph, GraphCodecContext ctx) {
		Map<String, Object> config = ctx.getConfig();
		// The value is cast to Boolean: true writes grid="1" and false writes "0".
		Object gridEnabled = config.get("gridEnabled");
		if (gridEnabled != null) {
			graph.addAttribute("grid", ((Boolean) gridEnabled).booleanValue() ? "1" : "0");
		} else {
			// 默认禁用
			graph.addAttribute("grid", "0");
		}
	}

	protected void encodeChildren(Element root, GraphCodecContext ctx) {
		// 编码Process信息
		encodeProcess(root, ctx);
		// 编码绘图元素
		encodeCells(root, ctx);
	}

	// 编码流程
	protected void encodeProcess(Element root, GraphCodecContext ctx) {
		kd.bos.workflow.bpmn.model.Process process = ctx.getModel().getMainProcess();
		// The codec is chosen by the runtime class of the main process.
		GraphObjectCodec processCodec = GraphCodecRegistry.getCodec(process.getClass());
		processCodec.encode(ctx, process, root);
	}

	// 编码绘图元素信息
	protected void encodeCells(Element root, GraphCodecContext ctx) {
		BpmnModel bpmnModel = ctx.getModel();
		List<Pool> pools = bpmnModel.getPools();

		// 没有泳道，则遍历Process里的所有绘图元素，统一展示
		if (pools == null || pools.isEmpty()) {
			encodeProcessElements(bpmnModel.getMainProcess(), root, ctx);
			return;
		}

		// 编码绘图元素 - 泳池
		for (Pool pool : pools) {
			GraphObjectCodec poolCodec = GraphCodecRegistry.getCodec(pool.getClass());
			ctx.setCurrentNodeParent("node_1");// 表示属于node_1的元素
			poolCodec.encode(ctx, pool, root);
		}

		// 编码绘图元素 - 泳道内的元素，并记录每个流程中未经泳道编码的元素
		Map<kd.bos.workflow.bpmn.model.Process, Set<String>> map = new HashMap<kd.bos.workflow.bpmn.model.Process, Set<String>>();
		for (Pool pool : pools) {
			kd.bos.workflow.bpmn.model.Process process = bpmnModel.getProcess(pool.getId());
			// A process shared by several pools gets its id set built only once, and every later
			// pool removes ids from that same set, so an element claimed by any lane is left out
			// of the final leftover pass.
			Set<String> ids = map.get(process);
			if (ids == null) {
				ids = getProcessElementsIds(process);
				map.put(process, ids);
			}

			// 流程元素，与Pool对应，统一展示
			List<Lane> lanes = process.getLanes();
			// A lane whose pool reference names a different pool is skipped here and is handled
			// when its own pool is visited.
			for (Lane lane : lanes) {
				if (pool.getId().equals(lane.getPoolRef())) {
					encodeLaneElements(ctx, lane, root);
					// The lane's references and pool flows are removed. Whatever is left is encoded
					// afterwards under the process.
					ids.removeAll(lane.getFlowReferences());
					ids.removeAll(lane.getBeloneToPoolFlows());
				}
			}
		}

		// 遍历未经过lane编码的元素，即流转于不同的Pool间的任务，进行编码
		for (Map.Entry<kd.bos.workflow.bpmn.model.Process, Set<String>> entry : map.entrySet()) {
			Set<String> elementIds = entry.getValue();
			// For example, a process with ids {a,b,c}, lane references {a} and pool flows {b}
			// leaves {c}, which is encoded under the process resource id. An empty set is skipped
			// because encodeProcessElements treats an empty set as no filter and would encode
			// every element again.
			if (elementIds != null && !elementIds.isEmpty()) {
				encodeProcessElements(entry.getKey(), elementIds, root, ctx);
			}
		}
	}

	// 编码流程绘图元素
	protected void encodeProcessElements(kd.bos.workflow.bpmn.model.Process process, Element root,
			GraphCodecContext ctx) {
		encodeProcessElements(process, null, root, ctx);
	}

	// ids 可以为空[null ,empty]
	protected void encodeProcessElements(kd.bos.workflow.bpmn.model.Process process, Set<String> ids, Element root,
			GraphCodecContext ctx) {
		Collection<FlowElement> elements = process.getFlowElements();
		// Thumbnail mode is on only when the config holds exactly Boolean.TRUE.
		boolean isThumbnail = Boolean.TRUE.equals(ctx.getConfig().get("isThumbnail"));
		// A null or empty ids set means that no id filter applies.
		boolean hasIdFilter = (ids != null && !ids.isEmpty());

		// 缩略图下，仅展示已经流转或正在流转的节点及流转线
		Set<String> displayIds = new HashSet<String>(10);
		// In thumbnail mode the allowed ids are the union of the context's traversed, current,
		// previous and skipped node and edge id sets.
		if (isThumbnail) {
			displayIds.addAll(ctx.getTraversedEdgeIds());// 连线
			displayIds.addAll(ctx.getTraversedNodeIds());// 流转过去的点
			displayIds.addAll(ctx.getCurrentNodeIds());// 当前节点
			displayIds.addAll(ctx.getPreNodeIds());// 模拟流程可能回起退节点
			displayIds.addAll(ctx.getPreEdgeIds());// 模拟流程 可能会连接线
			displayIds.addAll(ctx.getSkipNodeIds());// 跳转过去的节点
		}

		String resourceId = process.getResourceId();// process
		for (FlowElement element : elements) {
			String elementId = element.getId();// element id
			// 不在指定过滤Id范围内直接排除
			if (((hasIdFilter && !ids.contains(elementId)) // id不在范围内
					|| (isThumbnail && !displayIds.contains(elementId)))) {// 缩略图模式
				continue;
			}

			// Each kept element is encoded with the process resource id as its parent, and then
			// gets its optional icon cell.
			GraphObjectCodec codec = GraphCodecRegistry.getCodec(element.getClass());
			ctx.setCurrentNodeParent(resourceId);
			codec.encode(ctx, element, root);
			createGraphIcon(root, ctx, element);
		}

	}

	/**
	 * 添加流程元素上可能存在的图标
	 * 
	 * @param root
	 * @param ctx
	 * @param element
	 */
	protected void createGraphIcon(Element root, GraphCodecContext ctx, FlowElement element) {
		GraphIcon icon = element.getIcon();
		if (icon != null) {
			// 构建 从属于 流程元素上的....
			Element child = root.addElement("mxCell");
			child.addAttribute("id", String.format("%s_child", element.getId()));
			child.addAttribute("parent", element.getId());
			child.addAttribute("vertex", "1");
			child.addAttribute("style", icon.getStyle());

			Map<String, String> datas = icon.getIconDatas();
			// The properties Object is written only when the icon carries data, and it is tagged
			// as="properties".
			if (!datas.isEmpty()) {
				Element props = child.addElement("Object");
				for (Map.Entry<String, String> entry : datas.entrySet()) {
					props.addAttribute(entry.getKey(), entry.getValue());
				}
				props.addAttribute("as", "properties");
			}
			// 添加 位置属性
			GraphCodecRegistry.getCodec(GraphicInfo.class).encode(ctx, icon.getGraphicInfo(), child);
		}
	}

	// 编码泳道
	protected void encodeLaneElements(GraphCodecContext ctx, Lane lane, Node root) {
		// lane 自己包含的节点 本泳道的事件
		List<String> references = lane.getFlowReferences();
		List<String> poolFlows = lane.getBeloneToPoolFlows();
		BpmnModel bpmnModel = ctx.getModel();

		// lane 所属的pool id
		kd.bos.workflow.bpmn.model.Process process = bpmnModel.getProcess(lane.getPoolRef());
		// process 里面所有的元素
		List<FlowElement> elements = process.getFlowElementList();
		// The process is looked up by the lane's pool reference, which matches the pool-id lookup
		// in encodeCells. References are checked first, so an id that appears in both lists is
		// parented to the lane rather than to the pool.
		for (FlowElement element : elements) {
			// element id contain in lane reference
			if (references.contains(element.getId())) {
				GraphObjectCodec codec = GraphCodecRegistry.getCodec(element.getClass());
				ctx.setCurrentNodeParent(lane.getId());
				codec.encode(ctx, element, root);
			} else if (poolFlows.contains(element.getId())) {
				GraphObjectCodec codec = GraphCodecRegistry.getCodec(element.getClass());
				ctx.setCurrentNodeParent(lane.getPoolRef());
				codec.encode(ctx, element, root);
			}
		}
	}

	// 流程中所有的ids
	protected Set<String> getProcessElementsIds(kd.bos.workflow.bpmn.model.Process process) {
		Collection<FlowElement> elements = process.getFlowElements();
		// The set is sized to the element count, and duplicate ids collapse into a single entry.
		Set<String> ids = new HashSet<String>(elements.size());
		for (FlowElement element : elements) {
			ids.add(element.getId());
		}
		return ids;
	}

	/**
	 * 默认高度
	 * 
	 * @param context
	 * @return
	 */
	@Override
	protected int getHeight(GraphCodecContext context) {
		// A fixed height that is independent of the context, used by setGraphicInfo.
		return 1169;
	}

	/**
	 * 整体的宽度
	 * 
	 * @param context
	 * @return
	 */
	@Override
	protected int getWidth(GraphCodecContext context) {
		// A fixed width that is independent of the context, used by setGraphicInfo.
		return 826;
	}

	/**
	 * x轴距离
	 */
	@Override
	protected int getX() {
		return 0;
	}

	/**
	 * Y轴距离
	 */
	@Override
	protected int getY() {
		return 0;
	}

	@Override
	protected BpmnModel create() {
		return new BpmnModel();
	}

	@Override
	public BpmnModel initiation(ElementType elementType, GraphCodecContext context) {
		// Initiates the model already held by the context.
		return initiation(context.getModel(), elementType, context);
	}

	@Override
	protected BpmnModel initiation(Object obj, ElementType elementType, GraphCodecContext context) {
		// The superclass initiation runs first, and then the model's location is assigned.
		super.initiation(obj, elementType, context);
		// Graph Info
		setGraphicInfo(context);
		return context.getModel();
	}

	private void setGraphicInfo(GraphCodecContext context) {
		BpmnModel bpmnModel = context.getModel();
		// With the getters above, the location is (0,0) with width 826 and height 1169, and
		// subclasses can override each getter.
		GraphicInfo graphic = new GraphicInfo();
		graphic.setX(getX());
		graphic.setY(getY());
		graphic.setHeight(getHeight(context));
		graphic.setWidth(getWidth(context));
		bpmnModel.setLocation(graphic);
	}

}
