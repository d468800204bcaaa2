/*
 * Writes, reads and deletes condition-evaluation log records in the "wf_conditionparselog" log
 * table through LogORM. insert passes several gates (history level, business key, condition type,
 * trace job info), builds an entity with from (which calls calItemName), gives it a generated id
 * and persists it. Reads map each queried row onto a fresh entity, field by field. Deletes match
 * on business key and entity number, either at once or, for a timer job, when the current command
 * context closes. Query and delete failures are logged and turned into empty or zero results,
 * except in count.
 */
package kd.bos.workflow.engine.impl.log.manager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.history.HistoryLevel;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.log.entity.ConditionParseLogEntity;
import kd.bos.workflow.engine.impl.log.entity.ConditionParseLogEntityImpl;
import kd.bos.workflow.engine.impl.log.pojo.InsertConditionParseLogParam;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.util.condition.ConditionType;
import kd.bos.workflow.engine.pojo.StartUpConditionText;
import kd.bos.workflow.service.WfTraceType;

public class ConditionParseLogManagerImpl extends AbstractLogItemManager<ConditionParseLogEntity> implements ConditionParseLogManager {
    /**
     * Static logger used by the error paths of findByQueryFilters and the two-argument delete.
     */
    private static Log log = LogFactory.getLog(ConditionParseLogManagerImpl.class);

    public ConditionParseLogManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ConditionParseLogEntity> getManagedEntityClass() {
        return ConditionParseLogEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // The row mapper in findByQueryFilters reads every column listed here by name, so a new
        // column needs a matching setter call there too.
        return "id,processdefinitionid,processinstanceid,executionid,activityid,activityinstid,opdate,expression,"+
            "logmsg,logmsg_tag,businesskey,key,username,opname,opdesc,processname,itemname,entitynumber,billno,superprocessname";
    }

    @Override
    public List<ConditionParseLogEntity> findByQueryFilters(QFilter[] filters) {
        // Only the first 2000 rows from offset 0 are fetched and the rest are silently dropped.
        // The result is then sorted by ascending id, so ids 30, 10, 20 come back as 10, 20, 30.
        List<ConditionParseLogEntity> byQueryFilters = this.findByQueryFilters(0, 2000, filters);
        byQueryFilters.sort(Comparator.comparingLong(Entity::getId));
        return byQueryFilters;
    }


    @Override
    public int count(QFilter[] qFilters) {
        // Unlike the other reads, count has no try/catch, so query failures reach the caller.
        LogORM logORM = LogORM.create();
        return logORM.count("wf_conditionparselog", qFilters);
    }

    @Override
    public List<ConditionParseLogEntity> findByQueryFilters(int start, int limit, QFilter[] qFilters) {
        LogORM logORM = LogORM.create();
        // limit is passed before start in this call. Try-with-resources closes the data set on
        // every exit, including the early returns inside.
        try (final DataSet dataSet = logORM.queryDataSet("wf_conditionparselog", getSelectFields(), qFilters, limit, start)) {
            if (dataSet != null && !dataSet.isEmpty()) {
                // Converts at most limit rows, counted from row 0 of the already paged data set.
                DynamicObjectCollection collection = ORM.create().toPlainDynamicObjectCollection(dataSet, 0, limit);
                // Each row becomes a new entity from create(), and each column is copied onto it
                // by name.
                return collection.stream().map(item -> {
                    ConditionParseLogEntity logEntity = create();
                    logEntity.setId(item.getLong("id"));
                    logEntity.setActivityId(item.getString("activityid"));
                    logEntity.setExecutionId(item.getLong("executionid"));
                    logEntity.setActivityInstId(item.getLong("activityinstid"));
                    logEntity.setCreateDate(item.getDate("opdate"));
                    logEntity.setProcessName(item.getString("processname"));
                    logEntity.setLogMsg(item.getString("logmsg"));
                    logEntity.setLogMsgDetail(item.getString("logmsg_tag"));
                    logEntity.setKey(item.getString("key"));
                    logEntity.setExpression(item.getString("expression"));
                    logEntity.setBusinessKey(item.getString("businesskey"));
                    logEntity.setUserName(item.getString("username"));
                    logEntity.setOpName(item.getString("opname"));
                    logEntity.setOpDesc(item.getString("opdesc"));
                    logEntity.setItemName(item.getString("itemname"));
                    logEntity.setProcessDefinitionId(item.getLong("processdefinitionid"));
                    logEntity.setEntityNumber(item.getString("entitynumber"));
                    logEntity.setBillNo(item.getString("billno"));
                    logEntity.setProcessInstanceId(item.getLong("processinstanceid"));
                    logEntity.setSuperProcessName(item.getString("superprocessname"));
                    return logEntity;
                }).collect(Collectors.toList());
            } else {
                return new ArrayList<>(0);
            }

        } catch (Throwable ex) {
            // Any Throwable, Errors included, is logged with its stack trace and ends in an empty
            // list, so callers cannot tell a failure from a query with no matches.
            log.error("logORM.queryDataSet is error, errorinfo is :" + WfUtils.getExceptionStacktrace(ex));
        }
        return new ArrayList<>(0);
    }

    @Override
    public ConditionParseLogEntity insert(InsertConditionParseLogParam param) {
        // Each early exit below returns an unsaved entity from create() instead of null, so
        // callers always get an object back. Nothing is written when param is null, the business
        // key is empty, or the configured history level is below AUDIT.
        HistoryLevel historyLevel = processEngineConfiguration.getHistoryLevel();
        // 直接返回
        if (param == null || StringUtils.isEmpty(param.getBusinessKey()) || !historyLevel.isAtLeast(HistoryLevel.AUDIT)) {
            return create();
        }
        String markKey = param.getMarkKey();
        // An empty mark key, or one that valueOf cannot resolve (null result), counts as OTHERS.
        ConditionType conditionType = StringUtils.isEmpty(markKey) ? ConditionType.OTHERS : Optional
            .ofNullable(ConditionType.valueOf(markKey, Boolean.TRUE))
            .orElse(ConditionType.OTHERS);
        // Address-type and environment-address-process conditions are never persisted by this
        // method.
        if (ConditionType.ADDRESS == conditionType || ConditionType.ENV_ADDRESS_PROCESS == conditionType) {
            return create();
        }
        // A record is saved only while the current trace type carries job information.
        WfTraceType type = WfTraceType.getOrCreate();
        if (type.getJobInfo() == null) {
            return create();
        }
        logAddressOpDesc(param);
        ExecutionEntity executionEntity = param.getExecutionEntity();
        if (executionEntity != null && (executionEntity.getId() != null) && (executionEntity.getId() != 0)) {
            ExecutionEntity superExecution = executionEntity.getSuperExecution();
        }
        ConditionParseLogEntity logEntity = from(param);
        // The id is generated from the entity's dynamic object type name before saving, so the
        // returned entity carries its persisted id.
        Long id = ORM.create().genLongId(logEntity.getDynObjTypeName());
        logEntity.setId(id);

        // Calls the inherited entity-level insert, not this parameter overload.
        this.insert(logEntity);
        return logEntity;
    }

    @Override
    public long delete(String businessKey,String entityNumber) {
        // Deletion matches on equality of both businesskey and entitynumber.
        QFilter eqBusinessKey = new QFilter("businesskey", "=", businessKey);
        QFilter eqEntityNumber = new QFilter("entitynumber", "=", entityNumber);
        QFilter[] qFilters = new QFilter[]{eqBusinessKey,eqEntityNumber};
        Long delete = null;
        try {
            // Returns the count reported by LogORM. On any Throwable the method logs a warning and
            // returns 0 instead.
            delete = LogORM.create().delete("wf_conditionparselog",qFilters);
            return delete;
        } catch (Throwable ex) {
            log.warn("logORM.queryDataSet is error, errorinfo is :" + WfUtils.getExceptionStacktrace(ex));
        }
        return 0;
    }

    @Override
    public void delete(JobEntity timerEntity) {
        // Both the business key and the entity number of the job must be non-empty, otherwise
        // nothing is deleted.
        if (timerEntity != null && !WfUtils.isEmpty(timerEntity.getBusinessKey()) && !WfUtils.isEmpty(timerEntity.getEntityNumber())) {
            // Deletion is deferred until the current command context closes. With no active
            // command context, nothing is deleted and nothing is run immediately either.
            if (Context.getCommandContext() != null) {
                Context.getCommandContext().addCloseListener(new DefaultCommandContextCloseListener(
                    "deleteConditionParseLogJob") {
                    @Override
                    public void closed(CommandContext commandContext) {
                        // Runs after the command context has closed and calls the two-argument
                        // delete with the job's keys.
                        ConditionParseLogManagerImpl.this.delete(timerEntity.getBusinessKey(),timerEntity.getEntityNumber());
                    }
                });
            }
        }
    }

    @Override
    public void deleteByFilters(QFilter[] qFilters) {
        try {
            // Exceptions are logged at info level without details and never rethrown. Errors are
            // not caught here.
            LogORM.create().delete("wf_conditionparselog", qFilters);
        } catch (Exception e) {
            logger.info("wf_conditionparselog deleteByFilters is error");
        }
    }

    /**
     * Builds the operation description from the process start-up condition
     * for address condition types.
     *
     * @param param 参数
     * @return the description, or an empty string if none applies
     **/
    public String logAddressOpDesc(InsertConditionParseLogParam param) {
        // Any missing input (param, mark key, execution or definition id) gives an empty
        // description. The mark key is only null-checked here, not checked for emptiness.
        if (param == null || param.getMarkKey() == null || param.getExecutionEntity() == null || param.getExecutionEntity().getProcessDefinitionId()==null) {
            return StringUtils.EMPTY;
        } else {
            String markKey = param.getMarkKey();
            ConditionType conditionType = Optional.ofNullable(ConditionType.valueOf(markKey, Boolean.TRUE))
                    .orElse(ConditionType.OTHERS);
            // Both address branches do the same lookup. They wrap the single definition id in a
            // list, fetch the start-up conditions, and pass the first result's show text to
            // ConditionType.logOpDesc. If nothing is found, the result is an empty string.
            if (ConditionType.ADDRESS == conditionType) {
                Long definitionId = param.getExecutionEntity().getProcessDefinitionId();
                List<Long> definitionIds = new ArrayList<>();
                definitionIds.add(definitionId);
                List<StartUpConditionText> startUpConditionTexts = this.getCommandContext()
                        .getConditionRuleEntityManager().batchFindStartUpCondition(definitionIds);
                if (startUpConditionTexts != null && !startUpConditionTexts.isEmpty()) {
                    return ConditionType.logOpDesc(startUpConditionTexts.get(0).getShowText());
                } else {
                    return StringUtils.EMPTY;
                }
            } else if (ConditionType.ENV_ADDRESS_PROCESS == conditionType) {
                Long definitionId = param.getExecutionEntity().getProcessDefinitionId();
                List<Long> definitionIds = new ArrayList<>();
                definitionIds.add(definitionId);
                List<StartUpConditionText> startUpConditionTexts = this.getCommandContext()
                        .getConditionRuleEntityManager().batchFindStartUpCondition(definitionIds);
                if (startUpConditionTexts != null && !startUpConditionTexts.isEmpty()) {
                    return ConditionType.logOpDesc(startUpConditionTexts.get(0).getShowText());
                } else {
                    return StringUtils.EMPTY;
                }
            } else {
                return StringUtils.EMPTY;
            }
        }
    }

    public ConditionParseLogEntity from(InsertConditionParseLogParam param) {
        ConditionParseLogEntity conditionParseLogEntity = create();
        // A missing execution is replaced by a blank ExecutionEntityImpl, so the getters below run
        // without null checks and return whatever a blank entity holds.
        ExecutionEntity executionEntity =
            Optional.ofNullable(param.getExecutionEntity())
                .orElseGet(ExecutionEntityImpl::new);

        conditionParseLogEntity.setProcessDefinitionId(executionEntity.getProcessDefinitionId());
        conditionParseLogEntity.setProcessInstanceId(executionEntity.getProcessInstanceId());
        conditionParseLogEntity.setActivityId(executionEntity.getActivityId());
        conditionParseLogEntity.setActivityInstId(executionEntity.getCurrentActInstId());
        conditionParseLogEntity.setBillNo(executionEntity.getBillNo());
        conditionParseLogEntity.setEntityNumber(executionEntity.getEntityNumber());
        // A null process name becomes an empty LocaleString before its locale value is read.
        ILocaleString name = Optional.ofNullable(executionEntity.getName()).orElseGet(LocaleString::new);
        conditionParseLogEntity.setProcessName(name.getLocaleValue());
        conditionParseLogEntity.setExpression(param.getConditionalRule());
        // Both the summary and the detail message columns receive the same expression result.
        conditionParseLogEntity.setLogMsg(param.getExpressResult());
        conditionParseLogEntity.setLogMsgDetail(param.getExpressResult());
        conditionParseLogEntity.setKey(param.getMarkKey());
        conditionParseLogEntity.setBusinessKey(param.getBusinessKey());
        ExecutionEntity superExecution =
            Optional.ofNullable(executionEntity.getSuperExecution()).orElseGet(ExecutionEntityImpl::new);
        // The super process name uses toString() of the name, while the process name above uses
        // getLocaleValue(). A missing super execution or name yields a LocaleString built from "".
        String superName = Optional.ofNullable(superExecution.getName()).orElseGet(() -> new LocaleString(""))
            .toString();
        conditionParseLogEntity.setSuperProcessName(superName);
        // The operation description comes from static ConditionType state, not from param.
        String opDesc = ConditionType.getOpDesc();
        conditionParseLogEntity.setOpDesc(opDesc);
        String key = param.getMarkKey();

        // opName and itemName are set only when a mark key is present. opName is the enum
        // constant's name, so an unresolved key is stored as OTHERS.
        if (StringUtils.isNotEmpty(key)) {
            ConditionType conditionType= Optional.ofNullable(ConditionType.valueOf(key, Boolean.TRUE))
                .orElse(ConditionType.OTHERS);
            String itemName = calItemName(key, executionEntity);

            conditionParseLogEntity.setOpName(conditionType.name());
            conditionParseLogEntity.setItemName(itemName);
        }
        return conditionParseLogEntity;
    }

    public String calItemName(String key,  ExecutionEntity executionEntity) {
        // An empty key gives an empty item name, even when ConditionType holds a static item name.
        if (StringUtils.isEmpty(key)) {
            return StringUtils.EMPTY;
        }
        // A non-empty static item name from ConditionType takes precedence over the activity name.
        String logName = ConditionType.getItemName();
        if (StringUtils.isNotEmpty(logName)) {
            return logName;
        }
        // Otherwise the item name is the activity name followed by the activity id in parentheses.
        // For example, name "Approve" with id "task1" gives "Approve(task1)", and an empty
        // activity id gives just "Approve".
        ILocaleString itemName = Optional.ofNullable(executionEntity.getActivityName()).orElseGet(LocaleString::new);
        String number = StringUtils.EMPTY;
        if (StringUtils.isNotEmpty(executionEntity.getActivityId())) {
            number = "(" + executionEntity.getActivityId() + ")";
        }
        // A name whose toString() is null or the text "null" (in any case) yields an empty string,
        // even when an activity id exists.
        String itemDesc =
            (null == itemName.toString() || "null".equalsIgnoreCase(itemName.toString())) ? ""
                : itemName + number;
        return itemDesc;
    }

}
