package kd.bos.workflow.bpmn.model.deploy;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;

/**
 * 流程模板导入绑定: binds the elements of an exported template file to their types.
 */
public class ProcTemplateImportBinder extends DcBinder {

	@Override
	public IDataEntityType tryBindToType(String elementName, Map<String, String> attributes) {
		if ("ProcTemplateExportModel".equals(elementName)) {
			return OrmUtils.getDataEntityType(ProcTemplateExportModel.class);
		} else if ("PreSetProcExportModel".equals(elementName)) {
			// the template's export file (getProcTemplateExportFile) is written as a preset file
			return OrmUtils.getDataEntityType(PreSetProcExportModel.class);
		} else if ("wf_model".equals(elementName) || "wf_proctemplate".equals(elementName) || "wf_proctemplatecategory".equals(elementName)
				|| "wf_resource".equals(elementName)) {
			return EntityMetadataCache.getDataEntityType(elementName);
		}
		// Unlisted element names get no type.
		return null;
	}
}
