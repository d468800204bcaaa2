/*
 * Checks whether a process instance is in a state that allows withdrawal and returns either
 * success or the first reason it fails, as a localized message. Checks run in a fixed order:
 * missing instance, business-flow type, suspension, pending or retrying jobs, and then an entry
 * into an error branch. When a business key is given, the job check uses RuntimeUtil with that key
 * and adds a check for each cross-tenant record. Without a key, the instance's own job and
 * timer-job lists are scanned for the handler types that isRunningJob accepts. An empty string
 * from the check means the instance passed.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.validate;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.crosstenant.CrossTenantInfo;
import kd.bos.workflow.engine.crosstenant.CrossTenantInformationHelper;
import kd.bos.workflow.engine.crosstenant.CrossTenantProcessHandler;
import kd.bos.workflow.engine.impl.cmd.task.GetCroTenaInfoByProcInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawValidate;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;

public class ContinueStateWithdrawValidator implements IWithdrawValidate {

    /**
     * May be null; validate then reports that the process has already ended rather than failing.
     */
    private ExecutionEntity procInst;
    /**
     * Chooses the job-check path; it stays null with the one-argument constructor, so the
     * process-instance-id path is used.
     */
    private String businessKey;

    public ContinueStateWithdrawValidator(ExecutionEntity procInst) {
        this.procInst = procInst;
    }

    public ContinueStateWithdrawValidator(ExecutionEntity procInst, String businessKey) {
        this.procInst = procInst;
        this.businessKey = businessKey;
    }
    @Override
    public WithdrawValidateRet validate(CommandContext commandContext) {
        // Starts as success and changes only when the check returns a non-empty message.
        WithdrawValidateRet ret = new WithdrawValidateRet(true, "");
        String errorInfo = validateContinueState(commandContext, procInst);
        if (WfUtils.isNotEmpty(errorInfo)) {
            ret.setSuccess(false);
            ret.setErrorInfo(errorInfo);
        }
        return ret;
    }

    private String validateContinueState(CommandContext commandContext, ExecutionEntity procInst) {
        // Checked first, so that none of the later checks dereferences a null instance.
        if (procInst == null) {
            return ResManager.loadKDString("未找到运行的流程，此流程已经结束。", "UpgradeWithdrawTaskCmd2_2", "bos-wf-engine");
        }
        if (ProcessType.BizFlow.name().equals(procInst.getProcessType())) {
            return ResManager.loadKDString("业务流不支持撤回。", "UpgradeWithdrawTaskCmd2_1", "bos-wf-engine");
        }
        // Compares the instance's suspension state with the code of the suspended state.
        if (ManagementConstants.SUSPENDED.getStateCode().equals(procInst.getSuspensionState())) {
            return ResManager.loadKDString("流程已挂起。", "UpgradeWithdrawTaskCmd2_3", "bos-wf-engine");
        }
        if (WfUtils.isNotEmpty(businessKey)) {
            // 使用BusinessKey检查当前流程的job
            if (RuntimeUtil.isRunning(commandContext, businessKey) || RuntimeUtil.isRetring(commandContext, businessKey)) {
                return ResManager.loadKDString("流程正在流转，或正在重试。", "UpgradeWithdrawTaskCmd2_4", "bos-wf-engine");
            }
            // 校验跨租户流程能否撤回
            List<Map<String, Object>> resultList = new GetCroTenaInfoByProcInstanceCmd(procInst).execute(commandContext);
            // Each record with a non-empty crossTenantInfoStr is deserialized and checked by the
            // cross-tenant handler, and the first non-empty message is returned; records without
            // that string are skipped.
            for (Map<String, Object> result : resultList) {
                Object crossTenantInfoStr = result.get("crossTenantInfoStr");
                if (WfUtils.isNotEmptyString(crossTenantInfoStr)) {
                    CrossTenantInfo crossTenantInfo = SerializationUtils.fromJsonString((String) crossTenantInfoStr, CrossTenantInfo.class);
                    CrossTenantProcessHandler crossTenantProcessHandler = CrossTenantInformationHelper.getCrossTenantProcessHandler(null);
                    kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(procInst.getProcessDefinitionId(), procInst.getProcessInstanceId());
                    // If no process definition is found, withdrawal during auditing is treated as
                    // not allowed.
                    boolean isWithdrawProcInAuditing = process == null ? false :process.getWithdrawProcInAuditing();
                    String validateResult = crossTenantProcessHandler.canWithdrawValidate(crossTenantInfo, businessKey, isWithdrawProcInAuditing);
                    if (WfUtils.isNotEmpty(validateResult)) {
                        return validateResult;
                    }
                }
            }
        } else {
            // 使用ProcessInstanceId检查当前流程的job
            if (isRunning(commandContext, procInst.getProcessInstanceId()) || isRetring(commandContext, procInst.getProcessInstanceId())) {
                return ResManager.loadKDString("流程正在流转，或正在重试。", "UpgradeWithdrawTaskCmd2_4", "bos-wf-engine");
            }
        }
        // Runs only after the job checks pass, so a pending job is reported before the
        // error-branch message.
        if (WfUtils.isNotEmptyString(procInst.getVariableLocal("enterBoundaryErrorNodeId"))) {
            return ResManager.loadKDString("流程已进入异常分支，不能撤回。", "UpgradeWithdrawTaskCmd2_5", "bos-wf-engine");
        }
        return "";
    }

    public boolean isRunning(CommandContext commandContext, Long processInstanceId){
        // A null or empty job list yields false.
        List<JobEntity> jobs = commandContext.getJobEntityManager().findJobsByProcessInstanceId(processInstanceId);
        if (jobs != null && !jobs.isEmpty()) {
            for (JobEntity job : jobs) {
               if (isRunningJob(job.getJobHandlerType())) return true;
            }
        }
        return false;
    }

    public boolean isRetring(CommandContext commandContext, Long processInstanceId){
        // Timer jobs are matched against the same handler types, so a timer job counts only if its
        // handler is one of them.
        List<TimerJobEntity> timerJobs = commandContext.getTimerJobEntityManager().findJobsByProcessInstanceId(processInstanceId);
        if (timerJobs != null && !timerJobs.isEmpty()) {
            for (TimerJobEntity timer : timerJobs) {
                if (isRunningJob(timer.getJobHandlerType())) return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive match against a fixed set of handler types; a null type never matches,
     * since equalsIgnoreCase(null) returns false.
     */
    public boolean isRunningJob(String type){
        return "async-continuation".equalsIgnoreCase(type) || "async-trigger".equalsIgnoreCase(type)
                || "start-process-event".equalsIgnoreCase(type)
                || "execute-behavior".equalsIgnoreCase(type)
                || "async-executionConversion".equalsIgnoreCase(type)
                || "start-callactivity-event".equalsIgnoreCase(type)
                || "async-compensationTaskJob".equalsIgnoreCase(type)
                || "multi-async-continuation".equalsIgnoreCase(type);
    }
}
