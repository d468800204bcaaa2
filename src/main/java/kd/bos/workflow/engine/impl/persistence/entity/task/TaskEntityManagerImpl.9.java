package kd.bos.workflow.engine.impl.persistence.entity.task;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.service.impl.ThreadLocalVariables;

public class TaskEntityManagerImpl extends AbstractEntityManager<TaskEntity> implements TaskEntityManager {

  @Override
  public DynamicObjectCollection getToHandleTasks(EntityQueryParams entityQueryParams) {
    String queryFields = entityQueryParams.getMainEntityQueryParams().getQueryALLFields();
    QFilter[] qFilters = buildToHandleQfilter(entityQueryParams);
    StringBuilder order = new StringBuilder();
    String orderby = entityQueryParams.getMainEntityQueryParams().getOrderBySql();
    if (WfUtils.isNotEmpty(orderby)) {
      order.append(orderby).append(",");
      // Priority always follows the caller's order, and createdate is appended only if the
      // caller's order does not already use it.
      if (orderby.contains("createdate")) {
        order.append("priority desc");
      }else {
        order.append("priority desc,createdate desc");
      }
    } else {
      order.append("priority desc,createdate desc");
    }
    try (DataSet ds = ORM.create().queryDataSet("algoKey", "wf_participant", queryFields, qFilters, order.toString(),
        entityQueryParams.getStart(), entityQueryParams.getLimit())) {
      DynamicObjectCollection resultDynamicObjectCollection = ORM.create().toPlainDynamicObjectCollection(ds);
      // Process names are filled only when the setting is on and the rows carry processdefid; ids
      // with no definition get "".
      if (WfConfigurationUtil.isMsgCenterShowProcName() && resultContainField(resultDynamicObjectCollection, "processdefid")) {
        List<Long> procDefIds = resultDynamicObjectCollection.stream().map(e -> e.getLong("processdefid"))
            .collect(Collectors.toList());
        Map<Long, Object> procDefNameMap = queryProcDefNameMap(procDefIds);
        for (DynamicObject row : resultDynamicObjectCollection) {
          Object procDefName = procDefNameMap.get(row.getLong("processdefid"));
          row.set("procdefname", (procDefName == null) ? "" : procDefName);
        }
      }
      return resultDynamicObjectCollection;
    }

  }
  /**
   * Only the first row's type is checked, since all rows come from one query. An empty result, a
   * missing type or no field names all give false.
   */
  private boolean  resultContainField(DynamicObjectCollection doc, String ... fields) {
    if(WfUtils.isEmptyForCollection(doc))
      return false;
    DynamicObjectType dynamicObjectType = doc.get(0).getDynamicObjectType();
    if(dynamicObjectType == null)
      return false;
    if(fields == null || fields.length == 0)
      return false;
    for(String field : fields) {
      if(dynamicObjectType.getProperty(field) == null)
        return false;
    }
    return true;
  }

  @Override
  public Long getToHandleTaskCount(EntityQueryParams entityQueryParams) {
    QFilter[] qFilters = buildToHandleQfilter(entityQueryParams);
    // Uses the same filters as getToHandleTasks, so the count matches the listed rows.
    return (long) ORM.create().count("algoKey-getToHandleTaskCount", "wf_participant", qFilters);
  }

  private QFilter[] buildToHandleQfilter(EntityQueryParams entityQueryParams) {
    // Tasks bound to the other end are excluded: a mobile request drops endtype "pc" rows and a pc
    // request drops "mobile" rows. Any other showType adds no end filter.
    String endType = "";
    String showType = entityQueryParams.getEndType();
    if ("mobile".equals(showType)) {
      endType = "pc";
    } else if ("pc".equals(showType)) {
      endType = "mobile";
    }
    List<QFilter> qFilterList = new ArrayList<>();
    // When the thread-local process type is set, only tasks of that process type are listed.
    String noCodeFlow = ThreadLocalVariables.get();
    QFilter qFilter = new QFilter("taskid", ">", 0).and(new QFilter("userid", "=", entityQueryParams.getUserId()))
        .and(new QFilter("compositetaskid", "=", 0)).and(new QFilter("display", "=", "1"))
        .and(new QFilter("taskdisplay", "=", "1"));
    if (WfUtils.isNotEmpty(endType)) {
      qFilter.and(new QFilter("endtype", "!=", endType));
    }
    qFilterList.add(qFilter);
    if (WfUtils.isNotEmpty(noCodeFlow))
      qFilterList.add(new QFilter("processtype", "=", noCodeFlow));
    List<QFilter> params = entityQueryParams.getMainEntityQueryParams().getQFilter();
    if (params != null && params.size() > 0) {
      QFilter rtQFilter = null;
      Set<String> allOptypes = new java.util.HashSet<String>();
      boolean skipOptypeshow = false;

      for (QFilter param : params) {
        // optypeshow1 and optypeshow are not passed on as wf_participant filters; they are turned
        // into taskid filters below. If optypeshow1 appears more than once, the last non-empty one
        // wins.
        if ("optypeshow1".equals(param.getProperty())) {
          if (!(param.getValue() instanceof QEmptyValue)) {
            rtQFilter = new QFilter("ruletype", param.getCP(), param.getValue());
          }
        } else if ("optypeshow".equals(param.getProperty())) {
          Object value = param.getValue();
          if (value instanceof QEmptyValue) {
            // An empty optypeshow value disables that filter completely, even for values collected
            // from earlier params, because the check at the query below ignores allOptypes.
            skipOptypeshow = true;
          } else if (value != null && !skipOptypeshow) {
            // Wildcards are stripped and the value is read as a comma list, so "%a, b%" gives the
            // rule types {"a","b"}; blank entries are dropped.
            String valueStr = String.valueOf(value).replace("%", "");
            String[] parts = valueStr.split(",");
            for (String part : parts) {
              String trimmed = part.trim();
              if (WfUtils.isNotEmpty(trimmed))
                allOptypes.add(trimmed);
            }
          }
        } else {
          qFilterList.add(param);
        }
      }
      Set<Long> optypeshow1TaskIds = null;
      boolean optypeshow1IsNegative = false;
      if (rtQFilter != null) {
        QFilter userFilter = new QFilter("userid", "=", entityQueryParams.getUserId());
        optypeshow1TaskIds = new java.util.HashSet<Long>();
        optypeshow1IsNegative = isNegativeOperator(rtQFilter.getCP());
        // A negative operator is turned positive to fetch the tasks that do have the rule type,
        // and these are then excluded by taskid. Querying the relation table with the negated
        // operator would instead return any task that has some other rule type.
        QFilter queryFilter = optypeshow1IsNegative ? invertToPositiveFilter(rtQFilter) : rtQFilter;
        try (DataSet ds = ORM.create().queryDataSet("buildToHandleQfilter_optypeshow1", "wf_ruletaskrelation", "taskid", new QFilter[] { queryFilter, userFilter })) {
          Iterator<Row> iter = ds.iterator();
          while (iter.hasNext()) {
            Row row = iter.next();
            optypeshow1TaskIds.add(row.getLong("taskid"));
          }
        }
      }
      Set<Long> optypeshowTaskIds = null;
      if (!skipOptypeshow && !allOptypes.isEmpty()) {
        QFilter rtFilter = new QFilter("ruletype", "in", allOptypes)
            .and(new QFilter("userid", "=", entityQueryParams.getUserId()));
        optypeshowTaskIds = new java.util.HashSet<Long>();
        try (DataSet ds = ORM.create().queryDataSet("buildToHandleQfilter_optypeshow", "wf_ruletaskrelation", "taskid",
            new QFilter[] { rtFilter })) {
          Iterator<Row> iter = ds.iterator();
          while (iter.hasNext()) {
            Row row = iter.next();
            optypeshowTaskIds.add(row.getLong("taskid"));
          }
        }
      }
      // When both rule-type filters are present, a negative optypeshow1 removes its tasks from the
      // optypeshow set, and a positive one keeps only the tasks in both. For example, optypeshow
      // {1,2,3} with positive optypeshow1 {2,4} gives {2}; with negative optypeshow1 {2} it gives
      // {1,3}.
      if (optypeshow1TaskIds != null && optypeshowTaskIds != null) {
        Set<Long> finalTaskIds;
        if (optypeshow1IsNegative) {
          finalTaskIds = new java.util.HashSet<Long>(optypeshowTaskIds);
          finalTaskIds.removeAll(optypeshow1TaskIds);
        } else {
          finalTaskIds = new java.util.HashSet<Long>(optypeshow1TaskIds);
          finalTaskIds.retainAll(optypeshowTaskIds);
        }
        if (!finalTaskIds.isEmpty()) {
          qFilterList.add(new QFilter("taskid", "in", finalTaskIds));
        } else {
          // No task satisfies both rule-type filters, so taskid = -1 is used to match nothing
          // instead of dropping the restriction.
          qFilterList.add(new QFilter("taskid", "=", -1));
        }
      } else if (optypeshow1TaskIds != null) {
        // For a negative operator an empty set means nothing is excluded, so no taskid filter is
        // added.
        if (optypeshow1IsNegative) {
          if (!optypeshow1TaskIds.isEmpty()) {
            qFilterList.add(new QFilter("taskid", "not in", optypeshow1TaskIds));
          }
        } else {
          if (!optypeshow1TaskIds.isEmpty()) {
            qFilterList.add(new QFilter("taskid", "in", optypeshow1TaskIds));
          } else {
            qFilterList.add(new QFilter("taskid", "=", -1));
          }
        }
      } else if (optypeshowTaskIds != null) {
        if (!optypeshowTaskIds.isEmpty()) {
          qFilterList.add(new QFilter("taskid", "in", optypeshowTaskIds));
        } else {
          qFilterList.add(new QFilter("taskid", "=", -1));
        }
      }
    }
    return qFilterList.stream().toArray(QFilter[]::new);
  }

  private static boolean isNegativeOperator(String cp) {
    return "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp) || "not like".equals(cp);
  }

  private static QFilter invertToPositiveFilter(QFilter filter) {
    String cp = filter.getCP();
    String positiveCP;
    if ("!=".equals(cp) || "<>".equals(cp)) {
      positiveCP = "=";
    } else if ("not in".equals(cp)) {
      positiveCP = "in";
    } else if ("not like".equals(cp)) {
      positiveCP = "like";
    } else {
      positiveCP = cp;
    }
    return new QFilter(filter.getProperty(), positiveCP, filter.getValue());
  }


  @Override
  public DynamicObjectCollection getTransferTasks(EntityQueryParams entityQueryParams) {
    String queryFields = entityQueryParams.getMainEntityQueryParams().getQueryALLFields();
    QFilter[] qFilters = buildTransferQfilter(entityQueryParams);
    StringBuilder order = new StringBuilder();
    String orderby = entityQueryParams.getMainEntityQueryParams().getOrderBySql();
    if (WfUtils.isNotEmpty(orderby)) {
      // Unless the caller's order already mentions id, id desc is appended as a tiebreaker so
      // paging has a fixed order.
      if (orderby.contains("id")) {
        order.append(orderby);
      }else {
        order.append(orderby).append(",id desc");
      }
    } else {
      order.append("id desc");
    }
    List<Long> dedupedRecordIds;
    // Keeps one log per task, the one with the highest id: rows arrive by id desc and putIfAbsent
    // keeps the first. For example, task 7 with logs 10 and 15 keeps 15.
    try (DataSet ds = ORM.create().queryDataSet("getTransferTasks_dedup", "wf_taskhandlelog",
            "id,taskid", qFilters, "id desc")) {
      java.util.LinkedHashMap<Long, Long> taskIdToRecordId = new java.util.LinkedHashMap<>();
      Iterator<Row> iter = ds.iterator();
      while (iter.hasNext()) {
        Row row = iter.next();
        Long taskId = row.getLong("taskid");
        Long recordId = row.getLong("id");
        taskIdToRecordId.putIfAbsent(taskId, recordId);
      }
      dedupedRecordIds = new ArrayList<>(taskIdToRecordId.values());
    }
    // Keeps the in-list non-empty when no log matched.
    if (dedupedRecordIds.isEmpty()) {
      dedupedRecordIds.add(0L);
    }
    QFilter idFilter = new QFilter("id", "in", dedupedRecordIds);
    // Paging runs on the deduplicated ids, so page sizes agree with getTransferTaskCount.
    try (DataSet ds = ORM.create().queryDataSet("getTransferTasks_page", "wf_taskhandlelog",
            queryFields, new QFilter[] { idFilter }, order.toString(),
        entityQueryParams.getStart(), entityQueryParams.getLimit())) {
      return ORM.create().toPlainDynamicObjectCollection(ds);
    }
  }

  @Override
  public Long getTransferTaskCount(EntityQueryParams entityQueryParams) {
    QFilter[] qFilters = buildTransferQfilter(entityQueryParams);
    Set<Long> ids = new HashSet<>();
    // Counts distinct taskids, which matches the one-log-per-task rule in getTransferTasks.
    try (DataSet ds = ORM.create().queryDataSet("getTransferTaskCount", "wf_taskhandlelog", "taskid", qFilters)) {
      Iterator<Row> iter = ds.iterator();
      while (iter.hasNext()) {
        Row row = iter.next();
        ids.add(row.getLong("taskid"));
      }
    }
    return (long) ids.size();
  }

  private QFilter[] buildTransferQfilter(EntityQueryParams entityQueryParams) {
    List<QFilter> qFilterList = new ArrayList<>();
    QFilter qFilter = new QFilter("ownerid", "=", entityQueryParams.getUserId())
        .and(new QFilter("type ", "=", "transfer")).and(new QFilter("compositetaskid", "=", 0))
        .and(new QFilter("display", "=", "1")).and(new QFilter("endtype", "!=", "mobile"))
        .and(new QFilter("processtype ", "!=", ModelType.NoCodeFlow.name()))
        .and(new QFilter("isadminforward ", "=", "0"))
        .and(new QFilter("endtime ", "is null", null));
    qFilterList.add(qFilter);
    List<QFilter> params = entityQueryParams.getMainEntityQueryParams().getQFilter();
    if (params != null && params.size() > 0) {
      qFilterList.addAll(params);
    }
    return qFilterList.stream().toArray(QFilter[]::new);
  }

  @Override
  public DynamicObjectCollection getDelegateTasks(EntityQueryParams entityQueryParams) {
    String queryFields = entityQueryParams.getMainEntityQueryParams().getQueryALLFields();
    QFilter[] qFilters = buildDelegateQfilter(entityQueryParams);
    StringBuilder order = new StringBuilder();
    String orderby = entityQueryParams.getMainEntityQueryParams().getOrderBySql();
    if (WfUtils.isNotEmpty(orderby)) {
      order.append(orderby);
    } else {
      order.append(" createdate desc ");
    }
    try (DataSet ds = ORM.create().queryDataSet("algoKey-getDelegateTasks", "wf_participant", queryFields, qFilters,
        order.toString(), entityQueryParams.getStart(), entityQueryParams.getLimit())) {
      DynamicObjectCollection resultDynamicObjectCollection = ORM.create().toPlainDynamicObjectCollection(ds);
      return resultDynamicObjectCollection;
    }

  }

  @Override
  public Long getDelegateTaskCount(EntityQueryParams entityQueryParams) {
    QFilter[] qFilters = buildDelegateQfilter(entityQueryParams);
    return (long) ORM.create().count("algoKey-getDelegateTaskCount", "wf_participant", qFilters);
  }

  private QFilter[] buildDelegateQfilter(EntityQueryParams entityQueryParams) {
    List<QFilter> qFilterList = new ArrayList<>();
    QFilter qFilter = new QFilter("ownerid", "=", entityQueryParams.getUserId())
        .and(new QFilter("compositetaskid", "=", 0)).and(new QFilter("delegateid", "!=", 0))
        .and(new QFilter("display", "=", "1")).and(new QFilter("taskdisplay", "=", "1"))
        .and(new QFilter("endtype", "!=", "mobile"))
        .and(new QFilter("processtype ", "!=", ModelType.NoCodeFlow.name()));
    qFilterList.add(qFilter);
    List<QFilter> params = entityQueryParams.getMainEntityQueryParams().getQFilter();
    if (params != null && params.size() > 0) {
      qFilterList.addAll(params);
    }
    return qFilterList.stream().toArray(QFilter[]::new);
  }

  private Map<Long, Object> queryProcDefNameMap(Collection<Long> procDefIds) {
    Map<Long, Object> procDefNameMap = new HashMap<>();
    if (procDefIds == null || procDefIds.isEmpty()) return procDefNameMap;
    ORM orm = ORM.create();
    // Multi-language loading lets the name be read in the current language.
    orm.hint().setLoadMultiLang(true);
    DynamicObjectCollection procDefs = orm.query("wf_processdefinition", "id,name",
        new QFilter[] { new QFilter("id", "in", procDefIds) });
    if (procDefs != null) {
      for (DynamicObject procDef : procDefs) {
        procDefNameMap.put(procDef.getLong("id"), (WfMultiLangUtils.getValueFromLocalString(procDef.getLocaleString("name"), Lang.get().toString())));
      }
    }
    return procDefNameMap;
  }

}
