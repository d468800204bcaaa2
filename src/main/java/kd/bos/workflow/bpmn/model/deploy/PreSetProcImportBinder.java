/*
 * Binds the PreSetProcExportModel root element to that class and passes every other element name
 * on to ProcTemplateImportBinder.
 */
package kd.bos.workflow.bpmn.model.deploy;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * 预制流程模板导入绑定
 *
 */
public class PreSetProcImportBinder extends ProcTemplateImportBinder {
	@Override
	public IDataEntityType tryBindToType(String elementName, Map<String, String> attributes) {
		// A null element name throws NullPointerException here, because a switch on a String
		// dereferences it.
		switch (elementName){
		case "PreSetProcExportModel":
			return OrmUtils.getDataEntityType(PreSetProcExportModel.class);
			default:
				return super.tryBindToType(elementName, attributes);
		}
	}

}
