/*
 * Declares the get/set contract for one bill's subject configuration. It covers the bill's
 * identifiers, localized names, the subject template and its mobile counterpart, and the desktop
 * and mobile form keys. It also covers audit fields, plugin settings, the owning app and a config
 * string. Extending Entity lets an entity manager load and persist it. BillSubjectModelEntityImpl
 * backs these pairs with properties of one DynamicObject.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface BillSubjectModelEntity extends Entity{
	public String getBillId();

	public void setBillId(String billId);

	public String getEntityNumber();

	public void setEntityNumber(String entityNumber);

	public ILocaleString getBillName();

	public void setBillName(ILocaleString billName);

	/**
	 * Shown name of the subject, kept apart from the subject value returned by getBillSubject; the
	 * implementation stores it under subjectShowname.
	 */
	public ILocaleString getBillSubjectName();

	/**
	 * Implementations may process the value before storing it; BillSubjectModelEntityImpl passes
	 * it through WfUtils.subILocaleString first.
	 */
	public void setBillSubjectName(ILocaleString billSubjectName);

	public ILocaleString getBillSubject();

	public void setBillSubject(ILocaleString billSubject);

	public String getSample();

	public void setSample(String sample);

	/**
	 * Audit ids are boxed Long; the implementation reads a primitive long and passes it through
	 * normalizeId before returning it.
	 */
	public Long getCreatorId();

	public void setCreatorId(Long creatorId);

	public Date getCreateDate();

	public void setCreateDate(Date createDate);

	public Long getModifierId();

	public void setModifierId(Long modifierId);

	public Date getModifyDate();

	public void setModifyDate(Date modifyDate);

	public String getFormKey();

	public void setFormKey(String formKey);

	public ILocaleString getFormKeyName();

	public void setFormKeyName(ILocaleString formKeyName);

	public ILocaleString getBillSubjectMobName();

	public void setBillSubjectMobName(ILocaleString billSubjectName);

	public ILocaleString getBillSubjectMob();

	public void setBillSubjectMob(ILocaleString billSubject);

	public String getMainField();

	public void setMainField(String mainField);
	
	public String getMobileFormKey();

	public void setMobileFormKey(String mobileFormKey);

	public ILocaleString getMobileFormKeyName();

	public void setMobileFormKeyName(ILocaleString mobileFormKeyName);

	public String getBizTraceNo();

	public void setBizTraceNo(String bizTraceNo);
	/**
	* 获取描述。
	*/
	public ILocaleString getBizTraceNoDesc();

	public void setBizTraceNoDesc(ILocaleString bizTracenoDesc);
	
	/**
	 * Plugin settings are plain strings that the implementation stores and returns unchanged.
	 */
	public String getPushStatusPlugin();

	public void setPushStatusPlugin(String pushStatusPlugin);
	
	public String getPermissionsPlugin();

	public void setPermissionsPlugin(String permissionsPlugin);
	
	public String getReferOrganization();

    public void setReferOrganization(String referOrganization);
    
    public String getBusinessFieldMappingInfo();

	public void setBusinessFieldMappingInfo(String businessFieldMappingInfo);
	
	/**
	 * 获取插件类
	 */
	String getViewChatFlowPermPlugin();

	/**
	 * 设置插件类
	 */
	void setViewChatFlowPermPlugin(String plugin);

	/**
	 * 获取插件类
	 */
	String getFilterApprovalRecordPlugin();

	/**
	 * 设置插件类
	 */
	void setFilterApprovalRecordPlugin(String plugin);
	/**
	 * 获取单据所属应用
	 */
	String getBizApp();
	/**
	 * 设置单据所属应用
	 */
	void setBizApp(String bizApp);
	/**
	 * 获取配置字符串
	 */
	String getConfigStr();
	/**
	 * 设置配置字符串
	 */
	void setConfigStr(String configStr);
}
