/*
 * Turns a list of related bills into a graph model for rendering. It picks a single or virtual
 * root, then walks the graph breadth-first to give each card an id and fill source back-links. It
 * then splits the graph into depth layers, folds crowded layers into stacked cards by entity or
 * bill type, trims layers and cards past configured limits, and removes back edges. Finally it
 * drops virtual nodes and fills card content through per-relation handlers. The map of relations
 * keyed by unique key is shared and changed by every step, so the steps must run in the order
 * getBillRelationModel calls them.
 */
package kd.bos.workflow.bizflow.graph.render;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bizflow.graph.handler.BillRelationCardHandlerFactory;
import kd.bos.workflow.bizflow.graph.handler.IBillRelationCardHandler;
import kd.bos.workflow.bizflow.graph.model.BillCardPlugin;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.model.BillTypeInfo;
import kd.bos.workflow.bizflow.graph.model.CardBillInfo;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;

/**
 * 业务流转单据关联关系渲染抽象类。
 */
public abstract class AbstractBillRelationGraphRender implements IBillRelationGraphRender {

	/**
	 * 叠加阙值。
	 */
	protected int stackLimit;

	/**
	 * 当前业务实体编码。
	 */
	protected String currentEntityNumber;

	/**
	 * 日志记录器。
	 */
	protected Log logger = LogFactory.getLog(getClass());

	/**
	 * 业务数据ID。
	 */
	protected String currentBusinessKey;

	/**
	 * 业务流转最大层级数。
	 */
	private int maxLevel = 30;

	/**
	 * 业务流转最大层级内单据卡片数量。
	 */
	private int levelMaxCount = 100;

	/**
	 * 关联关系是否存在超过限制。
	 */
	private boolean overload;

	/**
	 * 是否走单据类型堆叠逻辑（是否展示单据类型）
	 */
	protected boolean enableBillType;

	/**
	 * 权限策略名称
	 */
	protected String permstrategy;

	/**
	 * 卡片id起始索引
	 */
	private long idIndex = 0L;

	/**
	 * 业务流转单据关联关系渲染抽象类实例化。
	 * 
	 * @param stackLimit 堆叠显示阈值
	 */
	public AbstractBillRelationGraphRender(int stackLimit) {
		this.stackLimit = stackLimit;
		// enableBillType is true only when the configured stack type is exactly "billtype". It
		// switches stacking to bill-type groups and turns on the bill-type labelling pass.
		this.enableBillType = "billtype".equals(WfConfigurationUtil.getBillRelationGraphStackType());
		this.permstrategy = "all";

		String maxLevelCfg = "workflow.relationGraph.maxLevel";
		String levelMaxCountCfg = "workflow.relationGraph.levelMaxCount";

		// Both limits are read in one config-center call. A missing, non-numeric or zero value
		// keeps the defaults. For example "50" gives maxLevel 50, while "0" or "abc" leaves it at
		// 30.
		Map<String, Integer> config = this.getConfigurationCount(maxLevelCfg, levelMaxCountCfg);
		Integer count = config.get(maxLevelCfg);
		if (count != null && count > 0) {
			this.maxLevel = count.intValue();
		}

		count = config.get(levelMaxCountCfg);
		if (count != null && count > 0)
			this.levelMaxCount = count.intValue();
	}

	/**
	 * 业务流转业务单据流转关系渲染构造函数。
	 * 
	 * @param stackLimit
	 *            堆叠显示阙值。
	 * @param permstrategy 权限校验策略
	 */
	public AbstractBillRelationGraphRender(int stackLimit, String permstrategy) {

		// Runs the single-argument constructor first, so the limits and the "all" default are in
		// place before the strategy is replaced.
		this(stackLimit);
		// A null strategy keeps the default "all".
		if (permstrategy != null) {
			this.permstrategy = permstrategy;
		}

	}

	/**
	 * 获取key对应的int值的map
	 *
	 * @param keys string 类型的key列表
	 */
	private Map<String, Integer> getConfigurationCount(String... keys) {
		Map<String, Integer> countConfig = new HashMap<String, Integer>(keys.length);

		Map<String, Object> config = WfConfigurationUtil.getConfigCenterVals(keys);
		for (Map.Entry<String, Object> entry : config.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();

			// Only String values are parsed; values of any other type are dropped, so the caller
			// falls back to its defaults.
			if (value instanceof String) {
				String count = value.toString();
				// 仅接受1到8位数字
				if (count.matches("^\\d{1,8}$")) {
					// The eight-digit cap keeps parseInt within int range, because 99,999,999 is
					// far below 2,147,483,647.
					countConfig.put(key, Integer.parseInt(count));
				}
			}
		}

		return countConfig;
	}

	@Override
	@Deprecated
	public BillRelationGraphData getBillRelationModel(List<BillRelation> relations, String businessKey, String appId) {
		// Delegates with a null entity number, so currentEntityNumber is null for callers of this
		// overload.
		return getBillRelationModel(relations, null, businessKey, appId);
	}

	@Override
	public BillRelationGraphData getBillRelationModel(List<BillRelation> relations, String entityNumber,
			String businessKey, String appId) {
		// Returns null rather than an empty model when there is nothing to draw.
		if (relations == null || relations.isEmpty()) {
			return null;
		}

		// Stored on the instance so subclasses and later hooks can tell which bill the graph was
		// opened from.
		this.currentEntityNumber = entityNumber;
		this.currentBusinessKey = businessKey;
		BillRelationGraphData graphData = createBillRelationGraphData();
		BillRelation root = this.createRoot(relations);

		Map<String, BillRelation> relMap = new HashMap<>();
		Set<String> recalculates = new LinkedHashSet<>();

		this.initBillRelations(root, relMap, recalculates);

		// overload can be set during initBillRelations, either by the layer-depth limit or by the
		// per-layer card limit.
		if (this.overload) {
			graphData.setTip(ResManager.loadKDString("数据量已超过最大限制，仅展示部分数据。",
					"AbstractBillRelationGraphRender_1", "bos-wf-engine", new Object[0]));
		}

		// Virtual nodes, such as the "000" root, are removed only after init, because layering and
		// stacking use them as real graph nodes. Removing them here means no plugin lookup or card
		// content is made for them.
		this.removeVirtualBillRelation(relMap);

		Map<String, BillCardPlugin> pluginMap = this.getBillCardPlugin(relMap);
		this.setCardCustomData(graphData, relMap, pluginMap, appId);
		// Subclass hook; it sees the final map with stacked cards in place and virtual nodes
		// already gone.
		this.afterInitBillRelations(root, graphData, relMap, pluginMap);

		return graphData;
	}

	/**
	 * 创建单据业务流转数据模型。
	 * 
	 * @return {@link BillRelationGraphData}。业务流转数据模型。
	 */
	protected BillRelationGraphData createBillRelationGraphData() {

		return new BillRelationGraphData();
	}

	/**
	 * 初始化之后处理。
	 * 
	 * @param root
	 *            {@link BillRelation}。业务流转关系根节点。
	 * @param graphData
	 *            {@link BillRelationGraphData}。业务流转数据模型。
	 * @param relMap
	 *            {@link Map<String, BillRelation>}。业务流转关系图数据Map表。
	 * @param pluginMap
	 *            插件信息
	 */
	protected void afterInitBillRelations(BillRelation root, BillRelationGraphData graphData,
			Map<String, BillRelation> relMap, Map<String, BillCardPlugin> pluginMap) {
	}

	/**
	 * 初始化业务实体关联关系。此方法与渲染引擎绑定。
	 * 
	 * @param root
	 *            {@link BillRelation}。根节点。
	 * @param relMap
	 *            {@link Map<String, BillRelation>}。业务实体关联关系。
	 * @param recalculates
	 *            {@link Set<String>}。需要重新计算的元数据。主要用于过滤上级节点多，但是该节点下的子节点少于叠加阙值的情况。
	 */
	protected void initBillRelations(BillRelation root, Map<String, BillRelation> relMap, Set<String> recalculates) {

		// The breadth-first pass must run first, because stacking relies on the source lists and
		// resource ids it fills in.
		this.initRelationAndModel(root, relMap, recalculates);
		this.mergeRelationForStacking(root, relMap, recalculates);
		// Cycle breaking runs on the stacked graph, so it works on stacked nodes instead of the
		// nodes they replaced.
		this.checkAndBreakCycle(root, relMap, new HashMap<String, Boolean>(relMap.size()));

		if (this.enableBillType) {
			// Runs last so that only non-stacked relations still in the map get bill-type labels.
			this.initBillRelationBillTypeInfo(relMap);
		}
	}

	/**
	 * 单据关联关系展示单据类型时，处理单据类型信息及单据对应的业务实体。
	 * 
	 * @param relMap 单据关联关系模型数据
	 */
	private void initBillRelationBillTypeInfo(Map<String, BillRelation> relMap) {

		List<String> billIds = null;
		Map<String, List<String>> entityBillIdMap = new HashMap<String, List<String>>(16);
		Collection<BillRelation> relations = relMap.values();
		String entityNumber = null;
		// Stacked relations are skipped; their bill-type info is set when they are created.
		for (BillRelation relation : relations) {
			if (relation instanceof StackedBillRelation) {
				continue;
			}

			entityNumber = relation.getEntityNumber();
			billIds = entityBillIdMap.get(entityNumber);
			if (billIds == null) {
				billIds = new ArrayList<String>();
				entityBillIdMap.put(entityNumber, billIds);
			}

			billIds.add(relation.getBusinessKey());
		}

		if (entityBillIdMap.isEmpty()) {
			return;
		}

		entityNumber = null;
		Map<Long, String> billTypeEntityMap = new HashMap<Long, String>(16);
		Map<Long, List<String>> groupedBillTypeInfo = new HashMap<Long, List<String>>(16);
		for (Map.Entry<String, List<String>> entry : entityBillIdMap.entrySet()) {
			entityNumber = entry.getKey();
			billIds = entry.getValue();

			// Each entity's bill keys are split by bill type id, using one call per entity.
			Map<Long, List<String>> ret = BizFlowGraphUtil.groupBillsByBillType(entityNumber, billIds);
			if (ret != null && !ret.isEmpty()) {
				for (Map.Entry<Long, List<String>> e : ret.entrySet()) {
					Long billTypeId = e.getKey();
					// If two entities report the same bill type id, the later entity and its key
					// list replace the earlier ones in both maps.
					billTypeEntityMap.put(billTypeId, entityNumber);

					// 主键相同情况下取最后一个映射的业务实体
					groupedBillTypeInfo.put(billTypeId, e.getValue());
				}
			}
		}

		if (groupedBillTypeInfo.isEmpty()) {
			return;
		}

		// Loads info for all collected bill type ids in a single call.
		Map<Long, BillTypeInfo> billTypeMap = BizFlowGraphUtil.getBillTypeInfos(groupedBillTypeInfo.keySet());
		Long billTypeId = null;
		List<String> businessKeys = null;
		BillTypeInfo billType = null;
		for (Map.Entry<Long, List<String>> entry : groupedBillTypeInfo.entrySet()) {
			billTypeId = entry.getKey();
			businessKeys = entry.getValue();

			billType = billTypeMap.get(billTypeId);
			// Unknown bill type ids are skipped, so those relations keep their entity-level name
			// and layout.
			if (billType == null) {
				continue;
			}

			entityNumber = billTypeEntityMap.get(billTypeId);
			for (String businessKey : businessKeys) {
				// The relation is found again by entity plus business key. Keys whose relation has
				// been removed from the map are skipped.
				String uniqueKey = BizFlowGraphUtil.getUniqueKey(entityNumber, businessKey);
				BillRelation billRelation = relMap.get(uniqueKey);
				if (billRelation == null) {
					continue;
				}

				billRelation.setBillTypeId(billType.getId());
				// The card title becomes the bill type name instead of the entity name.
				billRelation.setEntityName(billType.getName());
				billRelation.setLayoutFormId(billType.getLayout());
			}
		}
	}

	/**
	 * 初始化业务实体关联关系及分配模型标识。
	 * 
	 * @param root
	 *            {@link BillRelation}。根节点。
	 * @param relMap
	 *            {@link Map<String,BillRelation>}。业务实体关联关系。
	 * @param recalculates
	 *            {@link Set<String>}。需要重新计算的元数据。主要用于过滤上级节点多，但是该节点下的子节点少于叠加阈值的情况。
	 */
	protected void initRelationAndModel(BillRelation root, Map<String, BillRelation> relMap, Set<String> recalculates) {
		//处理重复节点的问题，使用Set存储已经处理过的节点。当中包含业务实体唯一标识和业务主键
		Queue<BillRelation> queue = new LinkedList<>();
		// Breadth-first walk from the root. A node is marked handled by unique key when it is
		// polled, not when it is queued.
		queue.offer(root);
		Set<String> handled = new HashSet<>(16);
		while (!queue.isEmpty()) {
			BillRelation current = queue.poll();
			handled.add(current.getUniqueKey());
			// Assigns or shares the card resource id before the node's edges are processed.
			initRelation(relMap, current);

			List<BillRelation> targets = current.getTargets();
			BillRelation target = null;
			int size = targets.size();
			for (int i = 0; i < size; i++) {
				target = targets.get(i);
				// Every edge records its parent in the target's sources, even when the target was
				// already handled. A node reached from two parents therefore lists both.
				target.getSources().add(current);
				// The handled check uses unique keys, so a second object with a key already
				// processed is not queued again, and its targets are not walked twice.
				if (!queue.contains(target) && !handled.contains(target.getUniqueKey())) {
					queue.add(target);
				}
			}
		}
	}

	/**
	 * 移除虚拟节点。
	 * 
	 * @param relMap
	 *            {@link Map<String,BillRelation>}。业务实体关联关系。
	 */
	private void removeVirtualBillRelation(Map<String, BillRelation> relMap) {

		// Removes entries through the iterator so the map can shrink during the loop without a
		// ConcurrentModificationException.
		Iterator<Map.Entry<String, BillRelation>> iterator = relMap.entrySet().iterator();
		Map.Entry<String, BillRelation> entry = null;
		BillRelation relation = null;
		while (iterator.hasNext()) {
			entry = iterator.next();
			relation = entry.getValue();
			if (relation.isVirtual()) {
				iterator.remove();
			}
		}
	}

	/**
	 * 构建业务流转关联关系图的根节点。
	 * 
	 * @param relations
	 *            {@link List<BillRelation>}。关联关系数据
	 * @return {@link BillRelation}。根节点
	 */
	protected BillRelation createRoot(List<BillRelation> relations) {

		BillRelation root = null;
		// A single relation becomes the root itself. With several relations, for example three, a
		// virtual "000" root is made with those three as targets, and each of the three is flagged
		// as a root.
		if (relations.size() == 1) {
			root = relations.get(0);
			root.setRoot(true);
		} else {
			root = this.createVirtualRoot(relations);
			for (BillRelation relation : relations) {
				relation.setRoot(true);
			}
		}

		return root;
	}

	/**
	 * 创建虚根节点。
	 * 
	 * @param relations
	 *            {@link List<BillRelation>}。业务实体关联关系数据。
	 * @return {@link BillRelation}。业务实体关联关系。
	 */
	protected BillRelation createVirtualRoot(List<BillRelation> relations) {

		BillRelation root = new BillRelation();
		root.setVirtual(true);
		// createStackedElement compares against the key "000" to tell this root apart from other
		// virtual sources.
		root.setUniqueKey("000");
		root.setTargets(relations);

		return root;
	}

	/**
	 * 初始化关联关系。
	 * 
	 * @param relMap
	 *            {@link Map<String,BillRelation}。业务实体关联关系。
	 * @param current
	 *            {@link BillRelation}。当前节点。
	 */
	protected void initRelation(Map<String, BillRelation> relMap, BillRelation current) {

		// The first object seen with a unique key gets a new "billCard" id and becomes the map
		// entry. Later objects with the same key reuse that id but are not stored.
		BillRelation relation = relMap.get(current.getUniqueKey());
		if (relation == null) {
			String resourceId = this.createElementId("billCard");
			current.setResourceId(resourceId);

			relMap.put(current.getUniqueKey(), current);
		} else {
			current.setResourceId(relation.getResourceId());
		}
	}

	/**
	 * 单据流转 单据关联关系中的目标节点或者源节点大于阙值后，将这一层的关联关系进行堆叠
	 * @param root
	 * @param relMap
	 * @param recalculates
	 */
	protected void mergeRelationForStacking(BillRelation root, Map<String, BillRelation> relMap,
			Set<String> recalculates) {

		// Shared visited set for the whole layering, so each node lands in the first, shallowest
		// layer where it is reached.
		Set<BillRelation> relationsInLayer = new HashSet<BillRelation>(32);
		Map<String, Integer> relationLayerMap = new HashMap<String, Integer>(relMap.size());

		relationsInLayer.add(root);
		// 记录每层的节点
		List<Set<BillRelation>> layeredRelations = new ArrayList<Set<BillRelation>>(32);

		Set<BillRelation> firstLayer = new LinkedHashSet<>();// 第一层节点
		firstLayer.add(root);
		layeredRelations.add(firstLayer);

		Set<BillRelation> lastLayer = firstLayer;
		Set<BillRelation> nextLayer = null;
		boolean layerOverload = false;// 是否超过层级限制
		// A virtual root takes up a layer of its own, so one extra layer is allowed. With maxLevel
		// 30 that gives 31 layers including the root layer.
		int maxLayer = root.isVirtual() ? this.maxLevel + 1 : this.maxLevel;
		// Layering stops when a layer has no unvisited targets. Cycles therefore end here, since
		// revisited nodes are never added again.
		while (!(nextLayer = getNextLayerRelations(lastLayer, relationsInLayer)).isEmpty()) {// 如果可以找到下层节点
			// With maxLayer 30 and 30 layers already collected, a non-empty 31st layer stops the
			// loop, and the 30th layer stays as lastLayer.
			if (layeredRelations.size() + 1 > maxLayer) {
				// 超过层级限制
				layerOverload = true;
				break;
			}
			layeredRelations.add(nextLayer);
			lastLayer = nextLayer;
		}
		relationsInLayer.clear();
		if (layerOverload) {
			this.overload = true;
			// Clears the targets of the deepest kept layer, which cuts off everything beyond the
			// depth limit.
			this.handleLayerOverload(lastLayer);
		}
		int size = layeredRelations.size();
		Set<String> removeIds = new HashSet<String>(16);// 暂存所有待移除的，准备堆叠的关联关系节点id
		List<StackedBillRelation> stackedRelations = new ArrayList<StackedBillRelation>(16);
		Set<BillRelation> relations = null;
		for (int i = 0; i < size; i++) {
			relations = layeredRelations.get(i);
			// 1.每一层的单据关联关系数量不小于阙值，表明需要进行堆叠
			if (relations.size() >= stackLimit) {
				// 2.按照业务实体进行分组
				String entityNumber = null;
				List<BillRelation> rels = null;
				// 待堆叠的单据关联关系，按照业务实体进行分组
				Map<String, List<BillRelation>> classified = new LinkedHashMap<String, List<BillRelation>>();
				for (BillRelation relation : relations) {
					// Only nodes in layers that reach the stack limit are recorded here, and those
					// are the only nodes that can be removed after stacking.
					relationLayerMap.put(relation.getUniqueKey(), i);
					entityNumber = relation.getEntityNumber();
					// Nodes without an entity number, such as the virtual root, are never grouped
					// or stacked.
					if (entityNumber == null) {
						continue;
					}

					rels = classified.get(entityNumber);
					if (rels == null) {
						rels = new ArrayList<BillRelation>();
						classified.put(entityNumber, rels);
					}

					rels.add(relation);
				}
				// 3.按照业务实体或者单据类型开始进行堆叠节点的创建
				for (Map.Entry<String, List<BillRelation>> entry : classified.entrySet()) {
					rels = entry.getValue();
					if (rels.isEmpty()) {
						continue;
					}

					// With stackLimit 5 and a layer of 7 nodes, an entity with 5 nodes is stacked.
					// An entity with 2 nodes is left alone unless one of them is already a stacked
					// node.
					if (rels.size() < stackLimit) {
						// 单据关联关系小于阙值但已经存在堆叠节点
						if (!this.hasStackedRelation(rels)) {
							continue;
						}
					}

					entityNumber = entry.getKey();
					// Bill-type stacking can return several stacks for one entity, one per
					// qualifying bill type.
					if (this.enableBillType) {
						stackedRelations.addAll(
								this.createStackedElementByBillType(entityNumber, relMap, removeIds, rels));
					} else {
						StackedBillRelation stacked = this.createStackedElement(relMap, removeIds, rels);
						stackedRelations.add(stacked);
					}
				}
			}
		}

		// 4.删除单据关联关系节点，并且更新重新计算的节点。
		for (String id : removeIds) {
			// The stacked nodes leave the map and any pending recalculation entry.
			relMap.remove(id);
			recalculates.remove(id);

			// Also removed from its layer, so the card-count check and the recalculation cleanup
			// see the layers as they are after stacking.
			Integer idx = relationLayerMap.get(id);
			if (idx != null) {
				Set<BillRelation> rels = layeredRelations.get(idx);
				Iterator<BillRelation> iter = rels.iterator();
				while (iter.hasNext()) {
					BillRelation next = iter.next();
					if (id.equals(next.getUniqueKey())) {
						iter.remove();
					}
				}
			}
		}

		relationLayerMap.clear();

		// 5.处理节点数量超过限制
		boolean countOverload = this.handleCardCountOverload(relMap, layeredRelations);
		if (countOverload) {
			this.overload = true;
		}

		// 6.处理新增的堆叠节点
		// 单据关联关系的源节点大于1，表示需要重新计算
		for (StackedBillRelation rel : stackedRelations) {
			// Makes each new stacked node the map entry for its key, replacing any earlier object
			// stored under the same key.
			relMap.put(rel.getUniqueKey(), rel);
			// A stacked node fed by more than one source is marked for recalculation. Stacked
			// nodes are not added to layeredRelations here.
			if (rel.getSources().size() > 1) {
				recalculates.add(rel.getUniqueKey());
			}
		}

		// 7.清理重新计算部分
		for (Iterator<String> iterator = recalculates.iterator(); iterator.hasNext();) {
			String recalculate = iterator.next();
			// An entry is dropped from recalculation when its key matches a node in a layer of two
			// or more nodes.
			if (isRecalculatedNodeInTheMultiNodeLayer(recalculate, layeredRelations)) {
				iterator.remove();
			}
		}
	}

	/**
	 * Keeps at most levelMaxCount non-virtual cards per layer and unlinks the rest from their
	 * sources, and returns whether any layer went over. The counter starts at 1, so with the
	 * default of 100 the 100th card raises it to 101 and sets the remove flag. That 100th card is
	 * kept, because the flag is checked before counting, and cards from the 101st on are unlinked.
	 * Unlinked cards stay in the map; only the edges from their sources, read from the map entry,
	 * are removed.
	 */
	protected boolean handleCardCountOverload(Map<String, BillRelation> relMap,
			List<Set<BillRelation>> layeredRelations) {
		boolean countOverload = false;
		int count = 0;
		for (Set<BillRelation> relations : layeredRelations) {
			count = 1;
			boolean remove = false;
			BillRelation rel = null;
			List<BillRelation> sources = null;
			List<BillRelation> targets = null;
			for (BillRelation relation : relations) {
				if (relation.isVirtual()) {
					continue;
				}

				if (remove) {
					rel = relMap.get(relation.getUniqueKey());
					sources = rel.getSources();
					for (BillRelation source : sources) {
						targets = source.getTargets();
						targets.remove(relation);
					}
				}

				count++;
				if (count > this.levelMaxCount) {
					countOverload = true;
					remove = true;
				}
			}
		}
		return countOverload;
	}

	/**
	 * Clears the outgoing edges of every node in the given layer. Deeper nodes lose their links
	 * from this layer but stay in the relation map.
	 */
	protected void handleLayerOverload(Set<BillRelation> lastLayer) {
		for (BillRelation relation : lastLayer) {
			relation.getTargets().clear();
		}
	}

	/**
	 * 判断关联关系是否含有堆叠节点。
	 * 
	 * @param relations
	 *            {@link List<BillRelation>}。业务关联关系数据。
	 * @return boolean.true 是，false 否。
	 */
	private boolean hasStackedRelation(List<BillRelation> relations) {

		// A one-element list returns false even when that element is stacked, so a lone stacked
		// node in a small group is not stacked again.
		if (relations.size() <= 1) {
			return false;
		}

		for (BillRelation relation : relations) {
			if (relation instanceof StackedBillRelation) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 判断单据类型堆叠节点中是否包含堆叠节点。
	 * 
	 * @param entityNumber
	 *            {@link String}。业务实体唯一标识。
	 * @param busKeys
	 *            {@link List<String>}
	 * @return boolean
	 */
	private boolean hasBillTypeStackedRelation(String entityNumber, List<String> busKeys,
			Map<String, BillRelation> relationMap) {
		if (busKeys.isEmpty()) {
			return false;
		}

		BillRelation relation = null;
		for (String busKey : busKeys) {
			// The lookup uses the group's own map, built from the relations being stacked, not the
			// global relation map.
			String uniqueKey = BizFlowGraphUtil.getUniqueKey(entityNumber, busKey);
			relation = relationMap.get(uniqueKey);
			if (relation instanceof StackedBillRelation) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Decides whether a key belongs to a layer of two or more nodes. Single-node layers and
	 * virtual nodes are ignored, and a null key never matches.
	 */
	private boolean isRecalculatedNodeInTheMultiNodeLayer(String uniqueKey, List<Set<BillRelation>> layeredRelations) {
		for (Set<BillRelation> relations : layeredRelations) {
			if (relations.size() < 2)
				continue;
			for (BillRelation relation : relations) {
				if (relation.isVirtual())
					continue;
				if (uniqueKey != null && uniqueKey.equals(relation.getUniqueKey())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 获取下一层
	 * @param lastLayerRelations
	 * @param relationsInLayer 目前已经遍历过的节点
	 * @return
	 */
	private Set<BillRelation> getNextLayerRelations(Set<BillRelation> lastLayerRelations, Set<BillRelation> relationsInLayer) {
		// LinkedHashSet keeps the order in which targets are found, so later stacking and card
		// counting follow the order of the source and target lists.
		Set<BillRelation> relations = new LinkedHashSet<>(16);
		for (BillRelation relation : lastLayerRelations) {
			List<BillRelation> targets = relation.getTargets();
			for (BillRelation target : targets) {
				// 如果add返回false，表示之前已经有该节点了
				if (relationsInLayer.add(target)) {
					relations.add(target);
				}
			}
		}
		return relations;
	}

	/**
	 * 根据业务实体,单据类型，创建堆叠节点。
	 * 
	 * @param entityNumber
	 *            {@link String}。实体编号。
	 * @param relMap
	 *            {@link Map<String,BillRelatio>}。业务单据关联关系数据。 && 针对BillRelation为引用对象
	 * @param removeIds
	 *            {@link Set<String>}。待移除的单据关联关系id集合。
	 * @param relations
	 *            {@link List<BillRelation>}。待堆叠的单据关联关系数据。
	 * @return {@link List<StackedBillRelation>}。堆叠的单据关联关系数据。
	 */
	private List<StackedBillRelation> createStackedElementByBillType(String entityNumber,
			Map<String, BillRelation> relMap, Set<String> removeIds, List<BillRelation> relations) {

		List<StackedBillRelation> result = new ArrayList<StackedBillRelation>(16);
		Map<String, BillRelation> relationMap = new HashMap<String, BillRelation>(relations.size());
		List<String> businessKeys = new ArrayList<String>(relations.size());
		for (BillRelation rel : relations) {
			businessKeys.add(rel.getBusinessKey());
			relationMap.put(rel.getUniqueKey(), rel);
		}

		// 根据单据类型进行分组
		Map<Long, List<String>> groupedBills = BizFlowGraphUtil.groupBillsByBillType(entityNumber, businessKeys);
		if (groupedBills == null || groupedBills.isEmpty()) {
			// With no bill-type grouping available, it falls back to one stack for the whole
			// entity group.
			result.add(this.createStackedElement(relMap, removeIds, relations));
			return result;
		}

		Map<Long, BillTypeInfo> billTypeMap = BizFlowGraphUtil.getBillTypeInfos(groupedBills.keySet());
		Long billTypeId = null;
		List<String> busKeys = null;
		BillTypeInfo billType = null;
		StackedBillRelation stacked = null;
		for (Map.Entry<Long, List<String>> entry : groupedBills.entrySet()) {
			billTypeId = entry.getKey();
			// billType may be null for an unknown id. The stack is still built but keeps its
			// entity-level name and layout.
			billType = billTypeMap.get(billTypeId);

			busKeys = entry.getValue();
			// Same rule as the entity level: a group below the limit is stacked only if it already
			// holds a stacked node.
			if (busKeys.size() < stackLimit) {
				if (!this.hasBillTypeStackedRelation(entityNumber, busKeys, relationMap)) {
					continue;
				}
			}

			List<BillRelation> rels = new ArrayList<BillRelation>(busKeys.size());
			for (String busKey : busKeys) {
				String uniqueKey = BizFlowGraphUtil.getUniqueKey(entityNumber, busKey);
				rels.add(relationMap.get(uniqueKey));
			}

			stacked = this.createStackedElement(relMap, removeIds, rels);
			if (billType != null) {
				stacked.setBillTypeId(billType.getId());
				stacked.setLayoutFormId(billType.getLayout());
				stacked.setEntityName(billType.getName());
			}
			result.add(stacked);
		}

		return result;
	}

	/**
	 * 创建堆叠节点。
	 * 
	 * @param relMap
	 *            {@link Map <String,BillRelation>}。业务实体关联关系。
	 * @param relations
	 *            {@link List<BillRelation>}。需要堆叠的单据关系节点。
	 * @param removeIds
	 *            {@link Set<String>}。待移除的单据关联关系节点ID。
	 * @return {@link StackedBillRelation}。堆叠节点。
	 */
	private StackedBillRelation createStackedElement(Map<String, BillRelation> relMap, Set<String> removeIds,
			List<BillRelation> relations) {

		// Whether the first relation is virtual decides whether it leaves the map along with the
		// others.
		boolean isVirtual = relations.get(0).isVirtual();
		// -1 is a marker that no source has been disconnected yet. The first disconnect returns
		// the position where the stack's source edges are inserted.
		int index = -1;
		Set<BillRelation> sources = new HashSet<BillRelation>();
		Set<BillRelation> targets = new HashSet<BillRelation>();
		List<BillRelation> virtualSrcs = new ArrayList<BillRelation>(relations.size());
		int size = relations.size();
		for (int i = 0; i < size; i++) {
			BillRelation relation = relations.get(i);
			// sources
			List<BillRelation> rels = new ArrayList<BillRelation>(relation.getSources().size());
			// Loops over a copy of the sources, so the loop does not depend on changes that
			// disconnecting makes to the live list.
			rels.addAll(relation.getSources());
			for (BillRelation source : rels) {
				if (index == -1) {
					index = this.disconnectSourceRelation(relMap, relation, source);
				} else {
					this.disconnectSourceRelation(relMap, relation, source);
				}

				// 实际数据中，如果引出关系中有虚拟节点则需要保持原有架构
				if (!"000".equals(source.getUniqueKey()) && source.isVirtual()) {
					virtualSrcs.add(source);
				} else {
					// Sources go into a set, so a source shared by several stacked relations is
					// linked to the stack only once.
					sources.add(source);
				}
			}

			// targets
			rels = new ArrayList<BillRelation>(relation.getTargets().size());
			rels.addAll(relation.getTargets());
			for (BillRelation target : rels) {
				targets.add(target);
				this.disconnectTargetRelation(relMap, relation, target);
			}

			// remove all sources and targets
			if (i != 0 || isVirtual) {
				removeIds.add(relation.getUniqueKey());
			}

			// Subclass hook, called once per relation after all of its edges are disconnected.
			this.afterHandleToBeStackedRelation(relMap, relation);
		}
		StackedBillRelation stacked = this.createStackedBillRelation(relMap, relations);
		if (!virtualSrcs.isEmpty()) {
			// Recursive call. The virtual sources are stacked the same way, and their stack gets
			// an edge to the new stack.
			StackedBillRelation virtualStacked = this.createStackedElement(relMap, removeIds, virtualSrcs);
			virtualStacked.setVirtual(true);
			virtualStacked.getTargets().add(stacked);
		}

		for (BillRelation source : sources) {
			this.handleStackBillRelationSource(relMap, index, stacked, source);
			// Each source is attached at the next position, starting from the first disconnect
			// index. Set iteration order decides which source gets which position.
			index++;
		}

		for (BillRelation target : targets) {
			this.handleStackBillRelationTarget(relMap, stacked, target);
		}

		return stacked;
	}

	/**
	 * 创建一个堆叠节点。
	 * 
	 * @param relMap
	 *            {@link Map<String,BillRelation>}。业务实体关联关系。
	 * @param relations
	 *            {@link List<BillRelation>}。待堆叠的单据关联关系数据。
	 * @return {@link StackedBillRelation}。一个堆叠节点。
	 */
	protected StackedBillRelation createStackedBillRelation(Map<String, BillRelation> relMap,
			List<BillRelation> relations) {

		// The stacked node's key is computed by the utility from the relations being stacked.
		StackedBillRelation stackedRelation = BizFlowGraphUtil.createStackedBillRelation(relations);
		String uniqueKey = stackedRelation.getUniqueKey();
		BillRelation relation = relMap.get(uniqueKey);
		if (relation == null) {
			// A new key gets a new "stackedCard" id and is stored. An existing key keeps its id,
			// and the stored entry is not replaced here.
			String stackedNodeId = this.createElementId("stackedCard");
			stackedRelation.setResourceId(stackedNodeId);
			relMap.put(uniqueKey, stackedRelation);
		} else {
			stackedRelation.setResourceId(relation.getResourceId());
		}

		return stackedRelation;
	}

	/**
	 * 关联关系节点被处理为待堆叠节点后的操作。
	 * 
	 * @param relMap
	 *            {@link Map<String,BillRelation>}。业务实体关联关系数据。
	 * @param relation
	 *            {@link BillRelation}。一个转化为堆叠节点的关联关系节点数据。
	 */
	protected void afterHandleToBeStackedRelation(Map<String, BillRelation> relMap, BillRelation relation) {

	}

	/**
	 * 断开当前节点与源节点的连接。
	 * 
	 * @param relMap
	 *            {@link Map<String,BillRelation>}。业务实体关联关系。
	 * @param relation
	 *            {@link BillRelation}。当前节点。
	 * @param source
	 *            {@link BillRelation}。需要断开连接的节点。
	 * @return int.最小的index索引。
	 */
	protected int disconnectSourceRelation(Map<String, BillRelation> relMap, BillRelation relation,
			BillRelation source) {

		// The returned index is where createStackedElement starts inserting the stack's source
		// edges.
		return BizFlowGraphUtil.disconnectRelation(relMap, null, relation, source, true);
	}

	/**
	 * 断开当前节点与目标节点的连接。
	 * 
	 * @param relMap
	 *            {@link Map<String,BillRelation>}。业务实体关联关系。
	 * @param relation
	 *            {@link BillRelation}。当前节点。
	 * @param target
	 *            {@link BillRelation}。需要断开连接的节点。
	 */
	protected void disconnectTargetRelation(Map<String, BillRelation> relMap, BillRelation relation,
			BillRelation target) {

		BizFlowGraphUtil.disconnectRelation(relMap, null, relation, target, false);
	}

	/**
	 * 创建源节点到堆叠节点的连线。
	 * 
	 * @param relMap
	 *            {@link Map<String,BillRelation>}。业务实体关联关系。
	 * @param index
	 *            {@link int}。索引位置。
	 * @param stacked
	 *            {@link StackedBillRelation}。堆叠单据关联关系。
	 * @param source
	 *            {@link BillRelation}。关联关系节点。
	 */
	protected void handleStackBillRelationSource(Map<String, BillRelation> relMap, int index,
			StackedBillRelation stacked, BillRelation source) {

		// index is the position chosen in createStackedElement, so the stack takes the place of
		// the disconnected relations in the source's target list.
		BizFlowGraphUtil.connectRelation(relMap, null, null, stacked, source, index, true);
	}

	/**
	 * 创建堆叠节点到目标节点的连线。
	 * 
	 * @param relMap
	 *            {@link Map<String,BillRelation>}。业务流转单据关联关系数据。
	 * @param stacked
	 *            {@link StackedBillRelation}。堆叠单据关联关系数据。
	 * @param target
	 *            {@link BillRelation}。目标节点数据。
	 */
	protected void handleStackBillRelationTarget(Map<String, BillRelation> relMap, StackedBillRelation stacked,
			BillRelation target) {

		BizFlowGraphUtil.connectRelation(relMap, null, null, stacked, target, false);
	}

	/**
	 * 获取单据业务实体的业务流转展示插件。
	 * 
	 * @param relMap
	 *            {@link Map<String,BillRelation>}。业务单据关联关系数据。
	 * @return {@link Map<String,BillCardPlugin>}。业务实体业务流转展示支持的插件数据Map表。
	 */
	protected Map<String, BillCardPlugin> getBillCardPlugin(Map<String, BillRelation> relMap) {

		// Collects distinct entity numbers from every remaining relation, stacked ones included,
		// for a single plugin lookup.
		Set<String> entityNumbers = new HashSet<>(16);
		for (Map.Entry<String, BillRelation> entry : relMap.entrySet()) {
			entityNumbers.add(entry.getValue().getEntityNumber());
		}
		return BizFlowGraphUtil.getBillRelationCardPlugin(entityNumbers);
	}

	/**
	 * 设置业务流转关联关系卡片。
	 * 
	 * @param graphData
	 *            {@link BillRelationGraphData}。业务流转关联关系图。
	 * @param relMap
	 *            {@link Map<String, BillRelation>}。业务流转关联关系图数据Map表。
	 * @param pluginMap
	 *            单据卡片插件数据。
	 * @param appId
	 *            {@link String}。页面标识。
	 */
	private void setCardCustomData(BillRelationGraphData graphData, Map<String, BillRelation> relMap,
			Map<String, BillCardPlugin> pluginMap, String appId) {

		List<BillRelation> cards = null;
		Collection<BillRelation> relations = relMap.values();
		Map<String, List<BillRelation>> billCardMap = new HashMap<>(16);
		for (BillRelation relation : relations) {
			// Stacked and cross-tenant relations are left out of the bill data query, but they
			// still get a handler in the loop below.
			if (relation instanceof StackedBillRelation || relation.isCrossTenant()) {
				continue;
			}

			String entityNumber = relation.getEntityNumber();
			cards = billCardMap.get(entityNumber);
			if (cards == null) {
				cards = new ArrayList<>();
				billCardMap.put(entityNumber, cards);
			}

			cards.add(relation);
		}

		Map<String, CardBillInfo> billMap = new HashMap<>();
		// When no relation qualifies, the data call is skipped and handlers receive an empty map.
		if (!billCardMap.isEmpty()) {
			billMap = BizFlowGraphUtil.getBillCardData(billCardMap, pluginMap, appId, this.permstrategy);
		}

		for (BillRelation relation : relMap.values()) {
			// The factory picks a handler for each relation, so stacked and ordinary cards can
			// fill their content differently.
			IBillRelationCardHandler handler = BillRelationCardHandlerFactory.getBillRelationCardHandler(relation);
			handler.setCardContent(relation, relMap, billMap, graphData);
		}
	}

	/**
	 * 检测并打破环结构。
	 *
	 * @param relation
	 *            {@link BillRelation}。当前节点
	 * @param relMap
	 *            {@link Map<String , BillRelation>}。业务实体关联关系数据
	 * @param visitStatus
	 *            {@link Map<String , Boolean>}。节点访问状态，true表示正在访问，false表示已访问完成
	 */
	private void checkAndBreakCycle(BillRelation relation, Map<String, BillRelation> relMap,
			Map<String, Boolean> visitStatus) {
		// Depth-first search with three states: no entry means unvisited, TRUE means on the
		// current path, and FALSE means finished.
		String uniqueKey = relation.getUniqueKey();
		visitStatus.put(uniqueKey, Boolean.TRUE);
		List<BillRelation> targets = relation.getTargets();
		if (targets == null || targets.isEmpty()) {
			// A leaf finishes at once.
			visitStatus.put(uniqueKey, Boolean.FALSE);
			return;
		}

		Set<BillRelation> toBeRemoved = new HashSet<>(16);
		Boolean status = null;
		for (BillRelation target : targets) {
			status = visitStatus.get(target.getUniqueKey());
			if (status == null) {
				// After the recursive call the target is marked FALSE, so later edges to it are
				// kept as non-cycle edges.
				this.checkAndBreakCycle(target, relMap, visitStatus);
				continue;
			}

			// An edge to a node still on the path closes a cycle. For A→B→A, visiting B finds A
			// marked TRUE and drops A from B's targets.
			if (Boolean.TRUE.equals(status)) {
				toBeRemoved.add(target);
			}
		}

		for (BillRelation element : toBeRemoved) {
			// Removal is done after the loop, so the target list is not changed while it is being
			// iterated.
			this.breakCycleElement(relation, relMap, targets, element);
		}

		visitStatus.put(uniqueKey, Boolean.FALSE);
	}

	/**
	 * Breaks a cycle by removing the element from the given target list only. Subclasses may
	 * override it to adjust more data.
	 */
	protected void breakCycleElement(BillRelation relation, Map<String, BillRelation> relMap, List<BillRelation> targets,
			BillRelation element) {
		targets.remove(element);
	}

	/**
	 * 获取所有单据元素节点的资源Id与元素对象关系集合。
	 * 
	 * @param relMap
	 *            {@link Map<String , BillRelation>}。业务实体关联关系数据
	 * @return {@link Map<String,BillRelation>}。资源Id与元素对象关系集合。Key:
	 *         资源Id，Value:单据关联关系集合
	 */
	protected Map<String, BillRelation> getNodeRelationMap(Map<String, BillRelation> relMap) {
		Map<String, BillRelation> nodeRelationMap = new HashMap<String, BillRelation>(relMap.size());
		for (Map.Entry<String, BillRelation> entry : relMap.entrySet()) {
			BillRelation relation = entry.getValue();
			// Keyed by the resource id resolved through the map. If two relations resolve to the
			// same id, the one iterated later wins.
			nodeRelationMap.put(relation.getResourceId(relMap), relation);
		}

		return nodeRelationMap;
	}

	/**
	 * 创建节点Id
	 * @param stencilType
	 * @return
	 */
	private String createElementId(String stencilType) {
		// Post-increment gives each call on this instance a new counter value, so ids do not
		// repeat within one render.
		return BizFlowGraphUtil.createElementId("bill_circulaterelation", stencilType, idIndex++);
	}

}
