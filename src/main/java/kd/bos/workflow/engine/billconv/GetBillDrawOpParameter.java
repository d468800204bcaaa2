package kd.bos.workflow.engine.billconv;

import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * What drawing (pulling) the source bills of a bill task into an open target bill page needs:
 * the source entity and bills, the target entity and the page.
 */
public class GetBillDrawOpParameter implements Command<ConvertOpParameter> {
    private final Long taskId;
    private final String billPageId;

    public GetBillDrawOpParameter(Long taskId, String billPageId) {
        this.taskId = taskId;
        this.billPageId = billPageId;
    }

    @Override
    public ConvertOpParameter execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            throw new KDException(WFErrorCode.taskNotFound());
        }
        String source = GetBillConvertOpParameter.sourceEntityNumber(task);
        ConvertOpParameter parameter = new ConvertOpParameter();
        parameter.setSrcEntityNumber(source);
        parameter.setTgtEntityNumber(task.getEntityNumber());
        parameter.setSrcBillIds(GetBillConvertOpParameter.sourceBillIds(commandContext, task, source));
        parameter.setTgtPageId(billPageId);
        return parameter;
    }
}
