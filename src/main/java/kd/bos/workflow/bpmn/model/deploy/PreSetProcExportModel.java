/*
 * Adds a resourceVersion text property to ProcTemplateExportModel and exposes
 * PreSetProcImportBinder as the binder for this export type.
 */
package kd.bos.workflow.bpmn.model.deploy;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.serialization.DcBinder;

/**
 * 预制流程模板导出模型
 *
 */
public class PreSetProcExportModel extends ProcTemplateExportModel {
	private static final PreSetProcImportBinder PRESET_PROCTPL_IMPORT_BINDER = new PreSetProcImportBinder();

	private String resourceVersion;

	/**
	 * Static, so the binder returned depends on the class named at the call site, not on the
	 * runtime type of an instance.
	 */
	public static DcBinder getDCBinder() {
		return PRESET_PROCTPL_IMPORT_BINDER;
	}

	@SimplePropertyAttribute
    public String getResourceVersion() {
		return resourceVersion;
	}

	public void setResourceVersion(String resourceVersion) {
		this.resourceVersion = resourceVersion;
	}

}
