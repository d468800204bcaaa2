/*
 * A variable scope for expression evaluation that draws its data from a JSON payload instead of
 * stored variable instances. The inherited persistence hooks return null or only log, so values
 * come from the JSON held here and from transient variables. The JSON string and the Jackson tree
 * are each built lazily from the other on first request. lazyLoadDyObj reads the payload's
 * "lazyLoadDyObj" entry, loads the business objects it references, and sets them as transient
 * variables.
 */
package kd.bos.bec.engine.el;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableScopeImpl;
import kd.bos.workflow.exception.WFErrorCode;

public class EventModelVariableScope extends VariableScopeImpl {
	
	private static Log log = LogFactory.getLog(EventModelVariableScope.class);
    private static final long serialVersionUID = -7522809959533875L;
    private JsonNode jsonNode;
	private String jsonStr;
	/**
	 * Set once lazy loading has run over a non-empty string, so later calls do nothing.
	 */
	private boolean lazyLoadDyObj;
	
	public EventModelVariableScope(String jsonStr)
	{
		this.jsonStr=jsonStr;
	}
	
	public EventModelVariableScope(JsonNode jsonNode){
        this.jsonNode = jsonNode;
    }

	@Override
	protected Collection<VariableInstanceEntity> loadVariableInstances() {
	    return null;
	}

	@Override
	protected VariableScopeImpl getParentVariableScope() {
		return null;
	}

	@Override
	protected void initializeVariableInstanceBackPointer(VariableInstanceEntity variableInstance) {
		log.debug("enter initializeVariableInstanceBackPointer");
	}

	@Override
	protected VariableInstanceEntity getSpecificVariable(String variableName) {
		return null;
	}

	@Override
	protected List<VariableInstanceEntity> getSpecificVariables(Collection<String> variableNames) {
		return null;
	}

	/**
	 * The parsed tree is cached, so a later setJsonStr does not replace a tree that has already
	 * been built. A parse failure becomes a KDException carrying the condition-parse error code
	 * and the stack trace.
	 */
	public JsonNode getJsonNode() {
        if (this.jsonNode == null && WfUtils.isNotEmpty(this.jsonStr)) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                this.jsonNode = mapper.readTree(this.jsonStr);
            } catch (Exception e) {
                throw new KDException(WFErrorCode.conditionParseError(),
                        new Object[] { WfUtils.getExceptionStacktrace(e) });
            }
        }
        return this.jsonNode;
    }
	
	public void setJsonNode(JsonNode jsonNode) {
        this.jsonNode = jsonNode;
    }

    /**
     * The tree is serialized only while the string is empty, and the result is kept.
     */
    public String getJsonStr() {
        if (WfUtils.isEmpty(jsonStr) && this.jsonNode != null) {
            jsonStr = jsonNode.toString();
        }
        return jsonStr;
    }

    public void setJsonStr(String jsonStr) {
        this.jsonStr = jsonStr;
    }

	@Override
	public String getDynObjTypeName() {
		return null;
	}
	
	/**
	 * Reads the jsonStr field directly, so a scope built only from a JsonNode loads nothing until
	 * getJsonStr has filled the string.
	 */
	public void lazyLoadDyObj() {
		if(!lazyLoadDyObj&&WfUtils.isNotEmpty(jsonStr)) {
			if (WfUtils.isNotEmpty(jsonStr)) {
				// The "lazyLoadDyObj" entry must itself be a JSON string, cast to String, which is
				// parsed again into a map from variable name to reference.
				Map<String,Object> map = (Map<String,Object>)SerializationUtils.fromJsonString(jsonStr, Map.class);
				String lazyLoadDyObj = (String)map.get("lazyLoadDyObj");
				if(WfUtils.isNotEmpty(lazyLoadDyObj)){
					Map<String,Object> jsonMap = (Map<String,Object>)SerializationUtils.fromJsonString(lazyLoadDyObj, Map.class);
					for (Map.Entry<String,Object> item : jsonMap.entrySet()) {
						String key = item.getKey();
						if (null == item.getValue()) {
							continue;
						}
						DynamicObject dynObj = null;
						// A single reference needs both "id" and "entitynumber", otherwise the
						// variable is skipped. For example,
						// {"bill":{"id":"100","entitynumber":"x_bill"}} sets bill to object 100 of
						// x_bill.
						if (item.getValue() instanceof Map) {
							// 单条数据
							Map<String,Object> jsonMapDetail = (Map<String,Object>) item.getValue();
							String id = jsonMapDetail.get("id")==null?null:jsonMapDetail.get("id").toString();
							String entityNumber = jsonMapDetail.get("entitynumber")==null?null:jsonMapDetail.get("entitynumber").toString();
							if(id != null && entityNumber != null) {
								dynObj = WfUtils.findBusinessObject(id, entityNumber);
								//加载实体数据
								setTransientVariable(key,dynObj);
							}

						}else if (item.getValue() instanceof Collection) {
							//多条数据
							Collection collection = (Collection) item.getValue();
							loadByList(key,collection);
						}

					}
				}

			}
			// Set even when no entry loaded anything, so a failed load is not retried.
			lazyLoadDyObj = true;	
		}
	}

	/**
	 * Each element is round-tripped through fastjson, and elements that cannot become a JSONObject
	 * are skipped. The entity number of the first element that has one is used for every id. The
	 * variable is left unchanged when no ids, no entity number or no cached objects are found.
	 */
	private void loadByList(String key,Collection dataCollection){
		if(WfUtils.isEmptyForCollection(dataCollection)){
			return;
		}
		List<Long> idList = new ArrayList<>();
		List<String> entityNumberList = new ArrayList<>(1);
		dataCollection.forEach(data->{
			JSONObject jsonObject = null;
			try {
				//可能非jsonobject格式
				jsonObject = JSONObject.parseObject(JSONObject.toJSONString(data));
			}catch (Exception ex) {
				return;
			}
			if(null == jsonObject){
				return;
			}
			//取第一个实体的名称即可
			if(WfUtils.isEmptyForCollection(entityNumberList)&&WfUtils.isNotEmpty(jsonObject.getString("entitynumber"))){
				entityNumberList.add(jsonObject.getString("entitynumber"));
			}
			//加载内容id
			if(WfUtils.isNotEmpty(jsonObject.getLong("id"))){
				idList.add(jsonObject.getLong("id"));
			}
		});
		if(WfUtils.isEmptyForCollection(idList)||WfUtils.isEmptyForCollection(entityNumberList)){
			return;
		}

		//从缓存加载数据
		QFilter[] filters = new QFilter[1];
		filters[0] = new QFilter("id", "in", idList);
		Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(entityNumberList.get(0),
				filters);
		if (WfUtils.isEmptyForMap(objectDynamicObjectMap)) {
			return;
		}
		Collection<DynamicObject> entityCollection = objectDynamicObjectMap.values();
		if (WfUtils.isEmptyForCollection(entityCollection)) {
			return;
		}
		//覆盖变量值
		List<DynamicObject> dynaObjectList = entityCollection.stream().collect(Collectors.toList());
		setTransientVariable(key,dynaObjectList);

	}
	
	
}
