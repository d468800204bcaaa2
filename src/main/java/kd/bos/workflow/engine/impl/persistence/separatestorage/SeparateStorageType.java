package kd.bos.workflow.engine.impl.persistence.separatestorage;

/**
 * The storages of history data: the original tables and those kept apart for no-code flows.
 */
public enum SeparateStorageType {
    ORIGINAL("original"), NOCODE("nocode");

    private final String key;

    SeparateStorageType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public static SeparateStorageType fromKey(String key) {
        for (SeparateStorageType type : values()) {
            if (type.key.equalsIgnoreCase(key)) {
                return type;
            }
        }
        return ORIGINAL;
    }
}
