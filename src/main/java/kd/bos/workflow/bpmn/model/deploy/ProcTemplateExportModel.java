package kd.bos.workflow.bpmn.model.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.deploy.DeployFile;

/**
 * 流程模板导出模型: the exported process templates with their categories and resources, and the
 * base data they refer to (JSON). Imported through DeployModelCmd like a deploy model.
 */
public class ProcTemplateExportModel extends DeployModel {

	private static final ProcTemplateImportBinder PROCTPL_IMPORT_BINDER = new ProcTemplateImportBinder();

	private List<DynamicObject> templates = new ArrayList<>();

	public static DcBinder getDCBinder() {
		return PROCTPL_IMPORT_BINDER;
	}

	/**
	 * Items are bound to their entity type by element name through ProcTemplateImportBinder.
	 */
	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getTemplates() {
		return templates;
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
