/* Stand-in for the host platform's script plug-in factory: the stand-in keeps no scripts, so there is no plug-in for any number (null). */
package kd.sdk.kingscript.mixture;

public class MixtureFactory {
    public static Object createMixtureProxy(PluginMixtureProxy proxy) {
        return null;
    }
}
