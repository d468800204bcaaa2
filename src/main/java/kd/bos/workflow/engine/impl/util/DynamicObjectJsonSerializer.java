/*
 * Round-trips a DynamicObject through a string with the platform's DataEntitySerializer.
 * Serializing includes complex properties. Parsing needs the entity number so the matching
 * metadata type can rebuild the object, and that number should name the entity the JSON was
 * written from.
 */
package kd.bos.workflow.engine.impl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.entity.EntityMetadataCache;

/**
 * 业务对象与 JSON 互转：消息参数中带业务对象时先转成 JSON（含复杂属性），取用时按实体元数据还原。
 */
public class DynamicObjectJsonSerializer {

	private DynamicObjectJsonSerializer() {
	}

	public static String convertDynamicObjectToJson(DynamicObject dynamicObject) {
		if (dynamicObject == null) {
			return null;
		}
		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeComplexProperty(true);
		return DataEntitySerializer.serializerToString(dynamicObject, option);
	}

	/**
	 * 按实体（编码）的元数据还原业务对象；JSON 为空时返回 null
	 */
	public static DynamicObject parseDynamicObjectJson(String json, String entityNumber) {
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		IDataEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		// The cast relies on the deserializer producing a DynamicObject for the given type.
		return (DynamicObject) DataEntitySerializer.deSerializerFromString(json, type);
	}
}
