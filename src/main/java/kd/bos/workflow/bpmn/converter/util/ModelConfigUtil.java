/*
 * Resolves workflow node (stencil) runtime settings from wf_dynmodelconfig rows into UserTask
 * objects that carry execution and task listeners, and builds a stencil inheritance tree from
 * classpath template XML and extension domain models. getConfigTask layers listeners in a fixed
 * order: built-in rows (already merged down the inheritance chain by getBuiltInDynModelConfig),
 * then the app's mandatory rows, then the best-matching app, cloud or ISV row. Built-in configs,
 * the stencil tree and the type sets live in static fields that are filled lazily on first use.
 * App-level configs are kept in a caller-supplied map and checked against a modify date held
 * through WfCacheHelper.
 */
package kd.bos.workflow.bpmn.converter.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.domainmodel.define.DomainModelTypeDefiner;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;
import kd.bos.metadata.domainmodel.define.Resource;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.ExtensionAttribute;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.domain.model.StencilElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.exception.WFException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ModelConfigUtil {

	/**
	 * Placeholder modifydate given to configs built when no row matched, so the shared cache and
	 * the cached task still hold equal, non-null times.
	 */
	public static final String NULL_VALUE = "NULL";

	private static final String MODIFYDATE = "modifydate";
	private static final String ID = "id";
	private static final String ISV = "isv";
	private static final String ISV_KINGDEE = "kingdee";

	private static final String STENCILTYPE = "stenciltype";
	private static final String APPID = "appid";
	private static final String CLOUDID = "cloudid";
	private static final String LIFECYCLECONFIG = "lifecycleconfig";
	private static final String MANDATORY = "mandatory";
	private static final String CUSTOMRUNTIMECONFIG = "customruntimeconfig";
	private static final String STENCIL_TYPE = "stencilType";

	/**
	 * Stencil id to StencilElement, holding parent id, name and all named descendants; filled once
	 * by initStencilRelationMap from the templates and extension models.
	 */
	private static Map<String, StencilElement> stencilRelMap = new HashMap();
	private static boolean stencilMapInitialized = false;
	/**
	 * Built-in configs keyed by stencil type; a type with no row of its own is added on first
	 * request with its nearest ancestor's task, and this write happens outside the lock.
	 */
	private static Map<String, UserTask> builtInDynConfig = new ConcurrentHashMap<>();
	/**
	 * Guards only the first fill of builtInDynConfig, so concurrent first callers run the database
	 * load once.
	 */
	private static Lock lock = new ReentrantLock();
	private static Set<String> stencilTypes = new HashSet<>();
	/**
	 * Extension model id to the element type keys of that domain model.
	 */
	private static Map<String, Set<String>> extendStencilTypesMap = new HashMap<>();

	private final static String KEY_DYNMODELCONFIG = "dynModelConfig";
	/**
	 * Classpath templates whose Style elements define the built-in stencil ids and their parent
	 * ("style") ids.
	 */
	private static final String WORKFLOW_TEMPLATE_CONFIG_FILE = "/domainmodel/product/AbstractWorkflowTemplate.xml";
	private static final String AUDITFLOW_TEMPLATE_CONFIG_FILE = "/domainmodel/product/WorkflowTemplate.xml";
	private static final String BIZFLOW_TEMPLATE_CONFIG_FILE = "/domainmodel/product/BizFlowTemplate.xml";
	private static final String EVENTFLOW_TEMPLATE_CONFIG_FILE = "/domainmodel/product/EventFlowTemplate.xml";

	private static Log log = LogFactory.getLog(ModelConfigUtil.class);

	/**
	 * Collects Style Id values from one template; ids ending in "Model" are skipped, so only node
	 * types remain.
	 */
	private static Set<String> getStencilTypes(String templateFile) throws DocumentException {
		Set<String> types = new HashSet<>();
		SAXReader reader = getSAXReader();
		Document document = reader.read(ModelConfigUtil.class.getResource(templateFile));
		Element root = document.getRootElement();
		// Only Style elements that carry both an Id and a style attribute are read.
		List<Node> styles = root.selectNodes("/Styles/Style[@Id][@style]");
		if (styles != null) {
			String id = null;
			for (Node node : styles) {
				if (node instanceof Element) {
					Element style = (Element) node;
					id = style.attributeValue("Id");
					if (id == null || id.endsWith("Model"))
						continue;
					types.add(id);
				}
			}
		}
		return types;
	}

	/**
	 * 通过isv获取内置模型配置
	 *
	 * @param isv
	 * @param stencilType
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getISVModelConfig(String isv, String stencilType) {
		// The cache holds one JSON string per ISV covering every stencil type, so a hit answers
		// any type without a query; a type missing from a cached entry yields null.
		String modelConfig = WfCacheHelper.getISVModelConfig(isv);
		if (WfUtils.isNotEmpty(modelConfig)) {
			JSONObject config = JSON.parseObject(modelConfig);
			return config.getJSONObject(stencilType);
		}

		String selectFields = "stenciltype,customdefconfig";
		QFilter[] filters = new QFilter[] {
				new QFilter(ISV, "=", isv)};
		DynamicObjectCollection configCollection = QueryServiceHelper.query("wf_dynmodelconfig", selectFields, filters);
		// No rows means nothing is cached, so the next call queries again.
		if ((configCollection == null) || (configCollection.isEmpty())) {
			return null;
		}

		JSONObject isvConfigs = new JSONObject();
		// Rows with an empty customdefconfig are left out; a later row with the same stencil type
		// replaces an earlier one.
		for (DynamicObject customConfig : configCollection) {
			modelConfig = customConfig.getString("customdefconfig");
			if (WfUtils.isEmpty(modelConfig))
				continue;
			JSONObject config = JSON.parseObject(modelConfig);
			isvConfigs.put(customConfig.getString("stenciltype"), config);
		}
		WfCacheHelper.putISVModelConfig(isv, JSON.toJSONString(isvConfigs));
		return isvConfigs.getJSONObject(stencilType);
	}


	public static List<ActivitiListener> getListenersConfig(String entityNumber, String stencilType,
			boolean isTaskListener, Map<String, Map<String, UserTask>> configCache) {
		List<ActivitiListener> listeners = new ArrayList();
		// getConfigTask both fills listeners (built-in and mandatory ones) and returns the
		// app-level or built-in task, whose own listeners are then appended without duplicates.
		UserTask configTask = getConfigTask(entityNumber, stencilType, isTaskListener, configCache, listeners);
		if (configTask != null) {
			addUniqueListeners(listeners, isTaskListener ? configTask.getTaskListeners() : configTask.getExecutionListeners());
		}
		return listeners;
	}

	public static String getFormatRecordsPlugin(String stencilType, Map<String, Map<String, UserTask>> configCache) {
		// With a null entity number getConfigTask stops after the built-in step, so the formatter
		// always comes from the built-in config (or an inherited ancestor's); the listener list is
		// discarded.
		UserTask configTask = getConfigTask(null, stencilType, false, configCache, new ArrayList<>());
		if (configTask != null) {
			return configTask.getFlowRecordsFormatter();
		}
		return null;
	}

	/**
	 * Listeners are appended in layers: built-in, then mandatory for the entity's app. The
	 * returned task is the built-in one when entityNumber is null or its app is unknown, else the
	 * app-level one, which is never null on that path because a missing row yields a placeholder.
	 */
	private static UserTask getConfigTask(String entityNumber, String stencilType, boolean isTaskListener, Map<String, Map<String, UserTask>> configCache, List<ActivitiListener> listeners) {
		UserTask configTask = null;

		/**
		 * 1.内置配置
		 */
		if (builtInDynConfig.isEmpty()) {
			try {
				lock.lock();
				// Second emptiness check under the lock so a thread that waited does not load and
				// merge the built-in rows again.
				if (builtInDynConfig.isEmpty()) {
					Map<String, UserTask> config = getBuiltInDynModelConfig();
					builtInDynConfig.putAll(config);
					log.info(String.format("builtIn-dynamicModelConfig-Initialized, entityNumber: %s, stencilType: %s", entityNumber, stencilType));
				}
			} finally {
				lock.unlock();
			}
			log.debug("@-$-@：首次获取内置配置！");
		}

		configTask = builtInDynConfig.get(stencilType);
		if (configTask == null) {
			// Falls back to the nearest ancestor type's built-in task and stores it under this
			// type, so later lookups hit directly; the same UserTask object is then shared by both
			// keys.
			configTask = getDynModelConfig(builtInDynConfig, stencilType);
			if (configTask != null) {
				builtInDynConfig.put(stencilType, configTask);
				log.info(String.format("addBuiltInDynamicModelConfig, entityNumber: %s, stencilType: %s", entityNumber, stencilType));
			} else {
				log.debug(String.format("@-$-@：%s 节点没有默认监听！", new Object[]{stencilType}));
			}
		}

		if (configTask != null) {
			listeners.addAll(isTaskListener ? configTask.getTaskListeners() : configTask.getExecutionListeners());
			log.info(String.format("listeners:%s %s", new Object[]{stencilType, WfUtils.listToString(listeners, ",")}));
		}

		if (entityNumber == null) {
			return configTask;
		}

		/**
		 * 2.实例配置
		 */
		String appId = WfCacheHelper.getAppIdByEntityNumber(entityNumber);
		String configKey = getAppDynConfigKey(appId);

		// Without an app the mandatory and app-level layers cannot be resolved, so only the
		// built-in result is returned.
		if (appId == null) return configTask;
		/**
		 * 3.必选配置
		 */
		String mandatoryKey = getMandatoryDynConfigKey(appId);
		// configCache is owned by the caller, so mandatory configs are loaded once per cache map,
		// not per call.
		Map<String, UserTask> mandatoryConfig = configCache.get(mandatoryKey);
		if (mandatoryConfig == null) {
			mandatoryConfig = getMandatoryDynModelConfig(appId);
			configCache.put(mandatoryKey, mandatoryConfig);
			log.debug("@-$-@：加载必选配置并设置到缓存中。");
		}


		if (!mandatoryConfig.isEmpty()) {
			// Mandatory keys are "type_id" (for example "UserTask_10"), so the prefix "UserTask_"
			// gathers every mandatory row of that type in map order.
			String typeKey = String.format("%s_", stencilType);
			Iterator<Map.Entry<String, UserTask>> iterator = mandatoryConfig.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, UserTask> entry = iterator.next();
				String key = entry.getKey();
				UserTask config = entry.getValue();
				if ((key.startsWith(typeKey)) && (config != null)) {
					addUniqueListeners(listeners, isTaskListener ? config.getTaskListeners() : config.getExecutionListeners());
				}
			}
		}
		// The shared cache keeps only the last known modifydate per app and stencil type; the task
		// itself lives in configCache.
		String updateTime = WfCacheHelper.getDynModelConfig(configKey, stencilType);

		/**
		 * 4.该模型配置初次获取
		 */
		if (updateTime == null) {
			// First sight of this type for the app: pick the best-matching row and publish its
			// modifydate string, "NULL" when no row exists.
			configTask = getDynModelConfig(appId, stencilType);
			WfCacheHelper.putDynModelConfig(configKey, stencilType, configTask.getAttributeValue(MODIFYDATE));
		} else {
			Map<String, UserTask> dynConfig = configCache.get(configKey);
			/**
			 * 5.实例级别缓存配置
			 */
			if (dynConfig == null) {
				log.debug(String.format("@-$-@：[实例缓存]首次获取 %s - %s 配置！", appId, stencilType));
				// Loads all of the app's rows at once, keyed by type, without a date check; the
				// type may be absent, giving null.
				dynConfig = getDynModelConfig(appId);
				configCache.put(configKey, dynConfig);
				configTask = dynConfig.get(stencilType);
			} else {
				configTask = dynConfig.get(stencilType);
				// The cached task is rebuilt when missing or when its date string differs from the
				// shared one, for example after another node stored a newer modifydate.
				if ((configTask == null) || (!updateTime.equals(configTask.getAttributeValue(MODIFYDATE)))) {
					configTask = getDynModelConfig(appId, stencilType);
					dynConfig.put(stencilType, configTask);
					log.debug(String.format("@-$-@： %s - %s 配置最后修改时间发生了变化，重新缓存！", new Object[]{appId, stencilType}));
				} else {
					log.debug(String.format("@-$-@： 从[实例缓存]中获取%s - %s 配置成功！", new Object[]{appId, stencilType}));
				}
			}
		}
		return configTask;
	}

	/**
	 * Returns the type's own entry if present, else the nearest ancestor's entry found through the
	 * stencil tree, else null.
	 */
	private static UserTask getDynModelConfig(Map<String, UserTask> configMap, String stencilType) {
		UserTask task = configMap.get(stencilType);
		if (task != null) {
			return task;
		}

		if (!stencilMapInitialized) {
			initStencilRelationMap();
		}
		task = getLatestParentDynConfig(configMap, stencilType);

		return task;
	}


	/**
	 * The shared static set itself is returned. It is loaded once, under the class lock, before
	 * any caller receives it.
	 */
	public static synchronized Set<String> getBuiltInStencilTypes() {
		// An empty set is taken to mean "not loaded", triggering the four template reads.
		if (stencilTypes.isEmpty()) {
			initBuiltInStencilTypes();
		}
		return stencilTypes;
	}

	/**
	 * Takes the union of Style ids from all four templates; any read or parse failure is rethrown
	 * as a WFException.
	 */
	private static synchronized void initBuiltInStencilTypes() {
		try {
			stencilTypes.addAll(getStencilTypes(WORKFLOW_TEMPLATE_CONFIG_FILE));
			stencilTypes.addAll(getStencilTypes(AUDITFLOW_TEMPLATE_CONFIG_FILE));
			stencilTypes.addAll(getStencilTypes(BIZFLOW_TEMPLATE_CONFIG_FILE));
			stencilTypes.addAll(getStencilTypes(EVENTFLOW_TEMPLATE_CONFIG_FILE));
		} catch (Exception e) {
			throw new WFException(ResManager.loadKDString("初始化内置节点类型失败。", "ModelConfigUtil_1", "bos-wf-engine", new Object[0]), e);
		}
	}


	public static Set<String> getExtendedStencilTypes(String modelId) {
		if (extendStencilTypesMap.isEmpty()) {
			initExtendStencilTypesMap();
		}
		// Returns null for a model id that is not a configured extension or that has no element
		// types.
		return extendStencilTypesMap.get(modelId);
	}

	public static Set<String> getAllExtendedStencilTypes() {
		if (extendStencilTypesMap.isEmpty()) {
			initExtendStencilTypesMap();
		}
		// A fresh set, so callers may change it without touching the shared map.
		Set<String> types = new HashSet<>();
		if (!extendStencilTypesMap.isEmpty()) {
			for (Map.Entry<String, Set<String>> entry : extendStencilTypesMap.entrySet()) {
				types.addAll(entry.getValue());
			}
		}
		return types;
	}

	private static synchronized void initExtendStencilTypesMap() {
		// The extended model value is a ";"-separated list of model ids; models that cannot be
		// found or have no element types are only logged.
		String extModel = GraphCodecUtils.getExtendedModel("WorkflowModel");
		if (extModel == null) {
			log.debug("no extModel! init finish!");
			return;
		}
		String[] modelIds = extModel.split(";");
		for (String modelId : modelIds) {
			DomainModelType domainModel = GraphCodecUtils.getDomainType(modelId);
			if (domainModel == null) {
				log.debug(String.format("%s model can not found!", new Object[]{modelId}));
			} else {
				Map<String, ElementType> elements = domainModel.getElementTypes();
				if ((elements == null) || (elements.isEmpty())) {
					log.debug(String.format("%s model no elements!", new Object[]{modelId}));
				} else {
					extendStencilTypesMap.put(modelId, elements.keySet());
				}
			}
		}
	}

	/**
	 * Loads built-in rows of the ISV_KINGDEE ISV and gives each type the listeners of all its
	 * ancestors that have rows, followed by its own, with duplicates dropped.
	 */
	public static Map<String, UserTask> getBuiltInDynModelConfig() {
		QFilter[] filters = new QFilter[] { new QFilter("builtin", "=", Boolean.TRUE), new QFilter(ISV, "=", ISV_KINGDEE)};
		Map<String, UserTask> map = getDynModelConfig(filters);

		if (!stencilMapInitialized) {
			initStencilRelationMap();
		}
		Map<String, UserTask> configMap = new ConcurrentHashMap<>();
		UserTask task = null;
		UserTask parent = null;
		String stencilType = null;
		for (Map.Entry<String, UserTask> entry : map.entrySet()) {
			String key = entry.getKey();
			task = entry.getValue();
			// stencilType walks upward from the row's own type; key keeps the row's type for
			// storing.
			stencilType = key;

			List<ActivitiListener> executionListeners = new ArrayList(16);
			List<ActivitiListener> taskListeners = new ArrayList(16);
			// Each step prepends the next ancestor's listeners. For C child of B child of A, all
			// with rows, C ends with A's listeners, then B's, then C's own; an entry equal in
			// event, implementation type and implementation to an earlier one is skipped.
			while ((parent = getLatestParentDynConfig(map, stencilType)) != null) {
				List<ActivitiListener> tempExecutionListeners = new ArrayList(parent.getExecutionListeners());
				addUniqueListeners(tempExecutionListeners, executionListeners);
				executionListeners = tempExecutionListeners;

				List<ActivitiListener> tempTaskListeners = new ArrayList(parent.getTaskListeners());
				addUniqueListeners(tempTaskListeners, taskListeners);

				log.info(String.format("InitBuiltInDynModelConfig: type: %s, parentType: %s, listeners: %s",
						new Object[] { key, stencilType, Integer.valueOf(tempTaskListeners.size())}));
				taskListeners = tempTaskListeners;
				stencilType = parent.getType();
			}
			// Tasks in map are updated in place, so an ancestor handled earlier in this loop
			// already carries its merged lists when a descendant reads it.
			addUniqueListeners(executionListeners, task.getExecutionListeners());
			task.setExecutionListeners(executionListeners);

			addUniqueListeners(taskListeners, task.getTaskListeners());
			task.setTaskListeners(taskListeners);
			configMap.put(key, task);

			log.info(String.format("InitBuiltInDynModelConfig: type: %s, taskListeners: %s",
					new Object[] { task.getType(), Integer.valueOf(taskListeners != null ? taskListeners.size() : 0)}));
		}
		return configMap;
	}

	/**
	 * Starts at the parent, never the type itself: for A with parent B with parent C and only C
	 * configured, B is tried and missed, then C is returned. The walk stops with null when a type
	 * is not in the tree or has an empty parent id.
	 */
	private static UserTask getLatestParentDynConfig(Map<String, UserTask> configMap, String stencilType) {
		UserTask task = null;
		StencilElement stencil = null;
		String type = stencilType;
		while ((task == null) && ((stencil = stencilRelMap.get(type)) != null)
				&& (WfUtils.isNotEmpty(type = stencil.getParentId()))) {
			task = configMap.get(type);
		}
		return task;
	}

	/**
	 * Built-in rows restricted to one app id, returned without ancestor merging.
	 */
	public static Map<String, UserTask> getBuiltInDynModelConfig(String app) {
		QFilter[] filters = new QFilter[2];
		filters[0] = new QFilter(APPID, "=", app);
		filters[1] = new QFilter("builtin", "=", "1");
		return getDynModelConfig(filters);
	}

	/**
	 * Rows with an empty runtime config are skipped; a later row of the same stencil type replaces
	 * an earlier one in the map.
	 */
	private static Map<String, UserTask> getDynModelConfig(QFilter[] filters) {
		String selectFields = "stenciltype,customruntimeconfig,modifydate";
		DynamicObjectCollection collection = QueryServiceHelper.query("wf_dynmodelconfig", selectFields, filters);
		Map<String, UserTask> map = new ConcurrentHashMap<>();
		if ((collection != null) && (!collection.isEmpty())) {
			String stencilType = null;
			for (DynamicObject dynObj : collection) {
				stencilType = dynObj.getString("stenciltype");
				String runtimeConfig = dynObj.getString(CUSTOMRUNTIMECONFIG);
				if (WfUtils.isNotEmpty(runtimeConfig)) {
					map.put(stencilType, createDynConfigByDynObj(stencilType, dynObj));
				} else {
					log.debug(String.format("%s 的自定义运行时配置为空！", new Object[] { stencilType }));
				}
			}
		}
		return map;
	}

	/**
	 * Placeholder task with type and modifydate "NULL" and no listeners, used when no row matched.
	 */
	private static UserTask getUserTask(String stencilType) {
		UserTask task = new UserTask();
		task.setType(stencilType);

		ExtensionAttribute date = new ExtensionAttribute();
		date.setName(MODIFYDATE);
		date.setValue(NULL_VALUE);
		task.addAttribute(date);
		return task;
	}

	/**
	 * A null row yields the placeholder; otherwise modifydate is stored as a Date string, the same
	 * format later compared in getConfigTask, and is left out when the column is null.
	 */
	private static UserTask createDynConfigByDynObj(String stencilType, DynamicObject dynObj) {
		if (dynObj == null) {
			return getUserTask(stencilType);
		}
		UserTask task = new UserTask();
		task.setType(stencilType);

		ExtensionAttribute date = new ExtensionAttribute();
		date.setName(MODIFYDATE);
		Timestamp time = (Timestamp) dynObj.get(MODIFYDATE);
		if (time != null) {
			date.setValue(new Date(time.getTime()).toString());
			task.addAttribute(date);
		}

		String runConfig = dynObj.getString(CUSTOMRUNTIMECONFIG);
		if (WfUtils.isNotEmpty(runConfig)) {
			JSONObject config = SerializationUtils.fromJsonString(runConfig, JSONObject.class);
			parseListeners(task, config);
		}
		return task;
	}

	/**
	 * Reads listeners and flowRecordsFormatter from the "properties" object of the runtime config
	 * JSON, appending to the task's existing lists.
	 */
	private static void parseListeners(UserTask task, JSONObject config) {
		JSONObject properties = config.getJSONObject("properties");
		JSONArray executionListeners = properties.getJSONArray("executionListeners");
		if ((executionListeners != null) && (!executionListeners.isEmpty())) {
			task.getExecutionListeners().addAll(getListenersFromJSON(executionListeners));
		}
		JSONArray taskListeners = properties.getJSONArray("taskListeners");
		if ((taskListeners != null) && (!taskListeners.isEmpty())) {
			task.getTaskListeners().addAll(getListenersFromJSON(taskListeners));
		}
		task.setFlowRecordsFormatter(properties.getString("flowRecordsFormatter"));
	}

	/**
	 * Maps each JSON element to an ActivitiListener; userDefinied is set to TRUE only when the
	 * value is "true" in any case, otherwise it keeps its default.
	 */
	private static List<ActivitiListener> getListenersFromJSON(JSONArray listeners) {
		int size = listeners.size();
		List<ActivitiListener> activitiListeners = new ArrayList(size);
		JSONObject json = null;
		ActivitiListener listener = null;
		for (int i = 0; i < size; i++) {
			json = listeners.getJSONObject(i);
			listener = new ActivitiListener();
			listener.setEvent(json.getString("event"));
			listener.setImplementationType(json.getString("implementationtype"));
			listener.setImplementation(json.getString("implementation"));
			String ud = json.getString("userDefinied");
			if ((WfUtils.isNotEmpty(ud)) && ("true".equalsIgnoreCase(ud))) {
				listener.setUserDefinied(Boolean.TRUE);
			}
			activitiListeners.add(listener);
		}
		return activitiListeners;
	}

	public static Map<String, UserTask> getDynModelConfig(String appId) {
		QFilter[] filters = new QFilter[] { new QFilter(APPID, "=", appId)};
		return getDynModelConfig(filters);
	}

	/**
	 * Picks one non-mandatory row for the type, by rank: same app number and cloud, then same app,
	 * then same cloud, then same current ISV. Example with app number X and cloud C1: a row (appid
	 * "*", cloudid "C1,C2") ranks third and a row (appid X, cloudid C9) ranks second, so the
	 * second wins.
	 */
	private static UserTask getDynModelConfig(String appId, String stencilType) {
		AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
		String isv = ISVService.getISVInfo().getId();
		String cloudId = appInfo.getCloudId();
		String appNumber = appInfo.getNumber();

		QFilter[] filters = new QFilter[3];
		filters[0] = new QFilter(STENCILTYPE, "=", stencilType);

		// A row qualifies if its appid is "*" or this app's number, or its cloudid contains this
		// app's cloud id as a substring.
		filters[1] = new QFilter(APPID, "in", new String[] { "*", appNumber })
				.or(new QFilter(CLOUDID, "like", String.format("%%%s%%", new Object[] { cloudId })));
		filters[2] = new QFilter(MANDATORY, "=", Boolean.FALSE);

		String selectFields = "appid,cloudid,stenciltype,customruntimeconfig,modifydate,isv";

		DynamicObject config = null;
		DynamicObject optimalConfig = null;
		DynamicObject sameAppConfig = null;
		DynamicObject sameCloudConfig = null;
		DynamicObject currencyConfig = null;
		String number = null;
		String cid = null;
		// Ordered by id ascending, so within each rank the row with the highest id is kept, since
		// later matches overwrite earlier ones.
		DynamicObjectCollection configs = QueryServiceHelper.query("wf_dynmodelconfig", selectFields, filters, "id asc");
		if ((configs != null) && (!configs.isEmpty())) {
			for (DynamicObject cfg : configs) {
				number = cfg.getString(APPID);
				cid = cfg.getString(CLOUDID);

				if ((appNumber.equals(number)) && (cid.contains(cloudId))) {
					//1.应用、云标识都相同
					optimalConfig = cfg;
				} else if (appNumber.equals(number)) {
					//2.应用标识相同
					sameAppConfig = cfg;
				} else if (cid.contains(cloudId)) {
					//3.云标识相同
					sameCloudConfig = cfg;
				} else {
					// Rows matching neither app nor cloud got here through appid "*"; they count
					// only when their isv equals the current ISV.
					if ((isv != null) && (isv.equals(cfg.getString(ISV)))) {
						//4.isv相同
						currencyConfig = cfg;
					}
				}
			}
		}

		if (optimalConfig != null) {
			config = optimalConfig;
		} else if (sameAppConfig != null) {
			config = sameAppConfig;
		} else if (sameCloudConfig != null) {
			config = sameCloudConfig;
		} else {
			config = currencyConfig;
		}
		// When nothing ranked, config is null and the placeholder task with "NULL" date is
		// returned.
		return createDynConfigByDynObj(stencilType, config);
	}

	public static Map<String, JSONObject> getStencilsUiConfig() {
		Map<String, JSONObject> uiConfigs = new HashMap<>();
		String selectFields = "stenciltype,customuiconfig";
		// Reads every row without a filter; a later row of the same stencil type replaces an
		// earlier UI config.
		DynamicObjectCollection configs = QueryServiceHelper.query("wf_dynmodelconfig", selectFields, null);
		for (DynamicObject config : configs) {
			String uiConfig = config.getString("customuiconfig");
			if (WfUtils.isNotEmpty(uiConfig))
				uiConfigs.put(config.getString("stenciltype"), JSON.parseObject(uiConfig));
		}
		return uiConfigs;
	}

	/**
	 * Chooses the ISV_KINGDEE lifecycle config for a stencil type: the row for the entity's app
	 * within its cloud, else the cloud-wide row with no appid, else the row whose cloudid equals
	 * one fixed id. Returns null when nothing matches or the app is unknown.
	 */
	public static JSONObject getStencilsLifecycleConfig(String stencilType, String entityId) {
		QFilter[] filters = new QFilter[]{
				new QFilter("stenciltype", "=", stencilType),
				new QFilter(ISV, "=", ISV_KINGDEE)
		};
		String selectFields = String.format("%s,%s,%s", new Object[]{"appid", "cloudid", "lifecycleconfig"});
		DynamicObjectCollection configs = QueryServiceHelper.query("wf_dynmodelconfig", selectFields, filters);
		if ((configs == null) || (configs.isEmpty())) {
			return null;
		}
		String appId = MetadataDao.getAppIdByFormId(entityId);
		AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
		if (appInfo == null) {
			return null;
		}
		String aid = null;
		String cid = null;
		String lifecycleConfig = null;
		String configAppId = null;
		String appLifecycleConfig = null;
		String wfsLifecycleConfig = null;
		String cloudLifecycleConfig = null;
		String cloudId = appInfo.getCloudId();
		String appNumber = appInfo.getNumber();
		for (DynamicObject config : configs) {
			aid = config.getString("appid");
			cid = config.getString("cloudid");
			lifecycleConfig = config.getString(LIFECYCLECONFIG);
			if ("18Y30L1D2HS4".equals(cid)) {
				wfsLifecycleConfig = lifecycleConfig;
			}
			if ((cid.contains(cloudId)) && (WfUtils.isEmpty(aid))) {
				cloudLifecycleConfig = lifecycleConfig;
			}
			if ((cid.contains(cloudId)) && (WfUtils.isNotEmpty(appNumber)) && (appNumber.equals(aid))) {
				// In every loop the last matching row wins for each category.
				configAppId = aid;
				appLifecycleConfig = lifecycleConfig;
			}
		}
		if (WfUtils.isEmpty(appLifecycleConfig)) {
			appLifecycleConfig = cloudLifecycleConfig;
		}
		if (WfUtils.isEmpty(appLifecycleConfig)) {
			appLifecycleConfig = wfsLifecycleConfig;
		}
		if (WfUtils.isNotEmpty(appLifecycleConfig)) {
			JSONObject config = JSON.parseObject(appLifecycleConfig);
			// appId is taken from the last row that matched both cloud and app number, and is null
			// when none did.
			config.put("appId", configAppId);
			return config;
		}
		return null;
	}

	/**
	 * Each template is read in its own try, so one unreadable file is logged and the others still
	 * load; later files overwrite named stencils from earlier ones.
	 */
	private static void initWorkflowStencilRelation(Map<String, StencilElement> stencilMap) {
		try {
			getStencilRelationFromURL(ModelConfigUtil.class.getResource(WORKFLOW_TEMPLATE_CONFIG_FILE), stencilMap);
		} catch (Exception e) {
			log.error(String.format("解析%s出错：%s", new Object[]{WORKFLOW_TEMPLATE_CONFIG_FILE, WfUtils.getExceptionStacktrace(e)}));
		}
		try {
			getStencilRelationFromURL(ModelConfigUtil.class.getResource(AUDITFLOW_TEMPLATE_CONFIG_FILE), stencilMap);
		} catch (Exception e) {
			log.error(String.format("解析%s出错：%s", new Object[]{AUDITFLOW_TEMPLATE_CONFIG_FILE, WfUtils.getExceptionStacktrace(e)}));
		}
		try {
			getStencilRelationFromURL(ModelConfigUtil.class.getResource(BIZFLOW_TEMPLATE_CONFIG_FILE), stencilMap);
		} catch (Exception e) {
			log.error(String.format("解析%s出错：%s", new Object[]{BIZFLOW_TEMPLATE_CONFIG_FILE, WfUtils.getExceptionStacktrace(e)}));
		}
		try {
			getStencilRelationFromURL(ModelConfigUtil.class.getResource(EVENTFLOW_TEMPLATE_CONFIG_FILE), stencilMap);
		} catch (Exception e) {
			log.error(String.format("解析%s出错：%s", new Object[]{EVENTFLOW_TEMPLATE_CONFIG_FILE, WfUtils.getExceptionStacktrace(e)}));
		}
	}

	/**
	 * Returns the direct parent id from the template tree, or null for an unknown id.
	 */
	public static String getInheritStencilType(String stencilId) {
		initStencilRelationMap();
		StencilElement stencil = stencilRelMap.get(stencilId);
		if (stencil != null) {
			return stencil.getParentId();
		}
		return null;
	}

	/**
	 * Flattens the tree into stencil id to parent id, skipping empty ids.
	 */
	public static Map<String, String> getStencilInheritRelation() {
		initStencilRelationMap();
		if (stencilRelMap == null) {
			return Collections.emptyMap();
		}
		Map<String, String> inheritRelation = new HashMap<>(stencilRelMap.size());
		for (Map.Entry<String, StencilElement> entry : stencilRelMap.entrySet()) {
			if ((StringUtils.isNotEmpty(entry.getKey())) && (entry.getValue() != null)) {
				inheritRelation.put(entry.getKey(), entry.getValue().getParentId());
			}
		}
		return inheritRelation;
	}

	/**
	 * Offspring holds every named descendant, not only direct children; an unknown id yields null
	 * rather than an empty list.
	 */
	public static List<StencilElement> getAllInheritedStencil(String stencilId, boolean includeSelf) {
		initStencilRelationMap();
		StencilElement stencil = stencilRelMap.get(stencilId);
		if (stencil != null) {
			List<StencilElement> stencils = new ArrayList();
			if (includeSelf) {
				stencils.add(stencil);
			}
			stencils.addAll(stencil.getOffspring());
			return stencils;
		}
		return null;
	}

	/**
	 * Runs once: built-in templates first so extension stencils can link to built-in parents, then
	 * each extension model; read failures are logged inside and the flag is still set.
	 */
	private static synchronized void initStencilRelationMap() {
		if (!stencilMapInitialized) {
			initWorkflowStencilRelation(stencilRelMap);
			String extModel = GraphCodecUtils.getExtendedModel("WorkflowModel");
			if (extModel != null) {
				String[] modelIds = extModel.split(";");
				for (String modelId : modelIds) {
					getModelStencilRelation(modelId, stencilRelMap);
				}
			}
			stencilMapInitialized = true;
		}
	}

	/**
	 * Deserializes the model definition file, then reads each element resource file from the model
	 * file's own directory into stencilMap; returns an empty map when the type is empty or the
	 * file is absent.
	 */
	private static Map<String, StencilElement> getModelStencilRelation(String modelType,
			Map<String, StencilElement> stencilMap) {
		Map<String, StencilElement> rel = new HashMap();
		if (WfUtils.isEmpty(modelType)) {
			return rel;
		}
		List<IDataEntityType> dts = new ArrayList();
		dts.add(OrmUtils.getDataEntityType(DomainModelTypeDefiner.class));
		dts.add(OrmUtils.getDataEntityType(Resource.class));
		DcxmlSerializer ser = new DcxmlSerializer(new ListDcxmlBinder(false, dts));
		java.net.URL url = DomainModelTypeDefiner.class.getResource("/domainmodel/product/" + modelType + ".model");

		if (url == null) {
			return rel;
		}
		DomainModelTypeDefiner md = (DomainModelTypeDefiner) ser.deserialize(url, null);
		// Example: a model at "file:/a/b/X.model" gives "file:/a/b/", to which each resource file
		// name is appended.
		String modelPath = url.getProtocol() + ":" + url.getPath();
		modelPath = modelPath.substring(0, modelPath.lastIndexOf('/') + 1);
		String path = null;
		for (Resource res : md.getElementResources()) {
			path = modelPath + res.getFileName();
			rel.putAll(getStencilRelationFromResourceXML(path, stencilMap));
		}
		return rel;
	}

	/**
	 * Any URL or parse failure is logged and an empty map returned, so one bad resource does not
	 * stop the others.
	 */
	private static Map<String, StencilElement> getStencilRelationFromResourceXML(String tplResPath,
			Map<String, StencilElement> stencilMap) {
		try {
			return getStencilRelationFromURL(new URL(tplResPath), stencilMap);
		} catch (Exception e) {
			log.error(String.format("解析%s出错：%s", new Object[] { tplResPath, WfUtils.getExceptionStacktrace(e) }));
		}
		return new HashMap();
	}

	/**
	 * 关系数据存放Map<id,StencilElement>
	 */
	private static Map<String, StencilElement> getStencilRelationFromURL(java.net.URL url,
			Map<String, StencilElement> stencilMap) throws DocumentException {
		// rel holds only this file's stencils; the shared stencilMap is updated as a side effect.
		Map<String, StencilElement> rel = new HashMap();
		SAXReader reader = getSAXReader();
		Document document = reader.read(url);
		Element root = document.getRootElement();
		List<Node> styles = root.selectNodes("/Styles/Style[@Id][@style]");
		if (styles != null) {
			Node name = null;
			String id = null;
			String parentId = null;
			StencilElement stencil = null;
			for (Node node : styles) {
				if (node instanceof Element) {
					Element style = (Element) node;
					id = style.attributeValue("Id");
					parentId = style.attributeValue("style");
					stencil = new StencilElement(id, parentId);
					rel.put(id, stencil);

					name = style.selectSingleNode(".//Name");
					if (name != null) {
						stencil.setName(name.getText());
						// A named stencil always replaces an earlier entry and is linked to its
						// ancestors; linking works only for ancestors already in the map, so
						// parents must be read before children.
						stencilMap.put(stencil.getId(), stencil);
						updateParentStencilOffspring(stencil, stencilMap.get(stencil.getParentId()),
								stencilMap);
					} else {
						// An unnamed Style only fills a gap and never replaces an existing
						// stencil.
						if (stencilMap.get(stencil.getId()) == null) {
							stencilMap.put(stencil.getId(), stencil);
						}
					}
				}
			}
		}
		return rel;
	}

	/**
	 * Climbs the parent chain adding the stencil to each named ancestor's offspring: C under B
	 * under A gets added to both B and A. It stops at the first missing or unnamed ancestor.
	 */
	private static void updateParentStencilOffspring(StencilElement stencil, StencilElement parent,
			Map<String, StencilElement> stencilMap) {
		if ((parent != null) && (parent.getName() != null)) {
			parent.getOffspring().add(stencil);
			updateParentStencilOffspring(stencil, stencilMap.get(parent.getParentId()), stencilMap);
		}
	}

	/**
	 * Checks each extension model in list order and returns the first stencilType mapping found,
	 * or null.
	 */
	public static String getExtendNodeInheritStencilType(String stencilId) {
		String extModel = GraphCodecUtils.getExtendedModel("WorkflowModel");
		if (extModel != null) {
			String[] modelIds = extModel.split(";");
			String type = null;
			for (String modelId : modelIds) {
				type = getInheritStencilTypeByModelId(modelId, stencilId);
				if (type != null) {
					return type;
				}
			}
		}
		return null;
	}

	/**
	 * Looks for the element's property whose property name is "stencilType" and returns that
	 * property's name; a KDException while loading the model is logged and gives null.
	 */
	private static String getInheritStencilTypeByModelId(String modelId, String stencilId) {
		try {
			DomainModelType domainType = DomainModelTypeFactory.getDomainModelType(modelId, true);
			ElementType elementType = domainType.getElementType(stencilId);
			if (elementType == null) {
				return null;
			}
			List<Property> properties = elementType.getProperties();
			for (Property property : properties) {
				if (STENCIL_TYPE.equals(property.getPropertyName())) {
					return property.getName().toString();
				}
			}
			return null;
		} catch (KDException e) {
			log.error(String.format("getDomainModelType from %s error! %s", new Object[] { modelId, e.getMessage() }));
		}
		return null;
	}

	/**
	 * 将listeners中尚未存在的元素合并到第一个list<activitiListners>中
	 * 
	 * @param activitiListeners
	 *            源listener
	 * @param listeners
	 *            需要合并的目标listeners
	 */
	public static void addUniqueListeners(List<ActivitiListener> activitiListeners, List<ActivitiListener> listeners) {
		// Nothing to merge when either list is null or the second is empty.
		if ((activitiListeners == null) || (listeners == null) || (listeners.size() == 0)) {
			return;
		}
		// Works on a copy so the second list is never changed. Example: first [A], second [A2, B]
		// with A2 equal to A in event, implementation type and implementation, so only B is
		// appended.
		List<ActivitiListener> targetListeners = new ArrayList(listeners.size());
		targetListeners.addAll(listeners);

		ActivitiListener listener = null;
		for (ActivitiListener activitiListener : activitiListeners) {
			for (int i = targetListeners.size() - 1; i >= 0; i--) {
				listener = targetListeners.get(i);
				// Null entries in the copy are removed too, but only when the first list has at
				// least one element.
				if ((listener == null) || //
						((listener.getEvent().equals(activitiListener.getEvent()))
								&& (listener.getImplementationType().equals(activitiListener.getImplementationType()))
								&& (listener.getImplementation().equals(activitiListener.getImplementation())))) {
					targetListeners.remove(i);
				}
			}
		}

		activitiListeners.addAll(targetListeners);
	}

	/**
	 * 获取当前isv的内置模型自定义属性配置
	 * 
	 * @param stencilType
	 * @return
	 */
	public static Map<String, Object> getISVModelPropertiesConfig(String stencilType) {
		// Uses the current ISV id and returns the "properties" part of its config for the type, or
		// null.
		String isv = ISVService.getISVInfo().getId();
		Map<String, Object> isvConfig = getISVModelConfig(isv, stencilType);
		Map<String, Object> isvPropsConfig = null;
		if (isvConfig != null) {
			isvPropsConfig = (Map) isvConfig.get("properties");
		}

		return isvPropsConfig;
	}

	/**
	 * 获取安全的xml parser
	 */
	private static SAXReader getSAXReader() {
		// Disables DOCTYPE declarations and external general and parameter entities; if the parser
		// rejects a feature, the error is logged and the reader is still returned.
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			log.error("XXE: " + WfUtils.getExceptionStacktrace(e));
		}
		return reader;
	}

	/**
	 * Mandatory rows for this app or cloud from either the ISV_KINGDEE ISV or the current one,
	 * keyed "type_id" so several rows per type are kept.
	 */
	private static Map<String, UserTask> getMandatoryDynModelConfig(String appId) {
		AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
		String isv = ISVService.getISVInfo().getId();
		QFilter[] filters = new QFilter[]{
				new QFilter(MANDATORY, "=", Boolean.TRUE),
				new QFilter(ISV, "in", new String[]{ISV_KINGDEE, isv}),

				new QFilter(APPID, "in", new String[]{"*", appInfo.getNumber()})
						.or(new QFilter(CLOUDID, "like", String.format("%%%s%%", new Object[]{appInfo.getCloudId()})))
		};

		// Insertion order is kept: all ISV_KINGDEE rows first, then the rest, each in id order,
		// which fixes the listener merge order in getConfigTask.
		Map<String, UserTask> result = new LinkedHashMap<>();
		DynamicObjectCollection collection = QueryServiceHelper.query("wf_dynmodelconfig", "id,stenciltype,customruntimeconfig,modifydate,isv", filters, "id asc");
		if ((collection != null) && (!collection.isEmpty())) {
			List<DynamicObject> isvConfigs = new ArrayList(collection.size());
			for (DynamicObject config : collection) {
				String isvValue = config.getString(ISV);
				if (ISV_KINGDEE.equals(isvValue)) {
					String runtimeConfig = config.getString(CUSTOMRUNTIMECONFIG);
					if (WfUtils.isNotEmpty(runtimeConfig)) {
						String stencilType = config.getString(STENCILTYPE);
						// Example: stencil type "UserTask" with id 10 gives key "UserTask_10".
						String typeKey = String.format("%s_%s", new Object[]{stencilType, config.get(ID)});
						result.put(typeKey, createDynConfigByDynObj(stencilType, config));
					}
				} else {
					isvConfigs.add(config);
				}
			}

			for (DynamicObject config : isvConfigs) {
				String runtimeConfig = config.getString(CUSTOMRUNTIMECONFIG);
				if (WfUtils.isNotEmpty(runtimeConfig)) {
					String stencilType = config.getString(STENCILTYPE);
					String typeKey = String.format("%s_%s", new Object[]{stencilType, config.get(ID)});
					result.put(typeKey, createDynConfigByDynObj(stencilType, config));
				}
			}
			return result;
		}
		return result;
	}

	private static String getMandatoryDynConfigKey(String appId) {
		// The extra "mandatory" segment keeps this key apart from the app key built by
		// getAppDynConfigKey.
		return WfCacheHelper.getWholeKey("dynModelConfig", "mandatory", appId);
	}

	public static String getBuiltInDynConfigKey() {
		return WfCacheHelper.getWholeKey("dynModelConfig", "builtIn");
	}

	public static String getEntityNumberKey(String entityNumber) {
		return WfCacheHelper.getWholeKey("dynModelConfig", entityNumber);
	}

	public static String getAppDynConfigKey(String appId) {
		return WfCacheHelper.getWholeKey("dynModelConfig", appId);
	}

	/**
	 * Looks in the cache first, then in the first row for the type, reading
	 * properties[formatterKey]; only non-empty values are cached, so a missing formatter is
	 * queried again on every call.
	 */
	public static String getModelConfigFormatter(String configType, String formatterKey) {
		String formmaterValue = WfCacheHelper.getModelConfigFormatter(configType, formatterKey);
		if (WfUtils.isNotEmpty(formmaterValue)) {
			return formmaterValue;
		}
		QFilter qFilter = new QFilter(STENCILTYPE, "=", configType);
		String selectFields = "stenciltype,customruntimeconfig";
		// Filters by stencil type only, so whichever single row the query returns supplies the
		// value.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("wf_dynmodelconfig", selectFields, new QFilter[] {qFilter});
		if ((dynamicObject == null) || (WfUtils.isEmpty(dynamicObject.getString(CUSTOMRUNTIMECONFIG)))) {
			return null;
		}
		JSONObject config = SerializationUtils.fromJsonString(dynamicObject.getString(CUSTOMRUNTIMECONFIG),
				JSONObject.class);
		JSONObject properties = config.getJSONObject("properties");
		formmaterValue = properties.getString(formatterKey);
		if (WfUtils.isEmpty(formmaterValue)) {
			return null;
		}
		WfCacheHelper.putModelConfigFormatter(configType, formatterKey, formmaterValue);
		return formmaterValue;
	}
}
