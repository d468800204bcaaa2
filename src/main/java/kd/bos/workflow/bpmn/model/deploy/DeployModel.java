/*
 * Holds everything exported for a set of workflow process models: lists of dynamic entity objects
 * plus a few scalar settings. The object can write itself to a deploy file as indented XML. The
 * constructor creates every list empty and no list has a setter, so callers fill the model by
 * adding to the lists the getters return. toDeployFile serializes through the shared
 * DeployModelBinder, whose mapping of element names to entity types is what turns the file back
 * into objects when it is read.
 */
package kd.bos.workflow.bpmn.model.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.deploy.DeployFile;

/**
 * 流程模型模板
 */
public class DeployModel {

	private static final long serialVersionUID = -3495370709151799314L;

	/**
	 * Shared static binder returned by getDCBinder and used by toDeployFile, so writing and
	 * reading resolve element names the same way.
	 */
	private static final DeployModelBinder DEPLOY_MODEL_BINDER = new DeployModelBinder();

	private String bosVersion;

	// 流程模型
	private List<DynamicObject> models;

	// 流程分类
	private List<DynamicObject> categories;

	// 机构
	private List<DynamicObject> resources;

	// 角色
	private List<DynamicObject> roles;

	// 主题
	private List<DynamicObject> billSubject;
	// 组织类型
	private List<DynamicObject> orgType;
	// 移动表单配置
	private List<DynamicObject> mobileFormConfig;

	// 移动汇总表单
	private List<DynamicObject> mobileBillSummaryCfg;

	// 通用审批意见
	private List<DynamicObject> commonAuditComment;

	// 审批意见分组
	private List<DynamicObject> auditCommentGroup;

	// 表达式扩展
	private List<DynamicObject> expressionExtension;

	/**
	 * Starts true to agree with the DefaultValueAttribute on isMultilanguage; keep the field value
	 * and the attribute value in step.
	 */
	private boolean multilanguage = true;

	private List<DynamicObject> keyAuditor;
	
	//参与人配置模板
	private List<DynamicObject> participantModelConfigs;
	
	//业务关联活动
	private List<DynamicObject> billRelationTypes;
	
	//业务关联模型配置
	private List<DynamicObject> billRelationModels;
	
	//流程引擎事件
	private List<DynamicObject> processEvents;
	
	/**
	 * Empty string rather than null, so the getter returns null only after an explicit
	 * setReferenceData(null).
	 */
	private String referenceData = "";

	/**
	 * The only place the lists are created; since none has a setter, every collection getter
	 * returns a non-null list even when nothing was added.
	 */
	public DeployModel() {
		this.models = new ArrayList<>();
		this.categories = new ArrayList<>();

		this.resources = new ArrayList<>();
		this.roles = new ArrayList<>();
		this.billSubject = new ArrayList<>();
		this.orgType = new ArrayList<>();
		this.mobileFormConfig = new ArrayList<>();
		this.mobileBillSummaryCfg = new ArrayList<>();
		commonAuditComment = new ArrayList<>();
        auditCommentGroup = new ArrayList<>();
        expressionExtension = new ArrayList<>();
        keyAuditor = new ArrayList<>();
        participantModelConfigs = new ArrayList<>();
        billRelationTypes = new ArrayList<>();
        billRelationModels = new ArrayList<>();
        processEvents = new ArrayList<>();
	}

	@SimplePropertyAttribute
	public String getReferenceData() {
		return referenceData;
	}

	public void setReferenceData(String referenceData) {
		this.referenceData = referenceData;
	}

	@SimplePropertyAttribute
	public String getBosVersion() {
		// Lazy default: a null version, whether never set or set through setBosVersion(null),
		// reads back as "1.0" and is stored, so serialization always sees a version.
		if (bosVersion == null) {
			bosVersion = "1.0";
		}
		return bosVersion;
	}

	public void setBosVersion(String bosVersion) {
		this.bosVersion = bosVersion;
	}

	/**
	 * Returns the live list, not a copy, so items the caller adds go straight into the exported
	 * data. The Object item type lets one list hold DynamicObjects of any entity type, which the
	 * binder resolves by element name.
	 */
	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getBillSubject() {
		return billSubject;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getModels() {
		return models;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getCategories() {
		return categories;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getResources() {
		return resources;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getRoles() {
		return roles;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getOrgType() {
		return orgType;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getMobileFormConfig() {
		return mobileFormConfig;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getMobileBillSummaryCfg() {
		return mobileBillSummaryCfg;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getCommonAuditComment() {
		return commonAuditComment;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getAuditCommentGroup() {
		return auditCommentGroup;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getExpressionExtension() {
		return expressionExtension;
	}

	public static DcBinder getDCBinder() {
		return DEPLOY_MODEL_BINDER;
	}

	public DeployFile toDeployFile(String fileName) {
		// Uses this class's own binder so the output can be read back with the same
		// element-to-type mapping.
		DcxmlSerializer serializer = new DcxmlSerializer(DeployModel.getDCBinder());
		// Indentation and newlines change only the layout of the produced text, not its content.
		serializer.setIndent(true);
		serializer.setNewlines(true);
		// Serializes this object with all its lists into one XML string, which becomes the body of
		// the returned file under the given name.
		String fileContent = serializer.serializeToString(this, null);
		return new DeployFile(fileName, fileContent);
	}

    /**
     * The serialized property name is capitalized, unlike the Java name, and files written and
     * read by this code depend on that exact spelling.
     */
    @SimplePropertyAttribute(name = "Multilanguage")
    @DefaultValueAttribute("true")
    public boolean isMultilanguage() {
        return multilanguage;
    }

    public void setMultilanguage(boolean multilanguage) {
        this.multilanguage = multilanguage;
    }

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getKeyAuditor() {
	    return keyAuditor;
	}
	
	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getParticipantModelConfigs() {
	    return participantModelConfigs;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getBillRelationTypes() {
		return billRelationTypes;
	}
	
	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getBillRelationModels() {
		return billRelationModels;
	}
	
	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getProcessEvents() {
		return processEvents;
	}
}
