/*
 * Reads an automatic node's service configuration into a ServiceInfo holding entity number,
 * operation and display name. A null or blank string gives an empty ServiceInfo. Text that
 * fastjson cannot parse becomes the service name, and parsed JSON fills the other fields.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.engine.impl.model.ServiceInfo;

/**
 * 自动节点的服务（外部接口）配置解析：配置为 JSON，如
 * {"type":"operation","entityNumber":"bd_x","value":{"execute":"audit"},"name":"审核"}
 */
public class AutoTaskUtil {

	private AutoTaskUtil() {
	}

	/**
	 * 由外部接口配置取服务信息（服务实体、操作、服务名称）；不是 JSON 时整串作为服务名称
	 */
	public static ServiceInfo getServiceInfoFromString(String extItf) {
		ServiceInfo info = new ServiceInfo();
		if (extItf == null || extItf.trim().isEmpty()) {
			return info;
		}
		JSONObject json;
		try {
			json = JSONObject.parseObject(extItf);
		} catch (RuntimeException e) {
			info.setServiceName(extItf);
			return info;
		}
		if (json == null) {
			return info;
		}
		String entityNumber = json.getString("entityNumber");
		// Falls back to an all-lowercase key, so configurations written with either spelling are
		// read.
		if (entityNumber == null) {
			entityNumber = json.getString("entitynumber");
		}
		info.setEntityNumber(entityNumber);
		Object value = json.get("value");
		// For a map value, the first non-null entry in the map's iteration order becomes the
		// operation. Example: {"execute":"audit"} gives "audit".
		if (value instanceof Map) {
			for (Object operation : ((Map<?, ?>) value).values()) {
				if (operation != null) {
					info.setOperation(operation.toString());
					break;
				}
			}
		} else if (value != null) {
			info.setOperation(value.toString());
		}
		String name = json.getString("name");
		// Without "name", the operation doubles as the service name, and it may be null.
		info.setServiceName(name != null ? name : info.getOperation());
		return info;
	}
}
