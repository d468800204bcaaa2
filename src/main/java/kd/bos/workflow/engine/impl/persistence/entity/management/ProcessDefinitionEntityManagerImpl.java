/*
 * Stores and queries workflow process definitions. Simple lookups go through the base class: the
 * query builder, the cached matchers and findOneByCondition. Start and listing queries instead
 * write raw SQL that joins t_wf_procdef (alias a) with t_wf_processconfig (alias b) on the
 * workflow route. They then filter rows in Java, for example by an empty start condition or by a
 * comma-separated operation list through hasOperation. The participant list and count methods
 * share one pipeline: wrapQFiltersAndWhere sorts incoming filters into definition filters,
 * participant-model filters and a text where clause, then two datasets are left-joined on the
 * definition id and that clause is applied to the joined rows.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.LatestProcDefByDeploymentIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.LatestProcDefByModelIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.ProcDefByModelIdAndVersionMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.repository.ProcessDefinition;

/**
 * 业务流程持久化管理实体实现类
 */
public class ProcessDefinitionEntityManagerImpl extends AbstractEntityManager<ProcessDefinitionEntity> implements
		ProcessDefinitionEntityManager {
	
	private static final String NUMBER="number";
	private static final String VALUE = "value";
	private static final String PROCDEFID = "procdefid";
	/**
	 * Every clause that wrapQFiltersAndWhere and getWhereCondition write into the where text ends
	 * with this five-character separator, which the list and count methods cut off at the end.
	 */
	private static final String AND = " and ";
	/**
	 * Query key that findLatestEnabledProcessDefinitions and
	 * findEnabledHadBatchNumberBizFlowProcDefinitions pass to DB.queryDataSet; the other raw
	 * queries use createAlgoKey().
	 */
	private static final String ALGOKEY = "wf.engine.findLatestProcessDefinition";
	private static final String ENABLE = "enable";
	/**
	 * Public field list, narrower than getSelectFields: it has no deployment, category, graph,
	 * creator or modifier name, template or engine version columns.
	 */
	public static final String SELECT_APIFIELDS = "id,businessId,key,entrabillname,resourceid,enable,entrabill,entrabillid,orgunitid,creatorid,createdate,modifierid,modifydate,name,description,operation,version,type,modelId,versiondesc,versionstate,publishname,applicationid,orgviewid,primarysubprocess";

	/**
	 * Each matcher is passed to getList by one finder below, together with a filter map that holds
	 * the same values as that finder's query filters.
	 */
	protected CachedEntityMatcher<ProcessDefinitionEntity> matcherByModelId = new LatestProcDefByModelIdMatcher();
	protected CachedEntityMatcher<ProcessDefinitionEntity> byMidAndVerMatcher = new ProcDefByModelIdAndVersionMatcher();
	protected CachedEntityMatcher<ProcessDefinitionEntity> matcherByDeploymentId = new LatestProcDefByDeploymentIdMatcher();

	public ProcessDefinitionEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	/**
	 * 
	 * Description : 根据Key查询最新版非测试状态的流程定义
	 * 
	 * @param processDefinitionKey
	 * @return
	 */
	@Override
	public ProcessDefinitionEntity findLatestProcessDefinitionByKey(String processDefinitionKey) {
		// Rows whose enable value is testing are removed, then the highest version is taken; with
		// version 1 enabled and version 2 testing, version 1 is returned.
		EntityQueryBuilder<ProcessDefinitionEntity> eb = createQueryBuilder().addFilter("key", processDefinitionKey)
				.addFilter("enable", "!=", "testing").orderBy("version desc")
				.setLimit(1);
		return findOneByCondition(eb);
	}
	
	/**
     * 
     * @Descripation 根据Key查询最新版值为Enabled的流程定义
     * @param processDefinitionKey
     * @return
     */
	@Override
	public ProcessDefinitionEntity findLatestEnableProcessDefinitionByKey(String processDefinitionKey)
    {
	  // Only the exact enable value counts here, so a newer disabled or testing version is skipped
	  // in favour of the newest enabled one.
	  EntityQueryBuilder<ProcessDefinitionEntity> eb = createQueryBuilder().addFilter("key", processDefinitionKey)
                .addFilter("enable", "=", "enable").orderBy("version desc")
                .setLimit(1);
        return findOneByCondition(eb);
    }
	
	/**
	 * 
	 * Description : 根据实体Id查询已启用且无启动条件的流程id
	 * 
	 * @param entrabillId
	 * @return
	 */
	@Override
	public List<String> findOtherProcessEnableByEntrabillid(String entrabillId) {
		StringBuilder sql = new StringBuilder();
		// The LEFT JOIN keeps definitions that have no config row; their start condition comes
		// back null and goes through the same emptiness test. The enable literal is a constant,
		// and the entity id is bound as a parameter.
		sql.append("SELECT a.FID as id,b.FSTARTCONDITION as startCondition FROM t_wf_procdef a LEFT JOIN t_wf_processconfig b ON b.fprocdefid = a.fid WHERE a.fentrabillid = ? AND a.FTYPE='AuditFlow' AND a.fenable = '")
				.append("enable").append("'");
		// try-with-resources closes the dataset even if reading a row throws.
		try (DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(), new Object[] { entrabillId })) {
			List<String> ret = new ArrayList<>(10);
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				String startCondition = row.getString("startCondition");
				// Only definitions with no start condition are returned, so a definition gated by
				// a condition never appears in this list.
				if (WfUtils.isEmpty(startCondition)) {
					ret.add(row.getString("id"));
				}
			}
			return ret;
		}
	}
	
	/**
	 * 通过entrabillId 配置类型判断主子流程
	 *
	 */
	@Override
	public List<String> findOtherProcessEnableByEntrabillid(String entrabillId, boolean subMark) {
		List<String> processIdList = new ArrayList<>(10);
		StringBuilder sql = new StringBuilder();
		// Same query as the one-argument variant, plus the primary/sub marker column used to split
		// the result.
		sql.append("SELECT a.FID as id, a.fprimarysubprocess primarysubprocess, b.FSTARTCONDITION as startCondition FROM t_wf_procdef a LEFT JOIN t_wf_processconfig b ON b.fprocdefid = a.fid WHERE a.fentrabillid = ? AND a.FTYPE='AuditFlow' AND a.fenable = '")
						.append("enable").append("'");
		try (DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(), new Object[] { entrabillId })) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				String startCondition = row.getString("startCondition");
				String primarysubprocess = row.getString("primarysubprocess");
				// With subMark true, only rows marked exactly sub are kept; otherwise every other
				// value, including null or blank, counts as non-sub.
				if(subMark)  {
					if ("sub".equals(primarysubprocess) && WfUtils.isEmpty(startCondition)) {
						processIdList.add(row.getString("id"));
					}
				} else {
					if (!"sub".equals(primarysubprocess) && WfUtils.isEmpty(startCondition)) {
						processIdList.add(row.getString("id"));
					}
				}
			}
			return processIdList;
		}
	}

	/**
	 * Same query as the one-argument variant, optionally narrowed to the organisations listed in
	 * orgs.
	 */
	@Override
	public List<String> findOtherProcessEnableByEntrabillidAndOrg(String entrabillId, String orgs) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT a.FID as id,b.FSTARTCONDITION as startCondition FROM t_wf_procdef a LEFT JOIN t_wf_processconfig b ON b.fprocdefid = a.fid WHERE a.fentrabillid = ? AND a.FTYPE='AuditFlow' AND a.fenable = '")
				.append("enable").append("'");
		List<Object> params = new ArrayList<>(10);
		params.add(entrabillId);

		// An empty orgs string adds no org restriction, so every enabled definition of the entity
		// is considered.
		if(WfUtils.isNotEmpty(orgs)){
			long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
			// Each trimmed comma-separated org id is compared exactly with the root org id. When
			// one matches, no org restriction is added.
			if(Arrays.stream(orgs.split(",")).map(String::trim).noneMatch(o -> o.equals(rootOrgId+""))){
				// One placeholder per id keeps the values bound as parameters; orgs "100, 200"
				// with a different root id gives "AND a.FORGUNITID in (?,?)" and parameters
				// [entrabillId, 100, 200].
				sql.append(" AND a.FORGUNITID in (");
				// 组织id作为参数绑定
				String[] orgIds = orgs.split(",");
				for (int i = 0; i < orgIds.length; i++) {
					sql.append(i == 0 ? "?" : ",?");
					// Long.valueOf throws NumberFormatException on a non-numeric or empty entry
					// such as the middle of "100,,200".
					params.add(Long.valueOf(orgIds[i].trim()));
				}
				sql.append(")");
			}
		}
		try (DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(), params.toArray())) {
			List<String> ret = new ArrayList<>(10);
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				String startCondition = row.getString("startCondition");
				if (WfUtils.isEmpty(startCondition)) {
					ret.add(row.getString("id"));
				}
			}
			return ret;
		}
	}

	/**
	 * 
	 * Description : 根据模型ID，查找最新版的已部署的流程定义
	 * 
	 * @param modelId
	 * @return 流程定义实体
	 */
	@Override
	public ProcessDefinitionEntity findLatestProcessDefinitionByModelId(Long modelId) {
		// The filter map repeats the builder filter so the model-id matcher can test cached
		// entities against the same value.
		Map<String,Object> filters = new HashMap<>();
		filters.put("modelId", modelId);
		EntityQueryBuilder qb = createQueryBuilder()
				.addFilter("modelId", modelId)
				.orderBy("version desc");
		// Results are ordered by version descending, so the first entry is the highest version; an
		// empty or null list yields null.
		List<ProcessDefinitionEntity> entities = getList(qb, matcherByModelId, filters, true);
		if(entities != null && !entities.isEmpty()){
			return entities.get(0);
		}
		return null;
	}

	/**
	 * 
	 * Description : 根据deploymentId，查找最新版的流程定义
	 * 
	 * @param deploymentId
	 * @return 强类型的流程定义
	 */
	@Override
	public ProcessDefinitionEntity findLatestProcessDefinitionByDeploymentId(Long deploymentId) {
		// Same pattern as the model-id lookup, keyed on deploymentId and paired with the
		// deployment matcher.
		Map<String,Object> filters = new HashMap<>();
		filters.put("deploymentId", deploymentId);
		EntityQueryBuilder qb = createQueryBuilder()
				.addFilter("deploymentId", deploymentId)
				.orderBy("version desc");
		List<ProcessDefinitionEntity> entities = getList(qb, matcherByDeploymentId, filters, true);
		if(entities != null && !entities.isEmpty()){
			return entities.get(0);
		}
		return null;
	}
	
	
	/**
	 * 
	 * Description : 根据模型ID和模型版本查找已部署的流程定义
	 * 
	 * 
	 * @param modelId
	 * @param version
	 * @return
	 */
	@Override
	public ProcessDefinitionEntity findProcDefByModelIdAndVersion(Long modelId, String version) {
		// Version is compared as a String; the map passes the same two values to the
		// model-id-and-version matcher.
		EntityQueryBuilder<ProcessDefinitionEntity> qb = createQueryBuilder()
				.addFilter("modelid", modelId)
				.addFilter("version", version);
		Map<String, Object> params = new HashMap<>();
		params.put("modelid", modelId);
		params.put("version", version);
		List<ProcessDefinitionEntity> entities = getList(qb, byMidAndVerMatcher, params, true);
		if(entities != null && !entities.isEmpty()){
			return entities.get(0);
		}
		return null;
	}

	/**
	 * 
	 * Description : 根据deploymentid清理出相应的流程定义数据
	 * 
	 * @param deploymentId
	 */
	@Override
	public void deleteProcessDefinitionsByDeploymentId(Long deploymentId) {
		// Removes every definition row of the deployment in one filtered delete.
		QFilter filter = new QFilter("deploymentid", "=", deploymentId);
		QFilter[] filters = new QFilter[] { filter };
		deleteByFilters(filters);
	}

	/**
	 * 
	 * Description : 根据deploymentId和流程定义Key,定位唯一的流程版本定义
	 * 
	 * @param deploymentId
	 * @param processDefinitionKey
	 * @return
	 */
	@Override
	public ProcessDefinitionEntity findProcessDefinitionByDeploymentAndKey(Long deploymentId, 
			String processDefinitionKey) {
		// Both filters are ANDed, and the full column list from getSelectFields is loaded.
		QFilter deploymentIdf = new QFilter("deploymentid", "=", deploymentId);
		QFilter keyf = new QFilter("key", "=", processDefinitionKey);
		QFilter[] filters = new QFilter[] { deploymentIdf, keyf };
		return findOneByCondition(filters, getSelectFields(), null);
	}
	
	/**
	 * 
	 * Description : 根据版本和流程定义Key,定位唯一的流程版本定义
	 * 
	 * @param processDefinitionVersion
	 * @param processDefinitionKey
	 * @return
	 */
	@Override
	public ProcessDefinition findProcessDefinitionByKeyAndVersion(String processDefinitionKey,String processDefinitionVersion) {
		QFilter versionf = new QFilter("version", "=", processDefinitionVersion);
		QFilter keyf = new QFilter("key", "=", processDefinitionKey);
		QFilter[] filters = new QFilter[] { keyf,versionf };
		// The entity returned by the base lookup is cast to the public ProcessDefinition
		// interface.
		return (ProcessDefinition)this.findOneByCondition(filters, this.getSelectFields(), null);
	}

	/**
	 * 
	 * Description : 根据实体编码和操作（提报，暂存），查找当前所有已启用的流程
	 * 
	 * @param entityType
	 * @param operation
	 * @return
	 */
	@Override
	public List<Map<String, Object>> findLatestProcessDefinitionByEntityType(String entityType, String operation) {
		String operationSql="";
		
		//多语使用的别名
		String masterTableAlias="a";
		String multiLangTableAlias="c";
		String entityNumber = "wf_processdefinition";
		// The name and description columns come from multilingual SQL fragments that read the main
		// table a and the language table c.
		String nameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fname", "name", "name");
		String descriptionSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fdescription", "description", "description");
		
		StringBuilder sql = new StringBuilder();
		sql.append("select b.FPROCDEFID id,a.fkey number,").append(nameSQL).append(',').append(descriptionSQL);
		// The locale placeholder sits in the join's ON clause and comes before the entity-number
		// placeholder, so the parameter array must list lang first.
		sql.append(",a.fversion version1,a.fenable enable1,b.fstartcondition startcondition,a.fcreatedate createdate,a.foperation operation from t_wf_processconfig b LEFT JOIN t_wf_procdef a ON a.fid = b.fprocdefid LEFT JOIN t_wf_procdef_l c ON a.fid = c.fid and FLOCALEID = ? ");
		sql.append(" where b.FENTITYNUMBER = ? and a.fenable='")
			.append("enable").append("' ")
			.append(operationSql);
		// Newest creation date first, then highest version, so the de-duplication loop below keeps
		// the newest row of each key.
		sql.append(" order by a.fcreatedate desc,a.fversion desc");
		
		String lang = RequestContext.get().getLang().toString();
		
		try (DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow,
				sql.toString(), new Object[] { lang, entityType })) {
			List<Map<String, Object>> ret = new ArrayList<>(10);
			// Holds keys already emitted. With rows for key K created later (operation "save") and
			// earlier (operation "submit"), and operation submit, the later row fails hasOperation
			// and is not recorded, so the earlier row is still added.
			List<String> addedNumbers = new ArrayList<>(10);
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				// exportRowToMap lowercases column names, which is why the map is read under
				// "number" and "operation".
				Map<String, Object> one = exportRowToMap(row, ds.getRowMeta());
				if (one!=null) {
					if (one.get("number") != null) {
						if (!addedNumbers.contains(one.get("number"))) {
							String op = (String) one.get("operation");
							if (hasOperation(op, operation)) {
								ret.add(one);
								addedNumbers.add((String) one.get("number"));
							}
						}
					}
				}
			}
			addedNumbers = null;
			return ret;
		}
	}
	
	@Override
	protected Map<String, Object> exportRowToMap(Row row, RowMeta rowMeta) {
		// A null row meta returns null, and the caller skips that row.
		if (WfUtils.isNullObject(rowMeta)) {
			return null;
		}
		Map<String, Object> ret = new HashMap<>();
		Field[] fields = rowMeta.getFields();
		// The id is read as a Long, the version1 and enable1 aliases go back to version and
		// enable, and every other column is stored under its lowercased name.
		for (Field field : fields) {
			if ("id".equals(field.getName().toLowerCase())) {
				ret.put(field.getName().toLowerCase(), row.getLong(field.getName()));
			} else if ("version1".equals(field.getName().toLowerCase())) {
				ret.put("version", row.get(field.getName()));
			} else if ("enable1".equals(field.getName().toLowerCase())) {
				ret.put("enable", row.get(field.getName()));
			} else {
				ret.put(field.getName().toLowerCase(), row.get(field.getName()));
			}
		}
		return ret;
	}
	
	/**
	 * Splits on commas without trimming and compares exactly and case-sensitively; "submit, save"
	 * with operation "save" gives the tokens "submit" and " save", so there is no match. Null
	 * operations return false.
	 */
	private boolean hasOperation(String operations, String operation) {
		if (operations != null) {
			String[] arr = operations.split(",");
			for (String str : arr) {
				if (str.equals(operation)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 
	 * Description : 注册entity
	 * 
	 * @return
	 */
	@Override
	public Class<? extends ProcessDefinitionEntity> getManagedEntityClass() {
		// Tells the base manager which concrete class to build for loaded rows.
		return ProcessDefinitionEntityImpl.class;
	}

	/**
	 * 
	 * Description : 提供查询主表的所用字段
	 * 
	 * @return
	 */
	@Override
	public String getSelectFields() {
		// Default column list for the base lookups, such as findOneByCondition in the
		// deployment/key and key/version finders.
		return "id,businessId,key,entrabillname,category,deploymentId,resourceid,graphname,enable,entrabill,entrabillid,orgunitid,creatorid,creator,createdate,modifierid,modifier,template,engineversion,modifydate,name,description,categoryid,categoryname,operation,version,graphicaldefined,parentprocid,type,modelId,versiondesc,versionstate,publishname,applicationid,orgviewid,primarysubprocess,bizapp";
	}

  /**
   * 
   * Description : 流程列表条件过滤后的总数
   * 
   * @param filters
   * @return
   */
  @Override
	public Long getDifficultFilterCount(QFilter[] filters) {
    // Only ids are loaded, because the result is just a count.
    String fields ="id";
    // Rewrites the caller's filters in place. The loop stops at the first entrabillname or
    // orgunitname filter, so filters after it keep their property and nests unchanged.
    for (QFilter filter : filters) {
      if ("entrabillname".equals(filter.getProperty())) {
        filter.setProperty("entrabillid.name");
        replaceNestFilter(filter);
        break; 
      }
      // The orgunitname branch renames only the top-level property and does not touch nested
      // filters.
      if ("orgunitname".equals(filter.getProperty())) {
        filter.setProperty("orgunitid.name");
        break; 
      }
      replaceNestFilter(filter);
    }
    ORM orm = ORM.create();
    List<QFilter> tQ = new ArrayList<>(Arrays.asList(filters));
    try (DataSet pdDS = orm.queryDataSet(createAlgoKey(), "wf_processdefinition", fields,tQ.toArray(new QFilter[0]))) {
      // The dataset count is an int and is widened to Long for the interface.
      int count = pdDS.count("id", true);
       return (long)count;
     }
  }
	
	/**
	 * Renames entrabillname to entrabillid.name in nested filters only; the caller renames the
	 * top-level property itself.
	 */
	private void replaceNestFilter(QFilter filter) {
	    List<QFilter.QFilterNest> nests = filter.getNests(true);
	    if (nests == null || nests.isEmpty()) {
	      return;
	    }
	    Iterator<QFilter.QFilterNest> iter = nests.iterator();
	    while (iter.hasNext()) {
	      QFilter.QFilterNest node = iter.next();
	      if ("entrabillname".equals(node.getFilter().getProperty())) {
	        node.getFilter().setProperty("entrabillid.name");
	      }
	    }
  }

	@Override
	public List<ProcessDefinitionStartInfo> findLatestEnabledProcessDefinitions(String entityNumber,
			String operation, Long parentProcDefId) {
		// Only definitions that are enabled, whose config allows starting and that are bound to
		// the entity are candidates.
		Object[] params = null;
		List<ProcessDefinitionStartInfo> startInfos = new ArrayList<>();
		StringBuilder sql = new StringBuilder("select ");
		sql.append("a.fid id, a.fkey number, a.fversion procversion, b.foperation operation, a.forgunitid orgId, b.fstartcondition startcondition, b.fprocesstype processtype,a.fprimarysubprocess primarysubprocess ");
		sql.append("from t_wf_processconfig b ");
		sql.append("left join t_wf_procdef a on a.fid = b.fprocdefid ");
		sql.append("where b.fentitynumber = ? and a.fenable = 'enable' and b.fallowstart = '1' ");
		//地址簿选人场景下，只取允许选择下一步处理人的流程
		if (Context.getCommandContext() != null &&
			Context.getCommandContext().getAttribute("ADDRESSSCENSE") != null &&
			WfConfigurationUtil.firstAddressAssignPersonProcess()) {
			// The clause is added only when a command context exists, carries the address-book
			// scene attribute and the configuration switch is on.
			sql.append(" and b.fisallownextperson='1' ");
		}
		// The parent's type decides which primary/sub markers qualify; a parent that cannot be
		// found is treated as an audit flow.
		if (WfUtils.isNotEmpty(parentProcDefId)) {
			ProcessDefinitionEntity parentProcDef = findById(parentProcDefId, "type");
			String procType = parentProcDef == null ? ModelType.AuditFlow.name() : parentProcDef.getType();
			// Excludes the parent itself and always asks for audit-flow children. The parameter
			// order entityNumber, parentProcDefId, AuditFlow matches these placeholders.
			sql.append("and a.fid != ? and a.ftype=? ");
			// An audit-flow parent admits sub or blank definitions, a biz-flow parent admits main
			// or blank, and any other type adds no marker restriction.
			if (ModelType.AuditFlow.name().equals(procType)) {
				sql.append("and a.fprimarysubprocess in ( 'sub', ' ') ");
			} else if (ModelType.BizFlow.name().equals(procType)) {
				sql.append("and a.fprimarysubprocess in ('main' , ' ') ");
			}
			params = new Object[] { entityNumber, parentProcDefId, ModelType.AuditFlow.name() };
		} else {
			// With no parent, only main or blank definitions qualify, so definitions marked sub
			// cannot be started on their own here.
			sql.append("and a.fprimarysubprocess in ('main' , ' ') ");
			params = new Object[] { entityNumber };
		}
		sql.append("order by a.fcreatedate desc, a.fversion desc;");
		// The dataset is not in try-with-resources, so the finally block below is what closes it.
		DataSet ds = DB.queryDataSet(ALGOKEY, DBRoute.workflow, sql.toString(), params);
		try {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				Long id = row.getLong("id");
				String number = row.getString("number");
				String version = row.getString("procversion");
				String operations = row.getString("operation");
				String condition = row.getString("startcondition");
				String processType = row.getString("processtype");
				Long orgId = row.getLong("orgId");
				// The operation match happens in Java because foperation holds a comma-separated
				// list.
				if (hasOperation(operations, operation)) {
					ProcessDefinitionStartInfo startInfo = new ProcessDefinitionStartInfo(id, number, version,
							operations, condition, processType, orgId);
					startInfos.add(startInfo);
				}
			}
		} finally {
			ds.close();
		}
		return startInfos;
	}
	
	/**
	 * Lists enabled, startable biz-flow configs of the entity that have a non-blank batch number,
	 * matched on operation as above.
	 */
	@Override
	public List<ProcessDefinitionStartInfo> findEnabledHadBatchNumberBizFlowProcDefinitions(String entityNumber,
			String operation) {
		List<ProcessDefinitionStartInfo> startInfos = new ArrayList<>();
		StringBuilder sql = new StringBuilder("select ");
		sql.append("a.fid id, a.fkey number, a.fversion procversion, b.foperation operation, a.forgunitid orgId, b.fstartcondition startcondition, b.fprocesstype processtype, b.fbatchnumber batchnumber ");
		sql.append("from t_wf_processconfig b ");
		sql.append("left join t_wf_procdef a on a.fid = b.fprocdefid ");
		sql.append("where b.fentitynumber = ? and a.fenable = 'enable' and b.fallowstart = '1' and b.fbatchnumber != ' ' and b.fprocesstype = ? ");
		sql.append("order by a.fcreatedate desc, a.fversion desc;");
		// The process type is bound as the BizFlow enum name, so audit-flow configs never appear.
		DataSet ds = DB.queryDataSet(ALGOKEY, DBRoute.workflow, sql.toString(), new Object []{ entityNumber, ModelType.BizFlow.name()});
		try {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				Long id = row.getLong("id");
				String number = row.getString("number");
				String version = row.getString("procversion");
				String operations = row.getString("operation");
				String condition = row.getString("startcondition");
				String processType = row.getString("processtype");
				String batchNumber = row.getString("batchnumber");
				if (hasOperation(operations, operation)) {
					// This constructor takes the batch number where the other start queries pass
					// the org id.
					startInfos.add(new ProcessDefinitionStartInfo(id, number, version, operations, condition, processType, batchNumber));
				}
			}
		} finally {
			ds.close();
		}
		return startInfos;
	}

	/**
	 *   根据条件过滤查询参与列表数据
	 *   @param start   开始行索引
	 *   @param limit   最大数据条数
	 *   @param qFilters  条件过滤
	 *   @param orderBy   排序条件
	 *   @return
	 */
	@Override
	public DynamicObjectCollection getProcessInParticipateListData(int start, int limit, List<QFilter> qFilters,String orderBy) {
		List<QFilter> procDefFilters = new ArrayList<>();
		List<QFilter> partModelFilters = new ArrayList<>();
		// The where text starts by keeping joined rows whose participant type is person; after the
		// left join, definitions without a participant row have a null type and are dropped.
		StringBuilder whereSb = new StringBuilder("type = 'person' and ");
		 //将QFilter拼接成成不同结构的数据
		Set<String> filterPropertyList= wrapQFiltersAndWhere(qFilters,
				procDefFilters,partModelFilters,whereSb);
		//拼接使用的字段
		StringBuilder procDefFields = new StringBuilder(
				"id,key,name,type,enable,versionstate,version,publishname,createdate,bizapp,orgunitid,entrabillid,entrabillid.id,entrabillid.name,businessid"
						+ ",orgunitid.name,orgunitid.id,orgunitid.number");
		//避免重复条件
		String procDefField = procDefFields.toString();
		String[] procDefFieldsArray = procDefField.split(",");
		Set<String> procDefFieldsSet = Arrays.stream(procDefFieldsArray).collect(Collectors.toSet());

		//此处的Property 有关联表 例如  Entrabillid.Id 这种形式  不能重复拼接
	   QFilter[] filters1 =procDefFilters.toArray(new QFilter[procDefFilters.size()]);
	   String partFields ="id,procdefid,schemeid.number as schemenumber,schemeid.name as schemename,type,value,activityname,property";
		String partFieldNews="id,procdefid,schemenumber,schemename,type,value,activityname,property";
		String[] partFieldsArray = partFieldNews.split(",");

		Set<String> partFieldsSet = Arrays.stream(partFieldsArray).collect(Collectors.toSet());

	   QFilter[] filters2=partModelFilters.toArray(new QFilter[partModelFilters.size()]);

		//其他情况避免重复查询字段
	   if(filterPropertyList!=null && filterPropertyList.size() >0){
	   	for(String filterProperty:filterPropertyList){
				boolean contains = partFieldsSet.contains(filterProperty);
				if(contains){
					continue;
				}
				if( "proctype".equals(filterProperty)){
					continue;
				}

				boolean containsInProc = procDefFieldsSet.contains(filterProperty);
				if(!containsInProc){
					procDefFields.append(",");
					procDefFields.append(filterProperty);
				}
			}
		}
		String where= whereSb.toString();

		// Cuts the trailing " and "; with no extra clauses, "type = 'person' and " becomes "type =
		// 'person'".
		if(!WfUtils.isEmpty(where) && where.length()>5){
			where=whereSb.substring(0,whereSb.length()-5);
		}

		// Without an explicit order the newest definitions come first.
		if(WfUtils.isEmpty(orderBy)){
			orderBy="createdate desc";
		}
		String procDefFieldNew=procDefFields.toString();
		String[] procFields = procDefFieldNew.split(",");
		// The aliases stop the definition id and type from clashing with the participant id and
		// type; "type" in the where text therefore means the participant type.
		procFields[0]="id as processdefinitionid";
		procFields[3]="type as proctype";
	   String[] participantFields =partFields.split(",");
	   // ds2 already exposes the scheme columns as schemenumber and schemename, so the join
	   // selects them by those names.
	   participantFields[2]="schemenumber";
	   participantFields[3]="schemename";
		// ds1 is queried with the unaliased names and the join applies the aliases. The where
		// text, order and limit(start, limit) run on the joined rows.
		try (DataSet ds1 = QueryServiceHelper.queryDataSet(createAlgoKey(), "wf_processdefinition",procDefFieldNew,filters1,null);
			 DataSet ds2 = QueryServiceHelper.queryDataSet(createAlgoKey(), "wf_participantmodel",partFields,filters2,null);
				 DataSet ds3=ds1.join(ds2, JoinType.LEFT).on("id", "procdefid")
				 .select(procFields,participantFields).finish().where(where).orderBy(new String[] { orderBy }).limit(start,limit);
		 ){
			return ORM.create().toPlainDynamicObjectCollection(ds3);
		}
	}

	/*
	  将QFilter拼接成成不同结构的数据
	 */
	private Set<String> wrapQFiltersAndWhere(List<QFilter> qFilters, List<QFilter> procDefFilters, List<QFilter> partModelFilters, StringBuilder whereSb) {
		// Only these participant properties are pushed into the participant query and the where
		// text; every other simple filter is applied to definitions.
		List<String> partModelFields= new ArrayList<>();
		partModelFields.add("value");
		partModelFields.add("activityname");
		partModelFields.add("property");
		Set<String> filterPropertySet = new HashSet<>();

		int len = qFilters.size();
		for (int i = 0; i < len; i++) {
			QFilter filter = qFilters.get(i);
			List<QFilter.QFilterNest> nests = filter.getNests(true);
			// For simple filters, proctype becomes a type "in" filter and orgunitid.id is renamed
			// on the caller's filter object to orgunitid.
			if (nests.size() < 1) {
				if(partModelFields.contains(filter.getProperty())){
					partModelFilters.add(filter);
					getWhereCondition(whereSb, filter);
				} else if("proctype".equals(filter.getProperty())) {
					procDefFilters.add(new QFilter("type","in",filter.getValue()));
				} else if("orgunitid.id".equals(filter.getProperty())) {
					filter.setProperty("orgunitid");
					procDefFilters.add(filter);
				} else {
					procDefFilters.add(filter);
				}
			}else{
				//此处不过滤组装筛选条件
				whereSb.append(' ').append("(").append(filter.toString()).append(")").append(AND);
				filterPropertySet.add(filter.getProperty());
				Iterator<QFilter.QFilterNest> iterator = nests.iterator();
				while (iterator.hasNext()) {
					QFilter.QFilterNest f = iterator.next();
					filterPropertySet.add(f.getFilter().getProperty());
				}
			}
		}

		Set<Long> ids = new HashSet<>();
		//针对values字段不能加速, 需要将"值、操作者、属性"的条件拿出来提前
		Set<Long> idsForPerson = getProcdefIdsForPerson(partModelFilters);
		if (CollectionUtil.isNotEmpty(idsForPerson)) {
			//获取被person的条件过滤后剩余的流程定义id
			Set<Long> enableIds = new HashSet<>();
			Set<Long> disableIds = new HashSet<>();
			// Loads the candidates that pass both the definition filters and the participant id
			// set, split by enable state.
			List<QFilter> filters = new ArrayList<>();
			filters.addAll(procDefFilters);
			filters.add(new QFilter("id", "in", idsForPerson));
			this.getAllProcdefIds(filters, enableIds, disableIds);
			ids.addAll(enableIds);
			//验证idsForPerson(值、操作者、属性)验证过来的，已经禁用的enableIds 也可能禁用的
			ids.retainAll(idsForPerson);
			//已经禁用的enableIds 再选择正在使用的流程定义作为禁用流程定义应该从idsForPerson剔除出去，
			//理论上这些业务流程定义要么是正常的，要么是已经被禁用的
			Set<Long> disableIdsForPerson = new HashSet<>();
			disableIdsForPerson.addAll(idsForPerson);
			// Leftover ids are the participant matches that are not enabled or failed the
			// definition filters.
			disableIdsForPerson.removeAll(ids);
			//因为有两个可能 中间态和最终停用的
			Set<Long> disableAndInProcessIds = this.getDisableAndInProcessIds(disableIdsForPerson);
			// These are kept only when they still have a scope execution. Example: person ids
			// {1,2,3}, definition 1 enabled, executions for 3, giving ids {1,3}.
			ids.addAll(disableAndInProcessIds);
			// When no id survives, neither restriction is added, and the join relies on the
			// remaining filters alone.
			if (CollectionUtil.isNotEmpty(ids)) {
				whereSb.append("processdefinitionid in (").append(getInUseProcDefIds(ids)).append(") and ");
				procDefFilters.add(new QFilter("id", "in", ids));
			}
		}
		return filterPropertySet;
	}

	/**
	 * 中间使用
	 */
	private Set<Long> getProcdefIdsForPerson(List<QFilter> partModelFilters){
		// Duplicate procdefid values from several participant rows collapse in the Set.
		Set<Long> idsForPerson = new HashSet<>();
		QFilter[] f1=partModelFilters.toArray(new QFilter[partModelFilters.size()]);
		try {
			DataSet dataSet = QueryServiceHelper.queryDataSet(createAlgoKey(), "wf_participantmodel", "procdefid", f1, null);
			try{
				if (!dataSet.isEmpty()) {
					Iterator<Row> iterator = dataSet.iterator();
					while (iterator.hasNext()) {
						Row row = iterator.next();
						idsForPerson.add(row.getLong("procdefid"));
					}
				}
			}finally {
				if (dataSet != null) {
					dataSet.close();
				}
			}
		}catch (Exception e){
			// A failure is only logged at info level, and the ids collected so far are returned,
			// possibly none.
			logger.info("getProcdefIdsForPerson is error: " + WfUtils.getExceptionStacktrace(e));
		}
		return idsForPerson;
	}

	/**
	 * 中间使用
	 * @param procDefFilters
	 * @param enableIds
	 * @param disableIds
	 */
	private void getAllProcdefIds(List<QFilter> procDefFilters,  Set<Long> enableIds,  Set<Long> disableIds){
		// The caller's definition filters plus the id restriction go into one query over id and
		// enable.
		QFilter[] f2=procDefFilters.toArray(new QFilter[procDefFilters.size()]);
		try {
			DataSet dataSet = QueryServiceHelper.queryDataSet(createAlgoKey(), "wf_processdefinition", "id,enable",f2 , null);
			try{
				if (!dataSet.isEmpty()) {
					Iterator<Row> iterator = dataSet.iterator();
					while (iterator.hasNext()) {
						Row row = iterator.next();
						Long procDefId = row.getLong("id");
						// Enable is compared case-insensitively; any other value, including null,
						// goes to disableIds.
						if("enable".equalsIgnoreCase(row.getString("enable"))){
							enableIds.add(procDefId);
						}else{
							disableIds.add(procDefId);
						}
					}
				}
			}finally {
				if (dataSet != null) {
					dataSet.close();
				}
			}
		}catch (Exception e){
			logger.info("getAllProcdefIds is error: " + WfUtils.getExceptionStacktrace(e));
		}
	}

	/**
	 * 中间使用
	 * @param disableIdsForPerson
	 * @return
	 */
	private Set<Long> getDisableAndInProcessIds(Set<Long> disableIdsForPerson) {
		Set<Long> disableAndInProcessIds = new HashSet<>();
		// Only executions flagged as scope are read, so each running instance's scope execution
		// supplies its definition id.
		QFilter q4 = new QFilter("processdefinitionid", "in", disableIdsForPerson);
		QFilter q5 = new QFilter("scope", "=", Boolean.TRUE);
		try {
			DataSet dataSet = QueryServiceHelper.queryDataSet(createAlgoKey(), "wf_execution", "processdefinitionid", new QFilter[] { q4, q5 }, null);
			try{
				if (!dataSet.isEmpty()) {
					Iterator<Row> iterator = dataSet.iterator();
					while (iterator.hasNext()) {
						Row row = iterator.next();
						disableAndInProcessIds.add(row.getLong("processdefinitionid"));
					}
				}
			}finally {
				if (dataSet != null) {
					dataSet.close();
				}
			}
		}catch (Exception e){
			logger.info("getDisableAndInProcessIds is error: " + WfUtils.getExceptionStacktrace(e));
		}
        return disableAndInProcessIds;
    }
	/**
	 * 根据实体统计已启用的流程数量
	 * @param entityNumber
	 * @return
	 */
	@Override
	public Long getProcdefCountByEntityNumber( String entityNumber) {
		// Counts enabled definitions whose entrabill equals the entity number.
		logger.debug(String.format("procdefIsexistsByEntityNumber: entityNumber:_%s_ in process", entityNumber));
		ORM orm =ORM.create();
		QFilter q1= new QFilter("entrabill", "=", entityNumber );
		QFilter q2= new QFilter("enable", "=","enable");
		try (DataSet ds = orm.queryDataSet(createAlgoKey(), "wf_processdefinition", "id",  new QFilter[] { q1,q2})) {
			int count =ds.count("id", true);
			return (long)count;
		}
	}
	/*
	将where条件拼接成字符串
	 */
	private void getWhereCondition(StringBuilder whereSb, QFilter filter) {
		// Renders one filter as text: property, compare operator, then value. Example: value =
		// O'Brien gives "value = 'O''Brien' and ".
		whereSb.append(filter.getProperty()).append(" ");
		whereSb.append(filter.getCP());

		Object qFilterValue = filter.getValue();
		// An empty string writes no value and only the separator.
		if (qFilterValue instanceof String) {
			if (!WfUtils.isEmptyString(qFilterValue)) {
				whereSb.append(" '").append(quoteLiteral(filter.getValue())).append("'").append(AND);
			} else {
				whereSb.append(AND);
			}
		} else if (qFilterValue instanceof List) {
			List<Object> values = (List) filter.getValue();
			StringBuilder valueSb = new StringBuilder();
			for (Object v : values) {
				if (!WfUtils.isEmptyString(v)) {
					valueSb.append("'").append(quoteLiteral(v)).append("'").append(",");
				} else {
					whereSb.append(AND);
				}
			}
			if (valueSb.length() > 1) {
				whereSb.append(" (").append(valueSb.substring(0,
						valueSb.length() - 1)).append(")").append(AND);
			}
		} else if (qFilterValue instanceof Object[]) {
			Object[] values = (Object[]) filter.getValue();
			StringBuilder valueSb = new StringBuilder();
			for (Object v : values) {
				if (!WfUtils.isEmptyString(v)) {
					valueSb.append("'").append(quoteLiteral(v)).append("'").append(",");
				} else {
					whereSb.append(AND);
				}
			}
			if (valueSb.length() > 1) {
				whereSb.append(" (").append(valueSb.substring(0,
						valueSb.length() - 1)).append(")").append(AND);
			}
		} else {
			// Non-string scalars such as numbers are written unquoted.
			if (!WfUtils.isEmptyString(qFilterValue)) {
				whereSb.append(" ").append(qFilterValue).append(AND);
			} else {
				whereSb.append(AND);
			}
		}
	}

	private static String quoteLiteral(Object value) {
		// Doubles each single quote so a value cannot end the literal early; a null value becomes
		// the text null.
		return String.valueOf(value).replace("'", "''");
	}

	@Override
	public Integer getProcessInParticipateListDataCount(List<QFilter> qFilters) {
		logger.debug("getProcessInParticipateListDataCount qFilters " + qFilters);
        List<QFilter> procDefFilters = new ArrayList<>();
		List<QFilter> partModelFilters = new ArrayList<>();
		StringBuilder whereSb = new StringBuilder("type = 'person' and ");
		//将QFilter拼接成成不同结构的数据
		Set<String> filterPropertyList= wrapQFiltersAndWhere(qFilters,
				procDefFilters,partModelFilters,whereSb);

		StringBuilder procDefFields = new StringBuilder(
				"id,key,name,type,enable,versionstate,version,publishname,createdate,bizapp,orgunitid,entrabillid,entrabillid.id,entrabillid.name,businessid"
						+ ",orgunitid.name,orgunitid.id,orgunitid.number");

		String procDefField = procDefFields.toString();
		String[] procDefFieldsArray = procDefField.split(",");
		Set<String> procDefFieldsSet = Arrays.stream(procDefFieldsArray).collect(Collectors.toSet());

		QFilter[] filters1 =procDefFilters.toArray(new QFilter[procDefFilters.size()]);
		// This list has no aliases, so its split can be used directly as the participant select
		// list.
		String partFields ="id,procdefid,type,value,activityname,property";

		String[] partFieldsArray = partFields.split(",");
		Set<String> partFieldsSet = Arrays.stream(partFieldsArray).collect(Collectors.toSet());

		QFilter[] filters2=partModelFilters.toArray(new QFilter[partModelFilters.size()]);

		//其他情况避免重复查询字段
		if(filterPropertyList!=null && filterPropertyList.size() >0){
			for(String filterProperty:filterPropertyList){
				boolean contains = partFieldsSet.contains(filterProperty);
				if(contains){
					continue;
				}
				if( "proctype".equals(filterProperty)){
					continue;
				}

				boolean containsInProc = procDefFieldsSet.contains(filterProperty);
				if(!containsInProc){
					procDefFields.append(",");
					procDefFields.append(filterProperty);
				}
			}
		}

		String where= whereSb.toString();
		logger.debug("getProcessInParticipateListDataCount qFilters where " + where);
		if(!WfUtils.isEmpty(where) && where.length()>5){
			where=whereSb.substring(0,whereSb.length()-5);
		}
		String procDefFieldNew=procDefFields.toString();
		String[] fields = procDefFieldNew.split(",");
		// The same index-based aliasing as the list query, so the base field order must stay
		// id,key,name,type.
		fields[0]="id as processdefinitionid";
		fields[3]="type as proctype";
		try (DataSet ds1 = QueryServiceHelper.queryDataSet(createAlgoKey(), "wf_processdefinition",procDefFieldNew,filters1,null);) {

			try (DataSet ds2 = QueryServiceHelper.queryDataSet(createAlgoKey(), "wf_participantmodel",partFields,filters2,null);) {
				try (DataSet ds3=ds1.join(ds2, JoinType.LEFT).on("id", "procdefid")
						.select(fields,partFields.split(",")).finish().where(where);) {
					return ds3.count("id", true);
				}
			}
		}
	}

	/**
	 * Joins ids with commas, so {5, 7} gives "5,7"; an empty set gives an empty string.
	 */
	private String getInUseProcDefIds(Set<Long> inUseProcDefIds ){
		StringBuilder inUseProcDefIdsSB = new StringBuilder();
		for(Long inUseProcDefId : inUseProcDefIds){
			inUseProcDefIdsSB.append(inUseProcDefId).append(",");
		}
		if (inUseProcDefIdsSB.length() > 1) {
			return inUseProcDefIdsSB.substring(0, inUseProcDefIdsSB.length() - 1);
		}
		return inUseProcDefIdsSB.toString();
	}

	/**
	 * 根据实体参数，获取实体下面需要当前操作的挂载流程
	 * @param entityNumber
	 * @param operation
	 * @return
	 */
	@Override
	public List<Long> getMountOperationProcdefIds(String entityNumber, String operation) {
		// Reads only the config table. Its enable flag is '1' rather than the definition's enable
		// value, and only BizFlow configs are read.
		Object[] params = new Object [] {entityNumber};
		List<Long> procdefIds = new ArrayList<>();
		StringBuilder sql = new StringBuilder("select ");
		sql.append("a.fprocdefid procdefid, a.fid id, a.fentitynumber entitynumber, a.foperation operation ");
		sql.append("from t_wf_processconfig a ");
		sql.append("where a.fentitynumber = ? and a.fenable='1' and fprocesstype='BizFlow' ");
		DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(), params);
		try {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				String operations = row.getString("operation");
				if (hasOperation(operations, operation)) {
					// One entry is added per matching config row, so a definition with several
					// matching configs appears more than once.
					procdefIds.add(row.getLong("procdefid"));
				}
			}
		} finally {
			ds.close();
		}
		return procdefIds;
	}
	
	 /**
     * 统计已启用的流程数量（不含自由流模板和无代码流程）
     * @return
     */
    @Override
	public Long getEnableProcessCount() {
        // Excludes the free-flow template key and no-code flows from the enabled count.
        QFilter filter = new QFilter("enable", "=", "enable");
        QFilter filter2 = new QFilter("key", "!=", "freeflowtpl");
        QFilter filter3 = new QFilter("type", "!=", "NoCodeFlow");
        return countByFilter("id", new QFilter[] { filter, filter2, filter3 }, true);
	}
    /**
     * 按类型统计已启用的流程数量（不含自由流模板）
     * @return
     */
    @Override
	public Long getEnableProcessCountByType(String type) {
        // The type filter replaces the no-code exclusion, so NoCodeFlow is counted when it is the
        // requested type.
        QFilter filter = new QFilter("enable", "=", "enable");
        QFilter filter2 = new QFilter("key", "!=", "freeflowtpl");
        QFilter filter3 = new QFilter("type", "=", type);
        return countByFilter("id", new QFilter[] { filter, filter2, filter3 }, true);
    }

    @Override
	public ProcessDefinitionStartInfo findStartInfoByDefinitionId(Long definitionId) {
    	// Stays null when the definition has no config row.
    	ProcessDefinitionStartInfo ret = null;
		StringBuilder sql = new StringBuilder("select ");
		sql.append("a.fid id, a.fkey number, a.fversion procversion, b.foperation operation, a.forgunitid orgId, b.fstartcondition startcondition, b.fprocesstype processtype,a.fprimarysubprocess primarysubprocess ");
		sql.append("from t_wf_processconfig b ");
		sql.append("left join t_wf_procdef a on a.fid = b.fprocdefid ");
		sql.append("where a.fid = ? ");
		DataSet ds = DB.queryDataSet("wf.engine.findStartInfoByDefinitionId", DBRoute.workflow, sql.toString(), new Object[] { definitionId });
		try {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				Long id = row.getLong("id");
				String number = row.getString("number");
				String version = row.getString("procversion");
				String operations = row.getString("operation");
				String condition = row.getString("startcondition");
				String processType = row.getString("processtype");
				Long orgId = row.getLong("orgId");
				// With several config rows, each one overwrites ret, so the last row read wins.
				ret = new ProcessDefinitionStartInfo(id, number, version, operations, condition, processType,orgId);
			}
		} finally {
			ds.close();
		}
		return ret;
	}
}
