/* Stand-in for the host platform's script project settings: auto-debug is the setting "script.autoDebug". */
package kd.bos.script;

public class ProjectInitializerManager {
    public static boolean getEngineAutoDebug(String scriptPath) {
        return Boolean.getBoolean("script.autoDebug");
    }
}
