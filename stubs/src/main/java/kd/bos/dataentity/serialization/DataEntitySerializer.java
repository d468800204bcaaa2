/* Stand-in for the host platform's JSON serializer of data entities (Java beans). */
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

public class DataEntitySerializer {
    private DataEntitySerializer() {
    }

    public static String serializerToString(Object entity, DataEntitySerializerOption option) {
        return SerializationUtils.toJsonString(entity);
    }

    public static Object deSerializerFromString(String json, IDataEntityType type) {
        if (!(type instanceof DataEntityType)) {
            throw new IllegalArgumentException("not a bean type: " + type);
        }
        return SerializationUtils.fromJsonString(json, ((DataEntityType) type).getBeanClass());
    }
}
