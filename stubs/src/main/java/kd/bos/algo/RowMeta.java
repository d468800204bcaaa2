/* Stand-in for the host platform's row layout of a data set; names are found regardless of case. */
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

public class RowMeta implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = fields.length - 1; i >= 0; i--) {
            index.put(fields[i].getName().toLowerCase(), i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean failIfAbsent) {
        Integer i = name == null ? null : index.get(name.trim().toLowerCase());
        if (i == null) {
            if (failIfAbsent) {
                throw new IllegalArgumentException("Field " + name + " not exists in " + index.keySet());
            }
            return -1;
        }
        return i;
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Field getField(String name) {
        return getField(name, true);
    }

    public Field getField(String name, boolean failIfAbsent) {
        int i = getFieldIndex(name, failIfAbsent);
        return i < 0 ? null : fields[i];
    }
}
