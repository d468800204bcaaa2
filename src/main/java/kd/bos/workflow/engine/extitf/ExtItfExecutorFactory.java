/*
 * Hands out one executor per external-interface type string, building it on the first request and
 * reusing the cached instance after that.
 */
package kd.bos.workflow.engine.extitf;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public class ExtItfExecutorFactory {
    
   private static Map<String, IExternalInterfaceExecutor> executorMap = new ConcurrentHashMap<>();

    public static IExternalInterfaceExecutor getExecutor(String type) {
        // A null type throws NullPointerException here, because ConcurrentHashMap rejects null
        // keys.
        IExternalInterfaceExecutor executor = executorMap.get(type);
        if (executor != null) {
            return executor;
        }
        switch (type) {
        case ExtItfConstants.PLUGIN:
            executor = new ExtItfPluginExecutor();
            break;
        case ExtItfConstants.SCRIPT:
            executor = new ExtItfScriptExecutor();
            break;
		case ExtItfConstants.KINGSCRIPT:
			executor = new ExtItfKingScriptExecutor();
			break;
        case ExtItfConstants.OPERATION:
            executor = new ExtItfOperationExecutor();
            break;
        // Any unrecognised type gets a default executor, cached under that type, so each distinct
        // unknown string adds its own map entry.
        default:
            executor = new DefaultExtItfExecutor();
        }
        executorMap.put(type, executor);
        return executor;
    }
}
