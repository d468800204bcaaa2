/*
 * Holds the settings of a bill subject model: the entity number and bill id, localized subject
 * texts for desktop and mobile, form keys, plugin names, trace numbers, the business app and a
 * config string. Almost every getter reads one named property from the inherited dynamicObject,
 * and each setter writes that property back. The object has only one other piece of state, an
 * in-memory set of extension attributes. getPersistentState reads the getters back into a map that
 * mirrors most of these properties.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.bpmn.model.ExtensionAttribute;
import kd.bos.workflow.bpmn.model.ExtensionAttributesImpl;
import kd.bos.workflow.bpmn.model.HasExtensionAttributes;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class BillSubjectModelEntityImpl extends AbstractEntity
  implements BillSubjectModelEntity, HasExtensionAttributes, Serializable
{
  private static final long serialVersionUID = 1L;
  /**
   * Created eagerly, so the four extension-attribute methods can delegate without a null check.
   * Its contents are never written to dynamicObject and never appear in getPersistentState.
   */
  private ExtensionAttributesImpl extensionAttributesImpl = new ExtensionAttributesImpl();

  /**
   * Wraps an existing row. All later getters and setters act on that same DynamicObject, not on a
   * copy held here.
   */
  public BillSubjectModelEntityImpl(DynamicObject dynamicObject)
  {
    super(dynamicObject);
  }

  public BillSubjectModelEntityImpl() {
  }

  @SimplePropertyAttribute(name="entityNumber")
  public String getEntityNumber()
  {
    // Unlike getBillId, this calls toString with no null check, so an unset entityNumber raises
    // NullPointerException. getPersistentState calls this without a guard, so the entity number
    // must be set before the persistent state is built.
    return dynamicObject.get("entityNumber").toString();
  }

  public void setEntityNumber(String entityNumber)
  {
    dynamicObject.set("entityNumber", entityNumber);
  }

  @SimplePropertyAttribute(name="billId")
  public String getBillId()
  {
    // Returns null when the property is unset. Otherwise it returns the string form of whatever
    // object is stored.
    return dynamicObject.get("billId") == null ? null : dynamicObject.get("billId").toString();
  }

  public void setBillId(String billId)
  {
    dynamicObject.set("billId", billId);
  }

  @SimplePropertyAttribute(name="billName")
  public ILocaleString getBillName()
  {
    return dynamicObject.getLocaleString("billName");
  }

  public void setBillName(ILocaleString billName)
  {
    dynamicObject.set("billName", billName);
  }

  @SimplePropertyAttribute(name="subjectShowname")
  public ILocaleString getBillSubjectName()
  {
    return dynamicObject.getLocaleString("subjectShowname");
  }

  public void setBillSubjectName(ILocaleString subjectShowname)
  {
    // The display name is passed through WfUtils.subILocaleString with the SUBJECT_SHOWNAME_LENGTH
    // limit before it is stored. The other localized setters store their argument as given.
    subjectShowname = WfUtils.subILocaleString(subjectShowname, WfConstanst.SUBJECT_SHOWNAME_LENGTH);
    dynamicObject.set("subjectShowname", subjectShowname);
  }

  @SimplePropertyAttribute(name="billSubject")
  public ILocaleString getBillSubject()
  {
    return dynamicObject.getLocaleString("billSubject"); }

  public void setBillSubject(ILocaleString billSubject) {
    dynamicObject.set("billSubject", billSubject);
  }

  @SimplePropertyAttribute(name="sample")
  public String getSample()
  {
    return dynamicObject.get("sample") == null ? null : dynamicObject.get("sample").toString();
  }

  public void setSample(String sample)
  {
    dynamicObject.set("sample", sample);
  }

  @SimplePropertyAttribute(name="creatorId")
  public Long getCreatorId()
  {
    // getLong yields a primitive, which is boxed here and handed to the inherited normalizeId.
    // Whether the result can be null depends only on normalizeId, and that is the value
    // getPersistentState's null check tests.
    return this.normalizeId(Long.valueOf(dynamicObject.getLong("creatorId")));
  }

  public void setCreatorId(Long creatorId) {
    dynamicObject.set("creatorId", creatorId);
  }

  @SimplePropertyAttribute(name="modifierId")
  public Long getModifierId()
  {
    // Read the same way as getCreatorId: the primitive is boxed and then passed through
    // normalizeId.
    return this.normalizeId(Long.valueOf(dynamicObject.getLong("modifierId")));
  }

  public void setModifierId(Long modifierId) {
    dynamicObject.set("modifierId", modifierId);
  }

  @SimplePropertyAttribute(name="formKey")
  public String getFormKey () {
    return dynamicObject.getString("formKey");
  }

  public void setFormKey(String formKey) {
    dynamicObject.set("formKey", formKey);
  }

  @SimplePropertyAttribute(name="formKeyName")
  public ILocaleString getFormKeyName() {
    return dynamicObject.getLocaleString("formKeyName");
  }

  public void setFormKeyName(ILocaleString formKeyName) {
    dynamicObject.set("formKeyName", formKeyName);
  }

  @SimplePropertyAttribute(name="billSubjectMobName")
  public ILocaleString getBillSubjectMobName()
  {
    return dynamicObject.getLocaleString("billSubjectMobName");
  }

  public void setBillSubjectMobName(ILocaleString billSubjectMobName) {
    dynamicObject.set("billSubjectMobName", billSubjectMobName);
  }

  @SimplePropertyAttribute(name="billSubjectMob")
  public ILocaleString getBillSubjectMob()
  {
    return dynamicObject.getLocaleString("billSubjectMob");
  }

  public void setBillSubjectMob(ILocaleString billSubjectMob) {
    dynamicObject.set("billSubjectMob", billSubjectMob);
  }

  /**
   * Returns the map held by extensionAttributesImpl. The attributes live only in memory and are
   * separate from dynamicObject.
   */
  public Map<String, List<ExtensionAttribute>> getAttributes() {
    return this.extensionAttributesImpl.getAttributes();
  }

  public String getAttributeValue(String namespace, String name) {
    return this.extensionAttributesImpl.getAttributeValue(namespace, name);
  }

  /**
   * Adds the attribute to the in-memory extension attributes only. Nothing is written to the
   * underlying row.
   */
  public void addAttribute(ExtensionAttribute attribute) {
    this.extensionAttributesImpl.addAttribute(attribute);
  }

  public void setAttributes(Map<String, List<ExtensionAttribute>> attributes) {
    this.extensionAttributesImpl.setAttributes(attributes);
  }

  @SimplePropertyAttribute(name="biztraceno")
  public String getBizTraceNo() {
    return dynamicObject.getString("biztraceno");
  }

  public void setBizTraceNo(String bizTraceNo) {
    dynamicObject.set("biztraceno", bizTraceNo);
  }
  
  /**
	* 获取描述。
   */
  @SimplePropertyAttribute(name="biztracenodesc")
  public ILocaleString getBizTraceNoDesc() {
	  return dynamicObject.getLocaleString("biztracenodesc");
  }

  public void setBizTraceNoDesc(ILocaleString bizTracenoDesc) {
	  dynamicObject.set("biztracenodesc", bizTracenoDesc);
  }
  
  @SimplePropertyAttribute(name="pushstatusplugin")
  public String getPushStatusPlugin () {
    return dynamicObject.getString("pushstatusplugin");
  }

  public void setPushStatusPlugin(String pushStatusPlugin) {
	  dynamicObject.set("pushstatusplugin", pushStatusPlugin);
  }
  
  @SimplePropertyAttribute(name="permissionsplugin")
  public String getPermissionsPlugin () {
    return dynamicObject.getString("permissionsplugin");
  }

  public void setPermissionsPlugin(String permissionsPlugin) {
	  dynamicObject.set("permissionsplugin", permissionsPlugin);
  }

  /**
   * Builds a map keyed mostly by property name. The id is always added. Most optional fields are
   * added only when non-null, but the trace number fields, the three plugin fields and bizapp are
   * always put, even when null. referOrganization, businessFieldMappingInfo, configstr and the
   * extension attributes are not included.
   */
  public Object getPersistentState()
  {
    // Up to 25 keys can be put, so a map started at capacity 22 can resize while it is being
    // filled.
    Map<String, Object> persistentState = new HashMap<>(22);
    persistentState.put("id", this.getId());
    String billId = this.getBillId();

    if (billId != null) {
      persistentState.put("billId", billId);
    }
    ILocaleString billName = this.getBillName();
    if (billName != null) {
      persistentState.put("billName", billName);
    }
    ILocaleString billSubjectName = this.getBillSubjectName();
    if (billSubjectName != null) {
      persistentState.put("subjectShowname", billSubjectName);
    }
    ILocaleString billSubject = this.getBillSubject();
    if (billSubject != null) {
      persistentState.put("billSubject", billSubject);
    }
    String sample = this.getSample();
    if (sample != null) {
      persistentState.put("sample", sample);
    }
    // getEntityNumber never returns null, since a missing value throws first, so in practice this
    // check always passes.
    String entityNumber = this.getEntityNumber();
    if (entityNumber != null) {
      persistentState.put("entityNumber", entityNumber);
    }

    String formKey = getFormKey();
    if (formKey != null) {
      // The key here is lowercase "formkey", while the property itself is read and written as
      // "formKey". Code reading this map must use the lowercase key.
      persistentState.put("formkey", formKey);
    }
    ILocaleString formKeyName = getFormKeyName();
    if (formKeyName != null) {
      persistentState.put("formKeyName", formKeyName);
    }

    // The create and modify dates come from getters of the superclass. This class does not store
    // them itself.
    Date createDate = getCreateDate();
    if (createDate != null) {
      persistentState.put("createDate", createDate);
    }
    Date modifyDate = getModifyDate();
    if (modifyDate != null) {
      persistentState.put("modifyDate", modifyDate);
    }

    Long creatorId = getCreatorId();
    if (creatorId != null) {
      persistentState.put("creatorId", creatorId);
    }

    Long modifierId = getModifierId();
    if (modifierId != null) {
      persistentState.put("modifierId", modifierId);
    }

    ILocaleString billSubjectMobName = getBillSubjectMobName();
    if (billSubjectMobName != null) {
      persistentState.put("billSubjectMobName", billSubjectMobName);
    }

    ILocaleString billSubjectMob = getBillSubjectMob();
    if (billSubjectMob != null) {
      persistentState.put("billSubjectMob", billSubjectMob);
    }
    
    String mainField = getMainField();
    if (mainField != null) {
      persistentState.put("mainfield", mainField);
    }
    
    // These four are put unconditionally, so each key is present even when its value is null. This
    // differs from the guarded fields above, whose keys are simply absent when unset.
    persistentState.put("biztraceno", this.getBizTraceNo());
    persistentState.put("biztracenodesc", this.getBizTraceNoDesc());
    persistentState.put("pushstatusplugin", this.getPushStatusPlugin());
    persistentState.put("permissionsplugin", this.getPermissionsPlugin());
    
    // The key "mobileFormkey" has the same casing as the property name used by getMobileFormKey.
    String mobileFormKey = this.getMobileFormKey();
    if (mobileFormKey != null) {
    	persistentState.put("mobileFormkey", mobileFormKey);
    }
    ILocaleString mobileFormKeyName = this.getMobileFormKeyName();
    if (mobileFormKeyName != null) {
    	persistentState.put("mobileFormKeyName", mobileFormKeyName);
    }
    // Both plugin keys are always present, possibly with a null value, in the same way as the
    // trace number and plugin keys above.
    persistentState.put("viewchatflowpermplugin", this.getViewChatFlowPermPlugin());
    persistentState.put("filterapprovalrecordplg", this.getFilterApprovalRecordPlugin());
    // getBizApp reduces a referenced object to its id, so the map always holds a string or null
    // here, never a DynamicObject.
    persistentState.put("bizapp", getBizApp());
    return persistentState;
  }
  
  /**
   * The main field's value enters getPersistentState under the lowercase key "mainfield" and only
   * when it is non-null.
   */
  @SimplePropertyAttribute(name="mainfield")
  public String getMainField() {
    return dynamicObject.getString("mainfield");
  }

  public void setMainField(String mainField) {
    dynamicObject.set("mainfield", mainField);
  }
  
  @SimplePropertyAttribute(name="mobileFormkey")
  public String getMobileFormKey() {
    return dynamicObject.getString("mobileFormkey");
  }

  public void setMobileFormKey(String mobileFormKey) {
    dynamicObject.set("mobileFormkey", mobileFormKey);
  }

  @SimplePropertyAttribute(name="mobileFormKeyName")
  public ILocaleString getMobileFormKeyName() {
    return dynamicObject.getLocaleString("mobileFormKeyName");
  }

  public void setMobileFormKeyName(ILocaleString mobileFormKeyName) {
    dynamicObject.set("mobileFormKeyName", mobileFormKeyName);
  }
  
  /**
   * referOrganization is stored on the row but is not copied into the map from getPersistentState.
   */
  @SimplePropertyAttribute(name="referOrganization")
  public String getReferOrganization() {
    return dynamicObject.getString("referOrganization");
  }

  public void setReferOrganization(String referOrganization)
  {
    this.dynamicObject.set("referOrganization", referOrganization);
  }

  /**
   * businessFieldMappingInfo is also left out of getPersistentState. It exists only on the
   * underlying row.
   */
  @SimplePropertyAttribute(name="businessFieldMappingInfo")
  public String getBusinessFieldMappingInfo() {
    return dynamicObject.getString("businessFieldMappingInfo");
  }

  public void setBusinessFieldMappingInfo(String businessFieldMappingInfo)
  {
    this.dynamicObject.set("businessFieldMappingInfo", businessFieldMappingInfo);
  }
  
  @SimplePropertyAttribute(name="viewchatflowpermplugin")
  public String getViewChatFlowPermPlugin() {
    return dynamicObject.getString("viewchatflowpermplugin");
  }

  public void setViewChatFlowPermPlugin(String plugin) {
    dynamicObject.set("viewchatflowpermplugin", plugin);
  }
  
  @SimplePropertyAttribute(name="filterapprovalrecordplg")
  public String getFilterApprovalRecordPlugin() {
    return dynamicObject.getString("filterapprovalrecordplg");
  }

  public void setFilterApprovalRecordPlugin(String plugin) {
    dynamicObject.set("filterapprovalrecordplg", plugin);
  }
	@SimplePropertyAttribute(name="bizapp")
	public String getBizApp() {
        // bizapp may hold a referenced DynamicObject or a plain value. For a reference, the
        // reference's "id" is returned as a string. Otherwise the stored value is read with
        // getString.
        Object bizApp = this.dynamicObject.get("bizapp");
        if (bizApp instanceof DynamicObject)
            return ((DynamicObject)bizApp).getString("id");
        return dynamicObject.getString("bizapp");
	}

	public void setBizApp(String bizApp) {
		// Stores a plain string. After this call getBizApp takes the getString branch rather than
		// the reference branch.
		this.dynamicObject.set("bizapp", bizApp);
	}
	@Override
	public String getConfigStr() {
		try {
			// Any exception raised while reading configstr is caught below, and null is returned,
			// the same result as an unset value.
			Object val = this.dynamicObject.get("configstr");
			return val==null? null:val.toString();
		}catch(Exception e) {
			//没获取到时
			return null;
		}
	}
	@Override
	public void setConfigStr(String configStr) {
		// The write has no try block, so unlike getConfigStr, any exception from set reaches the
		// caller.
		this.dynamicObject.set("configstr", configStr);
	}
}
