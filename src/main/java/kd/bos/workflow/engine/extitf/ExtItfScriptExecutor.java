/*
 * Runs a script-type external interface. The value, either a map or JSON text, carries the script
 * source itself or an id from which the stored script text is loaded. The caller type then picks
 * the plug-in function name, and a script executor evaluates the source and calls plugin.<name>
 * with the caller's arguments. Cleanup sits in finally, so the timeout marker and end run even
 * when the script throws.
 */
package kd.bos.workflow.engine.extitf;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.govern.timeout.TimeoutHandleFactory;
import kd.bos.script.ScriptExecutor;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * 脚本扩展执行器: runs the plug-in method of the caller type in a script, whose text the value
 * carries or names by its id.
 */
public class ExtItfScriptExecutor extends AbstractExtItfExecutor {

    @Override
    protected Object executeExtItf(ExtItfCallerType type, Object value, Object... args) throws NoSuchMethodException {
        // A value that is not already a map is turned into one from its string form, which must be
        // JSON.
        Map<String, Object> script = value instanceof Map ? (Map<String, Object>) value : ExternalInterfaceUtil.castJSONToMap(value.toString());
        String content = (String) script.get("scriptSource");
        // Inline source comes first; the script row is read by the map's id, fetching only the
        // content field, just when no source text was given.
        if (WfUtils.isEmpty(content)) {
            DynamicObject scriptObj = BusinessDataServiceHelper.loadSingle(script.get(ExtItfConstants.ID), "ide_pluginscript", "id,txt_scriptcontext_tag");
            content = scriptObj.getString("txt_scriptcontext_tag");
        }
        // The function name depends only on the caller type. A type without one is reported as
        // NoSuchMethodException before any script is loaded into the executor.
        String method = ExternalInterfaceUtil.getMethodName(type);
        if (WfUtils.isEmpty(method)) {
            throw new NoSuchMethodException(String.format("no script method for %s", type));
        }
        ScriptExecutor executor = ScriptExecutor.getOrCreate();
        // The executor is initialised with the workflow script module configuration before begin
        // opens a session.
        executor.init(ctx -> ctx.require("/WorkflowScriptModule.conf"));
        try {
            executor.begin();
            // Executing the source defines the plugin object; the value returned by the named
            // function is this method's result.
            executor.exec(new String[]{content});
            return executor.call("plugin." + method, args);
        } finally {
            // The timeout marker is set first, then end closes the session that begin opened
            // above.
            TimeoutHandleFactory.get().doTimeoutMarker(true);
            executor.end();
        }
    }
}
