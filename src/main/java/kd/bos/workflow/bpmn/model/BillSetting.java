/*
 * Holds a workflow element's bill form settings and exposes them as a dynamic partial of type
 * billSetting. These are the desktop and mobile form keys, the operations for save, submit and
 * reject, the field display and edit configuration, the page parameters and the data-signing
 * flags. The submit and reject operation strings pass through filterOperation on every read, so
 * callers and clone() see script operations without their script source. clone() builds the copy
 * from the getters, deep-copying page parameters and configuration models but sharing the page
 * attribute lists.
 */
package kd.bos.workflow.bpmn.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.dynamicpartial.IDynamicPartial;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impexp.ProcBaseDataBillSummary;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class BillSetting extends BaseElement implements IDynamicPartial {

	private static final long serialVersionUID = 1L;
	
	private List<BillPageAttributeConfigEntity> pageAttrConfig;

	private List<BillPageAttributeConfigEntity> mobilePageAttrConfig;
	
	private boolean fieldModified;
	
	/**
	 * Kept as set; unlike submit and reject, its getter returns it unfiltered, null included.
	 */
	private String operationWhenSave;
	
	private String operationWhenSubmit;
	
	private String operationWhenReject;
	
	//是否只校验表单合法性
	private boolean onlyValidate;
	
	private String formKey;
	@ProcBaseDataBillSummary
	private String mobilFormKey;
	
	protected List<PageParameter> pageParameter; //打开页面参数
	
	//数据签名验证
	private boolean dataSignedVerify;
	//数据签名添加
	private boolean dataSignedAdd;
	//字段显示与编辑
	private BillPageAttributeConfigModel pageAttrConfigModel;
	//移动端字段显示与编辑
	private BillPageAttributeConfigModel mobilePageAttrConfigModel;

	@Override
	public String getPartialType() {
		// Constant type key reported to IDynamicPartial callers; every instance returns the same
		// value.
		return "billSetting";
	}
	
	public BillSetting clone() {
		BillSetting clone = new BillSetting();
		
		clone.setFieldModified(isFieldModified());
		clone.setOperationWhenSave(getOperationWhenSave());
		// Lists are passed by reference, so the clone shares both page attribute lists with this
		// object and changes to their contents show in both.
		clone.setPageAttrConfig(getPageAttrConfig());
		clone.setMobilePageAttrConfig(getMobilePageAttrConfig());
		clone.setFormKey(getFormKey());
		clone.setMobilFormKey(getMobilFormKey());
		// Read through the filtering getter, so the clone stores an empty string for a null value
		// and loses any scriptSource of a script operation.
		clone.setOperationWhenSubmit(getOperationWhenSubmit());
		clone.setOperationWhenReject(getOperationWhenReject());
		clone.setDataSignedVerify(isDataSignedVerify());
		clone.setDataSignedAdd(isDataSignedAdd());
		List<PageParameter> pageParametersClone = null;
		List<PageParameter> pageParameters = getPageParameter();
		// A null or empty list still yields a new empty list, so the clone never holds null here.
		if(WfUtils.isEmptyForCollection(pageParameters)) {
			pageParametersClone = new ArrayList<PageParameter>(1);
		}else {
			pageParametersClone = new ArrayList<PageParameter>(pageParameters.size());
			for (PageParameter pageParameter : pageParameters) {
				// Null entries are dropped, so the copy may be shorter than the source: [p1, null]
				// becomes [clone of p1].
				if(null != pageParameter) {
					pageParametersClone.add(pageParameter.clone());
				}
			}
		}
		clone.setPageParameter(pageParametersClone);
		// Models are cloned only when present; otherwise the clone's model stays null.
		if (null != this.getPageAttrConfigModel()) {
			clone.setPageAttrConfigModel(this.getPageAttrConfigModel().clone());
		}
		if (null != this.getMobilePageAttrConfigModel()) {
			clone.setMobilePageAttrConfigModel(this.getMobilePageAttrConfigModel().clone());
		}
		clone.setOnlyValidate(isOnlyValidate());
		return clone;
	}
	
	public List<BillPageAttributeConfigEntity> getPageAttrConfig() {
		return pageAttrConfig;
	}

	public void setPageAttrConfig(List<BillPageAttributeConfigEntity> pageAttrConfig) {
		this.pageAttrConfig = pageAttrConfig;
	}

	public List<BillPageAttributeConfigEntity> getMobilePageAttrConfig() {
		return mobilePageAttrConfig;
	}

	public void setMobilePageAttrConfig(List<BillPageAttributeConfigEntity> mobilePageAttrConfig) {
		this.mobilePageAttrConfig = mobilePageAttrConfig;
	}

	public String getOperationWhenSave() {
		return operationWhenSave;
	}

	public boolean isFieldModified() {
		return fieldModified;
	}

	public void setFieldModified(boolean fieldModified) {
		this.fieldModified = fieldModified;
	}

    public boolean isOnlyValidate() {
		return onlyValidate;
	}

	public void setOnlyValidate(boolean onlyValidate) {
		this.onlyValidate = onlyValidate;
	}

	public void setOperationWhenSave(String operationWhenSave) {
		this.operationWhenSave = operationWhenSave;
	}

	public String getFormKey() {
		return formKey;
	}

	public void setFormKey(String formKey) {
		this.formKey = formKey;
	}

	public String getMobilFormKey() {
		return mobilFormKey;
	}

	public void setMobilFormKey(String mobilFormKey) {
		this.mobilFormKey = mobilFormKey;
	}

	public void setOperationWhenSubmit(String operationWhenSubmit) {
		this.operationWhenSubmit = operationWhenSubmit;
	}

	public String getOperationWhenSubmit() {
		// Null or empty reads as "", never null; any other value goes through filterOperation.
		return WfUtils.isEmpty(operationWhenSubmit) ? "" : filterOperation(operationWhenSubmit);
	}

	public String getOperationWhenReject() {
		return WfUtils.isEmpty(operationWhenReject) ? "" : filterOperation(operationWhenReject);
	}

	public void setOperationWhenReject(String operationWhenReject) {
		this.operationWhenReject = operationWhenReject;
	}

	private String filterOperation (String operationStr) {
		// Operation strings that do not start as JSON objects are returned untouched.
		if(WfUtils.isEmpty(operationStr) || !operationStr.startsWith("{")) {
			return operationStr;
		}
		
		try {
			JSONObject dataJson = JSONObject.parseObject(operationStr);
			String pulginType = dataJson.getString("type");
			
			// Only script-type operations are rewritten; any other type, or a missing type, keeps
			// the original text.
			if(!"script".equals(pulginType)) {
				return operationStr;
			}
			
			String valueStr = dataJson.getString("value");
			
			// fastjson's getString renders a nested object as its JSON text, so this checks that
			// value is an object rather than a plain string.
			if(null == valueStr || !valueStr.startsWith("{")) {
				return operationStr;
			}
			
			JSONObject valueObject = dataJson.getJSONObject("value");
			// Example: {"type":"script","value":{"id":"a","scriptSource":"x"}} comes back as
			// {"type":"script","value":{"id":"a"}}; the stored field itself is not changed.
			valueObject.remove("scriptSource");
			
			return dataJson.toJSONString();
		}catch(Exception e) {
			return operationStr;
		}
	}
	
	public List<PageParameter> getPageParameter() {
		return pageParameter;
	}

	public void setPageParameter(List<PageParameter> pageParameter) {
		this.pageParameter = pageParameter;
	}

	public boolean isDataSignedVerify() {
		return dataSignedVerify;
	}
	
	public void setDataSignedVerify(boolean dataSignedVerify) {
		this.dataSignedVerify = dataSignedVerify;
	}
	
	public boolean isDataSignedAdd() {
		return dataSignedAdd;
	}
	
	public void setDataSignedAdd(boolean dataSignedAdd) {
		this.dataSignedAdd = dataSignedAdd;
	}
	
	public BillPageAttributeConfigModel getPageAttrConfigModel() {
		return pageAttrConfigModel;
	}
	
	public void setPageAttrConfigModel(BillPageAttributeConfigModel pageAttrConfigModel) {
		this.pageAttrConfigModel = pageAttrConfigModel;
	}

	public BillPageAttributeConfigModel getMobilePageAttrConfigModel() {
		return mobilePageAttrConfigModel;
	}

	public void setMobilePageAttrConfigModel(BillPageAttributeConfigModel mobilePageAttrConfigModel) {
		this.mobilePageAttrConfigModel = mobilePageAttrConfigModel;
	}
}
