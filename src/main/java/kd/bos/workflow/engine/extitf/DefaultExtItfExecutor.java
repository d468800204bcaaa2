package kd.bos.workflow.engine.extitf;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.exception.WFEngineException;

/**
 * The executor of a type that the engine cannot run (a service, a request, a signature ...): such a
 * value is refused with the type named.
 */
public class DefaultExtItfExecutor extends AbstractExtItfExecutor {

    @Override
    protected Object executeExtItf(ExtItfCallerType type, Object value, Object... args) {
        throw new WFEngineException(String.format(ResManager.loadKDString("不支持执行此类外部接口：%1$s，%2$s", "DefaultExtItfExecutor_1", "bos-wf-engine"),
                type, value));
    }
}
