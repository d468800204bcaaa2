/*
 * Hands an overdue pending task over to other users. execute builds one participant model from the
 * params and resolves it to user ids through the engine's ParticipantCalculator for the task's
 * execution. It then runs AdminTransferTaskCmd in the current command context, passing
 * comma-terminated task and user id strings. getOperationMeta describes the operation for
 * configuration.
 */
package kd.bos.workflow.engine.task.center.operation.expire;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cmd.task.AdminTransferTaskCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 超期转交执行器
 */
public class ExpireTransferOperation implements IExpireOperation {
    private static final String VALUE = "value";
    public static final String OPINION = "opinion";
    public static final String TRANSFER_PERSION = "transferpersion";
    public static final Long EXPIRE_TRANSFERERID = -1L;

    @Override
    public void execute(OperationContext context, Map<String, Object> params) {
        if (params != null) {
            // 当前待办已不存在时不处理
            TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(context.getTaskId());
            // A task that no longer exists is skipped silently instead of raising an error.
            if (task == null) {
                return;
            }

            List<ParticipantModelEntityImpl> pmes = new ArrayList<>();
            ParticipantModelEntityImpl p = new ParticipantModelEntityImpl();
            // Each field is set only when its param is non-empty, so missing params leave the
            // model's defaults in place.
            if (WfUtils.isNotEmptyString(params.get("reportType"))) {
                p.setReportType((String)params.get("reportType"));
            }
            if (WfUtils.isNotEmptyString(params.get("valueshowtext"))) {
                p.setShowValue((String)params.get("valueshowtext"));
            }
            if (WfUtils.isNotEmptyString(params.get("referencePerson"))) {
                p.setReferencePerson((String)params.get("referencePerson"));
            }
            if (WfUtils.isNotEmptyString(params.get("type"))) {
                p.setType((String)params.get("type"));
            }
            if (WfUtils.isNotEmptyString(params.get(VALUE))) {
                p.setValue((String)params.get(VALUE));
            }
            if (WfUtils.isNotEmptyString(params.get("personRelation"))) {
                p.setPersonRelation((String)params.get("personRelation"));
            }
            if (WfUtils.isNotEmptyString(params.get("businessOrgField"))) {
                p.setBusinessOrgField((String)params.get("businessOrgField"));
            }
            if (WfUtils.isNotEmptyString(params.get("roleId"))) {
                // roleId and orgUnitId are parsed from their string form, so a non-numeric value
                // throws NumberFormatException.
                p.setRoleId(Long.valueOf(params.get("roleId") + ""));
            }
            if (!WfUtils.isNullObject(params.get("orgUnitId")) && !"".equals(params.get("orgUnitId"))) {
                p.setOrgUnitId(Long.valueOf(params.get("orgUnitId") + ""));
            }

            // reportTo is applied only when the report type is position.
            if ("position".equals(params.get("reportType")) && WfUtils.isNotNullObject(params.get("reportTo")))
                p.setReportTo((String)params.get("reportTo"));
            pmes.add(p);
            ParticipantCalculator participantCalculator = Context.getProcessEngineConfiguration().getParticipantCalculator();
            // Loads the task again by the same id to get its execution; the null check above
            // covers this second lookup.
            ExecutionEntity execution = Context.getCommandContext().getTaskEntityManager().findById(context.getTaskId()).getExecution();
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("processInstanceId", execution.getProcessInstanceId());
            List<Long> userIds = participantCalculator.getUserIds(context.getBusinessKey(), execution, pmes, paramMap);
            // An empty resolution aborts the operation with a KDException, rather than
            // transferring to nobody.
            if (userIds.isEmpty()) {
                throw new KDException(WFErrorCode.participantParseError(), ResManager.loadKDString("参与人解析结果为空。", "ExpireTransferOperation_1", "bos-wf-engine"));
            }
            // Each id is followed by a comma. For example, users 5 and 7 give 5,7, and task 42
            // gives 42,.
            StringBuilder transferIds = new StringBuilder();
            for (Long userId : userIds) {
                transferIds.append(String.valueOf(userId)).append(',');
            }
            // A missing or empty opinion becomes an empty string, which is wrapped in a
            // LocaleString for the transfer.
            String suggestion = WfUtils.isEmptyString(params.get(OPINION)) ? "" : params.get(OPINION).toString();
            // 需要转交的当前待办
            Long taskId = context.getTaskId();
            String taskIds = String.format("%s,", String.valueOf(taskId));

            new AdminTransferTaskCmd(taskIds, transferIds.toString(), new LocaleString(suggestion), false, true).execute(Context.getCommandContext());

        }
    }

    @Override
    public Map<String, Object> getOperationMeta() {
        Map<String, Object> meta = new HashMap<>();
        // transferExpire is the operation number; the display name comes from configuration
        // instead of a fixed resource string.
        meta.put(VALUE, "transferExpire");
        meta.put("name", WfConfigurationUtil.getTransferName());
        meta.put("formId", "wf_transferoperation");
        return meta;
    }
}
