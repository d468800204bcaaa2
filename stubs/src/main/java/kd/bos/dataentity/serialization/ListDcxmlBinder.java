/* Stand-in for the host platform's XML binder over a list of known types (bound by type name). */
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class ListDcxmlBinder extends DcBinder {
    private final boolean ignoreCase;
    private final List<IDataEntityType> types;

    public ListDcxmlBinder(boolean ignoreCase, List<IDataEntityType> types) {
        this.ignoreCase = ignoreCase;
        this.types = types;
    }

    @Override
    public IDataEntityType tryBindToType(String elementName, Map<String, String> attributes) {
        for (IDataEntityType t : types) {
            if (ignoreCase ? t.getName().equalsIgnoreCase(elementName) : t.getName().equals(elementName)) {
                return t;
            }
        }
        return null;
    }
}
