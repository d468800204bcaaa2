/*
 * Keeps all operation logs of a process instance serialized in the operationLog text of one
 * wf_historicproccompact row. Each query loads that row by process instance id through logsOf, or
 * every row of a business key. It unpacks the text into OperationLogEntity objects through
 * OperationLogEntityManager.create, then filters them with select and, in most methods, orders
 * them with sorted. Filtering and sorting run entirely in memory, so QFilter arguments are
 * interpreted by matches rather than by the database.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.history.serialization.CollectionSerialize;
import kd.bos.workflow.engine.history.serialization.CollectionBinder;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.function.Predicate;
import java.util.Comparator;
import java.util.Collection;
import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds HistoricProcCompactEntity records.
 */
public class HistoricProcCompactEntityManagerImpl extends AbstractEntityManager<HistoricProcCompactEntity> implements HistoricProcCompactEntityManager {

    public HistoricProcCompactEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HistoricProcCompactEntity> getManagedEntityClass() {
        return HistoricProcCompactEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_historicproccompact";
    }

    @Override
    public void deleteHistoricActInstWideEntityByProcInstId(Long processInstanceId) {
        // Removes the compact rows of the instance, and with them every log they hold.
        deleteByFilters(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId)});
    }

    @Override
    public List<DynamicObject> getOperationLogList(Long processInstanceId, List<QFilter> filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        // Every filter must match. filters must not be null, and an empty list keeps every log.
        // The matching logs are sorted before their DynamicObjects are copied into the result.
        for (OperationLogEntity log : sorted(select(logsOf(processInstanceId), log -> {
            for (QFilter filter : filters) {
                if (!matches(log, filter)) {
                    return false;
                }
            }
            return true;
        }), orderBy)) {
            result.add(log.getDynamicObject());
        }
        return result;
    }

    @Override
    public List<OperationLogEntity> getOperationLogsByTaskIdAndType(Long taskId, String type, String orderBy) {
        // Logs are stored per process instance, so the historic task is looked up only to learn
        // which instance's row to unpack. A task id with no historic task gives an empty list.
        HistoricTaskInstanceEntity task = getHistoricTaskInstanceEntityManager().findById(taskId);
        if (task == null) {
            return new ArrayList<>();
        }
        // taskId and type must be non-null because equals is called on them.
        return sorted(select(logsOf(task.getProcessInstanceId()),
            log -> taskId.equals(log.getTaskId()) && type.equals(log.getType())), orderBy);
    }

    @Override
    public List<OperationLogEntity> findOperationLogByBusinessKeyAndType(String businessKey, Long ownerId, String type) {
        List<OperationLogEntity> logs = new ArrayList<>();
        // A business key can match several rows, so each row's logs are appended in query order
        // and are not sorted afterwards.
        for (HistoricProcCompactEntity compact : findByQueryFilters(new QFilter[] {
            new QFilter("businessKey", "=", businessKey)})) {
            // A null ownerId keeps every owner. Otherwise a log passes when its owner equals
            // ownerId or is 0. Example: ownerId 5 keeps logs owned by 5 and 0 and drops those
            // owned by 9.
            logs.addAll(select(unpack(compact), log -> type.equals(log.getType())
                && (ownerId == null || ownerId.equals(log.getOwnerId()) || Long.valueOf(0L).equals(log.getOwnerId()))));
        }
        return logs;
    }

    @Override
    public List<OperationLogEntity> getOperationLogsFromWide(Long processInstanceId, String orderBy) {
        // Returns the instance's whole log list, ordered by orderBy, or by createDate when orderBy
        // is empty.
        return sorted(logsOf(processInstanceId), orderBy);
    }

    @Override
    public List<OperationLogEntity> getOperationLogsFromWideByType(Long processInstanceId, String type, String orderBy) {
        return sorted(select(logsOf(processInstanceId), log -> type.equals(log.getType())), orderBy);
    }

    @Override
    public List<OperationLogEntity> findOperationLogByBusinessKey(String businessKey) {
        List<OperationLogEntity> logs = new ArrayList<>();
        for (HistoricProcCompactEntity compact : findByQueryFilters(new QFilter[] {
            new QFilter("businessKey", "=", businessKey)})) {
            // Calls unpack directly, so a row with empty operationLog adds nothing.
            logs.addAll(unpack(compact));
        }
        return logs;
    }

    @Override
    public List<OperationLogEntity> findOperationLogByTaskId(Long processInstanceId, Long taskId, String orderBy) {
        // taskId must be non-null; logs of other tasks in the same instance are dropped.
        return sorted(select(logsOf(processInstanceId), log -> taskId.equals(log.getTaskId())), orderBy);
    }

    @Override
    public List<OperationLogEntity> findOperationLogByOwnIdOrAssigneeId(Long processInstanceId, Long ownerId,
        String assigneeId) {
        // Not sorted, so logs keep the order of the stored collection. ownerId must be non-null,
        // and a null assigneeId leaves the owner test as the only way to match.
        return select(logsOf(processInstanceId), log -> ownerId.equals(log.getOwnerId())
            || assigneeId != null && assigneeId.equals(log.getAssigneeId()));
    }

    /** The operation logs kept compacted for the process instance. */
    protected List<OperationLogEntity> logsOf(Long processInstanceId) {
        // A missing row yields an empty list, so callers never receive null.
        HistoricProcCompactEntity compact = findOneByCondition(new QFilter[] {
            new QFilter("processInstanceId", "=", processInstanceId)}, getSelectFields(), null);
        return compact == null ? new ArrayList<>() : unpack(compact);
    }

    protected List<OperationLogEntity> unpack(HistoricProcCompactEntity compact) {
        List<OperationLogEntity> logs = new ArrayList<>();
        String json = compact.getOperationLog();
        // Empty text means the row holds no logs, and no deserialization is attempted.
        if (WfUtils.isEmpty(json)) {
            return logs;
        }
        // The text is deserialized as a CollectionSerialize, and each DynamicObject in it becomes
        // an OperationLogEntity through the operation-log manager's create.
        CollectionSerialize collection = (CollectionSerialize) new CollectionBinder().getDcJsonSerializer()
            .deserializeFromString(json, null);
        OperationLogEntityManager logManager = getProcessEngineConfiguration()
            .getEntityManager(OperationLogEntityManager.class);
        for (DynamicObject obj : collection.getDynamicObjects()) {
            logs.add(logManager.create(obj));
        }
        return logs;
    }

    /**
     * Copies the passing logs into a new list in their original order and leaves the input list
     * unchanged.
     */
    private static List<OperationLogEntity> select(List<OperationLogEntity> logs, Predicate<OperationLogEntity> test) {
        List<OperationLogEntity> result = new ArrayList<>();
        for (OperationLogEntity log : logs) {
            if (test.test(log)) {
                result.add(log);
            }
        }
        return result;
    }

    /** True when the log's property satisfies a simple filter: =, !=, in or not in. */
    private static boolean matches(OperationLogEntity log, QFilter filter) {
        DynamicObject obj = log.getDynamicObject();
        String property = filter.getProperty();
        // A filter on a property the log record lacks counts as a match, so a filter on a column
        // the logs do not carry never drops them.
        if (!obj.containsProperty(property)) {
            return true;
        }
        Object actual = obj.get(property);
        Object value = filter.getValue();
        boolean in;
        // For a collection value, the log matches when its property equals any element under
        // CachedEntityMatcher.sameValue.
        if (value instanceof Collection) {
            in = false;
            for (Object v : (Collection<?>) value) {
                in |= CachedEntityMatcher.sameValue(actual, v);
            }
        } else {
            in = CachedEntityMatcher.sameValue(actual, value);
        }
        // A null operator counts as =. Operators starting with not, as well as != and <>, invert
        // the match, and every other operator keeps it. Example: type not in [a, b] on a log of
        // type c gives in false, so the log passes.
        String cp = filter.getCP() == null ? "=" : filter.getCP().trim().toLowerCase();
        return cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp) ? !in : in;
    }

    /** Sorts by the first field of a "field [asc|desc]" order; createDate when none is given. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<OperationLogEntity> sorted(List<OperationLogEntity> logs, String orderBy) {
        // Only the first comma-separated part of orderBy is used. Example: "createDate desc, id"
        // yields field createDate and the word desc, giving a descending sort on createDate. An
        // empty orderBy sorts by createDate ascending.
        String[] words = (WfUtils.isEmpty(orderBy) ? "createDate" : orderBy.split(",")[0].trim()).split("\\s+");
        String field = words[0];
        boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
        Comparator<OperationLogEntity> comparator = Comparator.comparing(log -> {
            DynamicObject obj = log.getDynamicObject();
            // Missing or non-Comparable values become null. They sort first when ascending and
            // last when descending, because reversed also flips the null ordering.
            Object value = obj.containsProperty(field) ? obj.get(field) : null;
            return value instanceof Comparable ? (Comparable) value : null;
        }, Comparator.nullsFirst(Comparator.naturalOrder()));
        // Sorts the given list in place and returns that same list.
        logs.sort(desc ? comparator.reversed() : comparator);
        return logs;
    }
}
