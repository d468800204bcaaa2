/* Stand-in for the host platform's script executor: the stand-in hosts no script runtime, so running a script is refused. */
package kd.bos.script;

import java.util.function.Consumer;

public class ScriptExecutor {
    private final java.util.List<String> modules = new java.util.ArrayList<>();
    private boolean begun;

    /** What init may ask for: modules to load before the scripts. */
    public class ModuleContext {
        public void require(String module) {
            modules.add(module);
        }
    }

    public static ScriptExecutor getOrCreate() {
        return new ScriptExecutor();
    }

    public void init(Consumer<ModuleContext> initializer) {
        initializer.accept(new ModuleContext());
    }

    public void begin() {
        begun = true;
    }

    public void exec(String[] scripts) {
        throw new UnsupportedOperationException("the host stand-in runs no scripts (modules " + modules + ")");
    }

    public Object call(String function, Object[] args) {
        throw new UnsupportedOperationException("the host stand-in runs no scripts: " + function);
    }

    public void end() {
        begun = false;
    }
}
