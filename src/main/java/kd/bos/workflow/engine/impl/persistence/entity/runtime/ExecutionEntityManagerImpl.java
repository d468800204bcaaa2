/*
 * Stores and finds execution rows of wf_execution, where a parentId of 0 marks a process instance
 * and a non-zero parentId marks a child execution. Most finders filter by parent, process
 * instance, business key or super execution. createChildExecution copies the parent's process and
 * bill fields into a new active child. deleteProcessInstance drives removal: it records the
 * history end, then walks the children from last to first, deleting any sub-process each child
 * called before the child itself. The instance row goes last. The to-apply list and its count
 * share one filter builder, so a page and its total agree.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.WfUtils;
import java.util.Map;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds ExecutionEntity records.
 */
public class ExecutionEntityManagerImpl extends AbstractEntityManager<ExecutionEntity> implements ExecutionEntityManager {

    public ExecutionEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ExecutionEntity> getManagedEntityClass() {
        return ExecutionEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_execution";
    }

    @Override
    public List<ExecutionEntity> findChildExecutionsByProcessInstanceId(Long processInstanceId) {
        // Rows with a non-zero parentId are children, ordered by createDate. deleteProcessInstance
        // reads the current node from the first child in this order and deletes from the last one
        // backwards.
        return findByQueryBuilder(createQueryBuilder().addFilter("processInstanceId", processInstanceId)
            .addFilter("parentId", "!=", 0L).orderBy("createDate"));
    }

    @Override
    public List<ExecutionEntity> findChildExecutionsByParentExecutionId(Long parentExecutionId) {
        // Only direct children match; a child's own children have another parentId.
        return findByQueryBuilder(createQueryBuilder().addFilter("parentId", parentExecutionId).orderBy("createDate"));
    }

    @Override
    public List<ExecutionEntity> findExecuteExecutionByBillExecutionIdAndPk(Long billExecutionId, String businessKey) {
        // Narrows a bill execution's children to the ones that carry the given business key.
        return findByQueryBuilder(createQueryBuilder().addFilter("parentId", billExecutionId)
            .addFilter("businessKey", businessKey).orderBy("createDate"));
    }

    @Override
    public ExecutionEntity findSubProcessInstanceBySuperExecutionId(Long superExecutionId) {
        // A call activity's execution is stored as the superExecutionId of the sub-process
        // instance it started, so this finds that instance. deleteProcessInstance treats null as
        // no sub-process.
        return findOneByCondition(new QFilter[] {new QFilter("superExecutionId", "=", superExecutionId)},
            getSelectFields(), null);
    }

    @Override
    public ExecutionEntity findProcessInstanceById(Long processInstanceId) {
        ExecutionEntity execution = findById(processInstanceId);
        // An id lookup alone can hit a child execution; the type check turns such an id into null.
        return execution != null && execution.isProcessInstanceType() ? execution : null;
    }

    @Override
    public void deleteExecutionAndRelatedData(ExecutionEntity execution, String deleteReason, boolean cancel) {
        Long executionId = execution.getId();
        // Tasks go first, through the task manager, with false passed as its third argument and
        // cancel passed through.
        for (TaskEntity task : execution.getTasks()) {
            getTaskEntityManager().deleteTask(task, deleteReason, false, cancel);
        }
        getVariableInstanceEntityManager().deleteByFilters(new QFilter[] {new QFilter("executionId", "=", executionId)});
        getProcessEngineConfiguration().getEntityManager(EventSubscriptionEntityManager.class)
            .deleteByFilters(new QFilter[] {new QFilter("executionId", "=", executionId)});
        // finished jobs stay: when the process instance ends they move to history (ProcessInstanceFinishListener)
        getProcessEngineConfiguration().getEntityManager(JobEntityManager.class)
            .deleteByFilters(new QFilter[] {new QFilter("executionId", "=", executionId), new QFilter("state", "not in",
                new String[] {JobStateEnum.COMPLETED.getNumber(), JobStateEnum.ERRORED.getNumber()})});
        if (execution.isProcessInstanceType()) {
            // Only a process instance owns instance-level participant rows: processInstanceId
            // equal to this id and taskId 0, as involveUser creates them. Task-level links are
            // left to the task deletion above.
            getIdentityLinkEntityManager().deleteByFilters(new QFilter[] {
                new QFilter("processInstanceId", "=", executionId), new QFilter("taskId", "=", 0L)});
        }
        execution.setActive(false);
        delete(execution);
    }

    @Override
    public long countExecutionsByProcDefId(Long processDefinitionId) {
        // Counts every execution of the definition, children included, not only process instances.
        return countByFilter("id", new QFilter[] {new QFilter("processDefinitionId", "=", processDefinitionId)}, false);
    }

    @Override
    public void deleteProcessInstance(Long processInstanceId, String deleteReason, boolean cancel) {
        ExecutionEntity processInstance = findById(processInstanceId);
        // A missing instance returns quietly, so a second call, or a recursive one for an instance
        // already removed, does nothing.
        if (processInstance == null) {
            return;
        }
        // Children are read before anything is deleted, so the history call can still take the
        // current node from the first child. Without children it falls back to the instance's own
        // activity.
        List<ExecutionEntity> children = findChildExecutionsByProcessInstanceId(processInstanceId);
        // The process instance's history ends with the delete reason, at the node it stood on.
        getHistoryManager().recordProcessInstanceEnd(processInstance, deleteReason,
            children.isEmpty() ? processInstance.getCurrentActivityId() : children.get(0).getCurrentActivityId());
        // Walks the children backwards: with children [A, B, C] in createDate order, C is removed
        // first, then B, then A.
        for (int i = children.size() - 1; i >= 0; i--) {
            // a sub-process started from a call activity of this instance ends with it
            ExecutionEntity subProcessInstance = findSubProcessInstanceBySuperExecutionId(children.get(i).getId());
            if (subProcessInstance != null) {
                // The recursion removes the called sub-process, with its own children and deeper
                // sub-processes, before the calling child's row.
                deleteProcessInstance(subProcessInstance.getId(), deleteReason, cancel);
            }
            deleteExecutionAndRelatedData(children.get(i), deleteReason, cancel);
        }
        // The instance row goes last, after every child and every sub-process.
        deleteExecutionAndRelatedData(processInstance, deleteReason, cancel);
    }

    @Override
    public List<ExecutionEntity> findActiveExecutionsByBusinessKey(String businessKey) {
        // Matches instances and children alike, as long as they are still active.
        return findByQueryFilters(new QFilter[] {new QFilter("businessKey", "=", businessKey),
            new QFilter("active", "=", true)});
    }

    @Override
    public List<ExecutionEntity> findActiveExecutionsByProcessInstanceId(Long processInstanceId) {
        return findByQueryFilters(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId),
            new QFilter("active", "=", true)});
    }

    @Override
    public ExecutionEntity findByRootProcessInstanceId(Long rootProcessInstanceId) {
        ExecutionEntity execution = findById(rootProcessInstanceId);
        // Looks up the execution with this id and returns its root instance, not rows whose
        // rootProcessInstanceId column matches; an unknown id gives null.
        return execution == null ? null : execution.getRootProcessInstance();
    }

    @Override
    public List<ExecutionEntity> findChildExecutionsBySuperExecId(Long superExecutionId) {
        return findByQueryFilters(new QFilter[] {new QFilter("superExecutionId", "=", superExecutionId)});
    }

    @Override
    public List<ExecutionEntity> findExecutionsByRootProcessInstanceId(Long rootProcessInstanceId) {
        return findByQueryFilters(new QFilter[] {new QFilter("rootProcessInstanceId", "=", rootProcessInstanceId)});
    }

    @Override
    public List<ExecutionEntity> findProcessInstanceByBusinessKey(String businessKey) {
        // A parentId of 0 keeps only instance rows; one business key can have several instances.
        return findByQueryFilters(new QFilter[] {new QFilter("businessKey", "=", businessKey),
            new QFilter("parentId", "=", 0L)});
    }

    @Override
    public Long getProcessInstanceCount(QFilter filter) {
        // The caller's filter is combined with parentId 0, so only process instances are counted.
        return countByFilter("id", new QFilter[] {filter, new QFilter("parentId", "=", 0L)}, false);
    }

    @Override
    public List<Map<String, Object>> getEntityByUser(Long userId) {
        // fparentid = 0 keeps instance rows. distinct folds repeated starts of the same bill into
        // one row per entity number, bill type and business key.
        String sql = "select distinct a.fentitynumber entitynumber, a.fbilltype billtype, a.fbusinesskey businesskey"
            + " from t_wf_execution a where a.fparentid = 0 and a.fstartuserid = ?";
        return WfUtils.getEntityProperties(sql, new Object[] {userId});
    }

    @Override
    public ExecutionEntity createChildExecution(ExecutionEntity parent) {
        // The child copies the parent's process, bill, starter and suspension fields, so a child
        // of a suspended instance starts suspended. It is inserted only after every field is set.
        ExecutionEntity child = create();
        child.setParent(parent);
        child.setProcessInstance(parent.getProcessInstance());
        child.setRootProcessInstanceId(parent.getRootProcessInstanceId());
        child.setProcessDefinitionId(parent.getProcessDefinitionId());
        child.setBusinessKey(parent.getBusinessKey());
        child.setEntityNumber(parent.getEntityNumber());
        child.setBillNo(parent.getBillNo());
        child.setBillType(parent.getBillType());
        child.setProcessType(parent.getProcessType());
        child.setSchemeId(parent.getSchemeId());
        child.setStartUserId(parent.getStartUserId());
        child.setBizApp(parent.getBizApp());
        child.setBizTraceNo(parent.getBizTraceNo());
        child.setSuspensionState(parent.getSuspensionState());
        child.setActive(true);
        child.setScope(false);
        insert(child);
        return child;
    }

    @Override
    public DynamicObjectCollection getToApplyProcess(EntityQueryParams params) {
        // Fetches the first start + limit rows and copies out only those from start on. For
        // example, start 20 and limit 10 query 30 rows and return rows 20 to 29; if fewer than 20
        // rows come back, the page is empty.
        DynamicObjectCollection rows = QueryServiceHelper.query(getEntityName(),
            params.getMainEntityQueryParams().getQueryALLFields(), toApplyFilters(params),
            params.getMainEntityQueryParams().getOrderBySql(), params.getStart() + params.getLimit());
        // The page has the query's row type and a null parent, and it holds the same row objects.
        DynamicObjectCollection page = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        for (int i = params.getStart(); i < rows.size(); i++) {
            page.add(rows.get(i));
        }
        return page;
    }

    @Override
    public Long getToApplyProcessCount(EntityQueryParams params) {
        // Uses the same filters as getToApplyProcess, so the count is the total behind the pages.
        return countByFilter("id", toApplyFilters(params), false);
    }

    private static QFilter[] toApplyFilters(EntityQueryParams params) {
        // parentId 0 is always applied. startUserId is added only for a non-null user, so a null
        // user lists every starter's instances. The caller's main-entity filters are appended when
        // present.
        List<QFilter> filters = new java.util.ArrayList<>();
        filters.add(new QFilter("parentId", "=", 0L));
        if (params.getUserId() != null) {
            filters.add(new QFilter("startUserId", "=", params.getUserId()));
        }
        List<QFilter> more = params.getMainEntityQueryParams().getQFilter();
        if (more != null) {
            filters.addAll(more);
        }
        return filters.toArray(new QFilter[0]);
    }
}
