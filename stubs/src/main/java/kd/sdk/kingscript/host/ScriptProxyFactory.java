/* Stand-in for the host platform's script plug-in proxies: the stand-in hosts no script runtime, so none can be made. */
package kd.sdk.kingscript.host;

import java.util.function.Function;

public class ScriptProxyFactory {
    public static <T> T createPluginProxy(String scriptPath, Function<String, Boolean> autoDebug) {
        throw new UnsupportedOperationException("the host stand-in runs no scripts: " + scriptPath);
    }
}
