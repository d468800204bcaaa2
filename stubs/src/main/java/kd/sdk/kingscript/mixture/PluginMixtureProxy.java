/* Stand-in for the host platform's script plug-in reference: the script number and its debug switch. */
package kd.sdk.kingscript.mixture;

import java.util.function.Function;

public class PluginMixtureProxy {
    private final String scriptNumber;
    private final Function<String, Boolean> autoDebug;

    public PluginMixtureProxy(String scriptNumber, Function<String, Boolean> autoDebug) {
        this.scriptNumber = scriptNumber;
        this.autoDebug = autoDebug;
    }

    public String getScriptNumber() { return scriptNumber; }
    public Function<String, Boolean> getAutoDebug() { return autoDebug; }
}
