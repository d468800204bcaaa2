/*
 * Holds a complete export of workflow schemes as lists of dynamic entity objects, plus version,
 * language and two reference-data strings. The lists cover schemes, process definitions, models,
 * configurations, deployments and related settings. It follows the layout of DeployModel but
 * carries more lists. It serializes through ExportSchemeBinder, whose element-to-type table covers
 * the extra entity types. Lists are created empty in the constructor and have no setters, so an
 * export is built by adding to the lists the getters return; toDeployFile then turns the whole
 * object into one XML deploy file.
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
 * 方案模板
 */
public class ExportScheme {

	private static final long serialVersionUID = -7126287230799713288L;

	/**
	 * Shared across every instance and returned by getDCBinder, so writing and reading use the
	 * same mapping of element names to entity types.
	 */
	private static final ExportSchemeBinder DEPLOY_SCHEME_BINDER = new ExportSchemeBinder();

	private String bosVersion;

	// 流程方案
	private List<DynamicObject> schemes;

	// 可部署流程
	private List<DynamicObject> processDefinitions;

	// 部署模型
	private List<DynamicObject> processModel;

	// 配置
	private List<DynamicObject> processConfigs;

	/**
	 * Deployment records sit in their own list next to definitions and models; each list is an
	 * independent collection and nothing here links their items.
	 */
	private List<DynamicObject> deployments;

	// 参与人配置模板
	private List<DynamicObject> participantmodelcfgs;

	// 条件规则
	private List<DynamicObject> conditionalrules;

	// 机构
	private List<DynamicObject> resources;

	// 角色
	private List<DynamicObject> roles;

	// 主题
	private List<DynamicObject> billSubject;
	// 可部署流程分类
	private List<DynamicObject> categories;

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
	 * Default true, kept in step with the DefaultValueAttribute on isMultilanguage.
	 */
	private boolean multilanguage = true;

	private List<DynamicObject> keyAuditor;

	private List<DynamicObject> billRelationTypes;

	private List<DynamicObject> billRelationModels;

	private List<DynamicObject> processEvents; // 流程运行周期事件

	/**
	 * Both reference-data strings start empty, not null, and are written as simple properties
	 * alongside the lists.
	 */
	private String referenceData = "";
	
	private String schemeReferenceData = "";

	/**
	 * The only place the lists are created; because none has a setter, every collection getter
	 * returns a non-null list and an export with no data still has each list present.
	 */
	public ExportScheme() {		
		schemes = new ArrayList<>();
		processDefinitions = new ArrayList<>();
		processModel = new ArrayList<>();
		processConfigs = new ArrayList<>();
		deployments = new ArrayList<>();
		participantmodelcfgs = new ArrayList<>();
		conditionalrules = new ArrayList<>();
		resources = new ArrayList<>();
		roles = new ArrayList<>();
		billSubject = new ArrayList<>();
		categories = new ArrayList<>();
		orgType = new ArrayList<>();
		mobileFormConfig = new ArrayList<>();
		mobileBillSummaryCfg = new ArrayList<>();
		commonAuditComment = new ArrayList<>();
		auditCommentGroup = new ArrayList<>();
		expressionExtension = new ArrayList<>();
		keyAuditor = new ArrayList<>();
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
		// A null version reads back as "1.0" and is stored; for example, setBosVersion(null)
		// followed by getBosVersion() yields "1.0".
		if (bosVersion == null) {
			bosVersion = "1.0";
		}
		return bosVersion;
	}

	public void setBosVersion(String bosVersion) {
		this.bosVersion = bosVersion;
	}

	/**
	 * Returns the live list, so items the caller adds become part of the export without any
	 * setter.
	 */
	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getBillSubject() {
		return billSubject;
	}

	// 流程方案
	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getSchemes() {
		return schemes;
	}

	// 可部署流程
	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getProcessDefinitions() {
		return processDefinitions;
	}

	// 部署模型
	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getProcessModel() {
		return processModel;
	}

	// 配置
	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getProcessConfigs() {
		return processConfigs;
	}

	/**
	 * Serialized like the other lists; on reading, an item element named wf_deployment is bound to
	 * its entity type by ExportSchemeBinder.
	 */
	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getDeployments() {
		return deployments;
	}

	// 参与人配置模板
	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getParticipantmodelcfgs() {
		return participantmodelcfgs;
	}

	// 条件规则
	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getConditionalrules() {
		return conditionalrules;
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
	public List<DynamicObject> getCategories() {
		return categories;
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
		return DEPLOY_SCHEME_BINDER;
	}

	public DeployFile toDeployFile(String fileName) {
		// Uses the scheme binder, not DeployModel's, so the extra scheme entity types can be
		// resolved when the file is read back.
		DcxmlSerializer serializer = new DcxmlSerializer(ExportScheme.getDCBinder());
		serializer.setIndent(true);
		serializer.setNewlines(true);
		// Called with the same null second argument as in DeployModel; the whole object graph
		// becomes one XML string stored as the file content.
		String fileContent = serializer.serializeToString(this, null);
		return new DeployFile(fileName, fileContent);
	}

	/**
	 * Capitalized serialized name; files written and read by this code depend on this spelling.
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

	/**
	 * A second reference-data string, kept separate from referenceData; both are plain text
	 * properties and neither is parsed here.
	 */
	@SimplePropertyAttribute
	public String getSchemeReferenceData() {
		return schemeReferenceData;
	}

	public void setSchemeReferenceData(String schemeReferenceData) {
		this.schemeReferenceData = schemeReferenceData;
	}
}
