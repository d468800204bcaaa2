package kd.bos.workflow.bpmn.model.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.deploy.DeployFile;

/**
 * 流程模板导出模型: the exported process templates with their categories and resources, and the
 * base data they refer to (JSON).
 */
public class ProcTemplateExportModel {

	private static final ProcTemplateImportBinder PROCTPL_IMPORT_BINDER = new ProcTemplateImportBinder();

	private String bosVersion;

	private List<DynamicObject> models = new ArrayList<>();

	private List<DynamicObject> templates = new ArrayList<>();

	private List<DynamicObject> categories = new ArrayList<>();

	private List<DynamicObject> resources = new ArrayList<>();

	private String referenceData = "";

	public static DcBinder getDCBinder() {
		return PROCTPL_IMPORT_BINDER;
	}

	@SimplePropertyAttribute
	public String getBosVersion() {
		if (bosVersion == null) {
			bosVersion = "1.0";
		}
		return bosVersion;
	}

	public void setBosVersion(String bosVersion) {
		this.bosVersion = bosVersion;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getModels() {
		return models;
	}

	/**
	 * Items are bound to their entity type by element name through ProcTemplateImportBinder.
	 */
	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getTemplates() {
		return templates;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getCategories() {
		return categories;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getResources() {
		return resources;
	}

	@SimplePropertyAttribute
	public String getReferenceData() {
		return referenceData;
	}

	public void setReferenceData(String referenceData) {
		this.referenceData = referenceData;
	}

	/**
	 * The whole model as indented XML text, wrapped under the given file name.
	 */
	public DeployFile toDeployFile(String fileName) {
		DcxmlSerializer serializer = new DcxmlSerializer(getDCBinder());
		serializer.setIndent(true);
		serializer.setNewlines(true);
		return new DeployFile(fileName, serializer.serializeToString(this, null));
	}
}
