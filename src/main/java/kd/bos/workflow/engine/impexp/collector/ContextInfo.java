/*
 * Holds the mutable state shared across one reference-collection pass. The current node's id,
 * name, number, type, property and entity number are set through setters and cleared by reset
 * between nodes. The owning process base data (type, id, number, name) is also held here. The
 * constructor loads element types for the process type's model and its extended models. Lookup
 * caches serve entity metadata, primary-key types and reflective field lists. Visited node ids,
 * entity numbers and source/target bill pairs accumulate over the whole pass.
 */
package kd.bos.workflow.engine.impexp.collector;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;

/**
 * 收集上下文信息
 * 
 */
public class ContextInfo {

	private String nodeId;
	private String nodeName;
	private String nodeNumber;
	private String nodeType;

	/**
	 * A non-null value marks what is being collected as referenced from a node property;
	 * collectors test its nullness to choose which kind of record to add.
	 */
	private String property;
	private String entityNumber;
	private String processType;
	private String procEntityNumber;
	private String procBaseDataType;
	private Long procBaseDataId;
	private String procBaseDataNumber;
	private String procBaseDataName;

	/**
	 * Node ids already visited, consulted by isNodeIdHandled.
	 */
	private Set<String> nodeIds = new HashSet<>();
	private Map<String, ElementType> elementTypes;
	private Set<String> entityNumbers = new HashSet<>();
	/**
	 * Per entity number, whether its primary key is long-typed; filled lazily by isLongTypePk.
	 */
	private Map<String, Boolean> pkTypeMap = new HashMap<>();
	/**
	 * Per class, its non-static fields including inherited ones; filled by getClassFields.
	 */
	private Map<Class<?>, List<Field>> fieldsMap = new HashMap<>();
	private Map<String, MainEntityType> entityTypeMap = new HashMap<>();
	private Map<String, Map<String, Property>> stencilPropMap = new HashMap<>();
	/**
	 * Each entry is "source,target", so a repeated pair is stored once.
	 */
	private Set<String> billRelationInfos = new HashSet<>();

	/**
	 * The model type comes from the process type, and each domain model is loaded in the current
	 * request's language. Extended models are listed separated by ';' and merged with putAll, so a
	 * later model's element type replaces an earlier one with the same key.
	 */
	public ContextInfo(String processType) {
		this.processType = processType;
		String modelType = GraphCodecUtils.getModelTypeByProcessType(processType);
		String lang = RequestContext.get().getLang().toString();
		DomainModelType domainModelType = GraphCodecUtils.getDomainType(modelType, lang);

		this.elementTypes = domainModelType.getElementTypes();

		String extendModels = GraphCodecUtils.getExtendedModel(modelType);
		if (extendModels != null) {
			String[] modelIds = extendModels.split(";");
			for (String modelId : modelIds) {
				domainModelType = GraphCodecUtils.getDomainType(modelId, lang);
				if (domainModelType != null) {
					this.elementTypes.putAll(domainModelType.getElementTypes());
				}
			}
		}
	}

	public String getNodeId() {
		return nodeId;
	}

	protected void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeName() {
		return nodeName;
	}

	protected void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNodeType() {
		return nodeType;
	}

	protected void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getProperty() {
		return property;
	}

	protected void setProperty(String property) {
		this.property = property;
	}

	/**
	 * Falls back to the process entity number while no node-specific entity is set.
	 */
	protected String getEntityNumber() {
		return this.entityNumber != null ? this.entityNumber : getProcEntityNumber();
	}

	protected void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	protected String getProcEntityNumber() {
		return procEntityNumber;
	}

	protected void setProcEntityNumber(String procEntityNumber) {
		this.procEntityNumber = procEntityNumber;
	}

	protected void addEntityNumber(String entityNumber) {
		if (entityNumber != null) {
			entityNumbers.add(entityNumber);
		}
	}

	public String getProcBaseDataType() {
		return procBaseDataType;
	}

    protected void setProcBaseDataType(String procBaseDataType) {
        this.procBaseDataType = procBaseDataType;
    }

    public Long getProcBaseDataId() {
        return procBaseDataId;
    }

    protected void setProcBaseDataId(Long procBaseDataId) {
        this.procBaseDataId = procBaseDataId;
    }

    public String getProcBaseDataNumber() {
        return procBaseDataNumber;
    }

    protected void setProcBaseDataNumber(String procBaseDataNumber) {
        this.procBaseDataNumber = procBaseDataNumber;
    }

    public String getProcBaseDataName() {
        return procBaseDataName;
    }

    protected void setProcBaseDataName(String procBaseDataName) {
        this.procBaseDataName = procBaseDataName;
    }

    protected ElementType getElementType(String stencilType) {
		return this.elementTypes.get(stencilType);
	}

	protected Set<String> getEntityNumbers() {
		return entityNumbers;
	}

	protected void addNodeId(String nodeId) {
		nodeIds.add(nodeId);
	}

	/**
	 * A null id is never treated as handled.
	 */
	protected boolean isNodeIdHandled(String nodeId) {
	    return nodeId != null && this.nodeIds.contains(nodeId);
    }

    protected boolean isBizFlow() {
	    return ModelType.BizFlow.name().equals(processType);
    }

    /**
     * The first call per entity reads its primary key type from metadata; both primitive long and
     * Long count as long. The answer is cached, so later calls skip the metadata lookup.
     */
    protected boolean isLongTypePk(String entityNumber) {
		Boolean isLong = pkTypeMap.get(entityNumber);
		if (isLong == null) {
			MainEntityType entityType = getEntityType(entityNumber);
			Class<?> pkType = entityType.getPrimaryKey().getPropertyType();
			isLong = long.class.isAssignableFrom(pkType) || Long.class.isAssignableFrom(pkType);
			pkTypeMap.put(entityNumber, isLong);
		}
		return isLong;
	}

	/**
	 * Walks from clazz up through every superclass, adding non-static declared fields, subclass
	 * fields first. The same list instance is returned on later calls for that class.
	 */
	protected List<Field> getClassFields(Class<?> clazz) {
		List<Field> fields = fieldsMap.get(clazz);
		if (fields == null) {
			fields = new ArrayList<>();
			Class<?> currentClass = clazz;
			while (currentClass != null) {
				Field[] declaredFields = currentClass.getDeclaredFields();
				for (Field field : declaredFields) {
					if (!Modifier.isStatic(field.getModifiers())) {
						fields.add(field);
					}
				}
				currentClass = currentClass.getSuperclass();
			}
			fieldsMap.put(clazz, fields);
		}
		return fields;
	}

	/**
	 * Looks in this pass's map first and asks EntityMetadataCache only on a miss.
	 */
	public MainEntityType getEntityType(String entityNumber) {
		MainEntityType entityType = this.entityTypeMap.get(entityNumber);
		if (entityType == null) {
			entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			this.entityTypeMap.put(entityNumber, entityType);
		}
		return entityType;
	}

	/**
	 * Builds a property-name-to-property map from the element type's properties; if two share a
	 * name, the later one wins.
	 */
	protected Map<String, Property> getElementPropertyMap(ElementType elementType) {
		String id = elementType.getId();
		Map<String, Property> propMap = this.stencilPropMap.get(id);
		if (propMap == null) {
			List<Property> props = elementType.getProperties();
			propMap = new HashMap<>(props.size());
			for (Property prop : props) {
				String name = prop.getPropertyName();
				propMap.put(name, prop);
			}
		}
		return propMap;
	}

	/**
	 * Either side empty means nothing is recorded; for example, ("a", "b") is stored as "a,b".
	 */
	protected void addBillRelationInfo(String srcEntity, String tgtEntity) {
		if (WfUtils.isEmpty(srcEntity) || WfUtils.isEmpty(tgtEntity)) {
			return;
		}
		billRelationInfos.add(String.format("%s,%s", srcEntity, tgtEntity));
	}

	protected Set<String> getBillRelationInfos() {
		return this.billRelationInfos;
	}

	/**
	 * Clears only the per-node fields; nodeNumber, the process base data fields, the caches and
	 * the accumulated sets survive.
	 */
	protected void reset() {
		setNodeId(null);
		setNodeName(null);
		setNodeType(null);
		setEntityNumber(null);
		setProperty(null);
	}

	public String getNodeNumber() {
		return nodeNumber;
	}

	public void setNodeNumber(String nodeNumber) {
		this.nodeNumber = nodeNumber;
	}
}
