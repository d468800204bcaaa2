/*
 * Implements the third-party data source record as a thin wrapper over a DynamicObject of type
 * wf_trddatasourcerecord. Each accessor reads or writes one named property on the inherited
 * dynamicObject field, so the class keeps no state of its own. Id getters pass the stored long
 * through normalizeId from AbstractEntity. getPersistentState hands a map of five properties to
 * the persistence layer, and toString renders the values as text.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricTrdDataSourceRecordEntityImpl
  extends AbstractEntity
  implements HistoricTrdDataSourceRecordEntity
{
  private static final long serialVersionUID = 1L;
  
  public HistoricTrdDataSourceRecordEntityImpl() {}
  
  /**
   * Wraps an existing DynamicObject. The no-argument constructor leaves setup to AbstractEntity.
   */
  public HistoricTrdDataSourceRecordEntityImpl(DynamicObject data)
  {
    super(data);
  }
  
  @Override
  public Object getPersistentState()
  {
    // With an initial capacity of 16 and the default load factor, the map resizes only past 12
    // entries, so the five entries here never trigger a resize.
    Map<String, Object> persistentState = new HashMap<>(16);
    // The keys repeat the property names the accessors use: lower-case entitynumber but camel-case
    // businessKey.
    persistentState.put("entitynumber", getEntityNumber());
    persistentState.put("businessKey", getBusinesskey());
    persistentState.put("processInstanceId", getProcessInstanceId());
    persistentState.put("sourceType", getSourceType());
    persistentState.put("sourceDetailsJson", getSourceDetailsJson());
    return persistentState;
  }
  
  @Override
  public String getDynObjTypeName()
  {
    // This is the same name the record manager returns from getEntityName, so entities built here
    // and rows it queries share one type.
    return "wf_trddatasourcerecord";
  }
  
  @Override
  @SimplePropertyAttribute(name="entitynumber")
  public String getEntityNumber()
  {
    return this.dynamicObject.getString("entitynumber");
  }
  
  @Override
  public void setEntityNumber(String entityNumber)
  {
    this.dynamicObject.set("entitynumber", entityNumber);
  }
  
  @Override
  @SimplePropertyAttribute(name="businessKey")
  public String getBusinesskey()
  {
    return this.dynamicObject.getString("businessKey");
  }
  
  @Override
  public void setBusinesskey(String businesskey)
  {
    this.dynamicObject.set("businessKey", businesskey);
  }
  
  @Override
  @SimplePropertyAttribute(name="processInstanceId")
  public Long getProcessInstanceId()
  {
    // getLong returns a primitive long, which is boxed and then passed to normalizeId.
    // callExecutionId and superProcInstId are read the same way.
    return normalizeId(Long.valueOf(this.dynamicObject.getLong("processInstanceId")));
  }
  
  @Override
  public void setProcessInstanceId(Long processInstanceId)
  {
    // The Long is written straight to the dynamic object; normalizeId is applied only when the
    // value is read.
    this.dynamicObject.set("processInstanceId", processInstanceId);
  }
  
  @Override
  @SimplePropertyAttribute(name="sourceType")
  public String getSourceType()
  {
    return this.dynamicObject.getString("sourceType");
  }
  
  @Override
  public void setSourceType(String sourceType)
  {
    this.dynamicObject.set("sourceType", sourceType);
  }
  
  @Override
  @SimplePropertyAttribute(name="sourceDetailsJson")
  public String getSourceDetailsJson()
  {
    return this.dynamicObject.getString("sourceDetailsJson");
  }
  
  @Override
  public void setSourceDetailsJson(String sourceDetailsJson)
  {
    this.dynamicObject.set("sourceDetailsJson", sourceDetailsJson);
  }
  
  @Override
  @SimplePropertyAttribute(name="callExecutionId")
  public Long getCallExecutionId()
  {
    return normalizeId(Long.valueOf(this.dynamicObject.getLong("callExecutionId")));
  }
  
  @Override
  public void setCallExecutionId(Long callExecutionId)
  {
    this.dynamicObject.set("callExecutionId", callExecutionId);
  }
  
  @Override
  @SimplePropertyAttribute(name="superProcInstId")
  public Long getSuperProcInstId()
  {
    return normalizeId(Long.valueOf(this.dynamicObject.getLong("superProcInstId")));
  }
  
  @Override
  public void setSuperProcInstId(Long superProcInstId)
  {
    this.dynamicObject.set("superProcInstId", superProcInstId);
  }
  
  @Override
  @SimplePropertyAttribute(name="callActivityId")
  public String getCallActivityId()
  {
    return this.dynamicObject.getString("callActivityId");
  }
  
  @Override
  public void setCallActivityId(String callActivityId)
  {
    this.dynamicObject.set("callActivityId", callActivityId);
  }
  
  @Override
  @SimplePropertyAttribute(name="parentFlag")
  public String getParentFlag()
  {
    return this.dynamicObject.getString("parentFlag");
  }
  
  @Override
  public void setParentFlag(String parentFlag)
  {
    this.dynamicObject.set("parentFlag", parentFlag);
  }
  
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    // Each getter is called afresh, so id values appear as normalizeId returns them. The segments
    // run in this order: entityNumber, businessKey, processInstanceId, sourceType,
    // sourceDetailsJson, callExecutionId, callActivityId, parentFlag.
    sb.append("entityNumber:[").append(getEntityNumber()).append("],").append("businessKey:[").append(getBusinesskey()).append("],").append("processInstanceId:[").append(getProcessInstanceId()).append("],").append("sourceType:[").append(getSourceType()).append("],").append("sourceDetailsJson:[").append(getSourceDetailsJson()).append(']').append("callExecutionId:[").append(getCallExecutionId()).append(']').append("callActivityId:[").append(getCallActivityId()).append(']').append("parentFlag:[").append(getParentFlag()).append(']');
    return sb.toString();
  }
}
