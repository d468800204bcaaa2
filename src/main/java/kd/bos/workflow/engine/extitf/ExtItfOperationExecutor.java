/*
 * Looks up which bill operation to run for the caller type, finds the execution among the
 * arguments, and runs that operation on the execution's bill. Flags in the OperateOption mark the
 * run as a workflow call. With no operation or no execution nothing runs and null is returned. A
 * failed result becomes a WFEngineException.
 */
package kd.bos.workflow.engine.extitf;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.util.WfCommonUtil;

/**
 * 业务操作执行器: runs on the process's bill the operation that the value names for the caller type
 * ("forward" or "withdraw"), as a workflow call.
 */
public class ExtItfOperationExecutor extends AbstractExtItfExecutor {

    @Override
    protected Object executeExtItf(ExtItfCallerType type, Object value, Object... args) {
        // A value that is already a Map is used as it is. Any other value is turned into a string
        // and parsed as JSON into a map.
        Map<String, Object> operations = value instanceof Map ? (Map<String, Object>) value : ExternalInterfaceUtil.castJSONToMap(value.toString());
        // The operation number is looked up under the key that getMethodName derives from the
        // caller type.
        String operationNumber = (String) operations.get(ExternalInterfaceUtil.getMethodName(type));
        AgentExecution execution = getAgentExecution(args);
        // An empty operation number or a missing execution is not an error: it is logged at debug
        // level and null is returned without running anything.
        if (WfUtils.isEmpty(operationNumber) || execution == null) {
            log.debug(String.format("no operation for %s in %s, or no execution in args.", type, value));
            return null;
        }
        OperateOption options = OperateOption.create();
        // The "WF" flag is set to "TRUE" in upper case, while String.valueOf(true) gives "true" in
        // lower case for the other four flags.
        options.setVariableValue("WF", "TRUE");
        options.setVariableValue("ishasright", String.valueOf(true));
        options.setVariableValue("skipCheckDataPermission", String.valueOf(true));
        options.setVariableValue("ignoreinteraction", String.valueOf(true));
        options.setVariableValue("ignorewarn", String.valueOf(true));
        // Runs the operation on exactly one bill, the one whose key is the execution's business
        // key, inside the execution's entity.
        OperationResult result = WfCommonUtil.executeOperate(operationNumber, execution.getEntityNumber(),
                new Object[]{execution.getBusinessKey()}, options);
        // Only a non-null result that reports failure throws; a null result passes through and is
        // returned as null.
        if (result != null && !result.isSuccess()) {
            throw new WFEngineException(String.format(ResManager.loadKDString("执行操作%1$s失败：%2$s", "ExtItfOperationExecutor_1", "bos-wf-engine"),
                    operationNumber, result.getMessage()));
        }
        // On success the OperationResult itself is returned to the caller.
        return result;
    }
}
