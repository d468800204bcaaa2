package kd.bos.workflow.validation.validator;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;

/**
 * A validator of the process as a whole (its settings, start and end, forks and joins).
 */
public abstract class MainProcessValidatorImpl {

    public abstract void validate(kd.bos.workflow.bpmn.model.Process mainProcess, List<ValidationError> errors, Map<String, Object> keyMapIn);

    public abstract void collectValidationDatas(kd.bos.workflow.bpmn.model.Process mainProcess, List<ValidationData> validationDatas,
            Map<String, Object> keyMapIn);
}
