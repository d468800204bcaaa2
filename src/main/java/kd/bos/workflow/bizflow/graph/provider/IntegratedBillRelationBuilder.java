/*
 * Builds a bill relation graph by delegating to an inner business-key builder, then adds voucher
 * links and custom-relation flags to the maps held in the parameter data. For each entity the
 * voucher provider supports, the numeric bill ids are sent to the provider, with stacked relations
 * expanded to all their business keys. The returned voucher ids become gl_voucher relations. Each
 * is registered in both maps and added to the owning bill's targets. Enabled custom relation
 * models then flag the relations of each entity they touch.
 */
package kd.bos.workflow.bizflow.graph.provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bizflow.graph.model.BOTPRelationParamData;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bizflow.graph.provider.voucher.VoucherDataProvider;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationModelEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 集成单据关系构建器
 *
 */
public class IntegratedBillRelationBuilder<R,U,D> {

	/**
	 * Reached only through the two protected hooks below, so a subclass can replace either lookup.
	 */
	private final VoucherDataProvider voucherDataProvider;
	private final BusinessKeyBillRelationBuilder<?,R,U,D> innerBuilder;
	private final Log log = LogFactory.getLog(getClass());



	public IntegratedBillRelationBuilder(BusinessKeyBillRelationBuilder<?,R,U,D> innerBuilder) {
		this.innerBuilder = innerBuilder;

		this.voucherDataProvider = new VoucherDataProvider();
	}

	/**
	 * 创建其它关系
	 * 
	 * @param paramData
	 * @param current
	 * @return
	 */
	protected List<BillRelation> buildBillRelation(BOTPRelationParamData paramData, BillRelation current) {

		// The extra relations are loaded after the inner build, and the returned roots list is
		// passed back as the inner builder made it.
		List<BillRelation> roots = innerBuilder.buildBillRelation(paramData, current);

		loadOtherBillRelations(paramData, current);

		return roots;
	}

	/**
	 * 加载其它单据关系
	 * 
	 * @param paramData
	 * @param current
	 */
	private void loadOtherBillRelations(BOTPRelationParamData paramData, BillRelation current) {
		// 初始化财务云关系
		try {
			// Each stage has its own catch, so a voucher failure is only logged, the custom flags
			// are still set, and no exception from either stage reaches the caller.
			initDAPRelations(paramData);
		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
		}

		// 初始化单据自定义关系
		try {
			initCardCustomRelation(paramData);
		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
		}
	}

	/**
	 * 初始化财务云关系
	 * 
	 * @param paramData
	 */
	void initDAPRelations(BOTPRelationParamData paramData) {

		// Works in place: relationMap gains voucher relations and targets, and entityBillMap's
		// gl_voucher set gains every voucher id created here.
		Map<String, BillRelation> relationMap = paramData.getRelationMap();
		Map<String, Set<String>> entityBillMap = paramData.getEntityBillMap();
		Set<String> vouchers = entityBillMap.get("gl_voucher");
		if (vouchers == null) {
			vouchers = new HashSet<>(16);
		}
		// Built once before the loop: per entity, each stacked business key points to its stacked
		// relation, so a bill id without its own entry can still find the relation it is folded
		// into.
		Map<String, Map<String, StackedBillRelation>> entityStackedMap = buildEntityStackedMap(relationMap);

		Set<String> entityNumbers = getDAPSupportedEntityNumbers();

		for (Entry<String, Set<String>> entityEntry : entityBillMap.entrySet()) {
			String entityNumber = entityEntry.getKey();
			if (!entityNumbers.contains(entityNumber)) {
				continue;
			}
			Set<String> billIds = entityEntry.getValue();
			if (billIds.isEmpty()) {
				continue;
			}
			Map<String, StackedBillRelation> idRelationMap = new HashMap<>(16);
			Set<Long> ids = new HashSet<>(billIds.size());

			// Three cases per bill id. A direct stacked relation is expanded: with stacked keys
			// "101" and "102", both 101L and 102L are queried and both keys map to it in
			// idRelationMap. A missing relation in an entity that has stacked relations is looked
			// up in the stacked index and expanded the same way, or else the bare id is used; the
			// continue keeps it from being added twice. Any other case adds the bare id. A
			// non-numeric id makes Long.valueOf throw, which ends the whole voucher stage.
			for (String billId : billIds) {
				String uniqueKey = BizFlowGraphUtil.getUniqueKey(entityNumber, billId);
				BillRelation relation = relationMap.get(uniqueKey);
				if (relation instanceof StackedBillRelation) {
					StackedBillRelation stackedRelation = (StackedBillRelation)relation;
					List<String> stackedBillIds = stackedRelation.getStackedBusKeys();
					for (String id : stackedBillIds) {
						ids.add(Long.valueOf(id));
						idRelationMap.put(id, stackedRelation);
					}
					continue;
				}

				if (relation == null) {
					Map<String, StackedBillRelation> stackedMap = entityStackedMap.get(entityNumber);
					if (stackedMap != null) {
						StackedBillRelation stackedRelation = stackedMap.get(billId);
						if (stackedRelation != null) {
							List<String> stackedBillIds = stackedRelation.getStackedBusKeys();
							for (String id : stackedBillIds) {
								ids.add(Long.valueOf(id));
								idRelationMap.put(id, stackedRelation);
							}
						} else {
							ids.add(Long.valueOf(billId));
						}
						continue;
					}
				}
				ids.add(Long.valueOf(billId));
			}

			// 查询单据的凭证
			Map<Long, Set<Long>> ret = null;
			try {
				ret = getBillVouchers(entityNumber, ids);
			} catch (Exception e) {
				log.error(WfUtils.getExceptionStacktrace(e));

			}
			if (ret == null || ret.isEmpty()) {
				continue;
			}
			log.info(String.format("invoke fi-ai-DapQueryDataService-getVoucherInfo: %s, entityNumber: %s", ret.size(),
					entityNumber));

			for (Entry<Long, Set<Long>> entry : ret.entrySet()) {
				String businessKey = String.valueOf(entry.getKey());
				// find bill relation
				BillRelation relation = relationMap.get(BizFlowGraphUtil.getUniqueKey(entityNumber, businessKey));
				if (relation == null) {
					relation = idRelationMap.get(businessKey);
				}
				if (relation == null) {
					Map<String, StackedBillRelation> stackedMap = entityStackedMap.get(entityNumber);
					if (stackedMap != null) {
						relation = stackedMap.get(businessKey);
					}
				}

				Set<Long> voucherIds = entry.getValue();
				List<BillRelation> voucherRels = new ArrayList<>(voucherIds.size());
				for (Long id : voucherIds) {
					// find BillRelation
					String voucherId = String.valueOf(id);
					String uniqueKey =
							BizFlowGraphUtil.getUniqueKey("gl_voucher", voucherId);
					BillRelation voucher = relationMap.get(uniqueKey);
					// Registering the new relation at once means a voucher shared by several bills
					// is created only once and found by the later bills.
					if (voucher == null) {
						voucher = createVoucherBillRelation(voucherId, paramData.getEntityMap());
						// The flag chooses which vouchers reach the targets: when true, only newly
						// created ones; otherwise every voucher found. Example: vouchers 7 and 8,
						// with 7 already in relationMap; true adds only 8, false adds both.
						if (WfConfigurationUtil.getCountLevelUseOld()) {
							voucherRels.add(voucher);
						}
						relationMap.put(uniqueKey, voucher);
						vouchers.add(voucherId);
					}
					if (!WfConfigurationUtil.getCountLevelUseOld()) {
						voucherRels.add(voucher);
					}
				}
				// add voucherBillRelation to Source BillRelation
				if (relation != null && !voucherRels.isEmpty()) {
					relation.getTargets().addAll(voucherRels);
				}
			}
		}
		entityBillMap.put("gl_voucher", vouchers);
	}

	protected Set<String> getDAPSupportedEntityNumbers() {
		return voucherDataProvider.getDAPSupportedEntityNumbers();
	}

	protected Map<Long, Set<Long>> getBillVouchers(String entityNumber, Set<Long> ids) {
		return voucherDataProvider.getBillVouchers(entityNumber, ids);
	}

	/**
	 * Indexes each stacked relation by entity number, then by each of its stacked business keys.
	 * If two stacked relations of one entity share a key, the one visited last wins.
	 */
	private Map<String, Map<String, StackedBillRelation>>
			buildEntityStackedMap(Map<String, BillRelation> relationMap) {

		Map<String, Map<String, StackedBillRelation>> entityStackedMap = new HashMap<>();

		for (BillRelation relation : relationMap.values()) {
			if (relation instanceof StackedBillRelation) {
				StackedBillRelation stacked = (StackedBillRelation)relation;
				String entityNumber = stacked.getEntityNumber();
				Map<String, StackedBillRelation> stackedMap =
						entityStackedMap.computeIfAbsent(entityNumber, e -> new HashMap<>());
				for (String billId : stacked.getStackedBusKeys()) {
					stackedMap.put(billId, stacked);
				}
			}
		}
		return entityStackedMap;
	}

	protected BillRelation createVoucherBillRelation(String voucherId, Map<String, String> entityMap) {
		return this.innerBuilder.createBillRelation("gl_voucher", voucherId, entityMap);
	}

	/**
	 * 初始化单据自定义关系
	 * 
	 * @param paramData
	 */
	private void initCardCustomRelation(BOTPRelationParamData paramData) {

		// The query keeps enabled relation models whose type is neither botp nor dap and whose
		// source or target bill is an entity in entityBillMap, loading only those two fields.
		Map<String, BillRelation> relationMap = paramData.getRelationMap();
		Map<String, Set<String>> entityBillMap = paramData.getEntityBillMap();
		Set<String> entityNumbers = entityBillMap.keySet();

		WorkflowService workflowService = ServiceFactory.getService(WorkflowService.class);
		RepositoryService service = workflowService.getRepositoryService();
		QFilter[] filters = {new QFilter("enable", "=", true),
				new QFilter("relationtype", "not in", new String[] {"botp", "dap"}), new QFilter(
						"srcbill", "in", entityNumbers).or(new QFilter("targetbill", "in", entityNumbers))};
		String fields = String.format("%s,%s", "srcbill", "targetbill");
		List<BillRelationModelEntity> relationModels =
				service.findEntitiesByFilters("bpm_billrelationmodel", filters, fields, null);
		if (relationModels.isEmpty()) {
			return;
		}
		// Both ends are collected, so an entity counts whether it is source or target; only
		// relations already in relationMap are flagged.
		Set<String> hasCustomRelationEntities = new HashSet<>(relationModels.size());
		for (BillRelationModelEntity relationModel : relationModels) {
			hasCustomRelationEntities.add(relationModel.getSrcbill());
			hasCustomRelationEntities.add(relationModel.getTargetbill());
		}
		for (Entry<String, Set<String>> entry : entityBillMap.entrySet()) {
			String entity = entry.getKey();
			Set<String> ids = entry.getValue();
			if (!hasCustomRelationEntities.contains(entity)) {
				continue;
			}
			for (String id : ids) {
				BillRelation rel = relationMap.get(BizFlowGraphUtil.getUniqueKey(entity, id));
				if (rel != null) {
					rel.setHasCustomRelation(true);
				}
			}
		}
	}
}
