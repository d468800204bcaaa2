/* Stand-in for the host platform's view plug-in list. */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns = new ArrayList<>();

    public List<IFormPlugin> getPlugIns() { return plugIns; }

    public void registerPlugin(IFormPlugin plugin) { plugIns.add(plugin); }
}
