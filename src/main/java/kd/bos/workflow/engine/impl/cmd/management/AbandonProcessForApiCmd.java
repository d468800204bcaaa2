/*
 * Terminates a process instance for an API caller by converting its plain inputs into locale
 * strings and handing the work to AbandonProcessCmd. When the variables map sets isTerminateSuper
 * to true, the given id is used as a super execution id, and the first child execution's process
 * instance is terminated instead. If no such child exists, pending start and address jobs for the
 * businessKey are deleted and the result is false. Otherwise the instance must exist. Any failure
 * during delegation yields false.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 供API调用的强制终止流程命令
 */
public class AbandonProcessForApiCmd implements Command<Boolean> {

    protected static Log logger = LogFactory.getLog(AbandonProcessCmd.class);
    private Long proInstanceId;
    private Map<String, String> cause;
    private String dynType;
    private Map<String, Object> variables;

    public AbandonProcessForApiCmd(Long proInstanceId, Map<String, String> cause, String dynType, Map<String, Object> variables) {
        this.proInstanceId = proInstanceId;
        this.cause = cause;
        this.dynType = dynType;
        this.variables = variables;
    }

    @Override
    public Boolean execute(CommandContext commandContext) {
        // The variables map must be non-null, since it is read here without a check.
        Object isTerminateSuper = this.variables.get("isTerminateSuper");
        if (Boolean.TRUE.equals(isTerminateSuper)) {
            List<ExecutionEntity> childExecutions =
                commandContext.getExecutionEntityManager().findChildExecutionsBySuperExecId(this.proInstanceId);
            // No child is found when the list is null, empty or starts with a null element; in
            // those cases the pending jobs are removed and the process is not terminated.
            if (childExecutions == null || childExecutions.isEmpty() || childExecutions.get(0) == null) {
                //删除相关Job
                Object businessKeyObject = this.variables.get("businessKey");
                String businessKey = businessKeyObject == null ? "" : (String)businessKeyObject;
                QFilter qFilter1 = new QFilter("businesskey", "=", businessKey);
                List<String> jobTypes = new ArrayList<>(3);
                jobTypes.add("address-process-event");
                jobTypes.add("start-callactivity-event");
                jobTypes.add("start-process-event");
                QFilter qFilter2 = new QFilter("jobtype", "in", jobTypes);
                QFilter[] qFilters = {qFilter1, qFilter2};
                // Both filters apply together, so only jobs with this business key and one of the
                // three listed types are deleted.
                commandContext.getJobEntityManager().deleteByFilters(qFilters);

                return false;//找不到可终止的子流程实例
            }

            ExecutionEntity childExecution = childExecutions.get(0);
            ExecutionEntity childProcInstExecution = childExecution.getProcessInstance();
            // The flag goes on the child's process instance before delegation, so the termination
            // can be traced back to the parent's abort.
            childProcInstExecution.setVariableLocal("abortByParentProcessAbort", true);
            // Overwriting the id makes the delegated command terminate the child instance rather
            // than the id passed in.
            this.proInstanceId = childExecution.getProcessInstanceId();
        } else {
            ExecutionEntity curProcInstance =
                commandContext.getExecutionEntityManager().findProcessInstanceById(this.proInstanceId);
            if (curProcInstance == null) {
                logger.error(String.format("the id is %s 's entity is missed", this.proInstanceId));
                return false;
            }
        }

        try {
            // An empty LocaleString is used when the cause is null or empty.
            ILocaleString causeValue = new LocaleString();
            if (this.cause != null && !this.cause.isEmpty()) {
                causeValue = LocaleString.fromMap(this.cause);
            }

            Map<Long, ILocaleString> processInstIdDynNameMap = new HashMap<>(16);
            Object processInstIdDynNamePendingMap = this.variables.get(AbandonProcessCmd.PROCESSINSTIDDYNNAMEMAP);
            // Keys may be of any type and are parsed through String.valueOf, so the string "1001"
            // and the Long 1001 both become 1001L. Entries with null values are skipped. A
            // non-numeric key throws, and the catch below turns that into false.
            if (processInstIdDynNamePendingMap instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>)processInstIdDynNamePendingMap).entrySet()) {
                    Map<String, String> value = (Map<String, String>)entry.getValue();
                    if (value != null) {
                        processInstIdDynNameMap.put(Long.valueOf(String.valueOf(entry.getKey())), LocaleString.fromMap(value));
                    }
                }

                // The raw map is replaced in the caller's own variables map with the converted
                // one.
                this.variables.put(AbandonProcessCmd.PROCESSINSTIDDYNNAMEMAP, processInstIdDynNameMap);
            }

            (new AbandonProcessCmd(this.proInstanceId, causeValue, this.dynType,
                this.variables)).execute(commandContext);
        } catch (Exception e) {
            // Exceptions are logged with their stack trace and reported as false instead of being
            // propagated.
            logger.error(String.format("AbandonProcessForApiCmd call AbandonProcessCmd error:%s",
                WfUtils.getExceptionStacktrace(e)));
            return false;
        }

        // True is returned only when AbandonProcessCmd completed without throwing.
        return true;//做了流程终止任务

    }
}
