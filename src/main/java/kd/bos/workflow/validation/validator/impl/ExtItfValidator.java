/*
 * Checks external interfaces referenced by nodes. Each reference is split into a type and a JSON
 * value. Script interfaces become script data, and operation interfaces become bill-operation data
 * for their forward and withdraw keys. Both lists are placed in a fresh collator and handed to
 * KScriptValidator and BillOperationValidator, so faults come out in their wording with the
 * interface's name in brackets.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 外部接口校验：脚本类接口的脚本必须存在，操作类接口的操作必须存在于单据上
 */
public class ExtItfValidator extends DataValidatorImpl {

    @Override
    public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
        List<ValidationData> validationDatas = validationDataCollator.getExtItfs();
        if (validationDatas == null || validationDatas.isEmpty()) {
            return;
        }
        List<ValidationData> scripts = new ArrayList<>();
        List<ValidationData> operations = new ArrayList<>();
        for (ValidationData validationData : validationDatas) {
            String extItf = validationData.getExtItf();
            // The type decides the branch below. A type other than script or operation yields no
            // data.
            String type = ExternalInterfaceUtil.getExtItfType(extItf);
            Map<String, Object> value = ExternalInterfaceUtil.castJSONToMap(ExternalInterfaceUtil.getExtItfValue(extItf));
            // A value that does not parse to a map is skipped without a fault.
            if (value == null) {
                continue;
            }
            // A script interface without a number is skipped.
            if ("script".equals(type) && value.get("number") != null) {
                String number = value.get("number").toString();
                // The script number is also appended to the message, so the fault names the
                // missing script.
                scripts.add(ValidatorUtil.getValidationDataByKSScript("ks", number, copyInfo(validationData, number)));
            } else if ("operation".equals(type)) {
                // Forward and withdraw are checked separately, so one interface can give up to two
                // operation faults.
                for (String key : new String[] {"forward", "withdraw"}) {
                    Object operation = value.get(key);
                    if (operation != null && StringUtils.isNotBlank(operation.toString())) {
                        // The message shows the operation's display name when one is stored under
                        // key + "_name", and otherwise the operation key itself.
                        Object name = value.get(key + "_name");
                        operations.add(ValidatorUtil.getValidationDataByBillOperation("billoperation", validationData.getBillNumber(),
                                operation.toString(), copyInfo(validationData, name == null ? operation.toString() : name.toString())));
                    }
                }
            }
        }
        // Only the script and operation lists are set on the new collator, so each delegate sees
        // just the data built above.
        ValidationDataCollator collator = new ValidationDataCollator();
        collator.setKs(scripts);
        collator.setOperations(operations);
        new KScriptValidator().validate(collator, errors);
        new BillOperationValidator().validate(collator, errors);
    }

    /**
     * The data's info with the name of what the interface refers to appended.
     */
    private static ValidationInfo copyInfo(ValidationData validationData, String name) {
        // The copy starts from a fresh fault object, so the source data's info is left unchanged.
        // For an info of "X" and name "y", the result reads "X(y)".
        ValidationInfo info = ValidatorUtil.getValidationError(validationData.getValidationInfo());
        info.setInfo(ValidatorUtil.strConcat(info.getInfo(), "(", name, ")"));
        return info;
    }
}
