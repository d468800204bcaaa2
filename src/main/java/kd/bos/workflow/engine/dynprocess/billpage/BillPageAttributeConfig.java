package kd.bos.workflow.engine.dynprocess.billpage;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How a task node shows its bill page: for each kind (modifyField, hideField, mustInputField,
 * hideBtn, displayBtn, hideImg) the field or button numbers mapped to their names.
 */
public class BillPageAttributeConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    private Map<String, Map<String, String>> configs = new LinkedHashMap<>();

    public Map<String, Map<String, String>> getConfigs() {
        return configs;
    }

    public void setConfigs(Map<String, Map<String, String>> configs) {
        this.configs = configs;
    }

    /** The numbers mapped to names of one kind; empty when the node sets none. */
    public Map<String, String> get(String kind) {
        return configs.getOrDefault(kind, new LinkedHashMap<>());
    }

    public void put(String kind, String number, String name) {
        configs.computeIfAbsent(kind, k -> new LinkedHashMap<>()).put(number, name);
    }
}
